package com.ibm.cbt_bidt_3_5_5.slight.token.scanner;

/**
 * Gives the name a certificate or token is shown under.
 */
public interface Presenter {

    public String getDisplayName(Object obj);
}
