package com.ibm.cbt_bidt_3_5_5.slight.token.pkcs12;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.config.ConfigException;
import com.ibm.cbt_bidt_3_5_5.slight.Session;
import com.ibm.cbt_bidt_3_5_5.slight.TokenFactory;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.TokenParam;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;
import com.ibm.cbt_bidt_3_5_5.slight.TokenException;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

import java.util.Hashtable;

/**
 * Builds Pkcs12Token sessions for "pkcs12" token requests. init must be called before a
 * request that carries a NAME parameter, because that branch reads the configuration.
 */
public class CbtPkcs12TokenFactory
	implements TokenFactory, Configurable
{
	private Configuration config;

	public CbtPkcs12TokenFactory()
	{
	}

	public Session createToken(TokenRequest request)
		throws CbtException
	{
		// verify the token type
		// The type check ignores case, so "PKCS12" is accepted. Any other type raises
		// TokenException 2004.
		if (!request.type.equalsIgnoreCase("pkcs12"))
			throw new TokenException(2004);
		
		// An empty table lets the lookups below run when the request arrives with no parameters.
		if (request.params == null)
			request.params = new Hashtable();
		String name = (String)request.params.get(TokenParam.NAME.toString());
		
		// With no NAME, the token is built from the request path only. Configuration, password and
		// hash are not applied on this branch.
		if (name == null)
		{
			String path = request.getPath();
			if (path == null)
				throw new TokenException(2004);
			
			return new Pkcs12Token(path);
		}
		else
		{		
			Pkcs12Token token = new Pkcs12Token(name);
			
			// update token settings according to the configuration	
			String iterations = config.getConfigValue("pkcs12.iterations");
			if (iterations != null)
			{
				try
				{
					// A value that is not an integer, such as "1e3", aborts creation with
					// ConfigException 1707.
					token.setIterations(Integer.parseInt(iterations));
				}
				catch (NumberFormatException e)
				{
					throw new ConfigException(1707, e);
				}
			}
			
			String enc = config.getConfigValue("pkcs12.encrypt.public.part");
			// Only the literal "false", in any case, turns off public-part encryption. Any other
			// value keeps the token's own setting.
			if (enc != null && enc.equalsIgnoreCase("false"))
				token.setEncryptPublic(false);
				
			// pull off the password
			if (request.params == null)
				request.params = new Hashtable();
			String password = (String)request.params.get(TokenParam.PASSWORD.toString());
			
			if (request.params == null)
				request.params = new Hashtable();
			String hash = (String)request.params.get(TokenParam.HASH.toString());

			// HASH wins over PASSWORD when both are given; mode 2 marks hash and mode 1 marks
			// password. With neither, mode is left as the token set it.
			if (hash != null)
			{
				token.hash = hash;
				token.mode = 2;
			}
			else if (password != null)
			{
				token.setPassword(password);
				token.mode = 1;
			}
			
			return token;
		}
	}
	
	public void init(Configuration config)
	{
		this.config = config;
	}	
}
