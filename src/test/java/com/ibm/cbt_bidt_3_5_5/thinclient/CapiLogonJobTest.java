/*
 * Runs a logon page and then a key-info signing page over the sample key folder plus the sample
 * Windows store. This happens once for the software entry, with its password, and once for the
 * card entry, with no password field. logOnAndSign checks that the chooser lists four entries,
 * picks one, and signs the logon. It then empties the provider registry by reflection before
 * opening the signing page, which must still sign with the same entry. The capi.store property and
 * store reset are undone in finally, so a failure does not leave the store set for later tests.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.TextField;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.slight.ProviderRegistry;
import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;

class CapiLogonJobTest {

    @TempDir
    File dir;

    @Test
    void logonListsTheWindowsStoreKeySetsAndKeyInfoSignsWithTheSavedOne() throws Exception {
        System.setProperty("capi.store", "samples/capi/capi.properties");
        capi.CapiStore.reset();
        try {
            File keys = Pages.sampleKeys(dir);
            // Dave's key is in software and takes his password; Carol's card CSP asks for its PIN
            logOnAndSign(keys, 3, "capi123", "Dave Example");
            logOnAndSign(keys, 2, null, "Carol Example");
        } finally {
            System.clearProperty("capi.store");
            capi.CapiStore.reset();
        }
    }

    private void logOnAndSign(File keys, int index, String password, String name) throws Exception {
        Applet applet = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.LogonApplet",
                                     new String[] {"tokenref", keys.getPath(), "on_ok", "logonDone"});
        Choice choice = (Choice) Pages.find(applet, Choice.class, 0);
        assertEquals(4, choice.getItemCount());
        // The two store entries follow the two file entries from the key folder, at indices 2 and
        // 3, and the suffix tells card from file.
        assertEquals("Carol Example (card)", choice.getItem(2));
        assertEquals("Dave Example (file)", choice.getItem(3));
        Pages.choose(choice, index);
        submit(applet, password, 1);
        assertSignedBy(name, "logonDone");
        Pages.close(applet);

        // the next page starts with no token types registered, as in a new VM
        Field registry = ProviderRegistry.class.getDeclaredField("instance");
        registry.setAccessible(true);
        registry.set(null, null);
        applet = Pages.launch(dir, "com.ibm.cbt_bidt_3_5_5.thinclient.SignApplet2",
                              new String[] {"viewtype", "keyinfo", "signtext", "Pay 5 EUR.", "on_ok", "signDone"});
        // OK is the ActionButton at index 0 on the signing page, but at index 1 on the logon page.
        submit(applet, password, 0);
        assertSignedBy(name, "signDone");
        Pages.close(applet);
    }

    private static void submit(Applet applet, String password, int okIndex) {
        TextField field = (TextField) Pages.find(applet, TextField.class, 0);
        // The password field is visible only for an entry that needs a password. A null password
        // means it must be hidden, and the field is then set to empty text.
        assertEquals(password != null, field.isVisible());
        field.setText(password == null ? "" : password);
        Pages.click((ActionButton) Pages.find(applet, ActionButton.class, okIndex));
    }

    private static void assertSignedBy(String name, String function) throws Exception {
        // The last recorded page call is the function name followed by the signed XML. The signer
        // is read from the certificate that verify returns.
        String[] call = (String[]) Pages.calls().lastElement();
        assertEquals(function, call[0]);
        assertTrue(Pages.verify(call[1]).getSubjectX500Principal().getName().contains("CN=" + name));
    }
}
