/*
 * A fixed set of parameter names: the private constructor and final class allow only the twelve
 * constants below, and toString gives the exact text used as a key in TokenRequest.params, e.g.
 * TokenParam.FILE_PATH.toString() is "FILE_PATH".
 */
package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * The names of the parameters of a token request, e.g. "pkcs12:DIGEST=..&amp;FILE_PATH=..".
 */
public final class TokenParam {

    public static final TokenParam NAME = new TokenParam("NAME");
    public static final TokenParam PASSWORD = new TokenParam("PASSWORD");
    public static final TokenParam HASH = new TokenParam("HASH");
    public static final TokenParam DIGEST = new TokenParam("DIGEST");
    public static final TokenParam FILE_PATH = new TokenParam("FILE_PATH");
    public static final TokenParam FRIENDLY_NAME = new TokenParam("FRIENDLY_NAME");
    public static final TokenParam ENCRYPTED_PASSWORD = new TokenParam("ENCRYPTED_PASSWORD");
    public static final TokenParam LOGON = new TokenParam("LOGON");
    public static final TokenParam SESSION = new TokenParam("SESSION");
    public static final TokenParam PASSWORD_SOURCE = new TokenParam("PASSWORD_SOURCE");
    public static final TokenParam PROVIDER = new TokenParam("PROVIDER");
    public static final TokenParam TOKEN_TYPE = new TokenParam("TOKEN_TYPE");

    private final String name;

    private TokenParam(String name) {
        this.name = name;
    }

    /**
     * Lookups go by this text, not by the constant, so changing a name changes the key that stored
     * requests must carry.
     */
    public String toString() {
        return name;
    }
}
