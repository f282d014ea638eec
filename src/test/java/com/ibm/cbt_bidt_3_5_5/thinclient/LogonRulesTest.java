/*
 * Checks the logon page's rules, driving its GUI through Pages. It covers the message each empty
 * input gives, the retry limit on a wrong password with its audit record and failure call, browser
 * detection from navigator properties, and the word syntax of KeySetFilter. clickOk clears the
 * message area, presses OK (the ActionButton at index 1) and returns the new text, so each check
 * sees only what that press wrote. newApplet and entry build objects without a page for the
 * unit-level cases.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeySetEntry;
import com.ibm.cbt_bidt_3_5_5.thinclient.callback.JSCallbackImpl;
import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;

class LogonRulesTest {

    static final String LOGON = "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet";

    @TempDir
    File dir;

    @Test
    void eachEmptyFieldShowsItsOwnTextAndNothingIsSigned() throws Exception {
        // no key set folder
        Applet applet = Pages.launch(dir, LOGON, new String[] {"on_ok", "logonDone"});
        assertEquals("No key set folder is given.", clickOk(applet));
        Pages.close(applet);

        // a folder whose only key set has no AUTH key: the view's filter (AUTH) leaves none
        File nr = new File(dir, "nr");
        nr.mkdirs();
        Properties krg = new Properties();
        // The sample keyring is edited as a Properties file. Removing entry.1.name and setting
        // entry.0.keysets to NR leaves one listed entry that offers NR alone.
        FileInputStream in = new FileInputStream("samples/keys/CBT.krg");
        krg.load(in);
        in.close();
        krg.remove("entry.1.name");
        krg.setProperty("entry.0.keysets", "NR");
        FileOutputStream out = new FileOutputStream(new File(nr, "CBT.krg"));
        krg.store(out, null);
        out.close();
        // on_token_select names the page function that is called with the selection.
        applet = Pages.launch(dir, LOGON, new String[] {"tokenref", nr.getPath(), "on_ok", "logonDone",
                                                        "on_token_select", "noKeySet"});
        assertEquals(0, ((Choice) Pages.find(applet, Choice.class, 0)).getItemCount());
        // the page hears that there is no key set
        assertEquals("noKeySet", ((String[]) Pages.calls().lastElement())[0]);
        assertEquals("Choose a key set.", clickOk(applet));
        Pages.close(applet);

        // empty password, then empty one-time code; Enter in the password field does not submit
        // while a one-time code is asked
        applet = Pages.launch(dir, LOGON, new String[] {"tokenref", Pages.sampleKeys(dir).getPath(),
                                                        "on_ok", "logonDone", "onetimecode.enable", "true"});
        assertEquals("Type your password.", clickOk(applet));
        TextField password = (TextField) Pages.find(applet, TextField.class, 0);
        password.setText("alice123");
        // Enter in the password field, while the one-time code is still empty, leaves the message
        // blank as well as not submitting.
        Pages.enter(password);
        TextArea message = (TextArea) Pages.find(applet, TextArea.class, 0);
        assertEquals("", message.getText());
        // Enter in the code field does submit, and its empty value gives the code's own message.
        Pages.enter((TextField) Pages.find(applet, TextField.class, 1));
        assertEquals("Type your one-time code.", message.getText());
        Pages.close(applet);

        // The last page recorded no page calls, since each submission stopped at a missing value.
        assertTrue(Pages.calls().isEmpty());
        // the selection is only kept once a logon goes ahead
        assertFalse(new File(dir, "state/keyring.properties").exists());
    }

    @Test
    void wrongPasswordAllowsRetryUntilTheLimitThenAuditsAndFails() throws Exception {
        Applet applet = Pages.launch(dir, LOGON, new String[] {"tokenref", Pages.sampleKeys(dir).getPath(),
                                                               "on_ok", "logonDone", "on_cancel", "logonFailed"});
        TextField password = (TextField) Pages.find(applet, TextField.class, 0);
        ActionButton ok = (ActionButton) Pages.find(applet, ActionButton.class, 1);
        // The audit log is written only once the limit is passed, so its absence is checked on
        // each round.
        File audit = new File(dir, "state/audit.log");
        // limit 2 (global.properties): the first two failures let the user try again
        for (int i = 0; i < 2; i++) {
            password.setText("wrong");
            assertEquals("The password is wrong.", clickOk(applet));
            // Each failure empties the password field and keeps the field and OK enabled for
            // another try.
            assertEquals("", password.getText());
            assertTrue(password.isEnabled() && ok.isEnabled());
            assertFalse(((CbtApplet) applet).failed);
            assertFalse(audit.exists());
        }
        assertTrue(Pages.calls().isEmpty());

        password.setText("wrong");
        // The third wrong password passes the limit of 2. failed is set, one audit line is
        // written, and on_cancel is called with code 2008 and that same record.
        Pages.click(ok);
        assertTrue(((CbtApplet) applet).failed);
        List lines = Files.readAllLines(audit.toPath());
        assertEquals(1, lines.size());
        String record = (String) lines.get(0);
        // The record holds a numeric timestamp, a non-empty IP and the entry's name as the user
        // id.
        assertTrue(record.matches("<AUDIT><TIMESTAMP>\\d+</TIMESTAMP><IP>.+</IP>"
                                  + "<USERID>Alice Example</USERID></AUDIT>"), record);
        String[] call = (String[]) Pages.calls().lastElement();
        assertEquals("logonFailed", call[0]);
        assertEquals("2008", call[1]);
        assertEquals(record, call[2]);

        // the form stays locked
        assertFalse(ok.isEnabled());
        password.setText("alice123");
        Pages.click(ok);
        // The right password now changes nothing, and the single call is still the failure one.
        assertEquals(1, Pages.calls().size());
        Pages.close(applet);
    }

    @Test
    void browserIsDetectedFromTheUserAgentInTokenOrder() throws Exception {
        // The first row holds two browser tokens, and the one looked for first wins. The last row
        // has no known token, so the name is appName and the version is the whole agent string.
        String[][] cases = {
            // user agent, appName, name, version (the tokens the applet looks for)
            {"Mozilla/5.0 (X11) Opera 9.50 Firefox/2.0", "Opera", "Opera", "9.50"},
            {"Mozilla/5.0 (X11; rv:1.8.1) Firefox/2.0.0.3", "Netscape", "Firefox", "2.0.0.3"},
            {"Mozilla/5.0 (X11; rv:1.7.12)", "Netscape", "Mozilla", "1.7.12"},
            {"Mozilla/4.79 [en] (X11)", "Netscape", "Netscape", "4.79"},
            {"Mozilla/4.0 (compatible; MSIE 6.0; X11)", "Other", "Internet Explorer", "6.0"},
            {"Plainview/2.8", "Plainview", "Plainview", "Plainview/2.8"},
        };
        // Each case goes in through the window.navigator system properties. finally clears all
        // three so that later tests see none.
        try {
            for (int i = 0; i < cases.length; i++) {
                System.setProperty("window.navigator.userAgent", cases[i][0]);
                System.setProperty("window.navigator.appName", cases[i][1]);
                CbtApplet applet = newApplet();
                assertEquals(cases[i][2], applet.getBrowserName(), cases[i][0]);
                assertEquals(cases[i][3], applet.getBrowserVersion(), cases[i][0]);
            }
            // the page's navigator cannot be read: empty, not null
            System.setProperty("window.navigator", "none");
            CbtApplet applet = newApplet();
            assertEquals("", applet.getBrowserName());
            assertEquals("", applet.getBrowserVersion());
        } finally {
            System.clearProperty("window.navigator.userAgent");
            System.clearProperty("window.navigator.appName");
            System.clearProperty("window.navigator");
        }
    }

    @Test
    void keySetFilterParsesItsWordsAndAcceptsOnlyKeySetsMeetingAll() {
        KeyRingEntry authNrSw = entry(false, new String[] {"AUTH", "NR"});
        KeyRingEntry nrHw = entry(true, new String[] {"NR"});

        // Words may be separated by commas, tabs or runs of spaces, and case is ignored. A key set
        // is accepted only if every word holds, so "auth nr sw" refuses the hardware NR-only
        // entry.
        KeySetFilter f = KeySetFilter.parse("auth,\tnr  sw");
        assertTrue(f.accept(authNrSw));
        assertFalse(f.accept(nrHw));
        f = KeySetFilter.parse("NR HW");
        assertFalse(f.accept(authNrSw));
        assertTrue(f.accept(nrHw));
        // An empty filter has no conditions and accepts both entries. DEFAULT also accepts the
        // hardware NR-only entry.
        f = KeySetFilter.parse("");
        assertTrue(f.accept(authNrSw) && f.accept(nrHw));
        assertTrue(KeySetFilter.DEFAULT.accept(nrHw));

        try {
            // An unknown word makes parse throw IllegalArgumentException, with a message that ends
            // in ": " and that word.
            KeySetFilter.parse("AUTH, SIGN");
            fail("unknown word accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().endsWith(": SIGN"), e.getMessage());
        }
    }

    private static String clickOk(Applet applet) {
        TextArea message = (TextArea) Pages.find(applet, TextArea.class, 0);
        message.setText("");
        Pages.click((ActionButton) Pages.find(applet, ActionButton.class, 1));
        return message.getText();
    }

    /**
     * The applet is built directly with only a callback, so the browser getters run without
     * launching a page.
     */
    private static CbtApplet newApplet() {
        CbtApplet applet = new LogonApplet();
        applet.callback = new JSCallbackImpl();
        return applet;
    }

    /**
     * Builds an entry with the given hardware flag and one key set per use, each with the token
     * "pkcs12:".
     */
    private static KeyRingEntry entry(boolean hardware, String[] uses) {
        KeyRingEntry e = new KeyRingEntry(null);
        e.hardware = hardware;
        for (int i = 0; i < uses.length; i++) {
            e.addKeySet(new KeySetEntry(uses[i], "pkcs12:"));
        }
        return e;
    }
}
