package com.ibm.cbt_bidt_3_5_5.slight.token.mgr;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 * The keyring store could not be opened or configured (7010).
 */
public class KeyringStoreException extends CbtException {

    public KeyringStoreException(int code, Throwable nested) {
        super(code, nested);
    }
}
