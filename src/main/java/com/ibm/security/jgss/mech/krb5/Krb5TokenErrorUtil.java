/*
 * Inspects a received token and, when it carries a Kerberos error, exposes its error code, text
 * and data. The constructor does all the work: it parses the bytes with ParsedToken, checks the
 * parse state on a duplicate and copies fields from the KRBError. The getters only return what was
 * stored. Any exception during this process is re-raised through I18NException with the original
 * exception's text.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

public class Krb5TokenErrorUtil {
    static final int errorTokenType = 2;
    private ParsedToken parser = null;
    private KRBError krbError = null;
    /**
     * Stays -1, while eText and eData stay null, unless the token is an error token.
     */
    public int errorCode = -1;
    public String eText = null;
    public byte[] eData = null;
    private boolean errorToken = false;
    private static final String errorMessage;

    public Krb5TokenErrorUtil(byte[] tokenBytes, int offset, int len) throws Exception {
        try {
            // Parses len bytes starting at offset; the leading argument 2 equals errorTokenType.
            this.parser = new ParsedToken(2, tokenBytes, offset, len);
            ParsedToken parsedToken = (ParsedToken)this.parser.duplicate();
            int state = parsedToken.getState();
            try {
                // State 3 marks a token holding a KRBError; any other state leaves errorToken
                // false and the error fields at their defaults.
                if (state == 3) {
                    this.krbError = parsedToken.getKrbError();
                    this.errorToken = true;
                    this.errorCode = this.krbError.errorCode;
                    this.eText = this.krbError.eText;
                    this.eData = this.krbError.eData;
                } else {
                    this.errorToken = false;
                }
            }
            catch (Exception e) {
                throw e;
            }
        }
        catch (Exception e) {
            // Every failure, including one from ParsedToken or getKrbError, is reported as a new
            // exception that carries e.toString() as its argument.
            I18NException.throwException(errorMessage, new String[]{e.toString()});
        }
    }

    public final boolean isErrorToken() {
        return this.errorToken;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorString() {
        return this.eText;
    }

    public final byte[] getEData() {
        return this.eData;
    }

    // Removes the XOR mask from an embedded message string.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // XORs each character with one of five values picked by its index modulo 5, then interns
        // the result.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 40;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 93;
                    break;
                case 3:
                    mask = 44;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        errorMessage = decode("");
    }
}
