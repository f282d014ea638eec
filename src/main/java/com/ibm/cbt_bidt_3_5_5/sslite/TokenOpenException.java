package com.ibm.cbt_bidt_3_5_5.sslite;

/**
 * A token could not be created or opened. Code 3 means the password was wrong; 1 any other
 * failure; 2 the certificate is unknown to the token.
 */
public class TokenOpenException extends RuntimeException {

    public int code;

    public TokenOpenException(int code, String message) {
        super(message);
        this.code = code;
    }
}
