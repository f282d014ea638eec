/*
 * Abstract base for wrap tokens: the static factories turn the QOP stored in a MessageProp, plus
 * the key's encryption type, into a ContextState via selectTokenType and build a byte-array or
 * stream-backed subclass according to its type. The protected constructor checks its arguments and
 * fills the shared fields that buildHeader and parseToken read later, so subclasses using the
 * no-argument constructor must set tokenType and msgProp themselves. buildHeader emits a fixed
 * 8-byte header. parseToken splits received bytes into that header, 8 bytes of sequence data, a
 * checksum sized by the seal algorithm, and the remaining payload, while subclasses supply the
 * body through encodeBody.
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

/**
 * Common parent of the wrap tokens created from byte arrays and streams.
 */
abstract class Krb5Token2 extends Krb5TokenBase {

  /**
   * The <code>MessageProp</code> of this token.
   */
  protected MessageProp msgProp = null;


  /**
   * Identifies the format of this token.
   */
  protected ContextState tokenType = null;


  /**
   * A <code>boolean</code> value indicating whether this token is confidential
   * or not.
   */
  protected boolean confidential = true;

  /**
   * The encryption key of this token.
   */
  protected EncryptionKey key = null;

  /**
   * The session key for this token.
   */
  protected byte[] sessionKey = null;

  /**
   * The token ID for a 2 byte token.
   */
  protected final static byte[] tokenId = { (byte) 0x02, (byte) 0x01 };

  /**
   * Filler bytes that end the token header.
   */
  protected final static byte[] filler = new byte[] { (byte) 0xff, (byte) 0xff };

  // Used in place of the seal algorithm when privacy is not requested.
  protected final static byte[] nullChecksum = new byte[] { (byte) 0xff,
    (byte) 0xff };

  /**
   * Sequence number given at construction; parseToken does not update it and instead hands the
   * received 8 bytes on raw in the ParsedToken.
   */
  protected int sequenceNumber = 0;

  private static Debug debug = new Debug();

  /**
   * Only 1, 2 or 3 pass the constructor's check, and StreamByteArrayToken.duplicate further
   * requires 2.
   */
  protected int qop ;

