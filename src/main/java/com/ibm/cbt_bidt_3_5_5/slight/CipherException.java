/*
 * Marks a failed cipher operation; Cipher.decrypt wraps its cause with code 5001.
 */
package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * Encryption or decryption failed (5001).
 */
public class CipherException extends CbtException {

    public CipherException(int code, Throwable nested) {
        super(code, nested);
    }
}
