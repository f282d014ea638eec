/*
 * Defines the shape of a signed content element; subclasses supply its name and inner data, and
 * build wraps them and appends the shared trailing fields. XmlMessageAssembler signs the exact
 * string build returns.
 */
package com.ibm.cbt_bidt_3_5_5.messages.xml;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Session;

import java.util.Properties;

/**
 * Builds the signed content of a message: an element with the builder's own data, then
 * "adddata", "timestamp" and "otc_response" when they are given.
 */
public abstract class XmlContentBuilder {

    protected String addData;

    protected Configuration config;

    protected Properties properties;

    protected XmlContentBuilder(Session session, String addData, Configuration config, Properties properties) {
        this.addData = addData;
        this.config = config;
        this.properties = properties;
    }

    /**
     * The name of the content element.
     */
    protected abstract String getName();

    protected abstract void appendContent(StringBuffer sb);

    /**
     * The element order is fixed, and so is the escaping: with name "logon", no addData and
     * timestamp "t", the result is <logon>…<timestamp>t</timestamp></logon>. Any change alters the
     * signed bytes.
     */
    public String build() {
        StringBuffer sb = new StringBuffer();
        sb.append('<').append(getName()).append('>');
        appendContent(sb);
        element(sb, "adddata", addData);
        // The properties must not be null; a missing timestamp or otc_response simply omits its
        // element.
        element(sb, "timestamp", properties.getProperty("timestamp"));
        element(sb, "otc_response", properties.getProperty("otc_response"));
        sb.append("</").append(getName()).append('>');
        return sb.toString();
    }

    /**
     * Appends &lt;name&gt;value&lt;/name&gt;; nothing for a null value.
     */
    protected static void element(StringBuffer sb, String name, String value) {
        if (value != null) {
            sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    /**
     * Replaces the four characters that would break element text or double-quoted attributes; each
     * character is handled once, so an input of "&lt;" becomes "&amp;lt;".
     */
    protected static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
