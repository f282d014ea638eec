package com.ibm.cbt_bidt_3_5_5.slight.token.mscapi;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

import java.util.Hashtable;

/**
 * Maps a provider name to its CspBase. "CspRegistry.name.N" is a part of a provider name and
 * "CspRegistry.class.N" the CspBase class for it; other providers get CspBase.
 */
public class CspRegistry {

    private Configuration config;

    private Hashtable csps = new Hashtable();

    private boolean debug;

    public void init(Configuration config) {
        this.config = config;
        debug = "true".equalsIgnoreCase(config.getConfigValue("mscapi.scan.debug"));
    }

    /**
     * A null provider, or a class that cannot be created, is CspException 6030.
     */
    public synchronized CspBase lookup(String provider) throws CspException {
        if (provider == null) {
            throw new CspException(6030);
        }
        CspBase csp = (CspBase) csps.get(provider);
        if (csp != null) {
            return csp;
        }
        String className = CspBase.class.getName();
        for (int i = 0; config.getConfigValue("CspRegistry.name." + i) != null; i++) {
            if (provider.indexOf(config.getConfigValue("CspRegistry.name." + i)) > -1) {
                className = config.getConfigValue("CspRegistry.class." + i);
                break;
            }
        }
        try {
            csp = (CspBase) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new CspException(6030);
        }
        csp.debug = debug;
        csps.put(provider, csp);
        return csp;
    }
}
