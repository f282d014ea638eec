/*
 * Checks CbtMSCAPITokenFactory. createToken returns null for requests that are not of type mscapi,
 * or that carry no password or LOGON value, and it sets honorCbtPassword from PASSWORD_SOURCE,
 * compared without regard to case. The second test points the capi.store property at a sample
 * settings file and resets CapiStore so that the file is read. It then checks the error codes of
 * login and sign, and it resets the store again in finally so later tests do not see it.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.mscapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.security.MessageDigest;
import java.security.Signature;

import org.junit.jupiter.api.Test;

import com.ibm.cbt_bidt_3_5_5.slight.Encoding;
import com.ibm.cbt_bidt_3_5_5.slight.TokenException;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.MsCapiToken;

class CbtMSCAPITokenFactoryTest {

    private final CbtMSCAPITokenFactory factory = new CbtMSCAPITokenFactory();

    /**
     * A null result passes through the cast, which lets the first test assert null directly.
     */
    private MSCAPIToken token(String request) throws Exception {
        return (MSCAPIToken) factory.createToken(new TokenRequest(request));
    }

    @Test
    void onlyMscapiRequestsWithAPasswordOrLogonMakeATokenHonouringPasswordSource() throws Exception {
        assertNull(token("pkcs12:LOGON=x"));
        assertNull(token("mscapi:SESSION=k&PASSWORD_SOURCE=CBT"));
        // Without PASSWORD_SOURCE the typed password is honoured.
        assertTrue(token("mscapi:LOGON=x").honorCbtPassword);
        assertFalse(token("mscapi:LOGON=x&PASSWORD_SOURCE=CAPI").honorCbtPassword);
        // The lower-case "cbt" counts the same as "CBT".
        assertTrue(token("mscapi:ENCRYPTED_PASSWORD=x&PASSWORD_SOURCE=cbt").honorCbtPassword);
    }

    @Test
    void unknownCertificateIs2004AndAWrongLogonIs2008UnlessTheCspAsksForThePin() throws Exception {
        System.setProperty("capi.store", "samples/capi/capi.properties");
        capi.CapiStore.reset();
        try {
            // A HASH that matches no certificate makes login fail with 2004.
            TokenRequest r = new TokenRequest("mscapi:HASH=unknown&LOGON=capi123");
            try {
                ((MSCAPIToken) factory.createToken(r)).login(null, r);
                fail();
            } catch (TokenException e) {
                assertEquals(2004, e.errorCode);
            }
            Certificate daveCert = new MsCapiToken(null).getCertificates()[1];
            byte[] dave = daveCert.getEncoded();
            r = new TokenRequest("mscapi:LOGON=wrong");
            // HASH is the SHA-1 digest of the encoded certificate, passed through Encoding.encode;
            // it selects which certificate to use.
            r.params.put("HASH", Encoding.encode(MessageDigest.getInstance("SHA-1").digest(dave)));
            MSCAPIToken t = (MSCAPIToken) factory.createToken(r);
            // Login with a wrong LOGON does not fail. The error shows only at sign, as 2008.
            t.login(null, r);
            try {
                t.sign("text".getBytes());
                fail();
            } catch (TokenException e) {
                assertEquals(2008, e.errorCode);
            }

            // PASSWORD_SOURCE other than CBT: the typed password is not handed on
            r.params.put("PASSWORD_SOURCE", "CAPI");
            t = (MSCAPIToken) factory.createToken(r);
            t.login(null, r);
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(daveCert.getX509().getPublicKey());
            s.update("text".getBytes());
            // The signature is checked with SHA256withRSA against the certificate's public key. It
            // verifies, so the key signed without the typed password.
            assertTrue(s.verify(t.sign("text".getBytes())));
        } finally {
            System.clearProperty("capi.store");
            capi.CapiStore.reset();
        }
    }
}
