/*
 * Provides the shared base for Kerberos wrap tokens. The static factories read the QOP from a
 * MessageProp and turn it into a ContextState; for QOP 0 they use the key's encryption type
 * instead. They then pick a byte-array or stream subclass by that state's id. The constructor
 * validates mode, key, prop and type and stores them in protected fields for the subclasses'
 * encodeToken and decodeToken. Subclasses emit the header through writeHeader and split a received
 * header with parseHeader. getData, getChecksum and getTokenId answer only in mode 3 and otherwise
 * go to the error helper.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class KrbWrapToken extends Krb5TokenBase
{
    /**
     * Every header built here starts with these two bytes, and parseHeader rejects input whose
     * first two bytes differ.
     */
    protected static final byte[] headerPrefix = { 
        1, 1 };

    /**
     * These four bytes follow the type in built headers; parseHeader steps over them without
     * comparing.
     */
    protected static final byte[] headerSuffix = { 
        -1, -1, -1, -1 };

    protected int seqNum;

    protected ContextState type;

    protected MessageProp msgProp;

    protected EncryptionKey key;

    /**
     * Both constructors overwrite this default with their argument.
     */
    protected boolean confidential = true;

    /**
     * Set only by the constructor that takes buffers and otherwise left null; getData returns it
     * in mode 3.
     */
    protected byte[] dataBuf = null;

    protected byte[] checksumBuf = null;

    /**
     * Holds 1, 2 or 3 as checked by the constructor; only 3 unlocks getData, getChecksum and
     * getTokenId.
     */
    protected int mode;

    private static Debug debug2 = new Debug();

    private static final String[] messages2 = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

    // Restores an obfuscated message string by XOR-ing each char with a rotating key.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask cycles with period five, so positions 0, 5 and 10 share the first mask and
            // position 7 uses the third.
            switch (i % 5)
            {
            case 0:
                mask = 46;
                break;
            case 1:
                mask = 48;
                break;
            case 2:
                mask = 57;
                break;
            case 3:
                mask = 83;
                break;
            default:
                mask = 113;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the canonical String instance for equal contents.
        return new String(chars).intern();
    }

    static KrbWrapToken createFromBytes(int mode, byte[] buffer, int offset, int len, MessageProp msgProp, int seqNum, boolean confidential, EncryptionKey key) throws GSSException
    {
        // For example, QOP 0 with a key of etype 16 yields id 5, so a WrapToken is built; id 4
        // selects KrbUnsealedWrapToken.
        ContextState type = tokenTypeFromProp(msgProp, key);
        if(type.getId() == 2 || type.getId() == 5)
            return new WrapToken(mode, buffer, offset, len, msgProp, seqNum, confidential, key, type);
        if(type.getId() == 4)
            return new KrbUnsealedWrapToken(mode, buffer, offset, len, msgProp, seqNum, confidential, key, type);
        // The null return is required because the compiler sees an ordinary method call here
        // rather than a throw statement.
        I18NException.throwGSSException(14, 0, messages2[17], new Integer[] { new Integer(type.getId()) });
        return null;
    }

    static KrbWrapToken createFromStream(int mode, InputStream in, MessageProp msgProp, int seqNum, boolean confidential, EncryptionKey key)
        throws GSSException
    {
        ContextState type = tokenTypeFromProp(msgProp, key);
        if(type.getId() == 2 || type.getId() == 5)
            return new WrapTokenInputStream(mode, in, msgProp, seqNum, confidential, key, type);
        if(type.getId() == 4)
            return new KrbUnsealedStreamToken(mode, in, msgProp, seqNum, confidential, key, type);
        // This mirrors createFromBytes but builds stream-reading subclasses and reports an unknown
        // id with a different message entry.
        I18NException.throwGSSException(14, 0, messages2[14], new Integer[] { new Integer(type.getId()) });
        return null;
    }

    static ContextState tokenTypeFor(int qop, EncryptionKey key)
        throws GSSException
    {
        ContextState type;
        // A QOP of 0 means the key decides, so a key is required only on this path.
        if(qop == 0)
        {
            // Default QOP: derive the token type from the key's encryption type
            if(key == null)
                I18NException.throwGSSException(11, 0, messages2[8]);
            int id = key.getEType();
            if(id == 16)
                type = new ContextState(5, 8);
            else if(EncryptedData.isRc4HMacEncType(id))
                type = new ContextState(4, 7);
            else
                type = new ContextState(2, 6);
            debug2.out(Debug.OPTS_CAT_MARSHAL, messages2[5] + type + messages2[7] + id);
            return type;
        }
        // Explicit QOP values must be 5, 2 or 4. Each gets the same length the default path pairs
        // with that id, so QOP 4 yields ContextState(4, 7) just as an RC4-HMAC key does.
        int len = 0;
        if(qop == 5)
            len = 8;
        else
        if(qop == 2)
            len = 6;
        else
        if(qop == 4)
            len = 7;
        else
            I18NException.throwGSSException(14, 0, messages2[6], new Integer[] { new Integer(qop) });
        type = new ContextState(qop, len);
        debug2.out(Debug.OPTS_CAT_MARSHAL, messages2[4] + type);
        return type;
    }

    private static ContextState tokenTypeFromProp(MessageProp msgProp, EncryptionKey key)
        throws GSSException
    {
        if(msgProp == null)
            I18NException.throwGSSException(14, 0, messages2[9]);
        return tokenTypeFor(msgProp.getQOP(), key);
    }

    protected KrbWrapToken(int mode, MessageProp msgProp, int seqNum, boolean confidential, EncryptionKey key, ContextState type)
        throws GSSException
    {
        // Any mode outside 1–3 goes to the error helper, with the rejected value as a message
        // argument.
        if(mode != 1 && mode != 2 && mode != 3)
            I18NException.throwGSSException(11, 0, messages2[0], new Integer[] { new Integer(mode) });
        else
            this.mode = mode;
        if(key == null)
            I18NException.throwGSSException(11, 0, messages2[3]);
        if(msgProp == null)
            I18NException.throwGSSException(14, 0, messages2[1]);
        if(type == null)
            I18NException.throwGSSException(14, 0, messages2[2]);
        this.msgProp = msgProp;
        this.type = type;
        this.seqNum = seqNum;
        this.confidential = confidential;
        this.key = key;
    }

    protected KrbWrapToken(int mode, MessageProp msgProp, int seqNum, boolean confidential, EncryptionKey key, byte dataBuf[], byte checksumBuf[],
                ContextState type)
        throws GSSException
    {
        // All validation is delegated first; the arrays are then stored by reference, not copied.
        this(mode, msgProp, seqNum, confidential, key, type);
        this.dataBuf = dataBuf;
        this.checksumBuf = checksumBuf;
    }

    protected byte[] buildHeader()
        throws GSSException
    {
        byte typeBytes[] = type.toBytes();
        // The header length is 2 + typeBytes.length + 4, giving 8 when the type encodes to two
        // bytes. parseHeader assumes exactly that width.
        byte hdr[] = new byte[headerPrefix.length + typeBytes.length + headerSuffix.length];
        System.arraycopy(headerPrefix, 0, hdr, 0, headerPrefix.length);
        System.arraycopy(typeBytes, 0, hdr, headerPrefix.length, typeBytes.length);
        System.arraycopy(headerSuffix, 0, hdr, headerPrefix.length + typeBytes.length, headerSuffix.length);
        return hdr;
    }

    protected void writeHeader(ByteArrayOutputStream bos)
        throws GSSException
    {
        if(bos == null)
            I18NException.throwIllegalArgumentException(messages2[12]);
        byte hdr[] = buildHeader();
        bos.write(hdr, 0, hdr.length);
    }

    protected TokenHeader2 parseHeader(byte header[])
        throws Exception
    {
        // The first 8 bytes are kept raw for the caller. With fewer than 8 bytes, System.arraycopy
        // throws IndexOutOfBoundsException before any check here.
        byte headerBytes[] = new byte[8];
        System.arraycopy(header, 0, headerBytes, 0, 8);
        int index = 0;
        byte prefixBuf[] = new byte[headerPrefix.length];
        System.arraycopy(header, index, prefixBuf, 0, headerPrefix.length);
        if(!Arrays.equals(prefixBuf, headerPrefix))
            I18NException.throwGSSException(10, 0, messages2[16]);
        int checksumLength;
        index += headerPrefix.length;
        byte typeBuf[] = new byte[2];
        System.arraycopy(header, index, typeBuf, 0, typeBuf.length);
        index += typeBuf.length;
        int tokenType = ContextState.fromBytes(typeBuf);
        // Index moves from 4 to 8, skipping the suffix bytes unchecked. The sequence number then
        // occupies bytes 8–15.
        index += headerSuffix.length;
        byte seqBuf[] = new byte[8];
        System.arraycopy(header, index, seqBuf, 0, seqBuf.length);
        index += seqBuf.length;
        // Checksum length depends on the token type
        checksumLength = tokenType != 5 ? 8 : 20;
        // This bound check covers only the checksum. The earlier copies rely on the header holding
        // at least 16 bytes.
        if(index + checksumLength > header.length)
            I18NException.throwGSSException(11, 0, messages2[15]);
        byte checksumBuf[] = new byte[checksumLength];
        System.arraycopy(header, index, checksumBuf, 0, checksumBuf.length);
        index += checksumBuf.length;
        return new TokenHeader2(tokenType, headerBytes, seqBuf, checksumBuf);
    }

    byte[] getData()
        throws GSSException
    {
        // Data, checksum and token id are available only for mode 3 tokens; other modes are
        // reported with the current mode as argument.
        if(mode == 3)
            return dataBuf;
        I18NException.throwGSSException(16, 0, messages2[11], new Integer[] { new Integer(mode) });
        return null;
    }

    int getSeqNum()
    {
        return seqNum;
    }

    MessageProp getMsgProp()
    {
        return msgProp;
    }

    byte[] getChecksum()
        throws GSSException
    {
        if(mode == 3)
            return checksumBuf;
        I18NException.throwGSSException(16, 0, messages2[10], new Integer[] { new Integer(mode) });
        return null;
    }

    int getTokenId()
        throws GSSException
    {
        if(mode == 3)
            return type.getId();
        I18NException.throwGSSException(16, 0, messages2[13], new Integer[] { new Integer(mode) });
        return -1;
    }

    abstract void decodeToken(byte[] buffer, int offset, int len) throws GSSException;

    abstract byte[] encodeToken() throws GSSException;
}
