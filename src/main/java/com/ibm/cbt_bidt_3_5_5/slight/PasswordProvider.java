package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * Asks for a password when a token needs one.
 */
public interface PasswordProvider {

    /**
     * Returns the password, or null when the user gave none.
     */
    public String getPassword() throws CbtException;
}
