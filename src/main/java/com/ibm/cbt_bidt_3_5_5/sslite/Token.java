package com.ibm.cbt_bidt_3_5_5.sslite;

/**
 * A source of certificates with private keys that a polling scanner reads.
 */
public abstract class Token {

    public abstract Certificate[] getCertificates();
}
