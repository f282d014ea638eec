/*
 * Tests the signing applet in two view types: keyinfo signs with the key set a logon saved in the
 * page's state folder, and keyselect offers the keyring's key sets in a choice. Each test launches
 * a page with parameters, fills fields, then clicks or presses Enter. It reads the result from the
 * last JavaScript call the page made: the callback name, then the signed XML or an error code with
 * its text. Signed messages are checked by verifying the signature against the embedded
 * certificate and by reading its key usage bits.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.beans.KeyRingBean;
import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.messages.xml.ClientSignXMLMessage;
import com.ibm.cbt_bidt_3_5_5.slight.PasswordCredential;
import com.ibm.cbt_bidt_3_5_5.slight.Session;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingReader;
import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;

class SignJobTest {

    static final String SIGN = "com.ibm.cbt_bidt_3_5_5.thinclient.SignApplet2";
    /**
     * TEXT is longer than four characters, so the message signs it as text rather than as key,
     * value pairs.
     */
    static final String TEXT = "I transfer 100 EUR to account 1234-5678.";

    @TempDir
    File dir;

    @Test
    void keyInfoSignsTheTextWithTheNrKeyOfTheKeySetTheLogonSaved() throws Exception {
        File keys = Pages.sampleKeys(dir);
        Applet logon = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet",
                                    new String[] {"tokenref", keys.getPath()});
        // Logs on with the second key set (Bob's) and its password; closing the logon page leaves
        // that choice saved in dir/state, where the keyinfo view reads it.
        Pages.choose((Choice) Pages.find(logon, Choice.class, 0), 1);
        ((TextField) Pages.find(logon, TextField.class, 0)).setText("bob123");
        Pages.click((ActionButton) Pages.find(logon, ActionButton.class, 1));
        Pages.close(logon);

        Applet applet = Pages.launch(dir, SIGN, new String[] {"viewtype", "keyinfo", "signtext", TEXT,
                                                              "adddata", "order=17", "on_ok", "signDone"});
        assertEquals(TEXT, ((TextArea) Pages.find(applet, TextArea.class, 0)).getText());
        // The second label shows the name of the saved key set, with no choice offered in this
        // view.
        assertEquals("Bob Example", ((Label) Pages.find(applet, Label.class, 1)).getText());
        TextField password = (TextField) Pages.find(applet, TextField.class, 0);
        password.setText("bob123");
        // Pressing Enter in the password field is enough to sign; the on_ok callback gets the
        // signed XML as its first argument.
        Pages.enter(password);

        String[] call = (String[]) Pages.calls().lastElement();
        assertEquals("signDone", call[0]);
        // Inside sign, the text comes first and adddata after it.
        assertTrue(call[1].contains("<sign><text>" + TEXT + "</text><adddata>order=17</adddata></sign>"));
        assertNrKeyOf("Bob Example", call[1]);
        Pages.close(applet);
    }

    @Test
    void keySelectSignsWithTheChosenKeySetAndSavesTheChoice() throws Exception {
        File keys = Pages.sampleKeys(dir);
        Applet applet = Pages.launch(dir, SIGN, new String[] {"viewtype", "keyselect", "tokenref", keys.getPath(),
                                                              "signtext", TEXT, "on_ok", "signDone"});
        Choice choice = (Choice) Pages.find(applet, Choice.class, 0);
        // Index 0 is Alice's key set, so choosing index 1 selects Bob's.
        assertEquals("Alice Example (file)", choice.getItem(0));
        Pages.choose(choice, 1);
        ((TextField) Pages.find(applet, TextField.class, 0)).setText("bob123");
        // In the keyselect view the signing button is the second ActionButton found depth first;
        // in the keyinfo view of the hidden-text test it is the first.
        Pages.click((ActionButton) Pages.find(applet, ActionButton.class, 1));

        String[] call = (String[]) Pages.calls().lastElement();
        assertEquals("signDone", call[0]);
        assertTrue(call[1].contains("<text>" + TEXT + "</text>"));
        assertNrKeyOf("Bob Example", call[1]);
        // The choice made here is written to the state folder, just as the logon's choice is in
        // the first test.
        assertEquals("Bob Example", store().selectedKeySet.name);
        Pages.close(applet);
    }

    @Test
    void keyInfoWithoutASavedNrKeySetReports20004AndFails() throws Exception {
        // on_cancel names the failure callback, which receives the error code and its message.
        String[] params = {"viewtype", "keyinfo", "signtext", TEXT, "on_cancel", "signFailed"};
        Applet applet = Pages.launch(dir, SIGN, params);
        // With a fresh state folder nothing was saved, so the keyinfo view fails at once.
        assertError20004(applet);
        Pages.close(applet);

        // a saved key set with an AUTH key only
        KeyRingBean store = store();
        // Entry 2 is the AUTH-only key set added by keyringWithAuthOnlyEntry; a saved set without
        // an NR key fails the same way as no saved set.
        store.selectedKeySet = entries(keyringWithAuthOnlyEntry())[2];
        store.save();
        applet = Pages.launch(dir, SIGN, params);
        assertError20004(applet);
        Pages.close(applet);
    }

    @Test
    void hiddenSignTextIsNotShownButStillSigned() throws Exception {
        KeyRingBean store = store();
        // Saves entry 1 (Bob's) directly instead of logging on; the keyinfo view reads it the same
        // way.
        store.selectedKeySet = entries(Pages.sampleKeys(dir))[1];
        store.save();
        Applet applet = Pages.launch(dir, SIGN, new String[] {"viewtype", "keyinfo", "signtext", TEXT,
                                                              "hide.signtext", "true", "on_ok", "signDone"});
        // the message area is the only text area left
        assertNull(Pages.find(applet, TextArea.class, 1));
        // The remaining text area is the message area, still empty before any click.
        assertEquals("", ((TextArea) Pages.find(applet, TextArea.class, 0)).getText());
        ((TextField) Pages.find(applet, TextField.class, 0)).setText("bob123");
        Pages.click((ActionButton) Pages.find(applet, ActionButton.class, 0));
        // The hidden text is still part of the signed content.
        assertTrue(((String[]) Pages.calls().lastElement())[1].contains("<text>" + TEXT + "</text>"));
        Pages.close(applet);
    }

    @Test
    void keySelectChecksPasswordCodeAndNrKeyBeforeSigning() throws Exception {
        File keys = keyringWithAuthOnlyEntry();
        Applet applet = Pages.launch(dir, SIGN, new String[] {"viewtype", "keyselect", "tokenref", keys.getPath(),
                                                              "signtext", TEXT, "onetimecode.enable", "true"});
        Choice choice = (Choice) Pages.find(applet, Choice.class, 0);
        TextField password = (TextField) Pages.find(applet, TextField.class, 0);
        TextField code = (TextField) Pages.find(applet, TextField.class, 1);
        ActionButton ok = (ActionButton) Pages.find(applet, ActionButton.class, 1);
        TextArea message = (TextArea) Pages.find(applet, TextArea.class, 1);

        // The checks run in order: missing password first, then missing code, and only then
        // whether the key set can sign.
        Pages.click(ok);
        assertEquals("Type your password.", message.getText());
        password.setText("alice123");
        Pages.click(ok);
        assertEquals("Type your one-time code.", message.getText());

        // the AUTH-only key set needs no password: its row is hidden
        Pages.choose(choice, 2);
        // The chosen entry has password set to false, so its password field is hidden; the
        // one-time code is still required.
        assertFalse(password.isVisible());
        code.setText("123456");
        Pages.click(ok);
        // Password and code pass, so this failure comes only from the key set having no NR key.
        assertEquals("This key set has no key for signing texts.", message.getText());
        Pages.choose(choice, 0);
        assertTrue(password.isVisible());
        // Nothing was signed and nothing was reported to the page.
        assertTrue(Pages.calls().isEmpty());
        Pages.close(applet);
    }

    @Test
    void wrongPasswordAllowsRetriesAndPastTheLimitAuditsAndFails() throws Exception {
        File keys = Pages.sampleKeys(dir);
        Applet applet = Pages.launch(dir, SIGN, new String[] {"viewtype", "keyselect", "tokenref", keys.getPath(),
                                                              "signtext", TEXT, "on_cancel", "signFailed"});
        ((TextField) Pages.find(applet, TextField.class, 0)).setText("wrong");
        ActionButton ok = (ActionButton) Pages.find(applet, ActionButton.class, 1);
        // The audit record is written under the page's state folder, and only once the retry limit
        // is passed.
        File audit = new File(dir, "state/audit.log");
        // Two wrong tries leave the button enabled and the applet not failed; the third try fails
        // the applet.
        for (int i = 0; i < 2; i++) {
            Pages.click(ok);
            assertEquals("The password is wrong.", ((TextArea) Pages.find(applet, TextArea.class, 1)).getText());
            assertTrue(ok.isEnabled());
            assertFalse(((CbtApplet) applet).failed);
            assertFalse(audit.exists());
        }
        Pages.click(ok);
        assertTrue(((CbtApplet) applet).failed);
        String record = new String(Files.readAllBytes(audit.toPath()), "UTF-8").trim();
        // The record holds a numeric timestamp, any IP text and the user ID of the key set
        // selected by default, Alice's at index 0.
        assertTrue(record.matches("<AUDIT><TIMESTAMP>\\d+</TIMESTAMP><IP>.*</IP><USERID>Alice Example</USERID></AUDIT>"));
        String[] call = (String[]) Pages.calls().lastElement();
        assertEquals("signFailed", call[0]);
        // The failure callback gets the error code, then the same audit record that was written to
        // the file.
        assertEquals("2008", call[1]);
        assertEquals(record, call[2]);
        Pages.close(applet);
    }

    @Test
    void viewTypeWithoutAViewClassLeavesTheAppletFailed() throws Exception {
        Applet applet = Pages.launch(dir, SIGN, new String[] {"viewtype", "nosuchview", "signtext", TEXT});
        // Launch still returns an applet; only its failed flag and the missing view show the
        // error.
        assertTrue(((CbtApplet) applet).failed);
        assertNull(Pages.find(applet, CbtView.class, 0));
        Pages.close(applet);
    }

    @Test
    void signMessageHoldsTheTextOrElseTheKeyValuePairs() throws Exception {
        // key2 is missing, so the pairs stop after key1 and key3 never appears; the values and
        // adddata carry XML special characters that must be escaped.
        String[] pairs = {"adddata", "a&b", "key0", "amount", "val0", "100", "key1", "to", "val1", "<1234>",
                          "key3", "after a gap", "val3", "x"};
        // abcd has four characters, enough to be signed as text; the key, value pairs are then
        // left out.
        assertEquals("<sign><text>abcd</text><adddata>a&amp;b</adddata></sign>", content(pairs, "abcd"));

        // shorter than four characters, or missing: the pairs up to the first gap
        String xml = "<sign><param name=\"amount\">100</param><param name=\"to\">&lt;1234&gt;</param>"
                     + "<adddata>a&amp;b</adddata></sign>";
        // With abc, or with no signtext at all, the pairs up to the gap are used, their values
        // escaped, followed by adddata.
        assertEquals(xml, content(pairs, "abc"));
        assertEquals(xml, content(pairs, null));
    }

    /** The content that ClientSignXMLMessage signs for the settings and signtext. */
    private static String content(String[] pairs, String signText) throws Exception {
        // Appends signtext as the last pair when it is given; with null the name is left out, so
        // its lookup falls through to the global.properties defaults.
        String[] all = new String[pairs.length + (signText == null ? 0 : 2)];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        if (signText != null) {
            all[pairs.length] = "signtext";
            all[pairs.length + 1] = signText;
        }
        Configuration cfg = Pages.config(all);
        // The session returns a fixed one-byte signature and certificate, which is enough to build
        // the message, since only its content is compared.
        Session session = new Session() {
            public void login(PasswordCredential credential, TokenRequest request) {
            }
            public byte[] sign(byte[] data) {
                return new byte[1];
            }
            public byte[] getCertificate() {
                return new byte[1];
            }
            public String getAlgorithm() {
                return "SHA256withRSA";
            }
        };
        String xml = new ClientSignXMLMessage().buildMessage(session, cfg, new Properties());
        // Only the content element is returned; the signature and certificate from the session are
        // ignored.
        return Pages.between(xml, "<content>", "</content>");
    }

    /**
     * Verifies the signature, then checks the signer's CN and key usage: bit 1 (nonRepudiation)
     * set and bit 0 (digitalSignature) clear, so only a non-repudiation key passes.
     */
    private static void assertNrKeyOf(String name, String xml) throws Exception {
        X509Certificate cert = Pages.verify(xml);
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=" + name));
        assertTrue(cert.getKeyUsage()[1]);
        assertFalse(cert.getKeyUsage()[0]);
    }

    private static void assertError20004(Applet applet) {
        // Pages.launch clears the recorded calls, so the last call belongs to this applet.
        String[] call = (String[]) Pages.calls().lastElement();
        assertEquals("signFailed", call[0]);
        assertEquals("20004", call[1]);
        assertEquals("There is no key set to sign with. Log on first.", call[2]);
        assertTrue(((CbtApplet) applet).failed);
    }

    /** The key set choice kept in the page's state folder. */
    private KeyRingBean store() {
        // Uses the same cbt.local.resource.dir that Pages.launch gives each page, so the test and
        // the applet share the saved choice.
        Properties p = new Properties();
        p.setProperty("cbt.local.resource.dir", new File(dir, "state").getPath());
        return new KeyRingBean(p);
    }

    private static KeyRingEntry[] entries(File keys) throws Exception {
        byte[] data = Files.readAllBytes(new File(keys, "CBT.krg").toPath());
        // The tests use index 1 as Bob's key set and index 2 as the entry that
        // keyringWithAuthOnlyEntry added.
        return KeyRingReader.open(data, keys.getPath()).readEntries();
    }

    /** The sample keys plus entry 2, "Carl Example": Alice's AUTH key alone, no password asked. */
    private File keyringWithAuthOnlyEntry() throws Exception {
        File keys = Pages.sampleKeys(dir);
        // CBT.krg is a properties file in which entry.N.* keys describe each key set.
        File krg = new File(keys, "CBT.krg");
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(krg);
        p.load(in);
        in.close();
        // Copies entry 0's file, hardware, cert and AUTH key set into entry 2, so Carl uses the
        // same key material as entry 0 but lists AUTH as its only key set.
        String[] copied = {"file", "hardware", "cert", "keyset.AUTH"};
        for (int i = 0; i < copied.length; i++) {
            p.setProperty("entry.2." + copied[i], p.getProperty("entry.0." + copied[i]));
        }
        p.setProperty("entry.2.name", "Carl Example");
        p.setProperty("entry.2.userid", "Carl Example");
        // password=false is what hides the password field when this entry is chosen in the
        // keyselect view.
        p.setProperty("entry.2.password", "false");
        p.setProperty("entry.2.keysets", "AUTH");
        FileOutputStream out = new FileOutputStream(krg);
        // Overwrites the copied keyring in dir/keys; the samples folder is left as it was.
        p.store(out, "CBT keyring");
        out.close();
        return keys;
    }
}
