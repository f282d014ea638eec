package com.ibm.cbt_bidt_3_5_5.sslite;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate as the scanners and filters see it, with the friendly name its token
 * gives it.
 */
public class Certificate {

    /**
     * Part: the key identifier (subject key identifier, else SHA-1 of the public key).
     */
    public static final int KEY_ID = 1;

    public String friendlyName;

    /**
     * The encoded certificate; null for an entry that has none.
     */
    public byte[] data;

    private X509Certificate x509;

    public Certificate(byte[] encoded) {
        this.data = encoded;
    }

    public X509Certificate getX509() {
        if (x509 == null && data != null) {
            try {
                x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(data));
            } catch (CertificateException e) {
                throw new IllegalArgumentException("not a certificate: " + e);
            }
        }
        return x509;
    }

    public byte[] getEncoded() {
        return data;
    }

    public CertName getSubject() {
        return new CertName(getX509().getSubjectX500Principal());
    }

    public CertName getIssuer() {
        return new CertName(getX509().getIssuerX500Principal());
    }

    public byte[] getSerialNumber() {
        return getX509().getSerialNumber().toByteArray();
    }

    public byte[] getPart(int part) {
        if (part != KEY_ID) {
            throw new IllegalArgumentException("unknown part " + part);
        }
        byte[] ext = getX509().getExtensionValue("2.5.29.14");
        if (ext != null && ext.length > 4) {
            // OCTET STRING wrapping an OCTET STRING: skip both headers
            byte[] id = new byte[ext.length - 4];
            System.arraycopy(ext, 4, id, 0, id.length);
            return id;
        }
        byte[] key = getX509().getPublicKey().getEncoded();
        byte[] id = new byte[20];
        DigestUtil.digest(null, key, 0, key.length, id, 0);
        return id;
    }
}
