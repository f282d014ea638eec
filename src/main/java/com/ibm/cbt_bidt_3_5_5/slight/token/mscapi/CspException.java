package com.ibm.cbt_bidt_3_5_5.slight.token.mscapi;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 * A cryptographic service provider could not be found or asked (6030).
 */
public class CspException extends CbtException {

    public CspException(int code) {
        super(code);
    }
}
