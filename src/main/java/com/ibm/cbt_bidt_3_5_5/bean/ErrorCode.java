package com.ibm.cbt_bidt_3_5_5.bean;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 * An error a bean reports by its code alone.
 */
public class ErrorCode extends CbtException {

    public ErrorCode(int code) {
        super(code);
    }
}
