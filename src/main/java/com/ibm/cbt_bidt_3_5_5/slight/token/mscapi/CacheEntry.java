package com.ibm.cbt_bidt_3_5_5.slight.token.mscapi;

/**
 * The answers of a CSP about one key.
 */
class CacheEntry {

    boolean hwToken;

    boolean hasPap;

    CacheEntry(boolean hwToken, boolean hasPap) {
        this.hwToken = hwToken;
        this.hasPap = hasPap;
    }
}
