package com.ibm.cbt_bidt_3_5_5.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration an applet runs with. Keys that are not set here fall through to the
 * configuration it was loaded over (the global one, or the loaded one for a local store).
 */
public class ConfigStore extends Properties {

    /**
     * The file the values come from.
     */
    private String filePath;

    private ConfigStore(Properties defaults, String filePath) {
        super(defaults);
        this.filePath = filePath;
    }

    /**
     * Builds the store over the global configuration; level is how many configuration files are
     * layered, 1 being the global one alone.
     */
    public static ConfigStore load(GlobalConfig global, int level) throws ConfigException {
        ConfigStore store = new ConfigStore(global, global.getProperty("global_config_file"));
        if (level > 1) {
            return store.loadLocal(level - 1);
        }
        return store;
    }

    /**
     * Loads the local configuration file named by "cbt.local.config.file" over this one.
     */
    public ConfigStore loadLocal(int level) throws ConfigException {
        String path = getProperty("cbt.local.config.file");
        if (path == null || path.length() == 0) {
            throw new ConfigException(1703);
        }
        ConfigStore local = new ConfigStore(this, path);
        try {
            InputStream in = new FileInputStream(path);
            local.load(in);
            in.close();
        } catch (IOException e) {
            throw new ConfigException(1704, e);
        }
        return local;
    }

    public String getFilePath() {
        return filePath;
    }
}
