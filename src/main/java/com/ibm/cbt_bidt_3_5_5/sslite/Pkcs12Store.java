/*
 * Wraps a JDK PKCS12 KeyStore. load() must come first, since getCertificates() and getPrivateKey()
 * read the store it sets, and the password it keeps also unlocks the private keys. Failures become
 * a TokenOpenException with code 3 for a wrong password or key recovery error, 2 for a certificate
 * not in the file, and 1 for anything else.
 */
package com.ibm.cbt_bidt_3_5_5.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The keys and certificates of a PKCS#12 file.
 */
public class Pkcs12Store extends Token {

    private KeyStore store;

    private char[] password;

    /**
     * Opens the file contents with the password; a wrong password is TokenOpenException 3.
     */
    public void load(byte[] pkcs12, String password) {
        // A null password becomes an empty array, so KeyStore.load always gets one; the same chars
        // are reused in getPrivateKey.
        this.password = password == null ? new char[0] : password.toCharArray();
        try {
            store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(pkcs12), this.password);
        } catch (IOException e) {
            // The JDK reports a failed password check as an IOException caused by
            // UnrecoverableKeyException; only that cause maps to code 3.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new TokenOpenException(3, "wrong password");
            }
            throw new TokenOpenException(1, e.toString());
        } catch (Exception e) {
            throw new TokenOpenException(1, e.toString());
        }
    }

    /**
     * The certificates of the key entries, in alias order, each named by its alias.
     */
    public Certificate[] getCertificates() {
        Vector v = new Vector();
        try {
            Vector aliases = new Vector(Collections.list(store.aliases()));
            // Sorting the aliases keeps the order of the returned certificates stable between
            // calls.
            Collections.sort(aliases);
            for (Enumeration e = aliases.elements(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                // Only key entries with an X.509 certificate are listed; trusted certificate
                // entries are skipped.
                if (store.isKeyEntry(alias) && store.getCertificate(alias) instanceof X509Certificate) {
                    Certificate c = new Certificate(store.getCertificate(alias).getEncoded());
                    c.friendlyName = alias;
                    v.addElement(c);
                }
            }
        } catch (Exception e) {
            throw new TokenOpenException(1, e.toString());
        }
        Certificate[] certs = new Certificate[v.size()];
        v.copyInto(certs);
        return certs;
    }

    /**
     * The private key whose certificate is cert; TokenOpenException 2 when there is none.
     */
    public PrivateKey getPrivateKey(Certificate cert) {
        try {
            String alias = store.getCertificateAlias(cert.getX509());
            // The alias is found by certificate equality, so a certificate from another file gives
            // null.
            if (alias == null) {
                throw new TokenOpenException(2, "certificate not in the file");
            }
            return (PrivateKey) store.getKey(alias, password);
        } catch (java.security.GeneralSecurityException e) {
            // Any key recovery failure, such as a key under a different password, is reported as
            // code 3.
            throw new TokenOpenException(3, e.toString());
        }
    }
}
