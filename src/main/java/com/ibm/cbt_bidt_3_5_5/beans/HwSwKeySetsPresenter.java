/*
 * Builds the display name of each keyset from its name, followed by a hardware or software
 * description read from the resource bundle. The descriptions are loaded once in initialize; if
 * either is missing, names are shown bare.
 */
package com.ibm.cbt_bidt_3_5_5.beans;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Keyset presenter that distinguishes between Hardware keyset and 
 * software keysets.
 * 
 * Resource properties:
 * <P>
 * bean name = HwSwKeySetsPresenter
 * <pre>
 * <code>
 * HwSwKeySetsPresenter.hardware.key.desc
 * HwSwKeySetsPresenter.software.key.desc
 * </code>
 * </pre>
 */
public class HwSwKeySetsPresenter extends AbstractKeySetPresenter {

    private String beanName;
    private String hardwareKeyDesc;
    private String softwareKeyDesc;
    private boolean descriptionsLoaded;
    
    public void initialize(Configuration cfg, ResourceBundle resources, String beanName) {
        super.initialize(cfg, resources, beanName);
        
        // Resource keys use the simple class name, e.g. "HwSwKeySetsPresenter", not the beanName
        // passed in.
        String fullName = getClass().getName();
        this.beanName = fullName.substring(fullName.lastIndexOf(".") + 1);
        
        // Both keys must exist; if the second is missing, the first value loaded is kept but never
        // shown.
        try {
            this.hardwareKeyDesc = resources.getString(this.beanName + ".hardware.key.desc").trim();
            this.softwareKeyDesc = resources.getString(this.beanName + ".software.key.desc").trim();
            descriptionsLoaded = true;
        } catch (MissingResourceException ex) {
            descriptionsLoaded = false;
        }
    }
    
    /**
     * E.g. a hardware keyset named "key1" becomes "key1" plus a space and the hardware
     * description.
     */
    protected String describeKeySet(KeyRingEntry keyset) {
        StringBuffer sb = new StringBuffer();
        sb.append(keyset.name);
        if (descriptionsLoaded) {
            sb.append(" ");
            if (keyset.isHardware()) {
                sb.append(hardwareKeyDesc);
            } else {
                sb.append(softwareKeyDesc);
            }
        }
        return sb.toString();
    }
}
