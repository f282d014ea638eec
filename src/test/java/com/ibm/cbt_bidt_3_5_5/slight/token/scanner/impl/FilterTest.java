/*
 * Checks IssuerFilter and CombinedFilter on entries from the sample keyring and store, using the
 * nested Hardware filter, which accepts only hardware entries. CombinedFilter takes its class
 * list, its combine method and its members' settings from the configuration. AND needs every
 * member to accept; OR needs any one. A combined filter with an empty list, an unknown method or a
 * class that does not load rejects the entry.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenFilter;
import com.ibm.cbt_bidt_3_5_5.thinclient.Pages;

class FilterTest {

    @TempDir
    File dir;

    /**
     * It is public, static and nested so that CombinedFilter can load it by its binary name with
     * '$'.
     */
    public static class Hardware implements TokenFilter {
        public void init(Configuration config) {
        }

        public boolean accept(Object token) {
            // The cast assumes only KeyRingEntry objects are offered.
            return ((KeyRingEntry) token).isHardware();
        }
    }

    @Test
    void issuerMasksAndCombinedFiltersByAndOrOr() throws Exception {
        KeyRingEntry alice = ScannerTest.keyring(Pages.sampleKeys(dir))[0];
        KeyRingEntry[] store = ScannerTest.store();
        KeyRingEntry carol = store[0];
        KeyRingEntry dave = store[1];
        // Marking the first store entry as hardware makes it the only one Hardware accepts.
        carol.hardware = true;
        // without a mask every issuer is kept
        IssuerFilter issuer = new IssuerFilter();
        issuer.init(Pages.config(new String[0]));
        assertTrue(issuer.accept(dave));

        String[] config = {"CombinedFilter.filterlist", "com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl.IssuerFilter, "
                           + "com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl.FilterTest$Hardware",
                           "IssuerFilter.issuermask", "O=Nobody,O=Example Bank", "CombinedFilter.combinemethod", "AND"};
        CombinedFilter f = new CombinedFilter();
        f.init(Pages.config(config));
        // The mask keeps the first two entries and drops the third. So AND leaves only the
        // hardware entry, and OR keeps both entries the mask passes.
        assertEquals("false true false", f.accept(alice) + " " + f.accept(carol) + " " + f.accept(dave));
        // The lower-case "or" is accepted, and calling init again on the same object replaces the
        // earlier settings.
        config[5] = "or";
        f.init(Pages.config(config));
        assertEquals("true true false", f.accept(alice) + " " + f.accept(carol) + " " + f.accept(dave));
    }

    @Test
    void combinedFilterWithoutUsableFiltersRejects() throws Exception {
        KeyRingEntry dave = ScannerTest.store()[1];
        // an empty list, an unknown combine method, a class that does not load
        String[][] configs = {{"CombinedFilter.filterlist", ""}, {"CombinedFilter.combinemethod", "XOR"},
                              {"CombinedFilter.filterlist", "com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl.IssuerFilter,no.Such"}};
        for (int i = 0; i < configs.length; i++) {
            // A new filter for each configuration keeps state from the previous one out.
            CombinedFilter f = new CombinedFilter();
            f.init(Pages.config(configs[i]));
            // The IssuerFilter with no mask accepted this entry above, so each rejection comes
            // from the broken combination.
            assertFalse(f.accept(dave));
        }
    }
}
