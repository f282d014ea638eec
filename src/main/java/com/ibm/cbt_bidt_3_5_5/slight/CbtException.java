package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * Base of the thin client's exceptions. The error code selects the text shown to the user
 * ("messenger.txt.error.&lt;code&gt;" in the Messages bundle).
 */
public class CbtException extends Exception {

    public int errorCode;

    private Throwable nested;

    public CbtException(int code) {
        super("error " + code);
        this.errorCode = code;
    }

    public CbtException(int code, String detail) {
        super("error " + code + ": " + detail);
        this.errorCode = code;
    }

    public CbtException(int code, Throwable nested) {
        super("error " + code + ": " + nested);
        this.errorCode = code;
        this.nested = nested;
    }

    /**
     * Returns the exception this one wraps, or null.
     */
    public Throwable getNestedThrowable() {
        return nested;
    }

    public String toString() {
        return getClass().getName() + ": " + getMessage();
    }
}
