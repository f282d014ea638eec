package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;

import java.util.StringTokenizer;

/**
 * Which key sets a view lists, from "&lt;view&gt;.keysetfilter": words separated by commas or
 * blanks, each a condition every listed key set meets. AUTH and NR require a key of that use,
 * HW a key set on a hardware token, SW one in software. DEFAULT lists all.
 */
public class KeySetFilter {

    public static final KeySetFilter DEFAULT = new KeySetFilter(new String[0]);

    private String[] conditions;

    private KeySetFilter(String[] conditions) {
        this.conditions = conditions;
    }

    /**
     * An unknown word is IllegalArgumentException.
     */
    public static KeySetFilter parse(String spec) {
        StringTokenizer st = new StringTokenizer(spec, ", \t");
        String[] c = new String[st.countTokens()];
        for (int i = 0; i < c.length; i++) {
            c[i] = st.nextToken().toUpperCase();
            if (!(c[i].equals("AUTH") || c[i].equals("NR") || c[i].equals("HW") || c[i].equals("SW"))) {
                throw new IllegalArgumentException("Invalid key set filter '" + spec + "': " + c[i]);
            }
        }
        return new KeySetFilter(c);
    }

    public boolean accept(KeyRingEntry keySet) {
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i].equals("HW") ? !keySet.isHardware()
                    : conditions[i].equals("SW") ? keySet.isHardware()
                    : keySet.getKeySet(conditions[i]) == null) {
                return false;
            }
        }
        return true;
    }
}
