// Stand-in for the browser's Java plug-in: reads the first applet tag of one HTML page file (class,
// size, parameters), puts the applet in a Frame with an AppletStub/AppletContext on localhost,
// calls init() and start(), and stop()/destroy() when the window closes.
// Usage: java plugin.AppletHost page.html
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost {

    // Set by main only: closing the window then ends the program.
    public static boolean exitOnClose = false;

    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern END = Pattern.compile("</applet\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile(
            "([\\w.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java plugin.AppletHost page.html");
            System.exit(2);
        }
        exitOnClose = true;
        launch(args[0]);
    }

    public static Applet launch(String pageFile) throws Exception {
        File page = new File(pageFile);
        String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
        Matcher m = APPLET.matcher(html);
        if (!m.find()) {
            throw new IllegalArgumentException("no <applet> tag in " + pageFile);
        }
        Hashtable tag = attributes(m.group(1));
        Matcher end = END.matcher(html);
        String body = html.substring(m.end(), end.find(m.end()) ? end.start() : html.length());
        Hashtable params = new Hashtable();
        Matcher p = PARAM.matcher(body);
        while (p.find()) {
            Hashtable a = attributes(p.group(1));
            if (a.get("name") != null) {
                params.put(((String) a.get("name")).toLowerCase(), a.get("value") == null ? "" : a.get("value"));
            }
        }

        String code = (String) tag.get("code");
        if (code == null) {
            throw new IllegalArgumentException("applet tag without code in " + pageFile);
        }
        if (code.endsWith(".class")) {
            code = code.substring(0, code.length() - ".class".length());
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = AppletHost.class.getClassLoader();
        }
        final Applet applet = (Applet) Class.forName(code, true, loader).getDeclaredConstructor().newInstance();
        final Frame frame = new Frame(applet.getClass().getSimpleName());
        final Host host = new Host(applet, frame, params,
                new URL("http://localhost/" + page.getName()), new URL("http://localhost/"));
        applet.setStub(host);
        frame.setLayout(new BorderLayout());
        frame.add(applet, BorderLayout.CENTER);
        frame.addNotify();
        host.appletResize(size((String) tag.get("width"), 500), size((String) tag.get("height"), 200));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                host.active = false;
                applet.stop();
                applet.destroy();
                frame.dispose();
                if (exitOnClose) {
                    System.exit(0);
                }
            }
        });

        applet.init();
        frame.validate();
        frame.setVisible(true);
        applet.start();
        // Here isActive turns true only after start() has returned, whereas the applet API marks
        // an applet active just before its start method is called.
        host.active = true;
        return applet;
    }

    private static int size(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Hashtable attributes(String text) {
        Hashtable result = new Hashtable();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            result.put(m.group(1).toLowerCase(), decode(v));
        }
        return result;
    }

    private static String decode(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    // The plug-in's side of the applet: its stub and its context.
    private static class Host implements AppletStub, AppletContext {
        private final Applet applet;
        private final Frame frame;
        private final Hashtable params;
        private final URL documentBase;
        private final URL codeBase;
        private final Hashtable streams = new Hashtable();
        boolean active = false;

        Host(Applet applet, Frame frame, Hashtable params, URL documentBase, URL codeBase) {
            this.applet = applet;
            this.frame = frame;
            this.params = params;
            this.documentBase = documentBase;
            this.codeBase = codeBase;
        }

        public boolean isActive() { return active; }
        public URL getDocumentBase() { return documentBase; }
        public URL getCodeBase() { return codeBase; }
        public AppletContext getAppletContext() { return this; }

        public String getParameter(String name) {
            return name == null ? null : (String) params.get(name.toLowerCase());
        }

        public void appletResize(int width, int height) {
            Insets in = frame.getInsets();
            frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
            frame.validate();
        }

        /**
         * No clip is loaded: this stub gives null for every URL, unlike the plug-in, which returns
         * a clip for the URL.
         */
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
        /**
         * The name is ignored and the one applet is returned, unlike the plug-in, which gives the
         * applet whose name attribute matches, or null.
         */
        public Applet getApplet(String name) { return applet; }

        public Enumeration getApplets() {
            Vector v = new Vector();
            v.addElement(applet);
            return v.elements();
        }

        public void showDocument(URL url) { showDocument(url, "_self"); }

        /**
         * No page is shown in any browser window; this stub only prints the URL and target.
         */
        public void showDocument(URL url, String target) {
            System.out.println("Show document: " + url + " (" + target + ")");
        }

        /**
         * Status text goes to standard output rather than the browser's status line.
         */
        public void showStatus(String status) { System.out.println("Status: " + status); }
        public void setStream(String key, InputStream stream) { streams.put(key, stream); }
        public InputStream getStream(String key) { return (InputStream) streams.get(key); }
        public Iterator getStreamKeys() { return streams.keySet().iterator(); }
    }
}
