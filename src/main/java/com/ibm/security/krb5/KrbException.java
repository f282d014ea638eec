/*
 * An exception that carries a Kerberos return code, an optional KRBError from the KDC and a
 * message. The message is looked up in the exception resource bundle, taken raw, or read from a
 * caller-given bundle. Each constructor sets className to a string of its own. The protected
 * constructors let a subclass replace that name with its own by passing a non-null cls. toString()
 * formats className, the code and the message. equals and hashCode use only returnCode and
 * krbError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {
	private static final long serialVersionUID = 2128533996461728859L;

	private String className;
	/**
	 * Stays 0 in constructors that never set it, such as the key-and-args ones, and toString then
	 * reports 0.
	 */
	private int returnCode;
	private String message;
	private KRBError krbError = null;

	private static final String[] strings;

	/**
	 * A null cls keeps the className from the delegated constructor.
	 */
	protected KrbException(String cls, String key, Object[] args) {
		this(key, args);
		if (cls != null) {
			className = cls;
		}
	}

	protected KrbException(String cls, int returnCode, String key, Object[] args) {
		this(returnCode, key, args);
		if (cls != null) {
			className = cls;
		}
	}

	protected KrbException(String cls, int returnCode) {
		this(returnCode);
		if (cls != null) {
			className = cls;
		}
	}

	protected KrbException(String cls, String errorMsg, boolean isRawMsg) {
		this(errorMsg, isRawMsg);
		if (cls != null) {
			className = cls;
		}

	}

	protected KrbException(String cls, int returnCode, String detailMsg) {
		this(returnCode);
		if (cls != null) {
			className = cls;
		}
		// The result is the code's bundle text, one space, then detailMsg.
		StringBuffer sb = new StringBuffer();
		sb.append(message);
		sb.append(" ");
		sb.append(detailMsg);
		message = sb.toString();
		this.returnCode = returnCode;
	}

	public KrbException(int i) {
		className = strings[7];
		returnCode = i;
		message = errorMessage(i);
	}

	public KrbException(int i, KRBError error) {
		className = strings[6];
		returnCode = i;
		message = errorMessage(i);
		krbError = error;
	}

	public KrbException(int i, String key, Object[] args) {
		this(key, args);
		returnCode = i;
	}

	public KrbException(int i, String errorMsg, boolean isRawMsg) {
		className = strings[0];
		if (isRawMsg) {
			message = errorMsg;
		} else {
			// With isRawMsg false, errorMsg is a resource key, not display text.
			message = PropertyResource.getExceptionInstance().getString(errorMsg);
		}
		returnCode = i;
	}

	public KrbException(String errorMsg, boolean isRawMsg) {
		className = strings[2];
		if (isRawMsg) {
			message = errorMsg;
		} else {
			message = PropertyResource.getExceptionInstance().getString(errorMsg);
		}
	}

	public KrbException(String key, Object[] args) {
		className = strings[1];
		if (key != null) {
			PropertyResource pr = PropertyResource.getExceptionInstance();
			if (args != null) {
				message = pr.getFormattedString(key, args);
			} else {
				message = pr.getString(key);
			}
		}
	}

	public KrbException(String key, Object[] args, I18NResource rBundle) {
		className = strings[8];
		// A null key or bundle leaves message null, so toString uses the shorter format.
		if (key == null || rBundle == null) {
			return;
		}
		if (args != null) {
			message = rBundle.getFormattedString(key, args);
		} else {
			message = rBundle.getString(key);
		}
	}

	public KrbException(int i, String key, Object[] args, I18NResource rBundle) {
		this(key, args, rBundle);
		returnCode = i;
	}

	public KrbException(Throwable t) {
		super(t);
		className = strings[5];
	}

	public int returnCode() {
		return returnCode;
	}

	public String returnCodeMessage() {
		return errorMessage(returnCode);
	}

	/**
	 * Maps the code to a message key through Krb5, then reads that key from the exception bundle;
	 * returns null when the code has no key.
	 */
	public static String errorMessage(int i) {
		String result = null;
		String key = null;

		PropertyResource pr = PropertyResource.getExceptionInstance();
		key = Krb5.getErrorMessageKey(i);

		if (key != null) {
			result = pr.getString(key);
		}
		return result;
	}

	@Override
	public String toString() {
		PropertyResource pr = PropertyResource.getGeneralInstance();
		// Two formats: with the message, or only the class name and code.
		if (message != null) {
			return pr.getFormattedString(strings[4],
					new Object[] { className, new Integer(returnCode), message });
		} else {
			return pr.getFormattedString(strings[3],
					new Object[] { className, new Integer(returnCode) });
		}
	}

	@Override
	public String getMessage() {
		return message;
	}

	public KRBError getError() {
		return krbError;
	}

	@Override
	public int hashCode() {
		int h = 17;
		final int mul = 37;
		// Example: code 24 with no KRBError gives 37*17+24 = 653.
		h = mul * h + returnCode;
		if (krbError != null) {
			h = mul * h + krbError.hashCode();
		}

		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof KrbException)) {
			return false;
		}
		KrbException other = (KrbException) obj;
		if (returnCode != other.returnCode) {
			return false;
		}
		// The message and className are ignored, so exceptions with the same code and KRBError are
		// equal even when their text differs.
		return (krbError == null) ? other.krbError == null : krbError.equals(other.krbError);
	}

	static {
		// Fills the table of per-constructor class names and toString format keys that the members
		// above index into.
		String[] d = new String[9];
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++) {
			char[] r = encoded[i].toCharArray();
			int l = r.length;
			int n = 0;
			// Each entry is unmasked with a repeating five-value XOR key.
			do {
				int mask;
				switch (n % 5) {
				case 0:
					mask = 54;
					break;
				case 1:
					mask = 9;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 68;
					break;
				default:
					mask = 95;
				}
				r[n] = (char) (r[n] ^ mask);
				n++;
			} while (n < l);
			d[i] = new String(r).intern();
		}
		strings = d;
	}
}
