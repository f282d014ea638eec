package com.ibm.cbt_bidt_3_5_5.slight.token.mscapi;

import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;

/**
 * What the thin client knows of a cryptographic service provider. This base answers for a
 * provider that keeps its keys in software and has no PAP.
 */
public class CspBase {

    protected boolean debug;

    public boolean isHwToken(Certificate pCertificate) throws CspException {
        return false;
    }

    public boolean hasPap(Certificate pCertificate) throws CspException {
        return false;
    }

    /**
     * A CSP token keeps its key on a device, where the CSP asks for its PIN itself.
     */
    public boolean isCspToken(Certificate pCertificate) throws CspException {
        return isHwToken(pCertificate);
    }

    /**
     * The certificate is within its validity period.
     */
    public boolean isValid(Certificate pCertificate) throws CspException {
        try {
            pCertificate.getX509().checkValidity();
            return true;
        } catch (java.security.cert.CertificateException e) {
            return false;
        }
    }
}
