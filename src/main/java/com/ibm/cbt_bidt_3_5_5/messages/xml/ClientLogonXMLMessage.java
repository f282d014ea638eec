/*
 * Builds the XML logon message: the configured "adddata" value, the session, the configuration and
 * the properties go into a LogonContentBuilder, which an XmlMessageAssembler wraps to produce the
 * returned string.
 */
package com.ibm.cbt_bidt_3_5_5.messages.xml;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Session;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.thinclient.Copyright_IBM;
import com.ibm.cbt_bidt_3_5_5.thinclient.MessageBuilder;

import java.util.Properties;

public class ClientLogonXMLMessage implements MessageBuilder, Copyright_IBM{

    public ClientLogonXMLMessage() {
        super();
    }

    @Override
	public String buildMessage(Session pSession, Configuration pConfiguration,
    							Properties pProperties ) throws CbtException {

	    XmlMessageAssembler msgbuilder;
	    LogonContentBuilder   dataBuilder;
        // Whatever getConfigValue returns here, including null, is passed to the content builder
        // unchanged.
        String addData = pConfiguration.getConfigValue("adddata");
        dataBuilder = new LogonContentBuilder(pSession, addData, pConfiguration, pProperties);

        msgbuilder = new XmlMessageAssembler(pSession, dataBuilder, pConfiguration);
		return(msgbuilder.build());
	}

}
