/*
 * Checks SuperFactory.connect with PKCS#12 requests on a sample file. pkcs12 requests yield a
 * Pkcs12Token; NAME or FILE_PATH names the file. At login a HASH value is used over PASSWORD, and
 * PASSWORD alone is used when there is no HASH. An unknown type or a missing file is refused with
 * 2004. A pkcs12.iterations setting that is not an integer gives 1707, here only on the request
 * that uses NAME.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.pkcs12;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.ibm.cbt_bidt_3_5_5.config.ConfigException;
import com.ibm.cbt_bidt_3_5_5.slight.SuperFactory;
import com.ibm.cbt_bidt_3_5_5.slight.TokenException;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.thinclient.Pages;

class CbtPkcs12TokenFactoryTest {

    /**
     * The path is absolute, so requests do not depend on the working folder.
     */
    private static final String ALICE = new File("samples/keys/alice.p12").getAbsolutePath();

    @Test
    void superFactoryHandsPkcs12RequestsToTheirFactory() throws Exception {
        SuperFactory f = new SuperFactory(Pages.config(new String[] {"pkcs12.iterations", "4096"}));
        // HASH is used over PASSWORD, PASSWORD alone is used
        TokenRequest r = new TokenRequest("pkcs12:FRIENDLY_NAME=nr&HASH=alice123&NAME=" + ALICE + "&PASSWORD=wrong");
        Pkcs12Token t = (Pkcs12Token) f.connect(r);
        t.login(null, r);
        // A non-null signature shows that login with the HASH value opened the key.
        assertNotNull(t.sign("text".getBytes()));
        final TokenRequest w = new TokenRequest("pkcs12:FRIENDLY_NAME=nr&NAME=" + ALICE + "&PASSWORD=wrong");
        final Pkcs12Token u = (Pkcs12Token) f.connect(w);
        // A wrong PASSWORD with no HASH fails at login with 2008.
        assertEquals(2008, assertThrows(TokenException.class, () -> u.login(null, w)).errorCode);
    }

    @Test
    void unknownTypeMissingFileAndBadIterationsAreRefused() throws Exception {
        // "1e3" is not an integer count, so it is the bad iterations value.
        SuperFactory f = new SuperFactory(Pages.config(new String[] {"pkcs12.iterations", "1e3"}));
        assertEquals(2004, assertThrows(TokenException.class,
                () -> f.connect(new TokenRequest("nosuch:FILE_PATH=" + ALICE))).errorCode);
        assertEquals(2004, assertThrows(TokenException.class,
                () -> f.connect(new TokenRequest("pkcs12:FRIENDLY_NAME=nr"))).errorCode);
        // The same bad setting does not stop a FILE_PATH request.
        assertNotNull(f.connect(new TokenRequest("pkcs12:FILE_PATH=" + ALICE)));
        assertEquals(1707, assertThrows(ConfigException.class,
                () -> f.connect(new TokenRequest("pkcs12:NAME=" + ALICE))).errorCode);
    }
}
