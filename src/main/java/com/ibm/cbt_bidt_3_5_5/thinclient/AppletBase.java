package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.PasswordCredential;
import com.ibm.cbt_bidt_3_5_5.slight.Session;
import com.ibm.cbt_bidt_3_5_5.slight.TokenParam;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;

import java.util.Properties;

/**
 * Base of the applets that sign: the token the request names is opened and signs the message
 * that the applet's builder ("&lt;appletName&gt;.messagebuilder") makes.
 */
public abstract class AppletBase extends CbtApplet {

    /**
     * Returns the signed message. A builder class that cannot be created is AppletException
     * 20005.
     */
    public String sign(PasswordCredential credential, TokenRequest request) throws CbtException {
        MessageBuilder builder;
        try {
            builder = (MessageBuilder) Class.forName(getConfigValue(appletName + ".messagebuilder"))
                    .newInstance();
        } catch (Exception e) {
            System.out.println("Message builder class '" + getConfigValue(appletName + ".messagebuilder")
                               + "' instantiation error: " + e);
            throw new AppletException(20005);
        }
        // providers that log on to the token themselves take the typed password as LOGON
        request.params.put(TokenParam.LOGON.toString(), credential == null ? "" : credential.password);
        Session session = connect(request);
        session.login(credential, request);
        return builder.buildMessage(session, this,
                                    extraProperties != null ? extraProperties : new Properties());
    }
}
