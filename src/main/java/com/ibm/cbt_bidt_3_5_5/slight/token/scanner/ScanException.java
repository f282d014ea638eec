package com.ibm.cbt_bidt_3_5_5.slight.token.scanner;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 * Scan error. Codes: 6001 bad scanner configuration, 6002 not initialized, 6003 provider not
 * registered, 6010/6011 token not created or opened, 6012 file unreadable, 6013 no such file or
 * folder, 6014 wrong password, 6022 scanner class not instantiable.
 */
public class ScanException extends CbtException {

    public ScanException(int code) {
        super(code);
    }

    public ScanException(int code, Throwable nested) {
        super(code, nested);
    }
}
