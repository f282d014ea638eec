package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken extends KrbWrapToken
{

  // payload data
  private byte[] data;
  private int offset;
  private int length;

  // received payload when unwrapping
  private byte[] payload;

  private Debug debug = new Debug();

  protected WrapToken(int mode, byte[] data, int offset, int length, MessageProp msgProp, int seqNum, boolean privacy, EncryptionKey key, ContextState state)
      throws GSSException
  {
    super(mode, msgProp, seqNum, privacy, key, state);

    initData(data, offset, length);
  }

  protected WrapToken(int mode, MessageProp msgProp, int seqNum, boolean privacy, EncryptionKey key, ContextState state)
      throws GSSException
  {
    super(mode, msgProp, seqNum, privacy, key, state);
  }

  private WrapToken(int mode, byte[] data, int offset, int length, MessageProp msgProp, int seqNum, boolean privacy, EncryptionKey key,
      byte[] seq, byte[] sig, ContextState state) throws GSSException
  {
    super(mode, msgProp, seqNum, privacy, key, seq, sig, state);

    initData(data, offset, length);
  }

  private void initData(byte[] data, int offset, int length) throws GSSException
  {
    try
    {
      // if no data, abort
      if (data == null)
        I18NException.throwGSSException(11, 0, strings[3]);

      this.data = data;
      this.offset = offset;
      this.length = length;

      // if the input array isn't just for the token, lets
      // do something about it.
      if (offset != 0 || (data.length - offset != length))
      {
        // the array must hold at least the requested number of
        // bytes after the offset, otherwise the token is incomplete.
        if ((data.length - offset) < length)
          I18NException.throwGSSException(11, 0, strings[4], new Integer[] { new Integer(data.length), new Integer(offset),
              new Integer(length) });

        // create another array that will contain only the token
        // data
        this.data = new byte[length];

        // copy the required data
        System.arraycopy(data, offset, this.data, 0, length);
        this.offset = 0;
      }

      // If Inputstream, just set payload byte array.
      if (mode == 3)
      {
        payload = new byte[this.length];
        System.arraycopy(this.data, this.offset, payload, 0, this.length);
      }
    } catch (GSSException ge)
    {
      throw ge;
    }
  }

  @Override
  byte[] getToken() throws GSSException
  {
    try
    {
      // only valid in payload mode
      if (mode != 1)
        I18NException.throwGSSException(16, 0, strings[14], new Integer[] { new Integer(mode) });

      if (debug.on(Debug.OPTS_CAT_MARSHAL))
      {
        debug.out(Debug.OPTS_CAT_MARSHAL, strings[15] + length
            + strings[13]
            + offset
            + strings[11]);
        debug.out(Debug.OPTS_CAT_MARSHAL, data);
      }
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      // build funny looking header
      byte[] header = buildHeader();
      outputStream.write(header);

      // build message cipher object
      int tmpSeq = KrbWrapToken.newSequenceNumber();
      MessageCipher msgCipher = new MessageCipher(header, data, key, tmpSeq, true);

      // encrypt payload data
      byte[] encrypted = msgCipher.encrypt();

      // write out the encrypted sequence data
      KrbSequenceHelper seqHelper = new KrbSequenceHelper();
      byte[] seq = seqHelper.encryptSequence(seqNum, confidential, encrypted, key);

      outputStream.write(seq);
      // write out the encrypted payload data
      outputStream.write(encrypted);

      byte[] genToken = wrapToken(outputStream.toByteArray());

      return genToken;
    } catch (GSSException ge)
    {
      throw ge;
    } catch (Exception ex)
    {
      I18NException.throwGSSException(11, 0, strings[12], new String[] { ex.toString() });
      return null; // avoids compile error
    }
  }

  @Override
  Krb5TokenBase duplicate() throws GSSException
  {
    try
    {
      // only valid in token mode
      if (mode != 2)
        I18NException.throwGSSException(11, 0, strings[5], new Integer[] { new Integer(mode) });

      if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
      {
        debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[7] + length + strings[6] + offset + strings[8]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
      }

      return decodeToken(unwrapToken(data, offset, length));
    } catch (GSSException ge)
    {
      throw ge;
    }
  }

  protected Krb5TokenBase decodeToken(byte[] in) throws GSSException
  {
    try
    {
      TokenHeader2 header = parseHeader(in);

      int subToken = header.tokenType();
      if (subToken != 2 && subToken != 5)
        I18NException.throwGSSException(14, 0, strings[1], new Integer[] { new Integer(subToken) });

      KrbSequenceHelper seqHelper = new KrbSequenceHelper();
      int seq = seqHelper.decryptSequence(header.sequence(), confidential, header.payload(), key);

      MessageProp msgProp = new MessageProp(false);

      // Send to ContextState portion based on subToken returned
      return new WrapToken(3, data, offset, length, msgProp, seq, confidential, key, header.payload(), header.signature(),
          tokenTypeFor(subToken, key));

    } catch (GSSException ge)
    {
      throw ge;
    } catch (Exception ex)
    {
      I18NException.throwGSSException(11, 0, strings[2], new String[] { ex.toString() });
      return null; // avoids compile error
    }
  }

  // The update method is only used for Inputstream Mode
  @Override
  void update(byte[] inBuf, int offset, int len) throws GSSException
  {
    // The update method is only valid in INPUTSTREAM mode
    if (mode != 3)
      I18NException.throwGSSException(16, 0, strings[10], new Integer[] { new Integer(mode) });

    byte tmpPayload[] = new byte[len];
    System.arraycopy(inBuf, offset, tmpPayload, 0, len);
    MessageCipher msgCipher = new MessageCipher(checksumBuf, tmpPayload, key, KrbWrapToken.newSequenceNumber(), true).decrypt();

    boolean checksumFlag = msgCipher.matches(dataBuf);
    if (!checksumFlag)
      I18NException.throwGSSException(6, 0, strings[9]);
  }

  // returns the payload received in INPUTSTREAM mode
  @Override
  byte[] finish() throws GSSException
  {
    if (mode == 3)
      return payload;
    else
      I18NException.throwGSSException(16, 0, strings[0], new Integer[] { new Integer(mode) });

    return null; // avoids compile error
  }

  // reverses the character masking applied to the string table
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    int i = 0;
    do
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 77;
          break;
        case 1:
          mask = 84;
          break;
        case 2:
          mask = 100;
          break;
        case 3:
          mask = 60;
          break;
        default:
          mask = 98;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  // set up array of formatted strings
  static final private String strings[] = new String[16];
  static
  {
    int i = 0;

    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("");
  }
}
