/*
 * Builds the content element of a signature over name and value pairs, taking one param element
 * per key from two parallel vectors.
 */
package com.ibm.cbt_bidt_3_5_5.messages.xml;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Session;

import java.util.Properties;
import java.util.Vector;

/**
 * The content of signed name and value pairs: one &lt;param name=".."&gt;value&lt;/param&gt;
 * each.
 */
public class KeyValueContentBuilder extends XmlContentBuilder {

    private Vector keys;

    private Vector values;

    public KeyValueContentBuilder(Session session, Vector keys, Vector values, String addData,
                                  Configuration config, Properties properties) {
        super(session, addData, config, properties);
        this.keys = keys;
        this.values = values;
    }

    protected String getName() {
        return "sign";
    }

    protected void appendContent(StringBuffer sb) {
        // Values are matched to keys by index, so the values vector needs at least as many
        // elements as keys; keys "a" and value "x<y" give <param name="a">x&lt;y</param>. A null
        // key or value throws NullPointerException in escape.
        for (int i = 0; i < keys.size(); i++) {
            sb.append("<param name=\"").append(escape((String) keys.elementAt(i))).append("\">");
            sb.append(escape((String) values.elementAt(i))).append("</param>");
        }
    }
}
