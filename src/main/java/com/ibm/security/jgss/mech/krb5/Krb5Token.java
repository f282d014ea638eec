/*
 * Builds and parses per-message Kerberos GSS tokens. The static create methods pick a concrete
 * token class from the key's encryption type, 17 or 18. There is one variant for byte-array input
 * and one for InputStream input. Each subclass passes through the protected constructors, which
 * validate the token type, key and message properties. Subclasses use buildHeader or writeHeader
 * to emit the 16-byte header, parseToken to split a received token into header, sequence bytes and
 * checksum, and computeChecksum for integrity data. The message table and the fixed token-id and
 * filler bytes are set once in the static initializer and shared by all instances.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5Token extends Krb5TokenBase {
    /**
     * Two-byte identifier that starts every header written by buildHeader and that parseToken
     * requires at offset 0; the static initializer sets it to {4, 4}.
     */
    protected static final byte[] tokenId;
    /**
     * Written after the token id. It defaults to a single zero byte, a non-null flags argument to
     * the constructor replaces it, and parseToken overwrites it with the received flag byte.
     */
    protected byte[] flags = new byte[]{0};
    /**
     * Five 0xFF bytes placed after the flags; parseToken skips exactly this many bytes without
     * checking them.
     */
    protected static final byte[] filler;
    protected int seqNumber;
    protected MessageProp msgProp;
    protected EncryptionKey key;
    protected boolean confRequested = true;
    /**
     * Set, together with trailer, only by the eight-argument constructor; both are handed out only
     * for token type 3.
     */
    protected byte[] signature = null;
    protected byte[] trailer = null;
    /**
     * Always one of 1, 2 or 3, because the constructor rejects any other value.
     */
    protected int tokenType;
    /**
     * Message texts passed to I18NException by index; the static initializer fills 17 entries,
     * indices 0 to 16.
     */
    private static final String[] messages3;

    /**
     * Chooses the byte-array token class from the key's encryption type: 17 gives WrapToken2 and
     * 18 gives WrapToken3. Any other value is reported as a GSSException with major code 14 and
     * the etype as argument. key.getEType() runs before any constructor, so a null key fails here
     * with a NullPointerException rather than reaching the constructor's own key check.
     */
    static Krb5Token create(int tokenType, byte[] data, int offset, int len, MessageProp msgProp, int seqNumber, boolean confRequested, EncryptionKey key, byte[] flags) throws GSSException {
        int etype = key.getEType();
        try {
            switch (etype) {
                case 17: {
                    return new WrapToken2(tokenType, data, offset, len, msgProp, seqNumber, confRequested, key, flags);
                }
                case 18: {
                    return new WrapToken3(tokenType, data, offset, len, msgProp, seqNumber, confRequested, key, flags);
                }
            }
            I18NException.throwGSSException(14, 0, messages3[2], new Integer[]{new Integer(etype)});
            return null;
        }
        catch (GSSException e) {
            throw e;
        }
    }

    /**
     * Stream counterpart of the byte-array factory, with the same etype dispatch: 17 gives
     * StreamWrapToken and 18 gives StreamWrapToken2. An unsupported type uses a different message
     * index.
     */
    static Krb5Token create(int tokenType, InputStream data, MessageProp msgProp, int seqNumber, boolean confRequested, EncryptionKey key, byte[] flags) throws GSSException {
        int etype = key.getEType();
        try {
            switch (etype) {
                case 17: {
                    return new StreamWrapToken(tokenType, data, msgProp, seqNumber, confRequested, key, flags);
                }
                case 18: {
                    return new StreamWrapToken2(tokenType, data, msgProp, seqNumber, confRequested, key, flags);
                }
            }
            I18NException.throwGSSException(14, 0, messages3[13], new Integer[]{new Integer(etype)});
            return null;
        }
        catch (GSSException e) {
            throw e;
        }
    }

    /**
     * Checks run in order: token type, then key, then message properties, each failure raised
     * through I18NException. Fields are assigned only after all three checks. A null flags
     * argument keeps the default single zero byte.
     */
    protected Krb5Token(int tokenType, MessageProp msgProp, int seqNumber, boolean confRequested, EncryptionKey key, byte[] flags) throws GSSException {
        if (tokenType != 1 && tokenType != 2 && tokenType != 3) {
            I18NException.throwGSSException(11, 0, messages3[15], new Integer[]{new Integer(tokenType)});
        } else {
            this.tokenType = tokenType;
        }
        try {
            if (key == null) {
                I18NException.throwGSSException(11, 0, messages3[14]);
            }
        }
        catch (GSSException e) {
            throw e;
        }
        try {
            if (msgProp == null) {
                I18NException.throwGSSException(14, 0, messages3[16]);
            }
        }
        catch (GSSException e) {
            throw e;
        }
        this.msgProp = msgProp;
        this.seqNumber = seqNumber;
        this.confRequested = confRequested;
        this.key = key;
        if (flags != null) {
            this.flags = flags;
        }
    }

    /**
     * Runs the base checks first, then stores signature and trailer as given, including null.
     */
    protected Krb5Token(int tokenType, MessageProp msgProp, int seqNumber, boolean confRequested, EncryptionKey key, byte[] signature, byte[] trailer, byte[] flags) throws GSSException {
        this(tokenType, msgProp, seqNumber, confRequested, key, flags);
        this.signature = signature;
        this.trailer = trailer;
    }

    /**
     * With the default one-byte flags the 16-byte header is laid out as follows: bytes 0-1 hold
     * the token id, byte 2 the flags, bytes 3-7 the filler, and bytes 8-11 the sequence number in
     * big-endian order. Bytes 12-15 stay zero from the array's initialization. For example,
     * seqNumber 1 puts 00 00 00 01 in bytes 8-11.
     */
    protected byte[] buildHeader() throws GSSException {
        byte[] header = new byte[16];
        int pos = 0;
        System.arraycopy(tokenId, 0, header, pos, tokenId.length);
        pos += tokenId.length;
        System.arraycopy(this.flags, 0, header, pos, this.flags.length);
        pos += this.flags.length;
        System.arraycopy(filler, 0, header, pos, filler.length);
        pos += filler.length;
        byte[] seqNumberData = new byte[4];
        writeIntBigEndian(this.seqNumber, seqNumberData);
        System.arraycopy(seqNumberData, 0, header, pos, seqNumberData.length);
        pos += seqNumberData.length;
        return header;
    }

    /**
     * A null stream is rejected through I18NException before the header is built; otherwise all 16
     * header bytes are appended.
     */
    protected void writeHeader(ByteArrayOutputStream outStream) throws GSSException {
        if (null == outStream) {
            I18NException.throwIllegalArgumentException(messages3[1]);
        }
        byte[] header = this.buildHeader();
        outStream.write(header, 0, header.length);
    }

    /**
     * Reads a token laid out as in buildHeader, but treats bytes 8-15 as one eight-byte sequence
     * field and then takes the checksum that follows at offset 16. A token shorter than 16 bytes
     * makes the first copy throw ArrayIndexOutOfBoundsException, and a wrong token id is reported
     * with major code 10. As a side effect this.flags becomes the received flag byte.
     */
    protected TokenParts parseToken(byte[] token) throws Exception {
        int pos = 0;
        byte[] header = new byte[16];
        System.arraycopy(token, pos, header, 0, header.length);
        byte[] data = new byte[tokenId.length];
        try {
            System.arraycopy(token, pos, data, 0, data.length);
            if (!Arrays.equals(data, tokenId)) {
                I18NException.throwGSSException(10, 0, messages3[4]);
            }
        }
        catch (Exception e) {
            throw e;
        }
        pos += tokenId.length;
        byte[] tokenFlags = new byte[1];
        System.arraycopy(token, pos, tokenFlags, 0, tokenFlags.length);
        pos += tokenFlags.length;
        this.flags = tokenFlags;
        // The filler is skipped without comparing it to 0xFF, and this offset assumes a one-byte
        // flag field.
        pos += filler.length;
        byte[] seqNumber = new byte[8];
        System.arraycopy(token, pos, seqNumber, 0, seqNumber.length);
        pos += seqNumber.length;
        int etype = this.key.getEType();
        // The checksum is 12 bytes for etype 17 or 18 and 8 bytes otherwise. With 12 bytes the
        // token must be at least 16 + 12 = 28 bytes long, or the check below fails with major code
        // 11.
        int toCopy = etype == 17 ? 12 : (etype == 18 ? 12 : 8);
        try {
            if (pos + toCopy > token.length) {
                I18NException.throwGSSException(11, 0, messages3[3]);
            }
        }
        catch (Exception e) {
            throw e;
        }
        byte[] signature = new byte[toCopy];
        System.arraycopy(token, pos, signature, 0, signature.length);
        pos += signature.length;
        // The parts hold fresh copies of the whole 16-byte header, the eight sequence bytes, the
        // checksum and the flag byte.
        TokenParts parts = new TokenParts(etype, header, seqNumber, signature, tokenFlags);
        return parts;
    }

    /**
     * Only token type 3 exposes a signature; any other type is reported with major code 16 and the
     * type as argument.
     */
    byte[] getSignature() throws GSSException {
        if (this.tokenType == 3) {
            return this.signature;
        }
        I18NException.throwGSSException(16, 0, messages3[5], new Integer[]{new Integer(this.tokenType)});
        return null;
    }

    int getSeqNumber() {
        return this.seqNumber;
    }

    MessageProp getMsgProp() {
        return this.msgProp;
    }

    /**
     * Applies the same type-3 rule as getSignature, here to the trailer.
     */
    byte[] getTrailer() throws GSSException {
        if (this.tokenType == 3) {
            return this.trailer;
        }
        I18NException.throwGSSException(16, 0, messages3[0], new Integer[]{new Integer(this.tokenType)});
        return null;
    }

    abstract void unwrapData(byte[] data, int offset, int len) throws GSSException;

    abstract byte[] buildToken() throws GSSException;

    /**
     * Overridable hook that by default passes every argument unchanged to calculateChecksum.
     */
    protected byte[] computeChecksum(byte[] data, byte[] header, EncryptionKey key, int keyUsage, boolean shouldWrap) throws GSSException {
        return this.calculateChecksum(data, header, key, keyUsage, shouldWrap);
    }

    /**
     * The checksum comes from KerberosChecksum over the data and header with the given key and key
     * usage. When the inherited debug output is on at level 10, it also logs the thread name, the
     * data, the header, the result and the key usage.
     */
    protected byte[] calculateChecksum(byte[] data, byte[] header, EncryptionKey key, int keyUsage, boolean shouldWrap) throws GSSException {
        KerberosChecksum chksum = new KerberosChecksum(data, header, key, shouldWrap, keyUsage);
        byte[] retChksum = chksum.compute();
        if (debug.on(10)) {
            debug.out(10, messages3[8] + Thread.currentThread().getName() + messages3[6]);
            debug.out(10, messages3[12]);
            debug.out(10, data);
            debug.out(10, messages3[9]);
            debug.out(10, header);
            debug.out(10, messages3[7]);
            debug.out(10, retChksum);
            debug.out(10, messages3[11] + keyUsage);
            debug.out(10, messages3[10]);
        }
        return retChksum;
    }

    // Removes the XOR mask from an embedded message string.
    private static String decode(String s) {
        // Each character is XORed with one of five fixed values chosen by its index modulo 5, so
        // indices 0 and 5 share a value. Interning lets equal results share one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 36;
                    break;
                default:
                    mask = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        // Each entry goes through decode once at class load, so messages3 keeps the same positions
        // as this array.
        String[] encoded = new String[]{
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        messages3 = decoded;
        tokenId = new byte[]{4, 4};
        filler = new byte[]{-1, -1, -1, -1, -1};
    }
}
