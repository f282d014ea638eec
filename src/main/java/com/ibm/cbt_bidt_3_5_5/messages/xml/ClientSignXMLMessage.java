/*
 * Builds the XML message for signing and chooses between two content builders. A "signtext" value
 * longer than three characters is signed as text. Otherwise the numbered key/value pairs from the
 * configuration are collected into the two vectors and signed as a set. Either builder then goes
 * to an XmlMessageAssembler, which produces the returned string.
 */
package com.ibm.cbt_bidt_3_5_5.messages.xml;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Session;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.thinclient.Copyright_IBM;
import com.ibm.cbt_bidt_3_5_5.thinclient.MessageBuilder;

import java.util.Properties;
import java.util.Vector;

// -------------------------------------------------------------------------------------------------------------------
// Class to create the XML-message for the ClientSign-command.
// -------------------------------------------------------------------------------------------------------------------
public class ClientSignXMLMessage implements MessageBuilder, Copyright_IBM{
	Vector keys   	= new Vector(); // the parameter names read from key0, key1, ...
	Vector values 	= new Vector(); // the parameter values read from val0, val1, ...

    public ClientSignXMLMessage() {
        super();
    }

    @Override
	public String buildMessage(Session pSession, Configuration pConfiguration,
    							Properties pProperties) throws CbtException{
	    XmlContentBuilder contentBuilder;
	    XmlMessageAssembler 	xmlBuilder;

        String addData 		= pConfiguration.getConfigValue("adddata");
	    String signedText   = pConfiguration.getConfigValue("signtext");
        // Three characters or fewer counts as no text, so "abc" takes the key/value path and
        // "abcd" is signed as text.
        if ((signedText != null) && (signedText.length() > 3)){
            contentBuilder = new SignTextContentBuilder(pSession, signedText, addData,
				        pConfiguration, pProperties);
        }else{
			// Fills keys and values before the builder is created, because the builder is handed
			// the vectors themselves.
			loadKeyValues(pConfiguration);
            contentBuilder = new KeyValueContentBuilder(pSession, keys, 
			     values, addData, pConfiguration, pProperties);
	    }
	
	    xmlBuilder = new XmlMessageAssembler(pSession,
				contentBuilder, pConfiguration);

		return(xmlBuilder.build());
    }
//======================================================================================================
// load key value pairs into the vectors for later use.
// an arbitrary set of params may be given with key0 key1 key2 val0 val1 val2 ...
//======================================================================================================
    private void loadKeyValues(Configuration pConfig) {
      String key;
	  String value;
      boolean loop = true;
      int i = 0;

      String keyPrefix = "key";
      String valPrefix = "val";

      key = null;
      value = null;

      // Reads key0/val0, key1/val1 and so on, and stops at the first index where either value is
      // missing. With key0, val0 and key1 but no val1, only one pair is kept, and no pair after a
      // gap is ever read.
      while (loop){
		key = pConfig.getConfigValue(keyPrefix+String.valueOf(i));
		value = pConfig.getConfigValue(valPrefix+String.valueOf(i));

        if ((key == null) || (value == null) ) {
	        loop = false;
        } else {
	      keys.addElement(key);
 	      values.addElement(value);
		  i++;
	    }
      }
    }
}
