/*
 * Chooses the name shown for a certificate. It uses the token's friendly name when the
 * SSLCertKeyPresenter.usefriendlyname setting allows it and the name is non-empty. Otherwise it
 * uses the certificate subject formatted as text, or the fixed fallback when there is no subject.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.Configurable;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.Presenter;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.CertName;

public class SSLCertKeyPresenter implements Presenter, Configurable {

    /**
     * Returned by getFriendlyName when the certificate has no subject name.
     */
    private static String defaultName = "Key";

    /**
     * Starts as true, so friendly names are preferred until init runs.
     */
    private boolean useFriendlyName = true;

    public void init(Configuration config) {
        String usefname = config.getConfigValue("SSLCertKeyPresenter.usefriendlyname");

        // Only a case-insensitive "false" turns friendly names off; a missing value or any other
        // text, such as "no" or "0", keeps them on.
        if (usefname != null && usefname.equalsIgnoreCase("false")) {
            useFriendlyName = false;
        } else {
            useFriendlyName = true;
        }
    }

    /**
     * This method never reads cert.friendlyName; it always formats the subject or falls back to
     * the default.
     */
    public static String getFriendlyName(Certificate cert) {
        CertName name = cert.getSubject();
        return name != null ? name.format(316532, 0) : defaultName;
    }

    public String getDisplayName(Object obj) {
        // A null argument also fails the instanceof test and gets this exception.
        if (!(obj instanceof Certificate)) {
            throw new IllegalArgumentException("Parameter must be an SSLCert!");
        }

        Certificate cert = (Certificate) obj;

        if (useFriendlyName) {
            /* friendly name in token preferred */
            if (cert.friendlyName == null || cert.friendlyName.length() == 0) {
                return SSLCertKeyPresenter.getFriendlyName(cert);
            } else {
                return cert.friendlyName;
            }
        } else {
            /* always use the name from the certificate */
            return SSLCertKeyPresenter.getFriendlyName(cert);
        }
    }

}
