/*
 * Represents a Kerberos wrap token in three roles chosen by tokenType. Type 1 builds an outgoing
 * token from a header followed by a checksum over that header and the stored bytes. Type 2 holds
 * received bytes, and duplicate and decrypt parse them into a new type-3 token. Type 3 carries the
 * parsed payload: unwrapData checks incoming data against the parsed signature, and buildToken
 * returns the payload. Both checksum paths use key usage 25 when confidentiality was requested and
 * 23 otherwise.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends Krb5Token
{
    /**
     * Either the caller's array or a private copy; offset and length locate the token inside it.
     */
    private byte[] tokenBytes;
    private int offset;
    private int length;
    /**
     * Copy of the token range, made only for type-3 tokens and returned by buildToken.
     */
    private byte[] payload;

    protected WrapToken2(int type, byte[] buffer, int bufOffset, int bufLength,
            MessageProp prop,
            int expectedOrigSeqNumber, boolean expectedConfidentiality,
            EncryptionKey key,
            byte[] derivedFlags) throws GSSException
        {
        super(type, prop, expectedOrigSeqNumber, expectedConfidentiality,
            key, derivedFlags);

        setTokenData(buffer, bufOffset, bufLength, derivedFlags);
        }

    protected WrapToken2(int type,
            MessageProp prop, int origSeqNumber, boolean confidentiality,
            EncryptionKey key, byte[] derivedFlags) throws GSSException
        {
        super(type, prop, origSeqNumber, confidentiality, key, derivedFlags);
        }

    /**
     * Used only by decrypt, to build a type-3 token that already carries the parsed original
     * sequence number, signature and flags.
     */
    private WrapToken2(int type, byte[] buffer, int bufOffset, int bufLength, MessageProp prop,
            int expectedOrigSeqNumber, boolean expectedConfidentiality,
            EncryptionKey key, byte[] origSeqNumber, byte[] signature, byte[] derivedFlags) throws GSSException
        {
        super(type, prop, expectedOrigSeqNumber, expectedConfidentiality,
                key, origSeqNumber, signature, derivedFlags);

        setTokenData(buffer, bufOffset, bufLength, derivedFlags);
        }

    private void setTokenData(byte[] buffer, int bufOffset, int bufLength, byte[] derivedFlags) throws GSSException
        {
        if (buffer == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16]);

        // The caller's array is kept as it is only when offset is 0 and the length covers the
        // whole array; otherwise the range is copied and offset becomes 0. For example, a 20-byte
        // buffer with offset 4 and length 10 copies bytes 4 to 13, while length 18 fails because
        // only 16 bytes remain.
        if (bufOffset != 0 || (buffer.length - bufOffset) != bufLength)
            {
            if (buffer.length - bufOffset < bufLength)
                {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17],
                    new Integer[] { new Integer(buffer.length), new Integer(bufOffset), new Integer(bufLength) });
                }

            byte[] tokenBytes = new byte[bufLength];
            System.arraycopy(buffer, bufOffset, tokenBytes, 0, bufLength);

            this.tokenBytes = tokenBytes;
            this.offset = 0;
            }
        else
            {
            // The array is shared, not copied, so later changes to the caller's buffer show
            // through this token; bufOffset is 0 on this path.
            this.tokenBytes = buffer;
            this.offset = bufOffset;
            }

        this.length = bufLength;

        // A null argument leaves the inherited flags field unchanged.
        if (derivedFlags != null)
            this.flags = derivedFlags;

		// Type-3 tokens keep their own copy of the range for buildToken.
		if( tokenType == 3 ) {
			payload = new byte[length];
			System.arraycopy(tokenBytes, offset, payload, 0, length);
		}
        }

    @Override
    byte[] getToken() throws GSSException
        {
        // Only a type-1 token can be serialized here; other types are reported as UNAVAILABLE.
        if (tokenType != 1)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[14],
                new Integer[] { new Integer(tokenType) });

        try
			{
			if (debug.on(6))
				{
				debug.out(6, messages[13] + length + messages[15] + offset + messages[12]);
				debug.out(6, tokenBytes);
				}

			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			byte[] header = buildHeader();
			buf.write(header);

			int keyUsage = confRequested ? 25 : 23;

			// The checksum covers the header and all of tokenBytes, and it is written after the
			// header to form the output.
			byte[] checksum = computeChecksum(header, tokenBytes, key, keyUsage, true);

			buf.write(checksum);
			return buf.toByteArray();
			}
        catch (GSSException e)
            {
            // GSSExceptions pass through unchanged; any other exception, such as one from the
            // stream writes, is wrapped as FAILURE with its text.
            throw e;
            }
        catch (Exception e)
            {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11],
                new String[] { e.toString() });
            }

        // The compiler requires a return here because throwGSSException is an ordinary method call
        // that it must treat as able to return.
        return null;
        }

    @Override
    Krb5TokenBase duplicate() throws GSSException
        {
        if (tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
                new Integer[] { new Integer(tokenType) });

        if (debug.on(10))
            {
            debug.out(10, messages[2]);
            debug.out(10, tokenBytes);
            }

        // Decryption works on the whole stored array, not on the offset and length range.
        return decrypt(tokenBytes);
        }

	protected Krb5TokenBase decrypt(byte[] token) throws GSSException
		{
        try
            {
			// parseToken splits the raw token into sequence bytes, original sequence number,
			// signature and flags.
			TokenParts parts = parseToken(token);

			KrbSequenceHelper helper = new KrbSequenceHelper();
			// The sequence number is recovered with the same confidentiality setting and key, and
			// it becomes the expected sequence number of the new token.
			int derivedSeqNumber = helper.decodeSequence(parts.getSequenceBytes(), confRequested, key);

            // The new token starts with privacy off and QOP 0.
            MessageProp newProp = new MessageProp(false);

            // Offset 0 and the full length make setTokenData keep token without copying, and type
            // 3 makes it store the payload copy.
            return new WrapToken2(3, token, 0, token.length,
                newProp, derivedSeqNumber, confRequested, key, parts.getOrigSeqNumber(), parts.getSignature(),
                parts.getFlags());
            }
        catch (GSSException e)
            {
            throw e;
            }
        catch (Exception e)
            {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
                new String[] { e.toString() });
            }

        return null; // This will never be reached
		}

    @Override
    void unwrapData(byte[] bytes, int start, int length) throws GSSException
        {
        // Only a type-3 token, as produced by decrypt, holds the signature to verify against.
        if (tokenType != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[4],
                new Integer[] { new Integer(tokenType) });

        // An out-of-range start or length makes arraycopy throw IndexOutOfBoundsException, which
        // is not wrapped here.
        byte[] data = new byte[length];
        System.arraycopy(bytes, start, data, 0, length);

        int keyUsage = confRequested ? 25 : 23;

        // The expected checksum uses the trailer, the data and the same key-usage rule as
        // getToken, so sender and receiver must agree on confidentiality.
        byte[] checksum = computeChecksum(trailer, data, key, keyUsage, true);

        if (debug.on(10))
            {
            debug.out(10, messages[3] + Thread.currentThread().getName() + messages[9]);
            debug.out(10, messages[10]);
            debug.out(10, checksum);
            debug.out(10, messages[5]);
            debug.out(10, data);
            debug.out(10, messages[6] + keyUsage);
            }

        // MessageDigest.isEqual compares the lengths and every byte; any difference is reported as
        // BAD_MIC.
        if (!MessageDigest.isEqual(checksum, signature))
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[8]);
        }

    @Override
    byte[] buildToken() throws GSSException
        {
        if (tokenType != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[18],
                new Integer[] { new Integer(tokenType) });

        // Returns the internal array itself, so a caller that modifies it changes this token's
        // payload.
        return payload;
        }

    // Message strings are stored obfuscated and decoded when the class is loaded.
    private static String decode(String s)
        {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
            {
            int mask;
            // This uses the same position-based XOR scheme as StreamWrapToken.decode but with a
            // different set of five masks.
            switch (i % 5)
                {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 109;
                    break;
                default:
                    mask = 70;
                    break;
                }
            chars[i] = (char) (chars[i] ^ mask);
            }
        return new String(chars).intern();
        }

    /**
     * Looked up by index in the methods above; the array is filled during class initialization.
     */
    private static final String[] messages = {
    		/*   0 */ decode(""),
    		/*   1 */ decode(""),
    		/*   2 */ decode(""),
    		/*   3 */ decode(""),
    		/*   4 */ decode(""),
    		/*   5 */ decode(""),
    		/*   6 */ decode(""),
    		/*   7 */ decode(""),
    		/*   8 */ decode(""),
    		/*   9 */ decode(""),
    		/*  10 */ decode(""),
    		/*  11 */ decode(""),
    		/*  12 */ decode(""),
    		/*  13 */ decode(""),
    		/*  14 */ decode(""),
    		/*  15 */ decode(""),
    		/*  16 */ decode(""),
    		/*  17 */ decode(""),
    		/*  18 */ decode(""),
            };
    }
