package com.ibm.cbt_bidt_3_5_5.sslite;

import capi.CapiStore;

/**
 * Calls of the Nexus Personal CSP. They throw a RuntimeException when the CSP cannot answer.
 */
public final class NexusCsp {

    private NexusCsp() {
    }

    public static boolean nxPersonalIsHwToken(Certificate cert) {
        return CapiStore.isHwToken(cert.getX509());
    }

    public static boolean nxPersonalHasPAP(Certificate cert) {
        return CapiStore.hasPap(cert.getX509());
    }
}
