/*
 * Holds a wrap token that is read from an input stream rather than from a byte array. The
 * constructor stores the stream and rejects null. duplicate() then reads the token bytes through
 * unwrapToken and passes them to the inherited decodeToken, which returns a new type-3 WrapToken3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken2 extends WrapToken3 {

    /**
     * This is the source of the token bytes, read only when duplicate() runs. It is never null
     * once construction succeeds.
     */
    private InputStream stream; 

    protected StreamWrapToken2(int tokenType, InputStream stream,
                                      MessageProp msgProp, int seqNumber,
                                      boolean confReqFlag,
                                      EncryptionKey key, byte[] flags)
        throws GSSException {
        super(tokenType, msgProp, seqNumber, confReqFlag, key, flags);
        // A null stream is reported as a FAILURE with messages[0], so duplicate() never reads from
        // a missing stream.
        if (stream != null)
            this.stream = stream;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[0]);
    }

    /**
     * This must decode the token and return a WrapToken instance.
     */
    @Override
    Krb5TokenBase duplicate()
        throws GSSException {
        // As in the superclass, only a type-2 token may be decoded. Any other type is rejected
        // with its number in messages[1].
        if (tokenType != 2) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    messages[1],
					    new Integer[]{new
							      Integer(tokenType)});

	}
	// The superclass version decodes the stored tokenBytes, but this one reads the token bytes
	// from the stream each time it is called.
	return decodeToken(unwrapToken(stream)); 
    }
    
    /**
     * messages[0] is the null-stream message and messages[1] is the wrong-type message. Both are
     * filled in by the static block below.
     */
    private static final String[] messages;

    // The strings are stored masked with a repeating five-value XOR key.
    static {
	String[] encoded = { "", "" };
	String[] decoded = new String[encoded.length];
	for (int index = 0; index < encoded.length; index++) {
	    char[] chars = encoded[index].toCharArray();
	    int pos = 0;
	    do {
		int mask;
		switch (pos % 5) {
		case 0:
		    mask = 111;
		    break;
		case 1:
		    mask = 123;
		    break;
		case 2:
		    mask = 85;
		    break;
		case 3:
		    mask = 42;
		    break;
		default:
		    mask = 15;
		    break;
		}
		chars[pos] = (char) (chars[pos] ^ mask);
		pos++;
	    } while (pos < chars.length);
	    decoded[index] = new String(chars).intern();
	}
	messages = decoded;
    }
}
