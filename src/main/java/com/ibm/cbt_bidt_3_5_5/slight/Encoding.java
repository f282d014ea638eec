/*
 * Converts bytes to standard Base64 text and back; decode throws IllegalArgumentException on input
 * that is not valid Base64.
 */
package com.ibm.cbt_bidt_3_5_5.slight;

import java.util.Base64;

/**
 * Base64 text form of binary values.
 */
public final class Encoding {

    private Encoding() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
