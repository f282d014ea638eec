/*
 * Builds and checks wrap tokens for the Kerberos GSS mechanism, using ArcFourCrypto for both
 * encryption and the keyed checksum. An outgoing token (id 1) is turned into framed bytes by
 * getToken. A received token (id 2) is unframed by duplicate and checked by verifyAndParse, which
 * returns a new token of id 3 whose payload encodeBody hands back. On send, an 8-byte random
 * confounder, the data and a flag byte are signed with a truncated HMAC and optionally encrypted.
 * The sequence number is encrypted under that HMAC; receiving reverses these steps and checks the
 * HMAC again. Both directions consult GSSUtil.is2478Behavior for the encryption key input, so both
 * peers need the same setting.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourCrypto;
import com.ibm.security.krb5.internal.crypto.RandomSource;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Token ids drive behaviour: 1 can only be serialized, 2 can only be parsed, 3 only returns its
 * payload, and 7 or 9 are the ids accepted inside a received token.
 */
class WrapToken4 extends Krb5Token2
{
    /**
     * Trailing byte appended after the data before signing and encryption; the receiver drops the
     * last byte of the decrypted payload.
     */
    private static final byte FLAG_BYTE = 0x01;
    private static final int FLAG_INT = 0x00000001;

    /**
     * Used as both the confounder length and the length the HMAC is truncated to, so every payload
     * carries 8 + data + 1 bytes.
     */
    private static final int CHECKSUM_LENGTH = 8;

    /**
     * XORed into every session key byte to form the encryption key; for example, key byte 0x3A
     * becomes 0xCA.
     */
    private static final byte KEY_MASK = (byte) 0xF0;

    /**
     * Prefixed to the HMAC input on both send and receive, but never written into the token
     * itself.
     */
    private static final byte[] tokenHeader = ArcFourCrypto.intToBytes(13);

    private byte[] data;

    private int offset;

    private int length;

    /**
     * Set only for id 3 tokens produced by verifyAndParse, and returned by encodeBody.
     */
    private byte[] payload;

    private Debug debug = new Debug();

    /**
     * Afterwards offset is 0 and data.length equals length, which getToken relies on when it sizes
     * tokenBuf from data.length but copies only length bytes.
     */
    protected WrapToken4(
        int tokType,
        byte[] data,
        int offset,
        int length,
        MessageProp msgProp,
        int seqNum,
        boolean contextAcceptor,
        EncryptionKey key,
        ContextState state) throws GSSException
    {
        super(tokType, msgProp, seqNum, contextAcceptor, key, state);
        if (data == null)
            I18NException.throwGSSException(GSSException.FAILURE,
                0, messages7[11]);
        // A slice is copied out unless it already spans the whole array from index 0. For example,
        // data.length 10, offset 2, length 5 passes the bound check (8 >= 5) and keeps bytes 2..6
        // in a new 5-byte array; offset 3 with length 8 is rejected.
        if (offset != 0 || (data.length - offset) != length)
        {
            if (data.length - offset < length)
                I18NException.throwGSSException(GSSException.FAILURE,
                    0, messages7[12],
                    new Integer[]{
                        new Integer(data.length),
                        new Integer(offset),
                        new Integer(length)
                    });
            byte[] tmp = new byte[length];
            System.arraycopy(data, offset, tmp, 0, length);
            this.data = tmp;
            this.offset = 0;
        }
        else
        {
            this.data = data;
            this.offset = offset;
        }
        this.length = length;
        // The payload is copied from the caller's array with the caller's offset, so later changes
        // to that array do not reach it.
        if (tokType == 3)
        {
            this.payload = new byte[length];
            System.arraycopy(data, offset, payload, 0, length);
        }
    }

    /**
     * Leaves data and payload null, so a token built here cannot go through getToken or duplicate.
     */
    protected WrapToken4(
        int tokType,
        MessageProp msgProp,
        int seqNum,
        boolean contextAcceptor,
        EncryptionKey key,
        ContextState state) throws GSSException
    {
        super(tokType, msgProp, seqNum, contextAcceptor, key, state);
    }

