/*
 * Builds and reads Kerberos GSS-API wrap tokens for an established security context. An outgoing
 * token of type 1 holds the caller's payload, and wrap() turns it into a 16-byte
 * header-and-sequence block followed by either the encrypted payload and block, or the cleartext
 * payload and a checksum. A received token of type 2 goes through unwrap() into unwrapData(),
 * which parses it, checks the checksum or decrypts, decodes the sequence number and returns a new
 * type 3 token whose getPayload() yields the recovered data. When a header is supplied, the
 * privacy setting comes from its flag bit; otherwise it comes from the caller's MessageProp.
 * Message texts come from a table built once in the static initializer.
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

 /**
  * Token types seen here: 1 is wrapped by wrap(), 2 is unwrapped by unwrap(), and 3 is the
  * unwrapped result read through getPayload(); any other type makes those methods throw.
  */
 class Krb5WrapToken extends KerberosToken {

    /**
     * After the first constructor this holds exactly payloadLength bytes starting at
     * payloadOffset, so wrap() can write the whole array as the payload.
     */
    private byte[] tokenBytes;
    private int payloadOffset;
    /**
     * Set only for type 3 tokens, as a separate copy of the payload bytes.
     */
    private byte[] payload;
    private int payloadLength;
    /**
     * Chooses encryption (true) or checksum only (false) in wrap(); unwrapData() overwrites it
     * from the parsed token.
     */
    private boolean privacy = false;
    private Debug debug = new Debug();

    /**
     * Message texts indexed by number, filled once by the static initializer.
     */
    private static final String[] messages;

    /**
     * The caller's MessageProp is changed here: its privacy flag is overwritten from the header
     * when one is given.
     */
    Krb5WrapToken(int type, byte[] tokenBytes, int offset, int len, 
		  MessageProp prop, int seqNum, boolean isInitiator,
		  EncryptionKey key, byte[] tokenHeader) 
	throws GSSException {

	super(type, tokenHeader, prop, seqNum, isInitiator, key);

	// Copy the token into a new buffer starting at the 0 position.
	if (tokenBytes == null) {
	    I18NException.throwGSSException(
		GSSException.FAILURE, 0,  messages[20]);
	}
	// The caller's array is kept without copying only when it already starts the payload at 0 and
	// has exactly len bytes.
	this.tokenBytes = tokenBytes;
	this.payloadOffset = offset;
	this.payloadLength = len;
	// Example: 20 bytes with offset 4 and len 10 passes the bounds check because 16 >= 10, so
	// bytes 4..13 are copied into a new 10-byte array at offset 0. With len 18 the check fails
	// because 16 < 18, and the constructor throws.
	if (offset != 0 || tokenBytes.length - offset != len) {
	    if (tokenBytes.length - offset < len) {
		I18NException.throwGSSException(
		    GSSException.FAILURE, 0, messages[21],
		    new Integer[] {
			new Integer(tokenBytes.length),
			new Integer(offset), 
			new Integer(len) });
	    }

	    byte[] tempData = new byte[len];
	    System.arraycopy(tokenBytes, offset, tempData, 0, len);
	    this.tokenBytes = tempData;
	    this.payloadOffset = 0;
	}

	// A type 3 token gets its own copy of the payload, so getPayload() does not hand back
	// tokenBytes itself.
	if (type == 3) {
	    this.payload = new byte[payloadLength];
	    System.arraycopy(this.tokenBytes, payloadOffset, 
		payload, 0, payloadLength);
	}

	// Privacy is on only if every bit of privacyFlags[0] is set in the first header byte.
	if (tokenHeader != null) {
	    this.tokenHeader = tokenHeader;
	    if ((this.tokenHeader[0] & privacyFlags[0]) == privacyFlags[0]) {
		prop.setPrivacy(true);
	    } else {
		prop.setPrivacy(false);
	    }
	}
 
	privacy = prop.getPrivacy();
    }
 
    /**
     * Does not set tokenBytes or the payload fields; it only records the header and decides
     * privacy the same way as the other constructor.
     */
    protected Krb5WrapToken(int type, byte tokenHeader[], 
	MessageProp prop, int seqNum, boolean isInitiator,
	EncryptionKey key) throws GSSException {

	super (type, tokenHeader, prop, seqNum, isInitiator, key);

	if (tokenHeader != null) {
	    this.tokenHeader = tokenHeader;
	    if ((this.tokenHeader[0] & privacyFlags[0]) == privacyFlags[0]) {
		prop.setPrivacy(true);
	    } else {
		prop.setPrivacy(false); 
	    }
	}

	privacy = prop.getPrivacy();
    }

    @Override
    byte[] getPayload() throws GSSException {
	// Only the result of unwrapData() has type 3; calling this on any other token throws FAILURE.
	if (tokenType == 3) {
	    return payload;
	}
	I18NException.throwGSSException(
	    GSSException.FAILURE, 0, messages[17], 
	    new Integer[] { new Integer(tokenType) });
	// Reached only if the throw helper returns; it also gives the method a return value on every
	// path.
	return null;
    }

    /**
     * Output layout: a 16-byte block made of the header plus the encoded sequence number, then
     * either the encrypted payload-plus-block or the cleartext payload followed by the checksum.
     */
    @Override
    byte[] wrap() throws GSSException {
	/*
	 * Sanity check on the token type.
	 */

	if (tokenType != 1) {
	    I18NException.throwGSSException(
		GSSException.FAILURE, 0, messages[25], 
		new Integer[] { new Integer(tokenType) });
	}

	try {

	    /*
	     * Debugging. Print out the payload.
	     */
	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL, 
		    messages[35] + payloadLength + messages[28] +
			    payloadOffset + messages[24]);
		debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
	    }

	    /*
	     * Allocate a buffer for the entire token.
	     */

	    ByteArrayOutputStream tokenBaos = new ByteArrayOutputStream();

	    /*
	     * Encode the cleartext header part of the token.
	     */

	    byte[] tokenHeader = buildHeader();

	    /*
	     * Get the encoded sequence number array.
	     */

	    KrbSequenceHelper helper = new KrbSequenceHelper();
	    // The header and the encoded sequence number must fit together in the 16-byte micData
	    // buffer built next.
	    byte[] encodedSeqNum = 
		helper.encodeSequence(seqNum, isInitiator, key);

	    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[30]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, encodedSeqNum);

	    /*
	     * Allocate a buffer for MIC computation.
	     */

	    byte[] micData = new byte[16];

	    /*
	     * Copy the cleartext header into Wrap Token.
	     */
	    System.arraycopy(tokenHeader, 0, micData, 0, tokenHeader.length);

	    /*
	     * Append the encoded sequence number after the header.
	     */
	    System.arraycopy(encodedSeqNum, 0, micData, tokenHeader.length,
		    encodedSeqNum.length);

	    /*
	     * Determine the key usage. The initiator/acceptor designation 
	     * derives which key usage to use.
	     */
	    int keyUsage;

	    // unwrapData() picks the opposite value for the same role, so an acceptor that wraps with
	    // 22 is matched by an initiator that unwraps with 22.
	    if (isInitiator) {
		keyUsage = 24;
	    } else {
		keyUsage = 22;
	    }

	    /*
	     * Encrypt the data, and append the checksum. If no privacy 
	     * specified, only compute the checksum.
	     */
	    byte[] encMicData = null;
	    byte[] checksum = null;

	    if (privacy) {
		if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		    debug.out(Debug.OPTS_CAT_MARSHAL,
			    messages[33]);
		}

		// The plaintext is the payload followed by the 16-byte block; unwrapData() relies on this
		// order when it strips the last 16 bytes after decryption.
		byte[] encryptedData = 
		    new byte[payloadLength + micData.length]; 

		System.arraycopy(tokenBytes, payloadOffset, 
		    encryptedData, 0, payloadLength);
		System.arraycopy(micData, 0, 
		    encryptedData, payloadLength, micData.length);

		EncryptedData encryptedDataObj = 
		    new EncryptedData(key, encryptedData, null, keyUsage);
		encMicData = encryptedDataObj.getBytes();
	    } else {

		/*
		 * Compute the end_to_end checksum.
		 */

		if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		    debug.out(Debug.OPTS_CAT_MARSHAL, 
			messages[29]);
		}

		// The checksum covers micData and the payload as they stand here; afterwards bytes 4 and 5
		// get the checksum length big-endian, so 12 becomes 0x00, 0x0C.
		checksum = computeChecksum(micData, 
		    tokenBytes, payloadOffset, payloadLength, keyUsage, key);

		/*
		 * Update the checksum.
		 */
		micData[4] = (byte) (checksum.length >>> 8);
		micData[5] = (byte) (checksum.length);
	    }

	    /*
	     * Go ahead and append the checksum the micData.
	     */

	    tokenBaos.write(micData);
	    // Without privacy, encMicData stays null, which is how this step knows to write the
	    // cleartext payload and checksum instead.
	    if (encMicData == null) {
		tokenBaos.write(tokenBytes);
		tokenBaos.write(checksum);
	    } else {
		tokenBaos.write(encMicData);
	    }

	    /*
	     * Debugging output.
	     */
	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[31]);
		debug.out(Debug.OPTS_CAT_MARSHAL, micData);
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[32]);
		debug.out(Debug.OPTS_CAT_MARSHAL, 
		    checksum);
		debug.out(Debug.OPTS_CAT_MARSHAL, 
		    messages[27]);
		debug.out(Debug.OPTS_CAT_MARSHAL, 
		    encMicData != null ? encMicData : tokenBytes);
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[22]);
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[26] + keyUsage);
	    }

	    /* 
	     * Return the token.
	     */

	    return tokenBaos.toByteArray();

	} catch (GSSException ge)  {
	    // Rethrown as is, so the broad catch below does not wrap GSS errors a second time;
	    // Kerberos errors keep their return code as the minor status.
	    throw ge;
	} catch (KrbException ke) {
	    I18NException.throwGSSException(
		GSSException.FAILURE, ke.returnCode(), 
		messages[34], new String[] {ke.toString() });
	} catch (Exception e) {
	    I18NException.throwGSSException(
		GSSException.FAILURE, 0, 
		messages[23], new String[] { e.toString() });
	}
	return null;
    }


    /**
     * Accepts only received tokens of type 2; the real parsing happens in unwrapData().
     */
    @Override
    Krb5TokenBase unwrap() throws GSSException {

	/*
	 * Only tokens of type 2 can be unwrapped.
	 */

	if (tokenType != 2) {
	    I18NException.throwGSSException(
		GSSException.FAILURE, 0,  
		messages[18], 
		new Integer[] { new Integer(tokenType) });
	}

	// Debugging. Print out the token.
	if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[19]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
	}

	return unwrapData(tokenBytes);
    }

    
    /**
     * Returns a new type 3 token; this token's own payload fields are not changed, except the
     * privacy field.
     */
    protected Krb5TokenBase unwrapData(byte msg[]) throws GSSException {

	try {

	    /* Parse inToken as a KRB5 Wrap Token. */

	    TokenParts2 tokenParts = parseToken(msg);
	    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15]);
	    }

	    RequestProp reqProp = null;

	    byte header[] = tokenParts.getHeader();
	    byte data[] = tokenParts.getBody();

	    int keyUsage;

	    if (isInitiator) {
		keyUsage = 22;
	    } else {
		keyUsage = 24;
	    }

	    // Privacy comes from the parsed token, not from the value this object was built with.
	    privacy = tokenParts.isConfidential();

	    /*
	     * Parse out the actual payload and the checksum.
	     */

	    byte body[] = null;

	    if (!privacy) {

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[14]);
		}

		// Without privacy, the last 12 bytes are the checksum. Example: 40 data bytes give a
		// 28-byte body and a 12-byte expected checksum. With fewer than 12 bytes the array size is
		// negative, and the broad catch turns that into FAILURE.
		int bodyLen = 
		    data.length - 12;
		body = new byte[bodyLen];
		System.arraycopy(data, 0, body, 0, bodyLen);

		byte expectedChecksum[] = 
		    new byte[12];
		System.arraycopy(data, bodyLen, expectedChecksum, 0, 
		    12);

		/* Calculate checksum. */

		byte[] actualChecksum = computeChecksum(tokenParts.getKeyBytes(), 
			body, 0, body.length, keyUsage, key);

		/*
		 * Debugging. Print out tokens.
		 */
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, 
			    messages[0] +
			    Thread.currentThread().getName() + messages[16]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, 
			    tokenParts.getKeyBytes());
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[10]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, body);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, actualChecksum);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, 
			    messages[11] +
			    payloadOffset +
			    messages[5] + payloadLength);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[2]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[13] + keyUsage);
		}

		// Both a length field that disagrees with the computed checksum length and a content
		// mismatch raise BAD_MIC.
		if ((tokenParts.getLength()) != actualChecksum.length) {
		    I18NException.throwGSSException(
			GSSException.BAD_MIC, 0, 
			messages[12]);
		}

		/* Compare checksums byte-by-byte. */

		if (!MessageDigest.isEqual(actualChecksum, expectedChecksum)) {
		    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, 
			    messages[3]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, expectedChecksum);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, actualChecksum);
		    }	
		    I18NException.throwGSSException(
			GSSException.BAD_MIC, 0, 
			messages[4]);
		}
	    } else {

		/*
		 * Decrypted
		 */

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, 
			messages[8]);
		}

		// The decrypted text is the payload followed by the 16-byte block added by wrap().
		// Example: 48 decrypted bytes leave a 32-byte body.
		Decryptor encData = 
		    new Decryptor();
		encData.decrypt(data, key.getBytes(),
		    null, keyUsage);
		byte[] orig = encData.decryptedData(null);

		/*
		 * Strip the header data from the original data.
		 */

		int bodyLen = orig.length - 16;
		body = new byte[bodyLen];
		System.arraycopy(orig, 0, body, 0, body.length);
	    }

	    if (debug.on()) {
		debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[1]);
	    }

	    /*
	     * Decode the sequence number.
	     */

	    KrbSequenceHelper helper = new KrbSequenceHelper();
	    // Decoding uses the same isInitiator and key as wrap()'s encoding.
	    int sequence = 
		helper.decodeSequence(tokenParts.getSequenceNumber(), 
		    isInitiator, key);

	    MessageProp prop = new MessageProp(privacy);

	    // Passing the received header makes the new token read its privacy from the header flag,
	    // overriding the value given to MessageProp just above.
	    Krb5TokenBase token =
		new Krb5WrapToken(3, body, 0, body.length, 
		    prop, sequence, isInitiator, key, header);
	    return token; 

	} catch (GSSException ge) {
	    throw ge;
	} catch (Exception e) {
	    I18NException.throwGSSException(
		GSSException.FAILURE, 0, 
		messages[9], new String[] { e.toString() });
	}
	return null;
    }

    /*
     * Class initializer: decode the message table.
     */

    static {
	// Each entry is decoded in place, so the number and order of entries set the indexes used in
	// messages[].
	String[] encoded = {
	    "", "", "", "", "", "",
	    "", "", "", "", "", "",
	    "", "", "", "", "", "",
	    "", "", "", "", "", "",
	    "", "", "", "", "", "",
	    "", "", "", "", "", ""
	};
	String[] decoded = new String[encoded.length];
	for (int k = 0; k < encoded.length; k++) {
	    char[] chars = encoded[k].toCharArray();
	    for (int j = 0; j < chars.length; j++) {
		int mask;
		// The mask depends only on the character's position modulo 5, cycling through five fixed
		// values, and each character is XORed with it.
		switch (j % 5) {
		    case 0:
			mask = 27;
			break;
		    case 1:
			mask = 77;
			break;
		    case 2:
			mask = 80;
			break;
		    case 3:
			mask = 72;
			break;
		    default:
			mask = 92;
			break;
		}
		chars[j] = (char) (chars[j] ^ mask);
	    }
	    // Interning makes repeated texts share a single String instance.
	    decoded[k] = new String(chars).intern();
	}
	messages = decoded;
    }

}
