package com.ibm.cbt_bidt_3_5_5.config;

import java.util.Properties;

/**
 * Read access to the settings of an applet: global.properties, the local configuration and the
 * applet-tag parameters. CbtApplet implements it for its components.
 */
public interface Configuration {

    /**
     * Returns the value of the key, or null when it is not set.
     */
    public String getConfigValue(String name);

    /**
     * Returns the value of the key, or defaultValue when it is not set.
     */
    public String getConfigValue(String name, String defaultValue);

    /**
     * Returns the settings as Properties; lookups fall through to the configuration.
     */
    public Properties getConfigProperties();

    /**
     * Returns the directory where key sets are looked for when none was stored yet.
     */
    public String getDefaultDirectory();
}
