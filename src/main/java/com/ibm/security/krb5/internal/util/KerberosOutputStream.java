package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KerberosOutputStream extends BufferedOutputStream
{
	protected int flags = 1283;
	private static Charset charset;

	public KerberosOutputStream(OutputStream paramOutputStream) {
		super(paramOutputStream);
	}

	public KerberosOutputStream(OutputStream paramOutputStream, int paramInt) {
		super(paramOutputStream);
		this.flags = paramInt;
	}

	public void writeInt(int paramInt) throws IOException {
		writeRawInt(paramInt);
	}

	public void writeShort(int paramInt) throws IOException {
		writeRawShort(paramInt);
	}

	public void writeByte(int paramInt) throws IOException {
		write(paramInt & 0xFF);
	}

	protected void writeRawInt(int paramInt) throws IOException {
		byte[] arrayOfByte = new byte[4];
		arrayOfByte[0] = (byte)((paramInt & 0xFF000000) >>> 24 & 0xFF);
		arrayOfByte[1] = (byte)((paramInt & 0xFF0000) >>> 16 & 0xFF);
		arrayOfByte[2] = (byte)((paramInt & 0xFF00) >>> 8 & 0xFF);
		arrayOfByte[3] = (byte)(paramInt & 0xFF);
		write(arrayOfByte, 0, 4);
	}

	protected void writeRawShort(int paramInt) throws IOException {
		byte[] arrayOfByte = new byte[2];
		arrayOfByte[0] = (byte)((paramInt & 0xFF00) >>> 8 & 0xFF);
		arrayOfByte[1] = (byte)(paramInt & 0xFF);
		write(arrayOfByte, 0, 2);
	}

	protected void writeString(String paramString)
			throws IOException
			{
		if (paramString == null) return;

		byte[] arrayOfByte = paramString.getBytes(charset);
		writeInt(arrayOfByte.length);
		if (arrayOfByte.length > 0)
			write(arrayOfByte);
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
