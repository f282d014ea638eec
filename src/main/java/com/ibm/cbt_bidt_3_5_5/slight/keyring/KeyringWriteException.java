package com.ibm.cbt_bidt_3_5_5.slight.keyring;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 * The keyring file could not be written: 7001 write failed, 7003 the entry is already on it.
 */
public class KeyringWriteException extends CbtException {

    public KeyringWriteException(int code) {
        super(code);
    }

    public KeyringWriteException(int code, Throwable nested) {
        super(code, nested);
    }
}
