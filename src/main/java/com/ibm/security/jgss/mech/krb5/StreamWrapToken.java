/*
 * Supplies a wrap token whose received bytes come from an input stream rather than a byte array.
 * The constructor uses the buffer-free WrapToken2 constructor and keeps only the stream. duplicate
 * then reads the whole token with unwrapToken and passes it to the inherited decrypt, which
 * returns a new type-3 token holding the parsed payload.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends WrapToken2
	{
	/**
	 * Source read by duplicate; it is assigned only when the constructor receives a non-null
	 * stream.
	 */
	private InputStream stream;

	protected StreamWrapToken(int type, InputStream stream,
			MessageProp prop, int expectedOrigSeqNumber,
			boolean expectedConfidentiality,
			EncryptionKey key,
			byte[] flags) throws GSSException
		{
		super(type, prop, expectedOrigSeqNumber, expectedConfidentiality,
			key, flags);

		if (stream != null)
			this.stream = stream;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
		}

	@Override
	 Krb5TokenBase duplicate() throws GSSException
		{
		// Only a type-2 token can be read from the stream and decrypted; the rejected type is
		// passed as a message argument.
		if (tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
					new Integer[] { new Integer(tokenType) });

		byte[] tokenBytes = unwrapToken(stream);
		return decrypt(tokenBytes);
		}

    // Message strings are stored obfuscated and decoded when the class is loaded.
    private static String decode(String s)
        {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
            {
            int mask;
            // Each character is XORed with one of five masks chosen by its position, so index 7
            // uses the case for 7 % 5 = 2; interning lets equal results share one String instance.
            switch (i % 5)
                {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 88;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 104;
                    break;
                }
            chars[i] = (char) (chars[i] ^ mask);
            }
        return new String(chars).intern();
        }

    private static final String[] messages = {
            /*   0 */ decode(""),
            /*   1 */ decode(""),
            };
	}
