/*
 * Checks that the presenter adds a description to each key ring entry name according to the
 * entry's hardware flag. A hardware entry gets "(card)" and any other entry gets "(file)". The
 * names come back in the same order as the entries.
 */
package com.ibm.cbt_bidt_3_5_5.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;

class HwSwKeySetsPresenterTest {

    @Test
    void namesCarryTheHardwareOrSoftwareDescription() {
        // The entries are built with a null argument, and the test sets their name and hardware
        // fields directly.
        KeyRingEntry card = new KeyRingEntry(null);
        card.name = "Carol Example";
        card.hardware = true;
        KeyRingEntry file = new KeyRingEntry(null);
        file.name = "Alice Example";
        KeyRingEntry[] list = {card, file};
        HwSwKeySetsPresenter p = new HwSwKeySetsPresenter();
        // Names are built from the Messages bundle texts, so the bundle must hold the card and
        // file descriptions.
        p.initialize(null, ResourceBundle.getBundle("com.ibm.cbt_bidt_3_5_5.resources.Messages"), "x");
        String[] names = p.getKeySetNames(list);
        assertEquals("Carol Example (card)", names[0]);
        assertEquals("Alice Example (file)", names[1]);
    }
}
