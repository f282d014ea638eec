package com.ibm.cbt_bidt_3_5_5.slight.token.scanner;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

/**
 * The scan session shared by the scanners of one page: its configuration.
 */
public class SessionHolder {

    private static SessionHolder instance;

    public Configuration configuration;

    private SessionHolder() {
    }

    public static synchronized SessionHolder getInstance() throws ScanException {
        if (instance == null) {
            instance = new SessionHolder();
        }
        return instance;
    }
}
