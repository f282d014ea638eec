/*
 * Loads one PKCS#12 file into a new store each time init runs, and builds for each certificate a
 * lookup string that names the file and the certificate's digest. init lets the base class
 * initialise first. It then reads the whole file and loads it, with the password given at
 * construction, into the inherited token field. createLookupKey also reads filePath, so both
 * methods depend on the path fixed in the constructor.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.FileIo;
import com.ibm.cbt_bidt_3_5_5.slight.TokenParam;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;
import com.ibm.cbt_bidt_3_5_5.sslite.Base64Encoder;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.DigestUtil;
import com.ibm.cbt_bidt_3_5_5.sslite.Pkcs12Store;
import com.ibm.cbt_bidt_3_5_5.sslite.TokenOpenException;

import java.net.URLEncoder;

/**
 * Polls a single PKCS#12 file. The path and password are fixed at construction and reused on every
 * init.
 */
public class Pkcs12Scanner extends PollingScanner {

    /**
     * Used by init to read the file, and embedded in every lookup key built by createLookupKey.
     */
    private String filePath;
    private String password;

    public Pkcs12Scanner(String path, String password) {
        this.filePath = path;
        this.password = password;
    }

    public void init(Configuration appConfig) throws ScanException {
        super.init(appConfig);

      byte[] pkcs12 = null;
      // Any read failure becomes ScanException 6012 before the store is replaced, so the token
      // from an earlier init stays in place.
      try {
         pkcs12 = FileIo.readFile(filePath);
      } catch (Exception e) {
         throw new ScanException(6012);
      }


        // Each init replaces the inherited store with a fresh one, so nothing from an earlier init
        // is carried over.
        token = new Pkcs12Store();
        try {
            ((Pkcs12Store)token).load(pkcs12, password);

        } catch (TokenOpenException e) {
            // A load failure with code 3 becomes 6014; every other code becomes 6011.
            if (e.code == 3) throw new ScanException(6014);
            else throw new ScanException(6011);
        }
    }

    /**
     * Builds DIGEST=..&FILE_PATH=..[&FRIENDLY_NAME=..] and wraps it in a pkcs12 TokenRequest. Each
     * value is URL-encoded, so a '+', '/', '=' or '&' from the Base64 digest, the path or the name
     * is not read as a separator.
     */
    protected String createLookupKey(Certificate cert) {
        byte[] encoded = cert.getEncoded();
        byte[] digest = new byte[20];

        // The digest covers the whole encoded certificate and is written into the 20-byte buffer
        // from offset 0.
        DigestUtil.digest(null, encoded, 0, encoded.length, digest, 0);

        String name = cert.friendlyName;
        StringBuffer buf = new StringBuffer();

        buf.append(TokenParam.DIGEST.toString());
        buf.append("=");
        buf.append(URLEncoder.encode(Base64Encoder.encode(digest)));
        buf.append("&");
        buf.append(TokenParam.FILE_PATH.toString());
        buf.append("=");
        buf.append(URLEncoder.encode(filePath));

        // A null or empty friendly name leaves out the third pair, so such certificates are told
        // apart by digest and path alone.
        if (name != null && name.length() > 0) {
            buf.append("&");
            buf.append(TokenParam.FRIENDLY_NAME.toString());
            buf.append("=");
            buf.append(URLEncoder.encode(name));
        }

        return new TokenRequest("pkcs12", buf.toString()).toString();
    }

    /**
     * Every certificate from the file is accepted, and none is hidden.
     */
    protected boolean isValid(Certificate cert) {
        return true;
    }

    protected boolean isHidden(Certificate cert) {
        return false;
    }

}
