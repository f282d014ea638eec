/*
 * Keeps the InputStream a wrap token is read from, on top of the state held by ByteArrayToken and
 * Krb5Token2, and refuses a null stream at construction. duplicate builds a new token from that
 * stream, and only when qop is 2.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Inputstream based byte array token.  Subclass of ByteArrayToken.
 */
class StreamByteArrayToken extends ByteArrayToken {

  private InputStream inputStream;

  private static final String[] STRINGS;

  static {
    String[] encoded = { "", "" };
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      STRINGS[i] = decode(encoded[i]);
    }
  }

  // Undoes the XOR encoding of the encoded strings.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    do {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 117;
        break;
      case 1:
        mask = 41;
        break;
      case 2:
        mask = 15;
        break;
      case 3:
        mask = 35;
        break;
      default:
        mask = 93;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  protected StreamByteArrayToken(int qop, InputStream inputStream, MessageProp msgProp,
  int sequenceNumber, boolean confidential, EncryptionKey key,
  ContextState tokenType)
    throws GSSException {
    super(qop, msgProp, sequenceNumber, confidential, key, tokenType);
    // The superclass constructor runs first, so its argument errors are raised before the
    // null-stream check.
    if (inputStream != null) {
      this.inputStream = inputStream;
    } else {
      I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[1]);
    }
  }

  @Override
  Krb5TokenBase duplicate()
      throws GSSException {
    // Any qop other than 2 is refused with FAILURE, so duplicating a token built with qop 1 or 3
    // fails.
    if(qop != 2){
      I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[0], new Integer[] { new Integer(qop) });
    }
    // The copy is built by passing the stored stream to the inherited unwrapToken and its result
    // to decodeToken; the stream is not reset first.
    return decodeToken(unwrapToken(inputStream));
  }
}
