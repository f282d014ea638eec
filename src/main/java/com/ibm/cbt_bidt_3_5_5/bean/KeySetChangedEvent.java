/*
 * Tells a bean's views which key ring entry is now selected; the firing bean picks the id.
 */
package com.ibm.cbt_bidt_3_5_5.bean;

import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;

/**
 * Another key set was selected.
 */
public class KeySetChangedEvent extends BeanEvent {

    public KeyRingEntry keySet;

    public KeySetChangedEvent(Object source, int id, KeyRingEntry keySet) {
        super(source, id);
        this.keySet = keySet;
    }
}
