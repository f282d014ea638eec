package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenFilter;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.MsCapiToken;

/**
 * This filter will accept any tokens that match the specified provider.
 **/
public class MsCAPIProviderFilter implements TokenFilter, Configurable
{
	/** The provider string to search for */
	private String provider;
	
	/**
	 * Default constructor.
	 */
	public MsCAPIProviderFilter()
	{
		  /* Do nothing. The provider string will be initialized via
		   * the Configuration.
		   */
	}
	
	public void init(Configuration config)
	{
	   // Parse out the class name
	   String clsName = this.getClass().toString();
	   // getClass().toString() gives "class a.b.MsCAPIProviderFilter"; the text after the last '.'
	   // is still the simple name.
	   clsName = clsName.substring(clsName.lastIndexOf(".") + 1);
	   
	   // The provider is read only while unset, so later init calls keep the first value.
	   if (provider == null)
		   provider = config.getConfigValue(clsName + ".provider");
	}
	
	/**
	 * Filters the tokens according to the criteria specified in the Configuration
	 * object.
	 * 
	 * @return <code>true</code> if the target was accepted by the filter;
	 *  <code>false</code> otherwise.
	 **/
	public boolean accept(Object target)
	{
		// if there was no provider specified then allow everything
		if (provider == null)
			return true;
		
		String certProvider = MsCapiToken.getProvider(
			(Certificate)target);

		// Case-sensitive substring match against the certificate's provider name.
		if (certProvider.indexOf(this.provider) > -1)
			return true;
		return false;
	}
}
