/*
 * Writes big-endian integers, single bytes and length-prefixed strings through a buffered stream,
 * in the layout that KerberosInputStream reads. The string charset is chosen once in the static
 * initializer from system properties and EncodingSupport.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KerberosOutputStream extends BufferedOutputStream
{
	/**
	 * The second constructor can override this default. Nothing else shown here reads or writes
	 * it.
	 */
	protected int flags = 1283;
	private static Charset charset;

	public KerberosOutputStream(OutputStream out) {
		super(out);
	}

	public KerberosOutputStream(OutputStream out, int flags) {
		super(out);
		this.flags = flags;
	}

	/**
	 * Always four bytes, most significant first. For example, 0x01020304 is written as 01 02 03
	 * 04.
	 */
	public void writeInt(int value) throws IOException {
		writeRawInt(value);
	}

	public void writeShort(int value) throws IOException {
		writeRawShort(value);
	}

	/**
	 * Only the low eight bits are written, so 0x1FF is written as FF.
	 */
	public void writeByte(int value) throws IOException {
		write(value & 0xFF);
	}

	protected void writeRawInt(int value) throws IOException {
		byte[] bytes = new byte[4];
		bytes[0] = (byte)((value & 0xFF000000) >>> 24 & 0xFF);
		bytes[1] = (byte)((value & 0xFF0000) >>> 16 & 0xFF);
		bytes[2] = (byte)((value & 0xFF00) >>> 8 & 0xFF);
		bytes[3] = (byte)(value & 0xFF);
		write(bytes, 0, 4);
	}

	protected void writeRawShort(int value) throws IOException {
		byte[] bytes = new byte[2];
		// Bits above 16 are dropped. For example, 70000 (0x11170) is written as 11 70.
		bytes[0] = (byte)((value & 0xFF00) >>> 8 & 0xFF);
		bytes[1] = (byte)(value & 0xFF);
		write(bytes, 0, 2);
	}

	protected void writeString(String s)
			throws IOException
			{
		// A null string writes nothing, not even a length.
		if (s == null) return;

		byte[] bytes = s.getBytes(charset);
		// An empty string writes only a zero count, which readString turns back into null.
		writeInt(bytes.length);
		if (bytes.length > 0)
			write(bytes);
			}
	static {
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
		chars[0] ^= 0x66;
		return chars;
	}

	// Second step of decoding an obfuscated string constant.
	private static String xorString(char[] chars) {
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 18;
				break;
			case 1:
				key = 24;
				break;
			case 2:
				key = 123;
				break;
			case 3:
				key = 31;
				break;
			default:
				key = 102;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars).intern();
	}
}
