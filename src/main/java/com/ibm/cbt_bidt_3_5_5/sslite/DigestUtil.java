package com.ibm.cbt_bidt_3_5_5.sslite;

import java.security.MessageDigest;

/**
 * Message digests into a caller's buffer.
 */
public final class DigestUtil {

    private DigestUtil() {
    }

    /**
     * Digests len bytes of in from off into out at outOff. algorithm is a digest name; null
     * means SHA-1 (20 bytes).
     */
    public static void digest(String algorithm, byte[] in, int off, int len, byte[] out, int outOff) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm == null ? "SHA-1" : algorithm);
            md.update(in, off, len);
            byte[] d = md.digest();
            System.arraycopy(d, 0, out, outOff, d.length);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
}