  /**
   * Message texts for the I18NException calls, looked up by index and filled once by the static
   * block below.
   */
  private static final String[] STRINGS;

  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "",
                         "", "", "", "", "", "", "", "", "", "", "" };
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      STRINGS[i] = decode(encoded[i]);
    }
  }

  // Undoes the XOR encoding of the encoded strings.
  private static String decode(String s) {
    // Each character is XORed with a mask picked by its position modulo 5, so the mask pattern
    // repeats every five characters; the result is interned.
    char[] chars = s.toCharArray();
    int i = 0;
    do {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 4;
        break;
      case 1:
        mask = 62;
        break;
      case 2:
        mask = 72;
        break;
      case 3:
        mask = 95;
        break;
      default:
        mask = 95;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * Checks run in the order qop, msgProp, tokenType, key, so the first bad argument decides which
   * error is raised; the remaining fields are assigned only after every check.
   */
  protected Krb5Token2(int qop, MessageProp msgProp, int sequenceNumber,
                       boolean confidential, EncryptionKey key,
                       ContextState tokenType)
                       throws GSSException {

    // This qop is separate from msgProp.getQOP(), which the factories use to choose the token
    // type; a value outside 1 to 3 is reported with FAILURE and the value itself as the message
    // argument.
    if (qop != 1 &&
        qop != 2 &&
        qop != 3) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
        STRINGS[21], new Integer[] { new Integer(qop) });
    } else {
      this.qop = qop;
    }

    //verify all not null
    if (msgProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
        STRINGS[19]);
    }
    if (tokenType == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
        STRINGS[20]);
    }
    if (key == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
        STRINGS[18]);
    }
    this.msgProp = msgProp;
    this.tokenType = tokenType;
    this.sequenceNumber = sequenceNumber;
    this.confidential = confidential;
    this.key = key;

  }

  protected Krb5Token2() {}

  static Krb5Token2 createFromBytes(int qop, byte[] inToken, int offset, int len, MessageProp msgProp,
    int sequenceNumber, boolean confidential, EncryptionKey key)
    throws GSSException {

    // The token class comes from msgProp's QOP and the key, not from the qop argument; for
    // example, QOP 0 with an RC4-HMAC key gives ContextState(4, 7).
    ContextState cs = selectTokenTypeFor(msgProp, key);

    // Types 6, 8 and 9 share the generic byte-array token and only type 7 uses WrapToken4; any
    // other type is reported as BAD_QOP.
    switch (cs.getType()) {
    case 6:
    case 8:
    case 9:
      return new ByteArrayToken(qop, inToken, offset, len, msgProp, sequenceNumber,
                                confidential, key, cs);
    case 7:
      return new WrapToken4(qop, inToken, offset, len, msgProp, sequenceNumber,
                             confidential, key, cs);
    default:
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, STRINGS[10], new Integer[] { new Integer(cs.getType()) });
      return null;
    }
  }

  static Krb5Token2 createFromStream(int qop, InputStream inputStream, MessageProp msgProp,
    int sequenceNumber, boolean confidential, EncryptionKey key)
    throws GSSException {

    // Mirrors createFromBytes, choosing StreamByteArrayToken for types 6, 8 and 9 and
    // Rc4StreamToken for type 7.
    ContextState cs =  selectTokenTypeFor(msgProp,key);

    switch (cs.getType()) {
    case 6:
    case 8:
    case 9:
      return new StreamByteArrayToken(qop, inputStream, msgProp,
        sequenceNumber, confidential, key, cs);
    case 7:
      return new Rc4StreamToken(qop, inputStream, msgProp, sequenceNumber,
                                confidential, key, cs);
    default:
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
        STRINGS[0], new Integer[] { new Integer(cs.getType()) });
      return null;
    }
  }

  /**
   * Selects the context state for the given QOP and key.
   */
  static ContextState selectTokenType(int version, EncryptionKey key)
    throws GSSException {
    ContextState contextState = null;
    int klass = 0;
    // version is the QOP value from MessageProp. Version 0 derives the whole ContextState from the
    // key's encryption type and returns early; versions 6, 7 and 8 fix the class; version 9 keeps
    // 9 as the second value but picks the class from the key.
    if (version == 0) {
      if (key == null) {
        I18NException.throwGSSException( GSSException.FAILURE, 0,
          STRINGS[14]);
      }
      /*
       * Determine which Token type we want to support
       * based on the encryption type.
       */
      int etype = key.getEType();
      // Worked case: etype 16 gives ContextState(5, 8), an RC4-HMAC etype gives (4, 7), and any
      // other etype falls back to (2, 6).
      if (etype == 16) {
        contextState = new ContextState(5, 8);
      }
      else if (EncryptedData.isRc4HMacEncType(etype)) {
        contextState = new ContextState(4, 7);
      }
      else {
        contextState = new ContextState(2,
                                        6);
      }
      debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[12] + contextState + STRINGS[15] + etype);
      return contextState;

    } else if (version == 8) {
      // Explicit versions map to fixed classes, with 8 giving 5, 6 giving 2 and 7 giving 4, the
      // same pairs the version 0 branch chooses.
      klass = 5;
    } else if (version == 6) {
      klass = 2;
    } else if (version == 7) {
      klass = 4;
    } else if (version == 9) {

      // This branch has no null check of its own, so version 9 needs a non-null key before
      // getEType is called.
      int etype = key.getEType();
      if (etype == 16) {
        klass = 5;
      }
      else if (EncryptedData.isRc4HMacEncType(etype)) {
        klass = 4;
      }
      else {
        klass = 2;
      }

    } else {
      I18NException.throwGSSException( GSSException.BAD_QOP, 0, STRINGS[11], new Integer[] { new Integer(version) });
    }
    // The result pairs the class with the version as given; for example, version 9 with an
    // RC4-HMAC key becomes ContextState(4, 9).
    contextState = new ContextState(klass, version);
    debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[13]+contextState);
    return contextState;
  }

  // Helper method
  private static ContextState selectTokenTypeFor(MessageProp msgProp, EncryptionKey key)
    throws GSSException {
    // Rejecting a null msgProp here keeps getQOP from being called on null.
    if (msgProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0,
        STRINGS[17]);
    }
    int qop = msgProp.getQOP();
    ContextState cs = selectTokenType(qop, key);
    return cs;
  }

  protected byte[] buildHeader()
    throws GSSException {

    // Build the header
    byte[] tokenHeader = null;

    // Token id, sign algorithm, seal algorithm and filler take 2 + 2 + 2 + 2 = 8 bytes; the length
    // check that follows guards these constant sizes.
    tokenHeader = new byte[tokenId.length + 2 + 2 + filler.length];

    if (tokenHeader.length != 8) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
        STRINGS[1],
        new Integer[] { new Integer(tokenHeader.length),
        new Integer(8) });
    }

    // Put the token header together
    int offset = 0;

    // the token id
    System.arraycopy(tokenId, 0, tokenHeader, offset, tokenId.length);
    offset += tokenId.length;

    // Each copy advances offset by that array's own length, so the header bytes and the seal bytes
    // must each be 2 long for the filler to land at offsets 6 and 7 and stay inside the array.
    byte[] signAlg = tokenType.getHeaderBytes();

    System.arraycopy(signAlg, 0, tokenHeader, offset, signAlg.length);
    offset += signAlg.length;

    byte[] sndSealAlg = null;

    // With privacy requested, the seal field holds the tokenType's encrypted-checksum bytes;
    // otherwise it holds 0xFF 0xFF.
    if (msgProp.getPrivacy()) {
      sndSealAlg = tokenType.getEncryptedChecksum();
    } else {
      sndSealAlg = nullChecksum;
    }

    System.arraycopy(sndSealAlg, 0, tokenHeader, offset, sndSealAlg.length);
    offset += sndSealAlg.length;

    System.arraycopy(filler, 0, tokenHeader, offset, filler.length);

    return tokenHeader;
  }

  protected void writeHeader(ByteArrayOutputStream baos) throws GSSException{
    // A null stream is rejected with IllegalArgumentException rather than a GSSException.
    if(baos == null){
      I18NException.throwIllegalArgumentException(STRINGS[16]);
    }
    byte [] buf = buildHeader();
    baos.write(buf, 0, buf.length);
  }

  protected ParsedToken parseToken(byte [] data) throws Exception{
    if(data == null){
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, STRINGS[2]);
    }
    byte [] header = null;
    int curr = 0;
    //do some parsing
    header = new byte [8];
    // header keeps a copy of the first 8 bytes while the same bytes are also parsed field by field
    // below; data shorter than 8 bytes makes arraycopy throw IndexOutOfBoundsException.
    System.arraycopy(data,0,header,0,header.length);

    //parse Token header
