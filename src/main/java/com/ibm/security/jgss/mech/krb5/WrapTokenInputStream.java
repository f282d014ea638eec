/*
 * Reads an incoming wrap token from an InputStream rather than a byte array. The constructor
 * requires a non-null stream, and duplicate, valid only in mode 2, unwraps the token from that
 * stream and passes the bytes to the inherited decodeToken, which returns a new mode 3 token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapTokenInputStream extends WrapToken
{
  private InputStream stream;

  protected WrapTokenInputStream(int mode, InputStream inputStream, MessageProp msgProp, int seqNum, boolean privacy, EncryptionKey key,
      ContextState state) throws GSSException
  {
    // The data-less superclass constructor is used, so initData never runs and no payload array is
    // set here.
    super(mode, msgProp, seqNum, privacy, key, state);

    if (inputStream != null)
      stream = inputStream;
    else
      I18NException.throwGSSException(11, 0, strings2[0]);

  }

  @Override
  Krb5TokenBase duplicate() throws GSSException
  {
    try
    {
      // only valid in token mode
      if (mode != 2)
        I18NException.throwGSSException(11, 0, strings2[1], new Integer[] { new Integer(mode) });

      // decodeToken rejects subtoken types other than 2 or 5 and decrypts the sequence number
      // before building the result.
      return decodeToken(unwrapToken(stream));
    } catch (GSSException ge)
    {
      throw ge;
    }
  }

  // reverses the character masking applied to the string table
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    int i = 0;
    do
    {
      int mask;
      // The mask cycles by position, so index 7 gives 7 % 5 = 2 and mask 62; XOR with the same
      // mask again restores the character.
      switch (i % 5)
      {
        case 0:
          mask = 36;
          break;
        case 1:
          mask = 15;
          break;
        case 2:
          mask = 62;
          break;
        case 3:
          mask = 126;
          break;
        default:
          mask = 126;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  // set up array of formatted strings
  static final private String[] strings2 = new String[2];

  static
  {
    int i = 0;

    // Order matters: index 0 is used for the null-stream error, index 1 for the wrong-mode error.
    strings2[i++] = decode("");
    strings2[i++] = decode("");
  }

}
