package com.ibm.cbt_bidt_3_5_5.slight.keyring;

/**
 * One key of a key set: its use ("AUTH" signs a logon, "NR" signs a text) and the token request
 * that opens it.
 */
public class KeySetEntry {

    public String type;

    public String token;

    public KeySetEntry(String type, String token) {
        this.type = type;
        this.token = token;
    }
}
