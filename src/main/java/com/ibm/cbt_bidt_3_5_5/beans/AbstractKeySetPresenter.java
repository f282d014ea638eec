/*
 * Implements KeySetPresenter by naming each entry on its own through a subclass hook; initialize
 * does nothing unless a subclass overrides it.
 */
package com.ibm.cbt_bidt_3_5_5.beans;

import com.ibm.cbt_bidt_3_5_5.bean.KeySetPresenter;
import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;

import java.util.ResourceBundle;

/**
 * A presenter that describes each key set on its own.
 */
public abstract class AbstractKeySetPresenter implements KeySetPresenter {

    public void initialize(Configuration cfg, ResourceBundle resources, String beanName) {
    }

    public String[] getKeySetNames(KeyRingEntry[] list) {
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            // Names keep the order of the list, one per entry; an empty list gives an empty array.
            names[i] = describeKeySet(list[i]);
        }
        return names;
    }

    protected abstract String describeKeySet(KeyRingEntry keyset);
}
