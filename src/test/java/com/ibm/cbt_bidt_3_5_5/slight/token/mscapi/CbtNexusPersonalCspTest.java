/*
 * Checks CbtNexusPersonalCsp against a settings file written over the sample store for each test.
 * The settings say which provider owns the keys and which keys count as hardware tokens and as
 * having PAP. store writes the file, points capi.store at it, resets CapiStore and returns the
 * certificates, and noStore undoes this after each test. The first test shows that answers are
 * cached per CSP object and key; the second shows that a key of another provider gets false.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.mscapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.MsCapiToken;

class CbtNexusPersonalCspTest {

    @TempDir
    File dir;

    @AfterEach
    void noStore() {
        System.clearProperty("capi.store");
        capi.CapiStore.reset();
    }

    // A store settings file over the sample store; returns carol and dave.
    private Certificate[] store(String settings) throws Exception {
        // Each call overwrites the same file, so the settings of the latest call are the only ones
        // in force.
        File f = new File(dir, "capi.properties");
        FileWriter w = new FileWriter(f);
        // Backslashes become forward slashes because Properties.load treats a backslash as an
        // escape.
        w.write("store.file=" + new File("samples/capi/store.p12").getAbsolutePath().replace('\\', '/')
                + "\nstore.password=capi123\n" + settings);
        w.close();
        System.setProperty("capi.store", f.getPath());
        // The reset makes the next MsCapiToken read the new file.
        capi.CapiStore.reset();
        return new MsCapiToken(null).getCertificates();
    }

    @Test
    void nexusAnswersAreCachedPerKey() throws Exception {
        // The provider, hwtoken and pap settings all cover the first key.
        Certificate carol = store("provider=Nexus Personal CSP\nhwtoken=carol\npap=carol\n")[0];
        CbtNexusPersonalCsp csp = new CbtNexusPersonalCsp();
        assertTrue(csp.isHwToken(carol));

        // the CSP now says no: the second question is answered from the cache
        carol = store("provider=Nexus Personal CSP\n")[0];
        // The new settings list no pap, so true here comes from what the earlier isHwToken call
        // cached for this key.
        assertTrue(csp.hasPap(carol));
        assertTrue(csp.isCspToken(carol));
        // A new CSP object starts with an empty cache and so sees the new settings.
        assertFalse(new CbtNexusPersonalCsp().hasPap(carol));
    }

    @Test
    void failingCspFallsBackToTheBase() throws Exception {
        // the CSP cannot answer for a key of another provider
        Certificate dave = store("provider=Nexus Personal CSP\nprovider.dave=Other CSP\nhwtoken=dave\npap=dave\n")[1];
        CbtNexusPersonalCsp csp = new CbtNexusPersonalCsp();
        // Although the settings list this key as hwtoken and pap, the key belongs to another
        // provider, so both answers are false.
        assertFalse(csp.isHwToken(dave));
        assertFalse(csp.hasPap(dave));
    }
}
