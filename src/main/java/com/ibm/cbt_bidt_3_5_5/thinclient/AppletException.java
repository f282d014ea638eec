package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 * Applet level error, e.g. 20002 decoration failed, 20004 no key set to sign with, 20010 the
 * chosen file holds no key set, 60002 integrity level too low.
 */
public class AppletException extends CbtException {

    public AppletException(int code) {
        super(code);
    }
}
