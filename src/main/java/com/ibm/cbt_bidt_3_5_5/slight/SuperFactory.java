package com.ibm.cbt_bidt_3_5_5.slight;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

import java.util.StringTokenizer;

/**
 * Hands a token request to the factory of its type and returns the Session it makes. The types
 * listed in "slight.providers" are registered when it is created.
 */
public class SuperFactory {

    private Configuration config;

    private ProviderRegistry registry;

    public SuperFactory(Configuration config) throws ProviderException {
        this.config = config;
        registry = ProviderRegistry.getInstance(config.getConfigProperties());
        StringTokenizer st = new StringTokenizer(config.getConfigValue("slight.providers", ""), ",");
        while (st.hasMoreTokens()) {
            registry.register(st.nextToken().trim());
        }
    }

    /**
     * An unregistered type, or a factory that makes no token, is TokenException 2004.
     */
    public Session connect(TokenRequest request) throws CbtException {
        TokenFactory factory = registry.createFactory(request.type);
        if (factory == null) {
            throw new TokenException(2004);
        }
        if (factory instanceof Configurable) {
            ((Configurable) factory).init(config);
        }
        Session session = factory.createToken(request);
        if (session == null) {
            throw new TokenException(2004);
        }
        return session;
    }
}
