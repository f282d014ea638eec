package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * An opened token that signs with one of its keys. A factory creates it for a TokenRequest.
 */
public interface Session {

    /**
     * Opens the token with the user's credential (null when the key set needs no password) and
     * selects the key the request names. A wrong password is TokenException 2008.
     */
    public void login(PasswordCredential credential, TokenRequest request) throws CbtException;

    /**
     * Signs the data with the selected key.
     */
    public byte[] sign(byte[] data) throws CbtException;

    /**
     * Returns the encoded certificate of the selected key.
     */
    public byte[] getCertificate() throws CbtException;

    /**
     * Returns the name of the signature algorithm, e.g. "SHA256withRSA".
     */
    public String getAlgorithm();
}
