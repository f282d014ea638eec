/*
 * Handles a Kerberos wrap token whose role depends on tokenType. Type 1 emits a header followed by
 * a checksum over the stored token bytes. Type 2 decodes its stored bytes into a new type-3
 * instance. Type 3 keeps a copy of its bytes as the payload and checks message checksums against
 * the signature. parseToken sets tokenBytes, tokenOffset and tokenLength, which getToken and
 * duplicate use afterwards. The constructor that takes no buffer leaves these unset, for
 * subclasses such as StreamWrapToken2 that obtain their bytes elsewhere.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken3 extends Krb5Token {

    /**
     * This is either the caller's array, when the token spans all of it, or a private copy of the
     * token slice.
     */
    private byte[] tokenBytes;
    /**
     * Set only for type 3. It is a separate copy of the token bytes, returned by buildToken.
     */
    private byte[] payload;
    /**
     * This is 0 whenever parseToken made a copy.
     */
    private int tokenOffset;
    private int tokenLength;

    /**
     * Creates a token from the given part of a buffer.
     */
    protected WrapToken3(int tokenType, byte[] buf,
                                     int startOffset, int len,
                                     MessageProp msgProp, int seqNumber,
                                     boolean confReqFlag,
                                     EncryptionKey key, byte[] flags)
        throws GSSException
    {
        super(tokenType, msgProp, seqNumber, confReqFlag, key, flags);
        parseToken(buf, startOffset, len, flags);
    }

    /**
     * Creates a token without a token buffer.
     */
    protected WrapToken3(int tokenType, MessageProp msgProp, int seqNumber,
                                boolean confReqFlag, EncryptionKey key, byte[] flags)
        throws GSSException
    {
        // tokenBytes and payload stay null here, so callers must not rely on the stored-buffer
        // paths unless they override them.
        super(tokenType, msgProp, seqNumber, confReqFlag, key, flags);
    }

    /**
     * decodeToken uses this constructor so the checksum and plaintext split from the token reach
     * the superclass together with the parsed bytes.
     */
    private WrapToken3(int tokenType, byte[] token,
                                      int startOffset, int len,
                                      MessageProp msgProp, int seqNumber,
                                      boolean confReqFlag,
                                      EncryptionKey key, byte[] cksum,
                                      byte[] plaintext, byte[] flags)
        throws GSSException
    {
        super(tokenType, msgProp, seqNumber, confReqFlag,
              key, cksum, plaintext, flags);
        parseToken(token, startOffset, len, flags);
    }


    private void parseToken(byte[] buf, int startOffset, int len,
                            byte[] whichFlags)
        throws GSSException
    {
        // A null buffer is reported as a FAILURE with messages5[11] before any length arithmetic
        // runs.
        if (buf == null)
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages5[11]);

        // Keep the token bytes, copying them when they are only part of the buffer.
        tokenBytes = buf;
        tokenOffset = startOffset;
        tokenLength = len;
        // A copy is made whenever the slice is not the whole array. For example, a 10-byte buffer
        // with offset 2 and length 8 gives an 8-byte copy with tokenOffset 0. A 10-byte buffer
        // with offset 0 and length 10 is kept as it is.
        if ((startOffset != 0) ||
            ((buf.length - startOffset) != len)) {
            // The remaining bytes must cover len. With a 10-byte buffer, offset 4 and length 8,
            // only 6 bytes remain, so the call fails with messages5[10].
            if ((buf.length - startOffset) < len)
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0, messages5[10],
                        new Integer[]{new Integer(buf.length),
                                      new Integer(startOffset),
                                      new Integer(len)});

            byte[] newBuffer = new byte[len];
            System.arraycopy(buf, startOffset, newBuffer, 0, len);
            tokenBytes = newBuffer;
            tokenOffset = 0;
        }
        
        // A null argument leaves the flags field as the superclass constructor set it.
        if (whichFlags != null)
            flags = whichFlags;
        
        // Copying from tokenBytes means the payload does not share memory with the buffer the
        // caller passed in.
        if (tokenType == 3) {
            payload = new byte[tokenLength];
            System.arraycopy(tokenBytes, tokenOffset, payload, 0, tokenLength);
        }
            
    }

     /**
      * Returns the complete token: the header followed by the checksum.
      */
     @Override
     byte[] getToken()
         throws GSSException
     {
         // Only a type-1 token can be serialized. Other types fail as UNAVAILABLE.
         if (tokenType != 1) {
             I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages5[19],
                      new Integer[]{new Integer(tokenType)});
         }

         try {
             if (debug.on(6)) {
                 debug.out(6, messages5[15] + tokenLength +
                           messages5[17] + tokenOffset + messages5[16]);
                 debug.out(6, tokenBytes);
             }
             ByteArrayOutputStream bos = new ByteArrayOutputStream();
             // The header is written first, and the checksum covers the same header followed by
             // tokenBytes. Changing the header after this point would invalidate the checksum.
             byte[] header = buildHeader();
             
             bos.write(header);

             // The key usage is 25 for a confidential token and 23 otherwise. unwrapData must use
             // the same values for verification to match.
             int keyUsage = confidential ? 16 + 9 : 16 + 7;
             byte[] checksum = computeChecksum(header, tokenBytes, key, keyUsage, true);
             bos.write(checksum);
             return bos.toByteArray();
         } catch (GSSException e) {
             throw e;
         } catch (Exception e) {
             I18NException.throwGSSException(GSSException.FAILURE, 0, messages5[18],
                                             new String[]{e.toString()});
             return null;
         }
     }

     /**
      * This must decode the token and return a WrapToken instance.
      */
     @Override
     Krb5TokenBase duplicate()
         throws GSSException
     {
         // Only a type-2 token can be decoded. Other types fail with messages5[14].
         if (tokenType != 2) {
             I18NException.throwGSSException(
                 GSSException.FAILURE, 0, messages5[14],
                 new Integer[]{new Integer(tokenType)});
         }

         if (debug.on(10)) {
             debug.out(10, messages5[13]);
             // The following is the entire token
             debug.out(10, tokenBytes);
         }
         // The whole stored array is decoded, which is why parseToken normalizes tokenBytes to
         // start at offset 0.
         return decodeToken(tokenBytes);
     }

     /**
      * Decodes the entire token, and returns a WrapToken3 instance.
      */
     protected Krb5TokenBase decodeToken(byte[] token)
         throws GSSException
     {
         TokenParts parts;

         try {
             // splitToken divides the token into its sequence bytes, checksum, plaintext and
             // flags. All four are used below.
             parts = splitToken(token);
             // The sequence number is recovered using the same confidential flag and key that this
             // token holds.
             int seqNumber = 
                 new KrbSequenceHelper().decodeSequence(parts.getSequenceBytes(),
                                                        confidential, key);
             boolean confidentialFlag = confidential;
             // This fresh MessageProp starts with privacy off. It does not carry over any state
             // from this token's MessageProp.
             MessageProp tmpMsgProp =
                 new MessageProp(false);

             // The result is type 3 and is built over the whole token with offset 0 and full
             // length. parseToken therefore keeps the array without copying it and copies it into
             // payload.
             return new WrapToken3(3,
                                                  token, 0, token.length,
                                                  tmpMsgProp, seqNumber,
                                                  confidentialFlag, key,
                                                  parts.getChecksum(),
                                                  parts.getPlaintext(),
                                                  parts.getFlags());
         } catch (GSSException e) {
             throw e;
         } catch (Exception e) {
             I18NException.throwGSSException(GSSException.FAILURE, 0, messages5[12],
                                             new String[]{e.toString()});
             return null;
         } 
     }

     /**
      * Checks the checksum of the given message bytes against
      * the signature of this token.
      */
     @Override
     void unwrapData(byte[] msgBuf, int msgOffset, int msgLength)
         throws GSSException
     {
         // Verification applies only to type-3 tokens, such as those produced by decodeToken.
         if (tokenType != 3) {
             I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages5[4],
                      new Integer[]{new Integer(tokenType)});
         }
         
         // The message slice is copied out first. If msgOffset plus msgLength exceeds msgBuf,
         // arraycopy throws IndexOutOfBoundsException.
         byte[] data = new byte[msgLength];
         byte[] cksum;
         System.arraycopy(msgBuf, msgOffset, data, 0, msgLength);
         int keyUsage = confidential ? 16 + 9 : 16 + 7;
         // The checksum covers the trailer followed by the data, with the same key usage choice as
         // getToken.
         cksum = computeChecksum(trailer, data, key, keyUsage, true);
        
         if (debug.on(10)) {
             debug.out(10, messages5[1] + Thread.currentThread().getName() + messages5[6]);
             debug.out(10, messages5[0]);
             debug.out(10, cksum);
             debug.out(10, messages5[5]);
             debug.out(10, data);
             debug.out(10, messages5[7]);
             debug.out(10, messages5[3] + keyUsage);
         }

         // MessageDigest.isEqual returns false when the lengths differ or any byte differs. Either
         // case is reported as BAD_MIC.
         if(!MessageDigest.isEqual(cksum, signature)) {
             if (debug.on(10)) {
                 debug.out(10, messages5[8]);
                 debug.out(10, signature);
                 debug.out(10, cksum);
             }
             I18NException.throwGSSException(
                 GSSException.BAD_MIC, 0, messages5[2]);
         }
     }


     /**
      * Returns the payload copied when the token was parsed.
      */
     @Override
     byte[] buildToken()
         throws GSSException
     {
         // The payload array itself is returned, not a copy, so changes made by the caller are
         // visible in this token.
         if(tokenType == 3)
         	return payload;
         
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages5[9],
                 new Integer[]{new Integer(tokenType)});
         return null;
     }

    /**
     * This array is indexed by number throughout the class, for example 11 for a null buffer and 2
     * for a checksum mismatch.
     */
    private static final String[] messages5;

     // The strings are stored masked with a repeating five-value XOR key.
     static {
         String[] encoded = {
             "", "", "", "", "", "", "", "", "", "",
             "", "", "", "", "", "", "", "", "", ""
         };
         String[] decoded = new String[encoded.length];
         for (int index = 0; index < encoded.length; index++) {
             char[] chars = encoded[index].toCharArray();
             int pos = 0;
             do {
                 int mask;
                 switch (pos % 5) {
                 case 0:
                     mask = 59;
                     break;
                 case 1:
                     mask = 7;
                     break;
                 case 2:
                     mask = 42;
                     break;
                 case 3:
                     mask = 61;
                     break;
                 default:
                     mask = 103;
                     break;
                 }
                 chars[pos] = (char) (chars[pos] ^ mask);
                 pos++;
             } while (pos < chars.length);
             decoded[index] = new String(chars).intern();
         }
         messages5 = decoded;
     }
}
