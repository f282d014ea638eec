package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.config.GlobalConfig;
import com.ibm.cbt_bidt_3_5_5.slight.Encoding;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import netscape.javascript.JSObject;
import plugin.AppletHost;

/**
 * Test support: a sample page in a temporary folder, started in the applet host, and what the
 * page received.
 */
public final class Pages {

    private Pages() {
    }

    /**
     * Copies the sample key sets (keyring file and PKCS#12 files) into dir/keys.
     */
    public static File sampleKeys(File dir) throws IOException {
        File keys = new File(dir, "keys");
        keys.mkdirs();
        String[] names = {"CBT.krg", "alice.p12", "bob.p12"};
        for (int i = 0; i < names.length; i++) {
            Files.copy(new File("samples/keys", names[i]).toPath(), new File(keys, names[i]).toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
        }
        return keys;
    }

    /**
     * Writes a page for the applet class with the parameters (name, value pairs) and starts it;
     * the page's state folder is dir/state.
     */
    public static Applet launch(File dir, String appletClass, String[] params) throws Exception {
        StringBuffer page = new StringBuffer("<html><body><applet code=\"" + appletClass
                                             + "\" width=\"460\" height=\"260\">\n");
        page.append("<param name=\"cbt.local.resource.dir\" value=\"" + new File(dir, "state") + "\">\n");
        for (int i = 0; i < params.length; i += 2) {
            page.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        }
        page.append("</applet></body></html>\n");
        File file = new File(dir, "page.html");
        FileWriter w = new FileWriter(file);
        w.write(page.toString());
        w.close();
        JSObject.calls.removeAllElements();
        return AppletHost.launch(file.getPath());
    }

    /**
     * A configuration of the name, value pairs over global.properties, for the program's classes
     * used without an applet.
     */
    public static Configuration config(String[] pairs) throws Exception {
        final Properties p = new Properties(new GlobalConfig("com/ibm/cbt_bidt_3_5_5/thinclient/global.properties"));
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        return new Configuration() {
            public String getConfigValue(String name) {
                return p.getProperty(name);
            }

            public String getConfigValue(String name, String defaultValue) {
                return p.getProperty(name, defaultValue);
            }

            public Properties getConfigProperties() {
                return p;
            }

            public String getDefaultDirectory() {
                return p.getProperty("tokenref");
            }
        };
    }

    /**
     * Closes the applet's window: stop() and destroy().
     */
    public static void close(Applet applet) {
        Frame f = (Frame) applet.getParent();
        f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * The index-th component of the type in the container, depth first.
     */
    public static Component find(Container c, Class type, int index) {
        Vector found = new Vector();
        collect(c, type, found);
        return index < found.size() ? (Component) found.elementAt(index) : null;
    }

    private static void collect(Container c, Class type, Vector found) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) {
                found.addElement(children[i]);
            }
            if (children[i] instanceof Container) {
                collect((Container) children[i], type, found);
            }
        }
    }

    /**
     * Selects the item as a user does: the choice's item listeners hear it.
     */
    public static void choose(Choice c, int index) {
        c.select(index);
        c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getItem(index), ItemEvent.SELECTED));
    }

    public static void click(Button b) {
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
    }

    public static void enter(TextField f) {
        f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                                     KeyEvent.VK_ENTER, '\n'));
    }

    /**
     * Dispatches the event to its source on the AWT event thread and returns when that thread
     * is done with it or waits in a modal dialog it opened.
     */
    public static void post(final AWTEvent e) throws Exception {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                ((Component) e.getSource()).dispatchEvent(e);
            }
        });
        settle();
    }

    /**
     * Waits until the AWT event thread has handled the events queued so far.
     */
    public static void settle() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * The showing windows of the type.
     */
    public static Vector windows(Class type) {
        Vector found = new Vector();
        Window[] w = Window.getWindows();
        for (int i = 0; i < w.length; i++) {
            if (type.isInstance(w[i]) && w[i].isShowing()) {
                found.addElement(w[i]);
            }
        }
        return found;
    }

    /**
     * The calls the page received: {function, arguments...}.
     */
    public static Vector calls() {
        return JSObject.calls;
    }

    /**
     * Checks the signature of a signed message against its certificate's key (an NR-only
     * certificate is refused by initVerify(Certificate)) and returns the certificate; null when
     * it does not verify.
     */
    public static X509Certificate verify(String xml) throws Exception {
        String content = between(xml, "<content>", "</content>");
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Encoding.decode(between(xml, "<certificate>", "</certificate>"))));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(cert.getPublicKey());
        s.update(content.getBytes("UTF-8"));
        return s.verify(Encoding.decode(between(xml, "\">", "</signature>"))) ? cert : null;
    }

    public static String between(String s, String from, String to) {
        int a = s.indexOf(from) + from.length();
        return s.substring(a, s.indexOf(to, a));
    }
}
