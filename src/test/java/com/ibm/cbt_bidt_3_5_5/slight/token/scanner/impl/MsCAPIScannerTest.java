/*
 * Checks the Windows CAPI token scanner against a sample certificate store, described by the
 * properties file that capi.store names. Before each test the property is set and the store is
 * reset. After each test both are undone, so state from one test does not carry into the next. The
 * first test drives the scanner's timer and callback, then inspects the key sets the scanner left
 * in results. The second test runs a direct scan that a target-CSP setting empties, then checks
 * the provider filter on one certificate.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.cbt_bidt_3_5_5.slight.Encoding;
import com.ibm.cbt_bidt_3_5_5.slight.ProviderRegistry;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanCallback;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanEvent;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.MsCapiToken;
import com.ibm.cbt_bidt_3_5_5.thinclient.Pages;

class MsCAPIScannerTest {

    @BeforeEach
    void store() {
        System.setProperty("capi.store", "samples/capi/capi.properties");
        // The reset follows the property change so that the store state starts fresh from the file
        // just named.
        capi.CapiStore.reset();
    }

    @AfterEach
    void noStore() {
        System.clearProperty("capi.store");
        capi.CapiStore.reset();
    }

    @Test
    void timerListsTheStoreAsKeySetsWithMscapiRequests() throws Exception {
        final Vector events = new Vector();
        MsCAPIScanner scanner = new MsCAPIScanner();
        // A scan period of 1 is set so that the timer fires well inside the polling loop below.
        scanner.init(Pages.config(new String[] {"mscapi.scan.every", "1"}));
        scanner.setCallback(new ScanCallback() {
            public void refresh(ScanEvent e) {
                events.addElement(e);
            }
        });
        // This polls at most 50 times at 100 ms, about five seconds, and stops as soon as the
        // callback has recorded an event.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Stopping before the asserts keeps the timer from adding further events, so the size
        // check sees exactly one refresh.
        scanner.stop();
        assertEquals(1, events.size());
        // After a scan, the registry can build a factory for the mscapi type that the requests
        // below carry.
        assertNotNull(ProviderRegistry.getInstance(null).createFactory("mscapi"));

        // carol is on a hardware token of the Nexus CSP, dave in software
        KeyRingEntry[] sets = scanner.results;
        assertEquals(2, sets.length);
        String[] types = {"csp", "cbt"};
        for (int i = 0; i < 2; i++) {
            // TokenRequest parses the token string of each entry's AUTH key set into a type and
            // parameters. HASH must equal Encoding.encode of the SHA-1 digest of the entry's
            // encoded form.
            TokenRequest r = new TokenRequest(sets[i].getKeySet("AUTH").token);
            assertEquals("mscapi", r.type);
            assertEquals("Nexus Personal CSP", r.params.get("PROVIDER"));
            assertEquals(types[i], r.params.get("TOKEN_TYPE"));
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(sets[i].getEncoded());
            assertEquals(Encoding.encode(sha1), r.params.get("HASH"));
        }
        // The hardware entry needs no password and the software one does, matching TOKEN_TYPE csp
        // and cbt above.
        assertTrue(sets[0].isHardware() && !sets[0].requiresPassword());
        assertTrue(!sets[1].isHardware() && sets[1].requiresPassword());
    }

    @Test
    void targetCspAndProviderFilterKeepOnlyThatProvider() throws Exception {
        MsCAPIScanner scanner = new MsCAPIScanner();
        scanner.init(Pages.config(new String[] {"MsCAPIScanner.targetCSP", "Other CSP"}));
        scanner.stop();
        // stop runs before the direct scan so no timer scan runs beside it. With a target CSP that
        // no entry uses, the scan returns an empty array, not null.
        assertEquals(0, scanner.scan(null).length);

        // The first certificate of the store, read without the scanner, is the one all three
        // filters judge.
        Certificate carol = new MsCapiToken(null).getCertificates()[0];
        MsCAPIProviderFilter all = new MsCAPIProviderFilter();
        // With no provider setting, the filter accepts this certificate.
        all.init(Pages.config(new String[0]));
        assertTrue(all.accept(carol));
        MsCAPIProviderFilter nexus = new MsCAPIProviderFilter();
        // The setting need not be the whole provider name: a leading word of it is accepted, while
        // a word the name lacks is refused.
        nexus.init(Pages.config(new String[] {"MsCAPIProviderFilter.provider", "Nexus"}));
        assertTrue(nexus.accept(carol));
        MsCAPIProviderFilter other = new MsCAPIProviderFilter();
        other.init(Pages.config(new String[] {"MsCAPIProviderFilter.provider", "Enhanced"}));
        assertFalse(other.accept(carol));
    }
}
