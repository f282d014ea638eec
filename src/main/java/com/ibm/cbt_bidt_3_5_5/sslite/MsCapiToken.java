package com.ibm.cbt_bidt_3_5_5.sslite;

import capi.CapiStore;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The personal certificate store of Windows (CAPI), restricted to the CSPs it was opened for.
 */
public class MsCapiToken extends Token {

    private String[] csps;

    public MsCapiToken(String targetCsp) {
    }

    /**
     * Opens the store; csps restricts the certificates to those providers (null: all). flags are
     * the store open flags.
     */
    public void open(int flags, String[] csps) {
        this.csps = csps;
    }

    public Certificate[] getCertificates() {
        X509Certificate[] all = CapiStore.certificates();
        Vector v = new Vector();
        for (int i = 0; i < all.length; i++) {
            String provider = CapiStore.provider(all[i]);
            boolean wanted = csps == null;
            for (int j = 0; csps != null && j < csps.length; j++) {
                wanted = wanted || provider.equals(csps[j]);
            }
            if (wanted) {
                v.addElement(toCertificate(all[i]));
            }
        }
        Certificate[] certs = new Certificate[v.size()];
        v.copyInto(certs);
        return certs;
    }

    private static Certificate toCertificate(X509Certificate x509) {
        try {
            return new Certificate(x509.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new TokenOpenException(1, e.toString());
        }
    }

    /**
     * Returns the name of the CSP that holds the key of the certificate; TokenOpenException 2
     * when the store does not hold it.
     */
    public static String getProvider(Certificate cert) {
        try {
            return CapiStore.provider(cert.getX509());
        } catch (IllegalArgumentException e) {
            throw new TokenOpenException(2, e.getMessage());
        }
    }

    /**
     * Signs with the key of the certificate, through its CSP; pin null lets the CSP ask for it.
     * A wrong PIN is TokenOpenException 3.
     */
    public static byte[] sign(Certificate cert, String algorithm, byte[] data, String pin) {
        try {
            return CapiStore.sign(cert.getX509(), algorithm, data, pin);
        } catch (java.security.UnrecoverableKeyException e) {
            throw new TokenOpenException(3, e.toString());
        } catch (Exception e) {
            throw new TokenOpenException(1, e.toString());
        }
    }
}
