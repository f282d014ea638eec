package com.ibm.cbt_bidt_3_5_5.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The global configuration, read from a resource on the class path, for example
 * "com/ibm/cbt_bidt_3_5_5/thinclient/global.properties".
 */
public class GlobalConfig extends Properties {

    public GlobalConfig(String resource) throws ConfigException {
        InputStream in = GlobalConfig.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new ConfigException(1701);
        }
        try {
            load(in);
            in.close();
        } catch (IOException e) {
            throw new ConfigException(1702, e);
        }
    }
}