    @Override
    byte[] encodeBody() throws GSSException
    {
        // Only the result of verifyAndParse carries a payload; any other id is reported through
        // throwGSSException.
        if (tokenId == 3)
        {
            return payload;
        }
        I18NException.throwGSSException(GSSException.FAILURE,
            0, messages7[0],
            new Integer[]{
                new Integer(tokenId)
            });
        return null;
    }

    @Override
    byte[] getToken() throws GSSException
    {
        // Only tokens created for sending are serialized.
        if (tokenId != 1)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, messages7[16],
                new Integer[]{
                    new Integer(tokenId)
                });
            return null;
        }

        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages7[13]
                    + length + messages7[18] + offset
                    + messages7[15]);
                debug.out(Debug.OPTS_CAT_MARSHAL, data);
            }

            ByteArrayOutputStream tmpSink = new ByteArrayOutputStream();

            byte[] header =  buildHeader();

            // The layout is tokenHeader, header, 8 random confounder bytes, data and one flag
            // byte. encryptPayload later drops the first 12 bytes of this buffer, so it assumes
            // tokenHeader plus header total 12.
            byte[] tokenBuf = new byte[tokenHeader.length +
                header.length + CHECKSUM_LENGTH + data.length + 1];

            int index = 0;
            System.arraycopy(tokenHeader, 0, tokenBuf, index, tokenHeader.length);
            index += tokenHeader.length;

            System.arraycopy(header, 0, tokenBuf, index, header.length);
            index += header.length;

            // Fresh random bytes per token make identical messages produce different ciphertext
            // and HMAC.
            System.arraycopy(RandomSource.randomBytes(CHECKSUM_LENGTH),
                0, tokenBuf, index, CHECKSUM_LENGTH);
            index += CHECKSUM_LENGTH;

            System.arraycopy(data, offset, tokenBuf, index, length);
            index += length;
            tokenBuf[index] = FLAG_BYTE;

            // The HMAC covers tokenHeader and header as well as the confounder, data and flag, so
            // the header cannot be changed without failing verification.
            byte[] hmac = computeHmac(key, tokenBuf);

            // The sequence number is encrypted with the HMAC as input, so the receiver must read
            // the HMAC before it can recover the sequence number.
            byte[] seqChecksum = new KeyedChecksum(confidential, hmac, key).encryptSequenceNumber(sequenceNumber);

            byte[] ciphertext = null;

            /* If GSSUtil.is2478Behavior() is false, the sequence number is used to derive the
             * key used for encryption; otherwise the encrypted sequence number is used.
             */
            if (!GSSUtil.is2478Behavior()) {
                byte[] usage = new byte[4];
                Krb5TokenBase.writeIntBigEndian(sequenceNumber, usage);
                ciphertext = encryptPayload(key, usage, tokenBuf, msgProp.getPrivacy());
            } else {
                ciphertext = encryptPayload(key, seqChecksum, tokenBuf, msgProp.getPrivacy());
            }

            // Guards the 12-byte prefix assumption. With 5 data bytes the encrypted part must be 8
            // + 5 + 1 = 14 bytes, or the build fails.
            int expectedCipherTextLen = CHECKSUM_LENGTH + data.length + 1;

            if (ciphertext.length != expectedCipherTextLen) {
                I18NException.throwGSSException(GSSException.FAILURE,
                    0, messages7[14],
                    new Integer[]{
                        new Integer(ciphertext.length),
                            new Integer(expectedCipherTextLen)
                    });
            }

            // Wire order is header, encrypted sequence number, 8-byte HMAC, then the encrypted or
            // plain confounder+data+flag; tokenHeader is not included.
            tmpSink.write(header);
            tmpSink.write(seqChecksum);
            tmpSink.write(hmac);
            tmpSink.write(ciphertext);

            return frameToken(tmpSink.toByteArray());
        } catch (GSSException gsse) {
            // GSS errors pass through unchanged, while any other exception, such as an IOException
            // from the stream, is wrapped as FAILURE with its text.
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, messages7[17],
                new String[]{
                    e.toString()});
        }
        return null;
    }

    @Override
    Krb5TokenBase duplicate() throws GSSException
    {
        // Only received tokens are parsed.
        if (tokenId != 2)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, messages7[6],
                new Integer[]{
                    new Integer(tokenId)
                });
        }

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages7[5]
                + length + messages7[7] + offset
                + messages7[4]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
        }

        // unframeToken strips the outer framing from the stored slice before the inner token is
        // verified.
        return verifyAndParse(unframeToken(data, offset, length));
    }

    protected Krb5TokenBase verifyAndParse(byte[] token) throws GSSException
    {
        try {
            ParsedToken parsedToken = parseToken(token);
            byte[] payloadData = null;

            boolean privacyFlag = true;
            MessageProp prop = null;
            int tokenId = parsedToken.getTokenId();
            // The received HMAC is used to decrypt the sequence number before that HMAC has been
            // checked, mirroring the send side.
            int seqNum = (new KeyedChecksum(confidential,
                parsedToken.getChecksum(), key).decryptSequenceNumber(parsedToken.getSequenceBytes()));

            // Id 7 carries encrypted data, with the key input chosen the same way as in getToken.
            // Id 9 carries the data in clear, and any other id is reported as BAD_QOP.
            if (tokenId == 7)
            {
                //decrypt the token
                privacyFlag = true;
                // see comment above.
                if (!GSSUtil.is2478Behavior()) {
                    byte[] usage = new byte[4];
                    Krb5TokenBase.writeIntBigEndian(seqNum, usage);
                    payloadData = decryptToken(key, usage, parsedToken.getData());
                } else {
                    payloadData = decryptToken(key, parsedToken.getSequenceBytes(), parsedToken.getData());
                }
            }
            else if (tokenId == 9)
            {
                privacyFlag = false;
                payloadData = parsedToken.getData();
            }
            else
            {
                I18NException.throwGSSException(GSSException.BAD_QOP,
                    0, messages7[8],
                    new Integer[]{
                        new Integer(tokenId)
                    });
            }
            // Drops the 8-byte confounder and trailing flag byte; a 20-byte payload yields 11 data
            // bytes. For id 9 there is no length check, so a payload under 9 bytes fails here and
            // is wrapped as FAILURE.
            byte[] data = new byte[payloadData.length - CHECKSUM_LENGTH - 1];

            System.arraycopy(
                payloadData, CHECKSUM_LENGTH,
                data, 0, data.length);
            byte[] header = parsedToken.getHeader();
            // Rebuilds the exact buffer that getToken signed, including tokenHeader, from the
            // received header and the full decrypted payload.
            byte[] toHash = new byte[tokenHeader.length + header.length + payloadData.length];

            int index = 0;
            System.arraycopy(tokenHeader, 0, toHash, index, tokenHeader.length);
            index += tokenHeader.length;

            System.arraycopy(header, 0, toHash, index, header.length);
            index += header.length;

            System.arraycopy(payloadData, 0, toHash, index, payloadData.length);
            byte[] receivedHmac = computeHmac(key, toHash);

            // A mismatch is reported as BAD_MIC, and no token is returned.
            if (!MessageDigest.isEqual(receivedHmac, parsedToken.getChecksum()))
            {
                I18NException.throwGSSException(GSSException.BAD_MIC,
                    0, messages7[9]);
            }
            // Privacy reflects whether the token was encrypted (id 7) or not (id 9).
            prop = new MessageProp(false);
            prop.setPrivacy(privacyFlag);
            ContextState state = null;
            state = selectTokenType(tokenId, key);
            // The verified data becomes an id 3 token with offset 0, so its constructor keeps the
            // array as is and copies it into payload.
            return new WrapToken4(3,
                data, 0, data.length,
                prop, seqNum,
                confidential, key,
                state);

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, messages7[10],
                new String[]{
                    e.toString()});
        }
        return null;
    }

    private byte[] encryptPayload(EncryptionKey key, byte[] usage, byte[] payload, boolean privacy)
        throws Exception
    {
        // Skips tokenHeader and header from tokenBuf, leaving confounder+data+flag. Without
        // privacy, that slice is returned unencrypted.
        int prefixLength = 12;
        byte[] plainText = new byte[payload.length - prefixLength];
        try {
            System.arraycopy(payload, prefixLength, plainText, 0, plainText.length);

            if (!privacy) {
                return plainText;
            }
            return ArcFourCrypto.crypt(deriveChecksum(key, usage),
                plainText, 0, plainText.length, true);
        } catch (Exception e) {
           throw e;
        }
    }

    private byte[] decryptToken(EncryptionKey key, byte[] usage, byte[] payload)
        throws Exception
    {
        // Decrypts with the same derived key as encryptPayload. The false argument selects
        // decryption in ArcFourCrypto.crypt.
        byte[] plainText = ArcFourCrypto.crypt(deriveChecksum(key, usage),
            payload, 0, payload.length, false);

        // Anything shorter than a confounder plus the flag byte cannot hold a valid payload.
        int expectedSize = CHECKSUM_LENGTH + 1;

        if (plainText.length < expectedSize)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, messages7[19],
                new Integer[]{
                    new Integer(plainText.length),
                    new Integer(expectedSize)
                });
        }
        return plainText;
    }

    private byte[] deriveChecksum(EncryptionKey key, byte[] usage) throws Exception
    {
        // The mask is applied to a new array, so the caller's key bytes stay unchanged.
        byte[] origKeyBytes = key.getBytes();
        byte[] newKey = new byte[origKeyBytes.length];
        try {
            // the encryption key is the session key with every byte masked
            for (int i = 0; i < origKeyBytes.length; i++)
            {
                newKey[i] = (byte) ((origKeyBytes[i] ^ KEY_MASK) & 0xFF);
            }
            // The masked key keeps the original key type and version; DerivedChecksum then mixes
            // in the usage bytes, which are the sequence number bytes or the encrypted sequence
            // number.
            EncryptionKey derivedKey = new EncryptionKey(newKey, key.getKeyType(),
                key.getKeyVersionNumber());
            byte[] derivedChecksum = (new DerivedChecksum(derivedKey, usage, 0)).compute();

            return derivedChecksum;
        } catch (Exception e) {
            throw e;
        }
    }

    private byte[] computeHmac(EncryptionKey key, byte[] tokenData) throws Exception
    {
        // The token data is first hashed with the digest algorithm named in the message table, and
        // only that digest is keyed.
        byte[] digest =  MessageDigest.getInstance(messages7[3]).digest(tokenData);
        Mac hmac = Mac.getInstance(messages7[2]);

        byte[] keyBytes = key.getBytes();
        // A signing key is derived as an HMAC of the session key over
        // ArcFourCrypto.SIGNATURE_KEY_SALT, then used to HMAC the digest.
        keyBytes = ArcFourCrypto.hmac(hmac, keyBytes, ArcFourCrypto.SIGNATURE_KEY_SALT);

        byte[] keyedHashBytes = ArcFourCrypto.hmac(hmac, keyBytes, digest);
        // A longer result keeps only its first 8 bytes; for example, a 16-byte HMAC is cut to
        // bytes 0..7. A shorter result is reported as FAILURE.
        if (keyedHashBytes.length > CHECKSUM_LENGTH)
        {
            byte[] truncatedHmac = new byte[CHECKSUM_LENGTH];
            System.arraycopy(keyedHashBytes, 0, truncatedHmac, 0, CHECKSUM_LENGTH);
            keyedHashBytes = truncatedHmac;
        }
        else
        {
            if (keyedHashBytes.length != CHECKSUM_LENGTH)
            {
                I18NException.throwGSSException(GSSException.FAILURE,
                    0, messages7[1],
                    new Integer[]{
                        new Integer(keyedHashBytes.length),
                        new Integer(CHECKSUM_LENGTH)
                    });
            }
        }
        return keyedHashBytes;
    }

    /**
     * Declared before the static block so the array exists when the block fills it during class
     * initialization.
     */
    private static final String[] messages7 = new String[20];

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // Each of the 20 entries is unmasked once at class load, and every message index used
        // above reads from this table.
        for (int i = 0; i < encoded.length; i++)
        {
            messages7[i] = decode(encoded[i]);
        }
    }

    // Removes the XOR mask from an entry of the message table.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask cycles through five values by character position, so position 5 uses the
            // same mask as position 0.
            switch (i % 5) {
                case 0: mask = 59; break;
                case 1: mask = 78; break;
                case 2: mask = 34; break;
                case 3: mask = 88; break;
                default: mask = 107; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded messages share one String instance.
        return new String(chars).intern();
    }
}
