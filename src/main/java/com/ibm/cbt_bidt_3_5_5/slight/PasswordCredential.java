package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * The password the user typed.
 */
public class PasswordCredential {

    public String password;

    public PasswordCredential(String password) {
        this.password = password;
    }
}
