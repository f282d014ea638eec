/*
 * Turns a token request of type "mscapi" into an MSCAPIToken by copying the encrypted password,
 * logon, session and password source entries from the request's parameter table. A request of any
 * other type, or one with neither an encrypted password nor a logon, produces null. init stores
 * the configuration and registers "mscapi" with the ProviderRegistry built from the configuration
 * properties.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.mscapi;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Session;
import com.ibm.cbt_bidt_3_5_5.slight.TokenFactory;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.TokenParam;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;
import com.ibm.cbt_bidt_3_5_5.slight.ProviderRegistry;
import com.ibm.cbt_bidt_3_5_5.slight.ProviderException;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

import java.util.Hashtable;

/**
 * Factory for MSCAPI tokens
 */
public class CbtMSCAPITokenFactory implements TokenFactory, Configurable {

	private Configuration config;

	public CbtMSCAPITokenFactory() {
		super();
	}

	/**
	 * @see com.ibm.cbt_bidt_3_5_5.slight.TokenFactory#createToken(com.ibm.cbt_bidt_3_5_5.slight.TokenRequest)
	 */
	public final Session createToken(TokenRequest pTokenRequest)
			throws CbtException {

        // The comparison is case-sensitive and null-safe, so a null type or "MSCAPI" returns null.
        if (!"mscapi".equals(pTokenRequest.type)) {
			return null;
		}

    	String encryptedPassword = null;
    	
    	String logOnValue = null;
    	String sessionValue = null;

    	// An absent table is replaced by an empty one so the lookups cannot throw. In that case
    	// every lookup yields null and the request ends in the null return below.
    	if (pTokenRequest.params == null) {
    		pTokenRequest.params = new Hashtable();
    	}
        encryptedPassword = (String) pTokenRequest.params.get(TokenParam.ENCRYPTED_PASSWORD.toString());
        
    	if (pTokenRequest.params == null) {
    		pTokenRequest.params = new Hashtable();
    	}
        logOnValue = (String) pTokenRequest.params.get(TokenParam.LOGON.toString());

    	if (pTokenRequest.params == null) {
    		pTokenRequest.params = new Hashtable();
    	}
        sessionValue = (String) pTokenRequest.params.get(TokenParam.SESSION.toString());

    	if (pTokenRequest.params == null) {
    		pTokenRequest.params = new Hashtable();
    	}
        String passwordSource = (String) pTokenRequest.params.get(TokenParam.PASSWORD_SOURCE.toString());

		MSCAPIToken token = new MSCAPIToken();

    	// A source of "CBT" in any letter case sets honorCbtPassword, any other value clears it,
    	// and a missing one leaves the token's default.
    	if (passwordSource != null) {
            if ("CBT".equalsIgnoreCase(passwordSource)) {
           		token.honorCbtPassword = true;
        	}
        	else {
        		token.honorCbtPassword  = false;
        	}
    	}
    	
    	if (encryptedPassword == null && logOnValue == null) {
    		return null;
    	}

 		// An encrypted password selects passwordMode 2 and is stored together with the session and
 		// logon. Without it, the logon alone gives mode 1. In both cases the session, and in mode
 		// 2 the logon, may still be null.
 		if (encryptedPassword != null) {
            token.encryptedPassword = encryptedPassword;
            token.session = sessionValue;
            token.setLogOn(logOnValue);
            token.passwordMode = 2;
 		}
        else {
 			// No encrypted password given
            token.session = sessionValue;
            token.setLogOn(logOnValue);
            token.passwordMode = 1;

		}
		return token;
	}

	/**
	 * @see com.ibm.cbt_bidt_3_5_5.slight.Configurable#init(com.ibm.cbt_bidt_3_5_5.config.Configuration)
	 */
	public final void init(Configuration pConfiguration) {
		config = pConfiguration;
		registerProvider(config);
	}

	/**
	 * A registration failure is ignored, so init never fails because of it.
	 */
	private void registerProvider(Configuration pConfig) {
		try {
			ProviderRegistry.getInstance(pConfig.getConfigProperties())
					.register("mscapi");
		} catch (ProviderException ex) {
			//Can be ignored
		}
	}
}
