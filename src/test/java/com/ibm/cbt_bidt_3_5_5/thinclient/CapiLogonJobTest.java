package com.ibm.cbt_bidt_3_5_5.thinclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.TextField;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;

class CapiLogonJobTest {

    @TempDir
    File dir;

    @Test
    void logonListsTheWindowsStoreKeySetsAndSignsThroughIt() throws Exception {
        System.setProperty("capi.store", "samples/capi/capi.properties");
        capi.CapiStore.reset();
        Applet applet = null;
        try {
            File keys = Pages.sampleKeys(dir);
            applet = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet",
                                  new String[] {"tokenref", keys.getPath(), "on_ok", "logonDone"});
            Choice choice = (Choice) Pages.find(applet, Choice.class, 0);
            assertEquals(4, choice.getItemCount());
            assertEquals("Carol Example (card)", choice.getItem(2));
            assertEquals("Dave Example (file)", choice.getItem(3));
            Pages.choose(choice, 3);
            ((TextField) Pages.find(applet, TextField.class, 0)).setText("capi123");
            Pages.click((ActionButton) Pages.find(applet, ActionButton.class, 1));

            String[] call = (String[]) Pages.calls().lastElement();
            assertEquals("logonDone", call[0]);
            assertTrue(Pages.verify(call[1]).getSubjectX500Principal().getName().contains("CN=Dave Example"));
        } finally {
            if (applet != null) {
                Pages.close(applet);
            }
            System.clearProperty("capi.store");
            capi.CapiStore.reset();
        }
    }
}
