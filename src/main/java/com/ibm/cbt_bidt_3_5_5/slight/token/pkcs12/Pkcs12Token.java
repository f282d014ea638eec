/*
 * Calls come in order: construct with the file path, set mode and hash or call setPassword as
 * needed, then login, which reads the file and keeps the chosen certificate and private key in
 * fields; sign and getCertificate use those fields and so need a successful login first.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.pkcs12;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.FileIo;
import com.ibm.cbt_bidt_3_5_5.slight.PasswordCredential;
import com.ibm.cbt_bidt_3_5_5.slight.Session;
import com.ibm.cbt_bidt_3_5_5.slight.TokenException;
import com.ibm.cbt_bidt_3_5_5.slight.TokenParam;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.sslite.Base64Encoder;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.DigestUtil;
import com.ibm.cbt_bidt_3_5_5.sslite.Pkcs12Store;
import com.ibm.cbt_bidt_3_5_5.sslite.TokenOpenException;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * A key in a PKCS#12 file. The file is opened with the user's password (mode 1 or a credential
 * at login) or with a stored password hash (mode 2); the key is the one whose certificate digest
 * is the request's DIGEST, else the one named FRIENDLY_NAME, else the first.
 */
public class Pkcs12Token implements Session {

    public String hash;

    public int mode;

    private String path;

    private String password;

    private int iterations = 2048;

    private boolean encryptPublic = true;

    private Certificate certificate;

    private PrivateKey key;

    public Pkcs12Token(String path) {
        this.path = path;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setEncryptPublic(boolean encryptPublic) {
        this.encryptPublic = encryptPublic;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A wrong password is TokenException 2008; a file without the requested key 2004.
     */
    public void login(PasswordCredential credential, TokenRequest request) throws CbtException {
        // Mode 2 opens the file with the stored hash, any other mode with the setPassword value; a
        // credential given at login replaces either.
        String pw = mode == 2 ? hash : password;
        if (credential != null) {
            pw = credential.password;
        }
        Pkcs12Store store = new Pkcs12Store();
        try {
            // The whole file is read again at each login.
            store.load(FileIo.readFile(path), pw);
            String digest = (String) request.params.get(TokenParam.DIGEST.toString());
            String name = (String) request.params.get(TokenParam.FRIENDLY_NAME.toString());
            Certificate[] certs = store.getCertificates();
            // Walking from the end and keeping each match leaves the lowest-index match: with
            // DIGEST every certificate's 20-byte digest is compared as Base64 text; without
            // DIGEST, FRIENDLY_NAME picks by name, and with neither every certificate matches, so
            // certs[0] wins.
            for (int i = certs.length - 1; i >= 0; i--) {
                byte[] enc = certs[i].getEncoded();
                byte[] d = new byte[20];
                DigestUtil.digest(null, enc, 0, enc.length, d, 0);
                if (digest != null ? digest.equals(Base64Encoder.encode(d))
                        : name == null || name.equals(certs[i].friendlyName)) {
                    certificate = certs[i];
                }
            }
            if (certificate == null) {
                throw new TokenException(2004);
            }
            key = store.getPrivateKey(certificate);
        } catch (TokenOpenException e) {
            // Store code 3 is reported as wrong password 2008, and any other open failure as 2004.
            throw new TokenException(e.code == 3 ? 2008 : 2004, e);
        }
    }

    public byte[] sign(byte[] data) throws CbtException {
        try {
            // A new JCA Signature is made on each call with the key from login; any
            // GeneralSecurityException becomes 2004.
            Signature s = Signature.getInstance(getAlgorithm());
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new TokenException(2004, e);
        }
    }

    public byte[] getCertificate() {
        return certificate.getEncoded();
    }

    public String getAlgorithm() {
        return "SHA256withRSA";
    }
}
