/*
 * Encodes bytes as standard padded Base64 text without line breaks, via java.util.Base64.
 */
package com.ibm.cbt_bidt_3_5_5.sslite;

import java.util.Base64;

/**
 * Base64 encoding of binary values.
 */
public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
