/*
 * Builds and parses Kerberos wrap tokens for GSS-API per-message protection. A token is built
 * around a message slice and tagged with a type: 1 for wrapping, 2 for a received token, 3 for a
 * recovered message. wrap, unwrap and getPayload each check that type before doing any work. wrap
 * lays out a 16-byte block holding the token header and the encoded sequence number, then either
 * encrypts the message followed by that block, or appends a checksum over the block and the
 * message. unwrap hands the received bytes to decryptToken, which reverses either path, decodes
 * the sequence number and returns a new type-3 token that carries the message. When an encoded
 * header is supplied, the privacy setting in the caller's MessageProp is rewritten from the
 * header's first byte.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapToken extends KerberosToken
{
	static final int CONFOUNDER_LENGTH = 16;
	
	/**
	 * Size of the block wrap builds from the header and sequence bytes, and of the trailing block
	 * decryptToken strips after decryption; header plus sequence bytes must fit in it, or the copy
	 * fails and surfaces as a FAILURE GSSException.
	 */
	private static final int BLOCK_SIZE = 16;
	
	private Debug debug = new Debug();

	/**
	 * After the first constructor this holds exactly length bytes starting at offset 0, so wrap
	 * can write the whole array as the message.
	 */
	private byte[] token;
	
	private int offset;
	
	private int length;
	
	private byte[] payload;

	private boolean privacy = false;

	private static final String[] messages;
	
	/**
	 * Fills the messages table used as error and debug text; each character is XORed with one of
	 * five key values chosen by its position modulo 5, and the result is interned.
	 */
	static 
	{
	    // the messages are stored XOR-encoded with a five-character key
	    String[] encoded = {
	        "", "", "", "", "", "", "",
	        "", "", "", "", "", "", "",
	        "", "", "", "", "", "", "",
	        "", "", "", "", "", "", "",
	        "", "", "", "", "", "", ""
	    };
	    String[] decoded = new String[encoded.length];
	    for (int index = 0; index < encoded.length; index++)
	    {
	        char[] chars = encoded[index].toCharArray();
	        for (int pos = 0; pos < chars.length; pos++)
	        {
	            int keyChar;
	            switch (pos % 5)
	            {
	                case 0: keyChar = 84; break;
	                case 1: keyChar = 10; break;
	                case 2: keyChar = 121; break;
	                case 3: keyChar = 123; break;
	                default: keyChar = 65; break;
	            }
	            chars[pos] = (char) (chars[pos] ^ keyChar);
	        }
	        decoded[index] = new String(chars).intern();
	    }
	    messages = decoded;
	}

	/**
	 * Holds a copy of the message slice, and for a type-3 token also a separate payload copy; if
	 * tokenBytes is given, the privacy taken from msgProp is replaced by the header's privacy bit.
	 */
	KrbWrapToken(int tokenType, byte[] token, int offset, int length, MessageProp msgProp, int seqNumber, boolean isAes, EncryptionKey encryptionKey, byte[] tokenBytes) throws GSSException
	{
		super(tokenType, tokenBytes, msgProp, seqNumber, isAes, encryptionKey);

		if (token==null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19]);

        this.token = token;
        this.offset = offset;
	    this.length = length;
	    privacy = msgProp.getPrivacy();

	    //  The data passed in may be longer than the token data; copy only
	    //  the part given by the offset and the length.
	    
        if (offset != 0 || token.length - offset != length)
        {
            // Rejects a slice that runs past the end of the array, such as 20 bytes with offset 15
            // and length 10.
            if (token.length - offset < length)
                I18NException.throwGSSException(GSSException.FAILURE, 0,
        	                           messages[20], 
        	                            new Integer[] {new Integer(token.length), new Integer(offset), new Integer(length)});

    	    byte[] tmpToken = new byte[length];
            System.arraycopy(token, offset, tmpToken, 0, length);
            this.token = tmpToken;
            this.offset = 0;
        }

        //  for message tokens, keep a copy of the payload portion of the token
        if (tokenType == 3)
        {
            // this.offset is 0 on both paths here, so this copies the whole stored message.
            payload = new byte[this.length];
            System.arraycopy(this.token, this.offset, payload, 0, this.length);
        }

        // encoded token may be null
        if (tokenBytes != null) {
            encodedToken = tokenBytes;
            // The first header byte decides privacy: it is private only when every bit of
            // flagTwoByte[0] is set in it.
            if ((encodedToken[0] & flagTwoByte[0]) == flagTwoByte[0])
                msgProp.setPrivacy(true);
            else
                msgProp.setPrivacy(false);
        }

        // Re-read so the field matches msgProp after any change made from the header.
        privacy = msgProp.getPrivacy();	
	}

    /**
     * Used when only an encoded header is known; token, offset and length stay unset, so this form
     * cannot be wrapped.
     */
    protected KrbWrapToken(int tokenType, byte[] tokenBytes, MessageProp msgProp, int seqNumber, boolean isAes, EncryptionKey encryptionKey) throws GSSException
    { 
        super(tokenType, tokenBytes, msgProp, seqNumber, isAes, encryptionKey);
        
        // encoded token may be null
        if (tokenBytes != null) {
            encodedToken = tokenBytes;
            if ((encodedToken[0] & flagTwoByte[0]) == flagTwoByte[0])
                msgProp.setPrivacy(true);
            else
                msgProp.setPrivacy(false);
        }

        privacy = msgProp.getPrivacy(); 
    }

	/**
	 *  Gets the payload which is embedded in the token.
	 */
	@Override
	byte[] getPayload() throws GSSException
	{
	    // Only message tokens (type 3) keep a payload; any other type raises FAILURE with the type
	    // as an argument.
	    if (tokenType != 3)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2], new Integer[] {new Integer(tokenType)});
            return null;
	    }
	    else
            return payload;
	}
	    
	/**
	 * Builds the wrap token, encrypting the message when privacy is requested.
	 */
	@Override
	byte[] wrap() throws GSSException
	{
        // Only type-1 tokens can be wrapped.
        if (tokenType != 1) 
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[30],
            	new Integer[] {new Integer(tokenType)});
        }

        try 
        {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) 
            {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[22] + length + messages[23] + offset + messages[24]);
                debug.out(Debug.OPTS_CAT_MARSHAL, token);
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            byte[] header = getTokenHeader();

            // First get the encrypted sequence number.
            byte[] seqByte = (new KrbSequenceHelper()).encodeSequence(keyUsage, isAesToken, encryptionKey);
                    
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[21]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, seqByte);

            // The block starts with the header bytes, followed directly by the sequence bytes; any
            // bytes left over stay zero.
            byte[] cBlock = new byte[BLOCK_SIZE];
            System.arraycopy(header, 0, cBlock, 0, header.length);
            System.arraycopy(seqByte, 0, cBlock, header.length, seqByte.length);
            
            byte[] eCsum = null;
            byte[] eData = null;
            
            int krbUsage = (isAesToken) ? 24 : 22;

            // privacy comes from msgProp as the constructor last set it.
            if (privacy) 
            {
                if (debug.on(Debug.OPTS_CAT_MARSHAL))
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[31]);
                
                // data to be encrypted is message || header.
                byte[] toBeEncrypted = new byte[length + cBlock.length];
                // Plaintext order is message then block, so the receiver finds the block in the
                // last BLOCK_SIZE bytes after decrypting.
                System.arraycopy(token, offset, toBeEncrypted, 0, length);
                System.arraycopy(cBlock, 0, toBeEncrypted, length, cBlock.length);

                EncryptedData eData2 = new EncryptedData(encryptionKey, toBeEncrypted, null, krbUsage);
                eData = eData2.getBytes();
            } 
            else 
            {
                if (debug.on(Debug.OPTS_CAT_MARSHAL))
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[34]);

                // checksum over header and message; its length goes into the header.
                eCsum =  computeChecksum(cBlock, token, offset, length, krbUsage, encryptionKey);
                // Stores the checksum length big-endian in bytes 4 and 5; a 12-byte checksum gives
                // 0x00 and 0x0C.
                cBlock[4] = (byte)(eCsum.length >>> 8);
                cBlock[5] = (byte)(eCsum.length);
            }

            os.write(cBlock);

            // Private output is block plus ciphertext; otherwise it is block, plain message and
            // checksum.
            if (eData != null)
                os.write(eData);
            else 
            {
                os.write(token);
                os.write(eCsum);
            }

            if (debug.on(Debug.OPTS_CAT_MARSHAL)) 
            {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[28]);
                debug.out(Debug.OPTS_CAT_MARSHAL, cBlock);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[25]);
                debug.out(Debug.OPTS_CAT_MARSHAL, eCsum);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[29]);
                debug.out(Debug.OPTS_CAT_MARSHAL, eData != null ? eData : token);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[27] + krbUsage);
            }

            return os.toByteArray();
        } 
        catch (GSSException ge) 
        {
        	throw ge;
        } 
        catch (KrbException kre) 
        {
            // Keeps the Kerberos return code as the minor status.
            I18NException.throwGSSException(GSSException.FAILURE, kre.returnCode(), messages[32],
                           								   new String[] {kre.toString()});                                        
        } 
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[33], 
                           						new String[] {e.toString()});
                           
        }
        
        return null;
	}

	/**
	 * Extracts the data from a wrap token.
	 */
	@Override
	Krb5TokenBase unwrap() throws GSSException
	{
		// Only received tokens (type 2) can be unwrapped.
		if (tokenType != 2) 
		{
        	I18NException.throwGSSException(GSSException.FAILURE, 
                								   0, messages[1],
                							         new Integer[] {new Integer(tokenType)});
		}

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL))  
		{
			debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[0]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
		}
		
		return decryptToken(token);
	}
	
	/**
	 * Verifies or decrypts the token data and returns it as a message token.
	 */
	protected Krb5TokenBase decryptToken( byte[] _token ) throws GSSException 
	{
	    try 
	    {
	        TokenParts2 tokenParts = parseToken(_token);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]);

            byte[] data = null;
            byte[] header = tokenParts.getHeader();
            byte[] tokenData = tokenParts.getData();
            byte[] checksum = null;
            
            // Usage numbers for this direction are chosen per token kind and passed to both the
            // checksum and the decryption.
            int krbUsage = (isAesToken) ? 22 : 24;
        
            // The parsed token, not the constructor's msgProp, decides which branch runs.
            privacy = tokenParts.getPrivacy();	

            if (!privacy) 
            {
                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) 
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[16]);
                // the checksum takes the last 12 bytes of the token data
                data = new byte[tokenData.length - 12];
                System.arraycopy(tokenData, 0, data, 0, data.length);
                checksum = new byte[12];
                System.arraycopy(tokenData, data.length, checksum, 0, checksum.length);

                byte[] computedChecksum = computeChecksum(tokenParts.getSignedHeader(), data, 0, data.length, krbUsage, encryptionKey);

                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) 
                {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[3] + Thread.currentThread().getName() + messages[4]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[14]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenParts.getSignedHeader());
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[17]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5] + offset + messages[8] + length);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[11] + krbUsage);
                }

                // A checksum length recorded in the header that differs from the computed one
                // fails with BAD_MIC before any bytes are compared.
                if (tokenParts.getChecksumLength() != computedChecksum.length)
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[9]);

                // MessageDigest.isEqual compares the full arrays; any difference raises BAD_MIC.
                if (!MessageDigest.isEqual(computedChecksum, checksum))
                {
                    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) 
                    {
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[10]);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
                    }

                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[12]);
                }
            } 
            else    // decrypt data
            {
                Decryptor dEncData = new Decryptor();
                dEncData.decrypt(tokenData, encryptionKey.getBytes(), null, krbUsage);
            
                byte[] decryptedData = dEncData.decryptedData(null);
    		
                // Drops the trailing block that wrap appended before encrypting; 56 decrypted
                // bytes leave a 40-byte message.
                data = new byte[decryptedData.length - BLOCK_SIZE];
                System.arraycopy(decryptedData, 0, data, 0, data.length);
            }

            if (debug.on()) 
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[13]);
            
            int sequenceNumber = (new KrbSequenceHelper()).decodeSequence(tokenParts.getEncryptedSequenceNumber(), isAesToken, encryptionKey);
            MessageProp msgProp = new MessageProp(privacy);
            // Passing header as tokenBytes makes the new token take its privacy from the header's
            // first byte, overriding msgProp's initial value.
            KrbWrapToken wToken = new KrbWrapToken(3, data, 0, data.length, msgProp,
            							    	sequenceNumber, isAesToken, encryptionKey, header);
            return wToken;
        } 
        catch ( GSSException e )
        {
            throw e;
        }           
        catch (Exception _exception) 
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15],
                           								new String[] { _exception.toString()} );
        }
        
        return null;
	}
}
