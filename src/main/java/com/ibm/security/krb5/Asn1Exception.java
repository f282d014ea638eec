/*
 * An exception for ASN.1 errors that pairs a Kerberos error code with one shared message text. The
 * static initializer builds that message once by XORing each char with keys that cycle 113, 1, 61,
 * 13, 28 by position mod 5, and every instance passes it to KrbException.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {

	private static final long serialVersionUID = -1976048972908891791L;
	
    private static final String message;
 
    // Reveals the message text, which is stored in masked form.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 113;
                break;
            case 1:
                key = 1;
                break;
            case 2:
                key = 61;
                break;
            case 3:
                key = 13;
                break;
            default:
                key = 28;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
    
    	message = new String(chars).intern(); 
    }

    public Asn1Exception(int errorCode) {
        super(message, errorCode);
    }
}
