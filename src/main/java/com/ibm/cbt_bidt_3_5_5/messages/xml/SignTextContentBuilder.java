/*
 * Builds the content element for signing a plain text, placing it in a single text element inside
 * sign.
 */
package com.ibm.cbt_bidt_3_5_5.messages.xml;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Session;

import java.util.Properties;

/**
 * The content of a signed text.
 */
public class SignTextContentBuilder extends XmlContentBuilder {

    private String text;

    public SignTextContentBuilder(Session session, String text, String addData, Configuration config,
                                  Properties properties) {
        super(session, addData, config, properties);
        this.text = text;
    }

    protected String getName() {
        return "sign";
    }

    protected void appendContent(StringBuffer sb) {
        // A null text leaves out the text element, so sign holds only the trailing optional
        // elements.
        element(sb, "text", text);
    }
}
