package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.Session;

import java.util.Properties;

/**
 * Builds the signed message an applet hands to the page. An applet names its builder class in
 * "&lt;appletName&gt;.messagebuilder".
 */
public interface MessageBuilder {

    /**
     * pProperties are the applet's extra properties ("timestamp", "otc_response").
     */
    public String buildMessage(Session pSession, Configuration pConfiguration, Properties pProperties)
        throws CbtException;
}
