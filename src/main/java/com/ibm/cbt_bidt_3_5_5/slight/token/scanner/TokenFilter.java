package com.ibm.cbt_bidt_3_5_5.slight.token.scanner;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

/**
 * Decides which certificates or key sets a scanner keeps.
 */
public interface TokenFilter {

    public void init(Configuration config);

    public boolean accept(Object token);
}
