package com.ibm.cbt_bidt_3_5_5.slight.token.pkcs12;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.TokenPresenter;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;

/**
 * Presents the tokens of PKCS#12 files; it takes no settings.
 */
public class CbtPkcs12TokenPresenter 
	implements TokenPresenter, Configurable
{
	public CbtPkcs12TokenPresenter()
	{		
	}

	public void init(Configuration config)
	{
	}
}
