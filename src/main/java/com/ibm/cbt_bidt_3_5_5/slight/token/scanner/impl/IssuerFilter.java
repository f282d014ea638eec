package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenFilter;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;

import java.util.StringTokenizer;

/**
 * A TokenFilter that selects for specified Issuer identifiers.
 */
public class IssuerFilter 
	implements TokenFilter, Configurable
{
	/** Array of Issuer masks */
	private String[] issuerMasks;

	/** Creates a new instance of IssuerFilter */
	public IssuerFilter()
	{
	}

	/**
	 * Configures this <code>IssuerFilter</code> with the information needed for
	 * the filter to function properly.
	 *
	 * @param config  the <code>Configuration</code> holding the comma delimited
	 *			issuer masks. Values are case sensitive.
	 */
	public void init(Configuration config)
	{
		// fix the classname, by extracting the class name without the package
		String clsName = getClass().getName();
		// "a.b.IssuerFilter" becomes "IssuerFilter" when building the key.
		clsName = clsName.substring(clsName.lastIndexOf(".") + 1);

		String mask = config.getConfigValue(clsName + ".issuermask");
		
		// With no key, issuerMasks stays null and accept lets every certificate through.
		if (mask == null)
		{
			return;
		}
		else
		{
			// Masks are not trimmed, so in "O=A, O=B" the second mask starts with a space. Empty
			// fields are skipped.
			StringTokenizer st = new StringTokenizer(mask, ",");
			issuerMasks = new String[st.countTokens()];
			int count = 0;
			while (st.hasMoreTokens())
				issuerMasks[count++] = st.nextToken();
		}
	}

	/**
	 * Determines whether or not the Token/Certificate in question passes the
	 * filter constraints.  The check it made by comparing the Issuer DN with
	 * the Issuer masks.
	 *
	 * @return	true if the cert was accepted by the filter, false otherwise.
	 *
	 * @see		Certificate
	 */
	public boolean accept(Object token)
	{
		// The cast happens before the mask check, so a token that is not a Certificate fails even
		// when no masks are set.
		Certificate cert = 
			(Certificate)token;
		if (issuerMasks == null)
			return true;
		
		String issuer = cert.getIssuer().toString();
		if (issuer == null)
			return false;

		for (int i = 0; i < issuerMasks.length; i++)
		{
			// Case-sensitive substring match, and any one mask is enough: "O=Example" matches
			// "CN=x, O=Example, C=US".
			if (issuer.indexOf(issuerMasks[i]) > -1)
				return true;
		}		
		return false;
	}
}
