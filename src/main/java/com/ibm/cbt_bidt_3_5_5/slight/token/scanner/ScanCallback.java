package com.ibm.cbt_bidt_3_5_5.slight.token.scanner;

/**
 * Receives the changes of a scanner's results.
 */
public interface ScanCallback {

    public void refresh(ScanEvent scanEvent);
}
