package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * Creates the Session for a token request of the factory's type.
 */
public interface TokenFactory {

    public Session createToken(TokenRequest request) throws CbtException;
}
