package com.ibm.cbt_bidt_3_5_5.messages.xml;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.Encoding;
import com.ibm.cbt_bidt_3_5_5.slight.Session;

import java.io.UnsupportedEncodingException;

/**
 * Puts a message together:
 * <pre>
 * &lt;message&gt;&lt;content&gt;...&lt;/content&gt;&lt;signature algorithm="SHA256withRSA"&gt;Base64&lt;/signature&gt;&lt;certificate&gt;Base64&lt;/certificate&gt;&lt;/message&gt;
 * </pre>
 * The signature is made over the UTF-8 bytes of the content element's text between
 * &lt;content&gt; and &lt;/content&gt;, exactly as it stands.
 */
public class XmlMessageAssembler {

    private Session session;

    private XmlContentBuilder builder;

    /**
     * The content builder has the configuration it needs; config is not read here.
     */
    public XmlMessageAssembler(Session session, XmlContentBuilder builder, Configuration config) {
        this.session = session;
        this.builder = builder;
    }

    public String build() throws CbtException {
        String content = builder.build();
        byte[] signature;
        try {
            signature = session.sign(content.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new CbtException(2004, e);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><content>" + content
            + "</content><signature algorithm=\"" + session.getAlgorithm() + "\">"
            + Encoding.encode(signature) + "</signature><certificate>"
            + Encoding.encode(session.getCertificate()) + "</certificate></message>";
    }
}
