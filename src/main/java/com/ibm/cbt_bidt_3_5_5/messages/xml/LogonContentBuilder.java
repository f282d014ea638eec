package com.ibm.cbt_bidt_3_5_5.messages.xml;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Session;

import java.util.Properties;

/**
 * The content of a logon: the host of the page it was made for.
 */
public class LogonContentBuilder extends XmlContentBuilder {

    public LogonContentBuilder(Session session, String addData, Configuration config, Properties properties) {
        super(session, addData, config, properties);
    }

    protected String getName() {
        return "logon";
    }

    protected void appendContent(StringBuffer sb) {
        element(sb, "host", config.getConfigValue("db_hostname"));
    }
}
