package com.ibm.cbt_bidt_3_5_5.slight;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The token types that may be opened, each with the factory class that
 * "slight.provider.&lt;type&gt;" names.
 */
public class ProviderRegistry {

    private static ProviderRegistry instance;

    private Properties context;

    private Hashtable factories = new Hashtable();

    private ProviderRegistry() {
    }

    /**
     * Returns the registry, reading factory class names from the given settings from now on.
     */
    public static synchronized ProviderRegistry getInstance(Properties context) {
        if (instance == null) {
            instance = new ProviderRegistry();
        }
        if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Registers the type; a type without a loadable factory class is ProviderException 2005.
     */
    public synchronized void register(String type) throws ProviderException {
        if (factories.get(type) != null) {
            return;
        }
        String className = context == null ? null : context.getProperty("slight.provider." + type);
        if (className == null) {
            throw new ProviderException(2005);
        }
        try {
            factories.put(type, Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new ProviderException(2005, e);
        }
    }

    /**
     * Creates a factory for a registered type, or returns null for any other type.
     */
    public synchronized TokenFactory createFactory(String type) throws ProviderException {
        Class c = (Class) factories.get(type);
        if (c == null) {
            return null;
        }
        try {
            return (TokenFactory) c.newInstance();
        } catch (Exception e) {
            throw new ProviderException(2005, e);
        }
    }
}
