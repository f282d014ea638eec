/*
 * Drives the logon applet's "more keys" button end to end, with the test thread acting as the
 * user. browse clicks the button on a thread of its own, because the button's handler blocks in
 * modal dialogs. The test thread waits until that thread sits in a modal loop and then answers the
 * FileDialog and any PasswordDialog. Picking a key set that is already listed selects it; picking
 * a loose PKCS#12 file asks for its password, imports its keys into a keyring in that file's
 * folder and selects the first new entry. The tests also check the messages shown for a file with
 * no key set, a low-integrity temp folder, Cancel, and three wrong passwords.
 */
package com.ibm.cbt_bidt_3_5_5.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.FileDialog;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.thinclient.Pages;
import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;
import com.ibm.cbt_bidt_3_5_5.widgets.PasswordDialog;

/**
 * The "more keys" button of the logon page; the test answers the FileDialog and PasswordDialog.
 */
class KeySetBrowseTest {

    /**
     * JUnit gives each test a fresh folder, so keyring files written by one test never reach
     * another.
     */
    @TempDir
    File dir;

    // the folder the last FileDialog opened in
    private static String opened;

    @Test
    void moreKeysSelectsAKeySetFileAndImportsALoosePkcs12File() throws Exception {
        File keys = Pages.sampleKeys(dir);
        File more = new File(dir, "more");
        more.mkdirs();
        // The store is copied into a separate folder, so it is not among the key sets found under
        // tokenref until it is imported.
        Files.copy(new File("samples/capi/store.p12").toPath(), new File(more, "store.p12").toPath());
        Applet applet = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet",
                                     new String[] {"tokenref", keys.getPath()});
        try {
            Choice choice = (Choice) Pages.find(applet, Choice.class, 0);
            ActionButton moreKeys = (ActionButton) Pages.find(applet, ActionButton.class, 0);
            assertEquals("Alice Example (file)", choice.getSelectedItem());

            // the dialog opens in the folder of the selected key set
            Thread t = browse(moreKeys, new File(keys, "bob.p12"));
            assertEquals(keys.getAbsolutePath(), opened);
            // join waits for the click thread to finish the handler. Picking a file that is
            // already listed only changes the selection.
            t.join(5000);
            assertEquals("Bob Example (file)", choice.getSelectedItem());

            t = browse(moreKeys, new File(more, "store.p12"));
            // The store is not listed, so a password is asked for. The right one imports both of
            // its keys, which takes the list from 2 to 4 items.
            answer(t, "capi123");
            t.join(5000);
            assertEquals(4, choice.getItemCount());
            assertEquals("Carol Example (file)", choice.getSelectedItem());
            // A successful import leaves the message area empty.
            assertEquals("", ((TextArea) Pages.find(applet, TextArea.class, 0)).getText());
            // The import writes a keyring file next to the imported store.
            assertTrue(new File(more, "CBT.krg").isFile());
        } finally {
            Pages.close(applet);
        }
    }

    @Test
    void importAsksThePasswordThreeTimesAndRefusesOtherFiles() throws Exception {
        File keys = Pages.sampleKeys(dir);
        new File(keys, "notes.txt").createNewFile();
        // mix.p12: Alice's AUTH key, whose key set is on the keyring already, and Carol's key
        KeyStore alice = KeyStore.getInstance(new File(keys, "alice.p12"), "alice123".toCharArray());
        KeyStore store = KeyStore.getInstance(new File("samples/capi/store.p12"), "capi123".toCharArray());
        KeyStore mix = KeyStore.getInstance("PKCS12");
        // Loading with null stream and null password makes an empty key store that entries can
        // then be added to.
        mix.load(null, null);
        char[] pw = "mix123".toCharArray();
        mix.setKeyEntry("a", alice.getKey("auth", "alice123".toCharArray()), pw, alice.getCertificateChain("auth"));
        mix.setKeyEntry("c", store.getKey("carol", "capi123".toCharArray()), pw, store.getCertificateChain("carol"));
        File file = new File(keys, "mix.p12");
        FileOutputStream out = new FileOutputStream(file);
        mix.store(out, pw);
        out.close();
        Applet applet = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet",
                                     new String[] {"tokenref", keys.getPath()});
        try {
            Choice choice = (Choice) Pages.find(applet, Choice.class, 0);
            ActionButton moreKeys = (ActionButton) Pages.find(applet, ActionButton.class, 0);
            TextArea message = (TextArea) Pages.find(applet, TextArea.class, 0);

            Thread t = browse(moreKeys, new File(keys, "notes.txt"));
            t.join(5000);
            assertEquals("The file holds no key set.", message.getText());

            String tmp = System.getProperty("java.io.tmpdir");
            // Pointing java.io.tmpdir at a folder named "Low" makes the applet refuse the import
            // with the integrity message. The finally block restores the old value so later steps
            // and tests are unaffected.
            System.setProperty("java.io.tmpdir", new File(dir, "Low").getPath());
            try {
                t = browse(moreKeys, file);
                t.join(5000);
            } finally {
                System.setProperty("java.io.tmpdir", tmp);
            }
            assertEquals("This needs a higher integrity level.", message.getText());

            // cancelling shows nothing
            message.setText("");
            t = browse(moreKeys, file);
            // Answering null presses Cancel.
            answer(t, null);
            t.join(5000);
            assertEquals("", message.getText());

            // Three wrong answers use up the attempts: the handler stops with the wrong-password
            // message and the list stays at 2.
            t = browse(moreKeys, file);
            answer(t, "x");
            answer(t, "y");
            answer(t, "z");
            t.join(5000);
            // The thread has ended, which shows that no fourth prompt is waiting.
            assertFalse(t.isAlive());
            assertEquals("The password of the key set file is wrong.", message.getText());
            assertEquals(2, choice.getItemCount());

            // Alice is on the keyring already; Carol is still added, listed and selected
            t = browse(moreKeys, file);
            // One wrong answer followed by the right one is still within the three attempts, so
            // the import succeeds.
            answer(t, "x");
            answer(t, "mix123");
            t.join(5000);
            assertEquals(3, choice.getItemCount());
            assertEquals("Carol Example (file)", choice.getSelectedItem());
            Properties krg = new Properties();
            FileInputStream in = new FileInputStream(new File(keys, "CBT.krg"));
            krg.load(in);
            in.close();
            // The keyring gains exactly one entry; the key whose set was already there is not
            // written again.
            assertEquals("Carol Example", krg.getProperty("entry.2.name"));
            assertNull(krg.getProperty("entry.3.name"));
        } finally {
            Pages.close(applet);
        }
    }

    @Test
    void aFailedScanStillRefusesOtherFiles() throws Exception {
        // This folder has no keyring file and holds only a text file.
        File empty = new File(dir, "empty");
        empty.mkdirs();
        new File(empty, "notes.txt").createNewFile();
        // a logon page whose scanner reads the keyring file of the first folder alone, which has none
        String t = "com.ibm.cbt_bidt_3_5_5.thinclient.", n = "CbtViewTest$Page";
        // The parameters name the callback, view, message builder and a KeyRingScanner, so the
        // scan of the empty folder fails. Browsing must still refuse a file that holds no key set,
        // with the same message.
        Applet applet = Pages.launch(dir, t + n, new String[] {"tokenref", empty.getPath(),
                n + ".cbclass", t + "callback.JSCallbackImpl", n + ".viewclass", t + "LogonIndigoView",
                n + ".messagebuilder", "com.ibm.cbt_bidt_3_5_5.messages.xml.ClientLogonXMLMessage",
                "LogonIndigoView.tokenscanner", "com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl.KeyRingScanner"});
        try {
            Thread b = browse((ActionButton) Pages.find(applet, ActionButton.class, 0), new File(empty, "notes.txt"));
            b.join(5000);
            assertEquals("The file holds no key set.", ((TextArea) Pages.find(applet, TextArea.class, 0)).getText());
        } finally {
            Pages.close(applet);
        }
    }

    // The showing dialog of the type, once the thread waits in its modal loop.
    private static Window shown(Class type, Thread t) throws InterruptedException {
        // Polls up to 200 times at 50 ms intervals, about 10 seconds, then fails.
        for (int i = 0; i < 200; i++) {
            Window[] w = Window.getWindows();
            // A WAITING state with WaitDispatchSupport.enter on the stack means the click thread
            // is inside a modal dialog's secondary event loop, so the dialog has been shown and
            // can be answered.
            boolean waiting = t.getState() == Thread.State.WAITING
                              && Arrays.toString(t.getStackTrace()).contains("java.awt.WaitDispatchSupport.enter");
            for (int j = 0; j < w.length; j++) {
                // Returns the first showing window of the requested type.
                if (waiting && type.isInstance(w[j]) && w[j].isShowing()) {
                    return w[j];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown");
    }

    // Presses the button on a thread of its own, as the browse waits in modal dialogs, and picks
    // the file in the FileDialog.
    private static Thread browse(final ActionButton b, File file) throws InterruptedException {
        Thread t = new Thread() {
            public void run() {
                Pages.click(b);
            }
        };
        t.start();
        FileDialog fd = (FileDialog) shown(FileDialog.class, t);
        opened = fd.getDirectory();
        // time for a native dialog to start its own loop
        Thread.sleep(300);
        // Sets the choice and then hides the dialog, which ends its modal show. The handler then
        // reads this directory and file as if the user had picked them.
        fd.setDirectory(file.getParent());
        fd.setFile(file.getName());
        fd.setVisible(false);
        return t;
    }

    // Types the password and presses OK, or presses Cancel for null.
    private static void answer(Thread t, String password) throws InterruptedException {
        PasswordDialog d = (PasswordDialog) shown(PasswordDialog.class, t);
        if (password != null) {
            ((TextField) Pages.find(d, TextField.class, 0)).setText(password);
        }
        // Index 0 is OK and index 1 is Cancel, in the order PasswordDialog adds them. The text is
        // set before OK is pressed, so actionPerformed copies it into input.
        Pages.click((Button) Pages.find(d, Button.class, password == null ? 1 : 0));
    }
}
