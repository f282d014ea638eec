package com.ibm.cbt_bidt_3_5_5.slight.token.mscapi;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.Cipher;
import com.ibm.cbt_bidt_3_5_5.slight.Encoding;
import com.ibm.cbt_bidt_3_5_5.slight.PasswordCredential;
import com.ibm.cbt_bidt_3_5_5.slight.Session;
import com.ibm.cbt_bidt_3_5_5.slight.TokenException;
import com.ibm.cbt_bidt_3_5_5.slight.TokenParam;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.DigestUtil;
import com.ibm.cbt_bidt_3_5_5.sslite.MsCapiToken;
import com.ibm.cbt_bidt_3_5_5.sslite.TokenOpenException;

/**
 * A key in the Windows certificate store, found by the thumbprint (HASH) of its certificate.
 * passwordMode 1: the CSP logs on (LOGON); 2: an encrypted password is handed on.
 */
public class MSCAPIToken implements Session {

    public boolean honorCbtPassword = true;

    public String encryptedPassword;

    public String session;

    public int passwordMode;

    private String logOn;

    private Certificate certificate;

    public void setLogOn(String logOn) {
        this.logOn = logOn;
    }

    /**
     * Finds the certificate the request's HASH (its thumbprint) names; an unknown one is
     * TokenException 2004. The PIN goes to the CSP when signing.
     */
    public void login(PasswordCredential credential, TokenRequest request) throws CbtException {
        String hash = (String) request.params.get(TokenParam.HASH.toString());
        Certificate[] certs = new MsCapiToken(null).getCertificates();
        for (int i = 0; i < certs.length && hash != null; i++) {
            byte[] thumbprint = new byte[20];
            byte[] enc = certs[i].getEncoded();
            DigestUtil.digest(null, enc, 0, enc.length, thumbprint, 0);
            if (hash.equals(Encoding.encode(thumbprint))) {
                certificate = certs[i];
            }
        }
        if (certificate == null) {
            throw new TokenException(2004);
        }
    }

    /**
     * The PIN handed to the CSP: the decrypted password (mode 2, SESSION is its key), the logon
     * value (mode 1), or none when that is empty or honorCbtPassword is false and the CSP asks
     * itself. A wrong one is TokenException 2008.
     */
    public byte[] sign(byte[] data) throws CbtException {
        String pin = !honorCbtPassword ? null : passwordMode == 2
            ? new String(Cipher.decrypt(Encoding.decode(encryptedPassword), session))
            : (logOn == null || logOn.length() == 0 ? null : logOn);
        try {
            return MsCapiToken.sign(certificate, getAlgorithm(), data, pin);
        } catch (TokenOpenException e) {
            throw new TokenException(e.code == 3 ? 2008 : 2004, e);
        }
    }

    public byte[] getCertificate() {
        return certificate.getEncoded();
    }

    public String getAlgorithm() {
        return "SHA256withRSA";
    }
}
