/*
 * Reads fixed-width big-endian integers and length-prefixed byte arrays and strings from a
 * buffered stream. readString calls readByteArray, which calls readInt, so a string is a four-byte
 * count followed by that many bytes, decoded with a charset that the static initializer picks once
 * per class load. The static block also fills the message table that the error and debug output
 * use.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class KerberosInputStream extends BufferedInputStream
{
	/**
	 * Private and never reassigned, so readIntOfLength always takes the first byte as the most
	 * significant.
	 */
	private boolean bigEndian = true;
	/**
	 * readAndStoreShort overwrites this, and it is protected so subclasses can read it.
	 */
	protected int lastValue = 1283;
	private static Charset charset;
	/**
	 * Message fragments used by readString and readByteArray for exception and debug text.
	 */
	private static final String[] strings;

	public KerberosInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Example with length 3 and bytes 01 02 03: the shifts are 16, 8 and 0, giving 0x010203, which
	 * is 66051. Java takes int shift counts modulo 32, so only lengths 1 to 4 give a plain
	 * positional value.
	 */
	public int readIntOfLength(int length) throws IOException {
		byte[] bytes = new byte[length];
		// DataInputStream has no buffer of its own, so wrapping this stream loses no bytes.
		// readFully throws EOFException if the stream ends early.
		new DataInputStream(this).readFully(bytes, 0, length);
		int value = 0;
		for (int j = 0; j < length; j++) {
			if (this.bigEndian)
				value = value | (bytes[j] & 0xFF) << 8 * (length - j - 1);
			else {
				value = value | (bytes[j] & 0xFF) << j * 8;
			}
		}
		return value;
	}

	public int readShort() throws IOException {
		return readRawShort();
	}

	public int readInt() throws IOException {
		return readRawInt();
	}

	public int readAndStoreShort() throws IOException {
		this.lastValue = readRawShort();
		return this.lastValue;
	}

	protected int readRawInt()
			throws IOException
	{
		byte[] bytes = new byte[4];
		new DataInputStream(this).readFully(bytes, 0, 4);
		// The result is signed, so FF FF FF FF gives -1. readByteArray rejects such counts.
		return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
	}

	protected int readRawShort()
			throws IOException
	{
		byte[] bytes = new byte[2];
		new DataInputStream(this).readFully(bytes, 0, 2);
		// The result is unsigned, 0 to 65535. For example, FF FE gives 65534.
		return (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF;
	}

	protected String readString()
			throws IOException
	{
		byte[] bytes = readByteArray();
		String str = null;
		// A zero length makes readByteArray return null, so the result is null rather than an
		// empty string.
		if (bytes != null) {
			str = new String(bytes, charset);
			if (Krb5Debug.on(Krb5Debug.KDC))
				new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[8]).out(Krb5Debug.KDC, strings[9] + str);
		}
		return str;
	}

	protected byte[] readByteArray()
			throws IOException
	{
		int length = readInt();
		byte[] bytes = null;

		// The count comes straight from the stream, so it is checked before it sizes an
		// allocation.
		if (length < 0) {
			throw new IOException(strings[2] + length);
		}if (length > available()) {
			// available() counts the buffered bytes plus the underlying stream's estimate, so a
			// count larger than what is already there fails fast instead of blocking.
			throw new IOException(strings[3] + length);
		}if (length > 0) {
			bytes = new byte[length];
			// A single read may return fewer bytes than asked for. A short read is reported as an
			// error, not retried.
			int count = read(bytes, 0, length);
			if (count != length) {
				throw new IOException(strings[7] + length + strings[5] + count + strings[0]);
			}

			if (Krb5Debug.on(Krb5Debug.KDC))
				new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]).out(Krb5Debug.KDC, strings[1] + new HexDumpEncoder().encodeBuffer(bytes));
		}
		return bytes;
	}
	static {
		String[] arrayOfString = new String[11];
		arrayOfString[0] = xorString(xorChars(""));
		arrayOfString[1] = xorString(xorChars(""));
		arrayOfString[2] = xorString(xorChars(""));
		arrayOfString[3] = xorString(xorChars(""));
		arrayOfString[4] = xorString(xorChars(""));
		arrayOfString[5] = xorString(xorChars(""));
		arrayOfString[6] = xorString(xorChars(""));
		arrayOfString[7] = xorString(xorChars(""));
		arrayOfString[8] = xorString(xorChars(""));
		arrayOfString[9] = xorString(xorChars(""));
		arrayOfString[10] = xorString(xorChars(""));
		strings = arrayOfString;

		// The system properties and EncodingSupport are consulted once, here, so later property
		// changes do not affect decoding.
		String propertyName = xorString(xorChars(""));
		if (System.getProperty(propertyName).equals(xorString(xorChars("")))) {
			String property = System.getProperty(xorString(xorChars("")));
			if ((property != null) && (property.equalsIgnoreCase(""))) {
				charset = Charset.forName(xorString(xorChars("")));
			} else if (EncodingSupport.useAlternateEncoding()) {
				charset = Charset.forName(xorString(xorChars("")));
			} else {
				charset = Charset.forName(xorString(xorChars("")));
			}
		} else if (EncodingSupport.useAlternateEncoding()) {
			charset = Charset.forName(xorString(xorChars("")));
		} else {
			charset = Charset.forName(xorString(xorChars("")));
		}
	}

	// First step of decoding an obfuscated string constant.
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		// A single-character array has its only character flipped with a fixed key. Arrays of two
		// or more characters are returned unchanged.
		chars[0] ^= 0x65;
		return chars;
	}

	// Second step of decoding an obfuscated string constant.
	private static String xorString(char[] chars) {
		int length = chars.length;
		int i = 0;
		do {
			int key;
			// The key cycles through five values by index modulo 5 and is XORed into each
			// character in place.
			switch (i % 5) {
			case 0:
				key = 33;
				break;
			case 1:
				key = 17;
				break;
			case 2:
				key = 48;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 101;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		} while (i < length);
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
