package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * Token error, e.g. 2004 no factory for the request type, 2008 wrong password, 2023 locked key.
 */
public class TokenException extends CbtException {

    public TokenException(int code) {
        super(code);
    }

    public TokenException(int code, Throwable nested) {
        super(code, nested);
    }
}
