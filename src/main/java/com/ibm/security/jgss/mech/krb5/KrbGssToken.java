/*
 * Represents one Kerberos GSS token as an AP-REQ, AP-REP or KRB-ERROR message, either built from
 * parts for sending or recovered from received bytes. getToken encodes the held message behind a
 * two-byte token ID. When no AP-REQ is held yet, it first builds one and its authenticator from
 * the credentials, options, sequence number, channel binding, flags and delegated credential, with
 * buildChecksumInput packing the authenticator checksum. The byte-array constructor keeps a copy
 * of the token body, and duplicate reads its ID and returns a new token holding the decoded
 * message. parse reads a checksum field into the checksum, flags and delegated credential that the
 * last getters return. messageType gates which operations are allowed, and state records which
 * message is held.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class KrbGssToken
  extends Krb5TokenBase
{
  public static final int GSS_CHECKSUM_TYPE = 32771;
  /**
   * 24 bytes is the 4-byte checksum length, the 16-byte digest and the 4-byte flags, the shortest
   * checksum field parse accepts.
   */
  public static final int HEADER_LENGTH = 24;
  public static final int CHECKSUM_LENGTH = 16;
  static final byte ZERO_BYTE = 0;
  /**
   * Each message is prefixed with one of these two-byte IDs by getToken, and duplicate matches the
   * prefix against them to pick a decoder.
   */
  public static final byte[] AP_REQ_TOKEN_ID = { 1, 0 };
  public static final byte[] AP_REP_TOKEN_ID = { 2, 0 };
  public static final byte[] KRB_ERROR_TOKEN_ID = { 3, 0 };
  public static final int TOKEN_ID_LENGTH = 2;
  /**
   * Records which of the three messages the token holds; only the AP-REQ, AP-REP and KRB-ERROR
   * constructors set it, so a token from raw bytes stays at STATE_NONE.
   */
  static final int STATE_NONE = 0;
  static final int STATE_AP_REQ = 1;
  static final int STATE_AP_REP = 2;
  static final int STATE_KRB_ERROR = 3;

  private APRep apRep = null;
  private APReq apReq = null;
  private KRBError krbError = null;
  /**
   * rawToken keeps the caller's whole array, while tokenBody holds only the copied slice that
   * duplicate decodes.
   */
  private byte[] rawToken = null;
  private int state = STATE_NONE;
  private APOptions apOptions = null;
  private int sequenceNumber = 0;
  private ChannelBindingToken channelBinding = null;
  private byte[] checksum = null;
  private int flags = 0;
  private KRBCred krbCred = null;
  private Authenticator authenticator = null;
  private Credentials credentials = null;
  private byte[] tokenBody = null;
  private EncryptionKey subkey = null;
  /**
   * 1 allows getToken, 2 allows duplicate, and 3 is the type duplicate gives its results and the
   * one the flags, credential and checksum getters require.
   */
  private int messageType;
  /**
   * Each throw picks its own entry by index, so reordering the array changes which text goes with
   * which failure.
   */
  private static final String[] MESSAGES;

  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    // Filled once at class load, so every later lookup is a plain array read.
    MESSAGES = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      MESSAGES[i] = decode(encoded[i]);
    }
  }

  // Message texts are stored XOR-encoded with a repeating five-value key.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 122;
        break;
      case 1:
        key = 21;
        break;
      case 2:
        key = 58;
        break;
      case 3:
        key = 104;
        break;
      default:
        key = 41;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Holds the parts for an outgoing AP-REQ; the request itself is not built until getToken runs,
   * which also sets the authenticator.
   */
  KrbGssToken(int messageType, APOptions apOptions, Credentials credentials, int sequenceNumber, ChannelBindingToken channelBinding, int flags, KRBCred krbCred, EncryptionKey subkey)
    throws GSSException
  {
    // Any type other than 1, 2 or 3 raises a FAILURE GSSException with the rejected value as
    // argument; the same check opens every constructor.
    if ((messageType == 1) || (messageType == 2) || (messageType == 3)) {
      this.messageType = messageType;
    } else
      I18NException.throwGSSException(11, 0, MESSAGES[29], new Integer[] { new Integer(messageType) });
    this.state = STATE_AP_REQ;
    this.apOptions = apOptions;
    this.credentials = credentials;
    this.sequenceNumber = sequenceNumber;
    this.channelBinding = channelBinding;
    this.flags = flags;
    this.krbCred = krbCred;
    this.subkey = subkey;
  }

  /**
   * Wraps an AP-REQ that already exists, so getToken encodes it as is and builds no authenticator.
   */
  KrbGssToken(int messageType, APReq apReq)
    throws GSSException
  {
    if ((messageType == 1) || (messageType == 2) || (messageType == 3)) {
      this.messageType = messageType;
    } else
      I18NException.throwGSSException(11, 0, MESSAGES[4], new Integer[] { new Integer(messageType) });
    this.apReq = apReq;
    this.state = STATE_AP_REQ;
  }

  KrbGssToken(int messageType, APRep apRep)
    throws GSSException
  {
    if ((messageType == 1) || (messageType == 2) || (messageType == 3)) {
      this.messageType = messageType;
    } else
      I18NException.throwGSSException(11, 0, MESSAGES[14], new Integer[] { new Integer(messageType) });
    this.apRep = apRep;
    this.state = STATE_AP_REP;
  }

  KrbGssToken(int messageType, KRBError krbError)
    throws GSSException
  {
    if ((messageType == 1) || (messageType == 2) || (messageType == 3)) {
      this.messageType = messageType;
    } else
      I18NException.throwGSSException(11, 0, MESSAGES[12], new Integer[] { new Integer(messageType) });
    this.krbError = krbError;
    this.state = STATE_KRB_ERROR;
  }

  /**
   * Copies len bytes from offset into tokenBody; bounds that do not fit the array throw
   * IndexOutOfBoundsException from arraycopy, not a GSSException.
   */
  KrbGssToken(int messageType, byte[] token, int offset, int len)
    throws GSSException
  {
    if ((messageType == 1) || (messageType == 2) || (messageType == 3)) {
      this.messageType = messageType;
    } else
      I18NException.throwGSSException(11, 0, MESSAGES[30], new Integer[] { new Integer(messageType) });
    this.rawToken = token;
    this.tokenBody = new byte[len];
    System.arraycopy(this.rawToken, offset, this.tokenBody, 0, len);
  }

  @Override
  byte[] getToken()
    throws GSSException
  {
    // Only type 1 tokens may be encoded; types 2 and 3 raise a FAILURE here.
    if (this.messageType != 1) {
      I18NException.throwGSSException(11, 0, MESSAGES[19], new Integer[] { new Integer(this.messageType) });
    }

    try
    {
      byte[] prefix = null;
      byte[] message = null;
      if (this.state == STATE_AP_REQ)
      {
        prefix = AP_REQ_TOKEN_ID;
        // An existing AP-REQ is reused, so a second call encodes the same request instead of
        // making a new authenticator.
        if (this.apReq != null) {
          message = this.apReq.asn1Encode();
        } else {
          byte[] chksumInput = buildChecksumInput();

          KerberosTime kerberosTime = KerberosTime.now();
          Realm clientRealm = this.credentials.getClient().getRealm();
          // Without a realm on the client principal, the configured default realm is tried; a
          // lookup failure is swallowed and clientRealm stays null.
          if (clientRealm == null) {
            try {
              String defaultRealm = Config.getInstance().getDefaultRealm();
              clientRealm = new Realm(defaultRealm);
            }
            catch (RealmException e) {}catch (KrbException e) {}
            if (clientRealm == null) {
              Realm serverRealm = this.credentials.getServer().getRealm();
            }
          }

          // The checksum bytes come from buildChecksumInput, and the current time supplies both
          // the timestamp and its microsecond field.
          this.authenticator = new Authenticator(this.credentials.getClient(), new Checksum(chksumInput, GSS_CHECKSUM_TYPE), kerberosTime.getMicroSeconds(), kerberosTime, this.subkey, new Integer(this.sequenceNumber), null);

          EncryptedData ed = null;
          EncryptionKey encKey_TGS_sessKey = null;

          encKey_TGS_sessKey = this.credentials.getSessionKey();
          if (EncryptedData.isDesEncType(encKey_TGS_sessKey.getEType())) {
            ed = new EncryptedData(encKey_TGS_sessKey, this.authenticator.asn1Encode(), 11);
          }
          else {
            ed = new EncryptedData(encKey_TGS_sessKey, this.authenticator.asn1Encode(), 11);
          }

          // The authenticator, encrypted under the ticket's session key, is bound to the ticket
          // and options, and the new AP-REQ is kept for later calls and for getApReq.
          this.apReq = new APReq(this.apOptions, this.credentials.getTicket(), ed);
          message = this.apReq.asn1Encode();
        }
      }
      else if ((this.state == STATE_AP_REP) && (this.apRep != null)) {
        prefix = AP_REP_TOKEN_ID;
        message = this.apRep.asn1Encode();
      }
      else if ((this.state == STATE_KRB_ERROR) && (this.krbError != null)) {
        prefix = KRB_ERROR_TOKEN_ID;
        message = this.krbError.asn1Encode();
      } else {
        // Reached when state is NONE or when the matching message field is null, for example a
        // raw-byte token passed to getToken.
        I18NException.throwGSSException(11, 0, MESSAGES[20], new Integer[] { new Integer(this.state) });
      }

      // The output is the two-byte ID followed by the message encoding, so an AP-REQ of 500
      // encoded bytes yields a 502-byte token.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      os.write(prefix, 0, TOKEN_ID_LENGTH);
      os.write(message, 0, message.length);

      return os.toByteArray();
    }
    catch (GSSException e)
    {
      // GSS errors are rethrown unchanged so the generic catch below does not wrap them a second
      // time.
      throw e;
    } catch (KrbException e) {
      // Kerberos failures keep their return code as the minor status of the FAILURE raised.
      I18NException.throwGSSException(11, e.returnCode(), MESSAGES[18], new String[] { e.toString() });
    }
    catch (Exception e) {
      I18NException.throwGSSException(11, 0, MESSAGES[17], new String[] { e.toString() });
    }

    // Reached only if the error helper returns without throwing.
    return null;
  }

  @Override
  Krb5TokenBase duplicate()
    throws GSSException
  {
    // Only type 2 tokens, made by the byte-array constructor, have a tokenBody to decode; other
    // types raise a FAILURE.
    if (this.messageType != 2) {
      I18NException.throwGSSException(11, 0, MESSAGES[8], new Integer[] { new Integer(this.messageType) });
    }

    try
    {
      byte[] prefix = new byte[TOKEN_ID_LENGTH];
      // A tokenBody shorter than two bytes fails here or in the body allocation, and the generic
      // catch reports it as a FAILURE.
      System.arraycopy(this.tokenBody, 0, prefix, 0, TOKEN_ID_LENGTH);
      byte[] body = new byte[this.tokenBody.length - TOKEN_ID_LENGTH];
      System.arraycopy(this.tokenBody, TOKEN_ID_LENGTH, body, 0, body.length);

      // The results are type 3 tokens whose state matches the message, so a decoded AP-REQ can
      // then be read through getApReq, getFlags, getKrbCred and getChecksum.
      if (Arrays.equals(prefix, AP_REQ_TOKEN_ID))
      {
        KrbGssToken duplicate = new KrbGssToken(3, new APReq(body));
        return duplicate; }
      if (Arrays.equals(prefix, AP_REP_TOKEN_ID))
      {
        KrbGssToken duplicate = new KrbGssToken(3, new APRep(body));
        return duplicate; }
      if (Arrays.equals(prefix, KRB_ERROR_TOKEN_ID))
      {
        KrbGssToken duplicate = new KrbGssToken(3, new KRBError(body));
        return duplicate;
      }

      // An unknown ID is a DEFECTIVE_TOKEN error; the two bytes are joined as decimal text, so {4,
      // 0} is reported as 40.
      I18NException.throwGSSException(10, 0, MESSAGES[7], new String[] { Byte.toString(prefix[0]) + Byte.toString(prefix[1]) });
    }
    catch (GSSException e)
    {
      throw e;
    } catch (KrbException e) {
      I18NException.throwGSSException(11, e.returnCode(), MESSAGES[6], new String[] { e.toString() });
    }
    catch (Exception e) {
      I18NException.throwGSSException(11, 0, MESSAGES[5], new String[] { e.toString() });
    }

    return null;
  }

  int getState()
  {
    return this.state;
  }

  APRep getApRep()
    throws GSSException
  {
    // Each message getter returns its field only when state matches and otherwise raises an
    // UNAVAILABLE error, code 16 in the GSS API.
    if (this.state == STATE_AP_REP) {
      return this.apRep;
    }
    I18NException.throwGSSException(16, 0, MESSAGES[11], new Integer[] { new Integer(this.state) });
    return null;
  }

  APReq getApReq()
    throws GSSException
  {
    if (this.state == STATE_AP_REQ) {
      return this.apReq;
    }
    I18NException.throwGSSException(16, 0, MESSAGES[1], new Integer[] { new Integer(this.state) });
    return null;
  }

  KRBError getKrbError()
    throws GSSException
  {
    if (this.state == STATE_KRB_ERROR) {
      return this.krbError;
    }
    I18NException.throwGSSException(16, 0, MESSAGES[13], new Integer[] { new Integer(this.state) });
    return null;
  }

  byte[] unsupported()
    throws GSSException
  {
    // Raises UNAVAILABLE on every call.
    I18NException.throwGSSException(16, 0, MESSAGES[9], new String[] { MESSAGES[10] });
    return null;
  }

  // Layout: checksum length, channel binding digest, flags, then optionally
  // a delegation option, the credential length and the encoded credential.
  private byte[] buildChecksumInput()
    throws GSSException
  {
    try
    {
      ByteArrayOutputStream os = null;
      byte[] temp = null;
      os = new ByteArrayOutputStream();

      temp = intToBytes(CHECKSUM_LENGTH);
      os.write(temp, 0, temp.length);

      ChannelBindingToken duplicate = this.channelBinding;

      // Without channel bindings a zero digest fills the digest slot, so the field keeps the
      // layout parse expects.
      if (this.channelBinding == null)
      {
        temp = ChannelBindingToken.zeroDigest();
      } else {
        // The binding is encoded before its digest is taken, so keep these two calls in this
        // order.
        this.channelBinding.encode();
        temp = this.channelBinding.computeDigest();
      }
      os.write(temp, 0, temp.length);

      temp = intToBytes(this.flags);
      os.write(temp, 0, temp.length);

      // The delegation part is written only when a credential is present, which is what lets parse
      // end at exactly HEADER_LENGTH bytes.
      if (this.krbCred != null) {
        temp = intToBytes(1, 2);
        os.write(temp, 0, temp.length);

        byte[] credBytes = this.krbCred.asn1Encode();
        // Only two bytes are written for the credential length, so parse can recover only lengths
        // that fit in two bytes.
        os.write(intToBytes(credBytes.length, 2), 0, 2);
        os.write(credBytes, 0, credBytes.length);
      }

      byte[] chksumInput = os.toByteArray();

      return chksumInput;
    }
    catch (GSSException e) {
      throw e;
    } catch (KrbException e) {
      I18NException.throwGSSException(11, e.returnCode(), MESSAGES[2], new String[] { e.toString() });
    }
    catch (Exception e) {
      I18NException.throwGSSException(11, 0, MESSAGES[3], new String[] { e.toString() });
    }

    return null;
  }

  void parse(byte[] inputToken)
    throws GSSException
  {
    // Anything under 24 bytes cannot hold the length, digest and flags and is a DEFECTIVE_TOKEN.
    if (inputToken.length < HEADER_LENGTH) {
      I18NException.throwGSSException(10, 0, MESSAGES[25], new Integer[] { new Integer(inputToken.length), new Integer(HEADER_LENGTH) });
    }

    try
    {
      int offset = 0;

      byte[] chksumLengthBytes = null;

      // The leading four bytes must hold 16; any other length is rejected before the digest is
      // copied.
      int chksumLength = readIntLittleEndian(inputToken);
      if (chksumLength != CHECKSUM_LENGTH) {
        throw new GSSException(10, 0, MESSAGES[23] + chksumLength + MESSAGES[26] + CHECKSUM_LENGTH);
      }

      offset += 4;

      // Bytes 4 to 19 are kept as the checksum, and bytes 20 to 23 become the flags.
      this.checksum = new byte[chksumLength];
      System.arraycopy(inputToken, offset, this.checksum, 0, chksumLength);

      offset += chksumLength;

      byte[] flagsBytes = new byte[4];
      System.arraycopy(inputToken, offset, flagsBytes, 0, flagsBytes.length);
      this.flags = readIntLittleEndian(flagsBytes);
      offset += 4;

      // A field of exactly 24 bytes carries no delegated credential, and krbCred keeps whatever
      // value it already had.
      if (inputToken.length == HEADER_LENGTH) {
        return;
      }

      // Lengths 25 to 27 are rejected, since the option and length fields need bytes 24 to 27.
      if (inputToken.length < 28) {
        I18NException.throwGSSException(10, 0, MESSAGES[22], new Integer[] { new Integer(inputToken.length), new Integer(28) });
      }

      // Bytes 24 and 25 hold the delegation option, which is skipped without being checked; bytes
      // 26 and 27 give the credential length.
      offset += 2;
      byte[] credLengthBytes = new byte[2];
      System.arraycopy(inputToken, offset, credLengthBytes, 0, credLengthBytes.length);
      int credLength = readIntLittleEndian(credLengthBytes, 2);
      offset += 2;

      // The credential must fill the rest of the field exactly, so a 300-byte field must declare
      // 272 bytes, or it is rejected as defective.
      if (credLength != inputToken.length - HEADER_LENGTH - 4)
      {
        I18NException.throwGSSException(10, 0, MESSAGES[24], new Integer[] { new Integer(credLength), new Integer(inputToken.length - HEADER_LENGTH - 4) });
      }

      byte[] krbCredBytes = new byte[credLength];
      System.arraycopy(inputToken, offset, krbCredBytes, 0, krbCredBytes.length);

      // The KRBCred constructor decodes the bytes, and its KrbException becomes a FAILURE with its
      // return code.
      this.krbCred = new KRBCred(krbCredBytes);
    }
    catch (GSSException e)
    {
      throw e;
    } catch (KrbException e) {
      I18NException.throwGSSException(11, e.returnCode(), MESSAGES[28], new String[] { e.toString() });
    }
    catch (Exception e) {
      I18NException.throwGSSException(11, 0, MESSAGES[27], new String[] { e.toString() });
    }
  }

  Authenticator getAuthenticator()
    throws GSSException
  {
    // The result is null unless getToken built the authenticator itself, since tokens that wrap or
    // decode an AP-REQ never set it.
    if (this.state != STATE_AP_REQ) {
      I18NException.throwGSSException(16, 0, MESSAGES[15], new Integer[] { new Integer(this.state) });
    }
    return this.authenticator;
  }

  int getFlags()
    throws GSSException
  {
    // These last three getters need a type 3 AP-REQ token, the kind duplicate returns, and they
    // return what parse stored, or the defaults if parse was not called.
    if ((this.state != STATE_AP_REQ) || (this.messageType != 3)) {
      I18NException.throwGSSException(16, 0, MESSAGES[0], new Integer[] { new Integer(this.state), new Integer(this.messageType) });
    }
    return this.flags;
  }

  KRBCred getKrbCred()
    throws GSSException
  {
    if ((this.state != STATE_AP_REQ) || (this.messageType != 3)) {
      I18NException.throwGSSException(16, 0, MESSAGES[16], new Integer[] { new Integer(this.state), new Integer(this.messageType) });
    }
    return this.krbCred;
  }

  byte[] getChecksum()
    throws GSSException
  {
    if ((this.state != STATE_AP_REQ) || (this.messageType != 3)) {
      I18NException.throwGSSException(16, 0, MESSAGES[21], new Integer[] { new Integer(this.state), new Integer(this.messageType) });
    }
    return this.checksum;
  }
}
