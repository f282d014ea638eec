/*
 * Registers, in the shared ProviderRegistry, the token type of each key of each entry, so that
 * later connects find a factory.
 */
package com.ibm.cbt_bidt_3_5_5.slight.keyring;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.ProviderRegistry;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;

import java.util.Vector;

/**
 * Makes the keys of keyring entries openable: the provider of each key's token type is
 * registered.
 */
public class KeyRingImporter {

    private Configuration config;

    public KeyRingImporter(Configuration config) {
        this.config = config;
    }

    public void importEntries(KeyRingEntry[] entries) throws CbtException {
        // From here on the registry reads factory class names from this configuration's
        // properties.
        ProviderRegistry registry = ProviderRegistry.getInstance(config.getConfigProperties());
        for (int i = 0; i < entries.length; i++) {
            Vector requests = entries[i].getRequests();
            for (int r = 0; r < requests.size(); r++) {
                // A type already registered returns at once; a missing factory class ends the loop
                // with ProviderException 2005, and earlier types stay registered.
                registry.register(((TokenRequest) requests.elementAt(r)).type);
            }
        }
    }
}
