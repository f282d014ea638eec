package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.config.GlobalConfig;
import com.ibm.cbt_bidt_3_5_5.slight.Encoding;
import com.ibm.cbt_bidt_3_5_5.slight.ProviderRegistry;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanCallback;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanEvent;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.MsCapiToken;

class MsCAPIScannerTest {

    @BeforeEach
    void store() {
        System.setProperty("capi.store", "samples/capi/capi.properties");
        capi.CapiStore.reset();
    }

    @AfterEach
    void noStore() {
        System.clearProperty("capi.store");
        capi.CapiStore.reset();
    }

    // global.properties with the (name, value) pairs laid over it
    private static Configuration config(String[] pairs) throws Exception {
        final Properties p = new Properties(new GlobalConfig("com/ibm/cbt_bidt_3_5_5/thinclient/global.properties"));
        for (int i = 0; i < pairs.length; i += 2) {
            p.put(pairs[i], pairs[i + 1]);
        }
        return new Configuration() {
            public String getConfigValue(String name) {
                return p.getProperty(name);
            }
            public String getConfigValue(String name, String defaultValue) {
                return p.getProperty(name, defaultValue);
            }
            public Properties getConfigProperties() {
                return new Properties(p);
            }
            public String getDefaultDirectory() {
                return p.getProperty("tokenref");
            }
        };
    }

    @Test
    void timerListsTheStoreAsKeySetsWithMscapiRequests() throws Exception {
        final Vector events = new Vector();
        MsCAPIScanner scanner = new MsCAPIScanner();
        scanner.init(config(new String[] {"mscapi.scan.every", "1"}));
        scanner.setCallback(new ScanCallback() {
            public void refresh(ScanEvent e) {
                events.addElement(e);
            }
        });
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(100);
        }
        scanner.stop();
        assertEquals(1, events.size());
        assertNotNull(ProviderRegistry.getInstance(null).createFactory("mscapi"));

        // carol is on a hardware token of the Nexus CSP, dave in software
        KeyRingEntry[] sets = scanner.results;
        assertEquals(2, sets.length);
        String[] types = {"csp", "cbt"};
        for (int i = 0; i < 2; i++) {
            TokenRequest r = new TokenRequest(sets[i].getKeySet("AUTH").token);
            assertEquals("mscapi", r.type);
            assertEquals("Nexus Personal CSP", r.params.get("PROVIDER"));
            assertEquals(types[i], r.params.get("TOKEN_TYPE"));
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(sets[i].getEncoded());
            assertEquals(Encoding.encode(sha1), r.params.get("HASH"));
        }
        assertTrue(sets[0].isHardware() && !sets[0].requiresPassword());
        assertTrue(!sets[1].isHardware() && sets[1].requiresPassword());
    }

    @Test
    void targetCspAndProviderFilterKeepOnlyThatProvider() throws Exception {
        MsCAPIScanner scanner = new MsCAPIScanner();
        scanner.init(config(new String[] {"MsCAPIScanner.targetCSP", "Other CSP"}));
        scanner.stop();
        assertEquals(0, scanner.scan(null).length);

        Certificate carol = new MsCapiToken(null).getCertificates()[0];
        MsCAPIProviderFilter all = new MsCAPIProviderFilter();
        all.init(config(new String[0]));
        assertTrue(all.accept(carol));
        MsCAPIProviderFilter nexus = new MsCAPIProviderFilter();
        nexus.init(config(new String[] {"MsCAPIProviderFilter.provider", "Nexus"}));
        assertTrue(nexus.accept(carol));
        MsCAPIProviderFilter other = new MsCAPIProviderFilter();
        other.init(config(new String[] {"MsCAPIProviderFilter.provider", "Enhanced"}));
        assertFalse(other.accept(carol));
    }
}
