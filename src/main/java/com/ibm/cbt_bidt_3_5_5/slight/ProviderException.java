package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * A token provider could not be registered (2005).
 */
public class ProviderException extends CbtException {

    public ProviderException(int code) {
        super(code);
    }

    public ProviderException(int code, Throwable nested) {
        super(code, nested);
    }
}