// Token Header ID (TOK_ID)  2 bytes
    byte [] tmpTokenId = new byte [tokenId.length];
    System.arraycopy(data, curr, tmpTokenId, 0, tokenId.length );
    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[4]);
    debug.out(Debug.OPTS_CAT_UNMARSHAL, tmpTokenId);
    // A token id other than 02 01 is DEFECTIVE_TOKEN; the message joins both bytes as decimal
    // strings, so bytes 0x05 and 0x04 appear as "54".
    if(!Arrays.equals(tmpTokenId, tokenId)){
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, STRINGS[9], new String[]{Byte.toString(tmpTokenId[0])+Byte.toString(tmpTokenId[1])});
    }
    curr += tokenId.length;
    // Sign Algorithm (SGN_ALG)   2 bytes
    byte [] signAlgArray = new byte [2];
    System.arraycopy(data, curr, signAlgArray, 0, 2);
    int signAlg = ContextState.readSignAlg(signAlgArray);
    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[7] + signAlg);
    curr += 2;
    // Seal Algorithm (SEAL_ALG) 2 bytes
    byte [] sealAlgArray = new byte[2];
    System.arraycopy(data, curr, sealAlgArray, 0, 2);
    int sealAlg = ContextState.readSealAlg(sealAlgArray);
    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[8] + sealAlg);
    curr += 2;
    // Filler                     2 bytes FF FF
    curr+= filler.length;
    // Sequence number
    byte [] seqNumData = new byte [8];
    // The two filler bytes are skipped without checking their value, and the next 8 bytes are kept
    // raw as the sequence number field.
    System.arraycopy(data, curr, seqNumData, 0, seqNumData.length);
    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[3]);
    debug.out(Debug.OPTS_CAT_UNMARSHAL, seqNumData);
    curr += seqNumData.length;
    // Checksum length follows the seal algorithm: 8 gives 20 bytes, 9 gives 20 only when this
    // token's own tokenType is type 8 and otherwise 8, and every other value gives 8. Seal 9
    // therefore needs tokenType to be set on this instance.
    int checksumSize = 0;
//checksum
    switch(sealAlg){
    case 8:
      checksumSize = 20;
      break;
    case 9:
      if(tokenType.getType() == 8){
        checksumSize = 20;
      }
      else{
        checksumSize = 8;
      }
      break;
    default:
      checksumSize = 8;
    }
    byte [] checkSum = new byte [checksumSize];
    System.arraycopy(data, curr, checkSum, 0, checkSum.length);
    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[6]);
    debug.out(Debug.OPTS_CAT_UNMARSHAL, checkSum);
    curr += checkSum.length;

    //rest of the data
    byte [] restOfData = new byte [data.length - curr];
    // Everything after the checksum is payload; with seal 8 it starts at 8 + 8 + 20 = 36, so a
    // 100-byte token leaves 64 bytes, while a token shorter than its fixed fields makes the size
    // negative and the allocation fails.
    System.arraycopy(data, curr, restOfData, 0, restOfData.length);
    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[5]);
    debug.out(Debug.OPTS_CAT_UNMARSHAL, restOfData);
    return new ParsedToken(signAlg,sealAlg,header, seqNumData, checkSum, restOfData);
  }

  int getSequenceNumber() {
    return sequenceNumber;
  }

  /**
   * Implemented by each subclass to produce the encoded token body.
   */
  abstract byte[] encodeBody()
    throws GSSException;
}
