package com.ibm.cbt_bidt_3_5_5.slight.token.pkcs12;

import com.ibm.cbt_bidt_3_5_5.slight.TokenPresenter;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;

/**
 * Declares no members of its own, and the constructor does nothing.
 */
public class CbtPkcs12TokenPresenter 
	implements TokenPresenter, Configurable
{
	public CbtPkcs12TokenPresenter()
	{		
	}
}
