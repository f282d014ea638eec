/*
 * Runs a full logon against a local timestamp server. It chooses the second file entry, types its
 * password and a one-time code, and presses OK. It then checks the XML handed to the on_ok
 * function for the extra data, the code, a timestamp and a signature that verifies against that
 * entry's certificate. Opening the same page again with the same parameters shows that the chosen
 * entry is selected from the start.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.TextField;
import java.io.File;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;

import tsa.TimestampServer;

class LogonJobTest {

    @TempDir
    File dir;

    @Test
    void logonSignsWithTheChosenAuthKeyAndTheNextPageSelectsItAgain() throws Exception {
        File keys = Pages.sampleKeys(dir);
        // Port 0 lets the server take a free port, which getPort reads back for timestamp_url.
        TimestampServer tsa = TimestampServer.start(0);
        String[] params = {"tokenref", keys.getPath(), "adddata", "session=1", "on_ok", "logonDone",
                           "onetimecode.enable", "true",
                           "timestamp_url", "http://127.0.0.1:" + tsa.getPort() + "/"};
        Applet applet = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet", params);
        Choice choice = (Choice) Pages.find(applet, Choice.class, 0);
        assertEquals("Alice Example (file)", choice.getItem(0));
        assertEquals("Bob Example (file)", choice.getItem(1));
        Pages.choose(choice, 1);
        ((TextField) Pages.find(applet, TextField.class, 0)).setText("bob123");
        ((TextField) Pages.find(applet, TextField.class, 1)).setText("987654");
        Pages.click((ActionButton) Pages.find(applet, ActionButton.class, 1));
        tsa.stop();

        String[] call = (String[]) Pages.calls().lastElement();
        assertEquals("logonDone", call[0]);
        String xml = call[1];
        assertTrue(xml.contains("<adddata>session=1</adddata>"));
        assertTrue(xml.contains("<otc_response>987654</otc_response>"));
        // The timestamp is fourteen digits for year through second, then Z.
        assertTrue(Pages.between(xml, "<timestamp>", "</timestamp>").matches("\\d{14}Z"));
        X509Certificate cert = Pages.verify(xml);
        assertNotNull(cert);
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Bob Example"));
        // Key usage bit 0 is digitalSignature in X.509, so the logon was signed with a signing
        // key.
        assertTrue(cert.getKeyUsage()[0]);
        Pages.close(applet);

        applet = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet", params);
        // The second launch reuses params, so it reads the same key folder and preselects the
        // second entry.
        assertEquals("Bob Example (file)", ((Choice) Pages.find(applet, Choice.class, 0)).getSelectedItem());
        Pages.close(applet);
    }
}
