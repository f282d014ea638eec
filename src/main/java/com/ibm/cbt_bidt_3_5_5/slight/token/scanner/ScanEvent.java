package com.ibm.cbt_bidt_3_5_5.slight.token.scanner;

import java.util.EventObject;

/**
 * Tells a ScanCallback that the results of the source scanner changed.
 */
public class ScanEvent extends EventObject {

    public ScanEvent(Object source) {
        super(source);
    }
}
