package com.ibm.cbt_bidt_3_5_5.config;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 * Configuration error. Codes: 1701 global configuration not found, 1702 global configuration
 * unreadable, 1703 local configuration path not specified, 1704 local configuration unreadable,
 * 1707 a value that is not a number.
 */
public class ConfigException extends CbtException {

    public ConfigException(int code) {
        super(code);
    }

    public ConfigException(int code, Throwable nested) {
        super(code, nested);
    }
}
