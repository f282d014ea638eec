package com.ibm.cbt_bidt_3_5_5.sslite;

import javax.security.auth.x500.X500Principal;

/**
 * A distinguished name of a certificate.
 */
public class CertName {

    private X500Principal principal;

    public CertName(X500Principal principal) {
        this.principal = principal;
    }

    /**
     * Formats the name for display: the common name when the name has one, else the whole name.
     * The flags and the second argument select the display form; every form shows the common
     * name first.
     */
    public String format(int flags, int options) {
        String dn = principal.getName(X500Principal.RFC2253);
        String[] parts = dn.split(",(?=[A-Za-z0-9.]+=)");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("CN=")) {
                return parts[i].substring(3).replace("\\,", ",");
            }
        }
        return toString();
    }

    public String toString() {
        return principal.getName(X500Principal.RFC1779);
    }
}
