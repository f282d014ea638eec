package com.ibm.cbt_bidt_3_5_5.bean;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;

import java.util.ResourceBundle;

/**
 * Gives the names key sets are listed under, one for each entry, in order.
 */
public interface KeySetPresenter {

    public void initialize(Configuration cfg, ResourceBundle resources, String beanName);

    public String[] getKeySetNames(KeyRingEntry[] list);
}
