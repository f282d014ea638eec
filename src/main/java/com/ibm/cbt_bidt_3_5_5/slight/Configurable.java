package com.ibm.cbt_bidt_3_5_5.slight;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

/**
 * A component that reads its settings from the configuration once it is created.
 */
public interface Configurable {

    public void init(Configuration config) throws CbtException;
}
