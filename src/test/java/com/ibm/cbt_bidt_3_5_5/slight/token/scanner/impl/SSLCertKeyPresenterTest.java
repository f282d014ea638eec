/*
 * Shows how the presenter picks a certificate's display name. It uses the friendly name by
 * default. It uses the certificate's own name when usefriendlyname is FALSE, and also when the
 * friendly name is empty. The same presenter is initialised again between cases, so each init
 * replaces the previous setting, and the last init restores the default before the friendly name
 * is blanked.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.Pkcs12Store;
import com.ibm.cbt_bidt_3_5_5.thinclient.Pages;

class SSLCertKeyPresenterTest {

    @Test
    void friendlyNameOrTheCertificatesName() throws Exception {
        Pkcs12Store store = new Pkcs12Store();
        store.load(Files.readAllBytes(new File("samples/capi/store.p12").toPath()), "capi123");
        Certificate carol = store.getCertificates()[0];
        SSLCertKeyPresenter p = new SSLCertKeyPresenter();
        p.init(Pages.config(new String[0]));
        assertEquals("carol", p.getDisplayName(carol));
        p.init(Pages.config(new String[] {"SSLCertKeyPresenter.usefriendlyname", "FALSE"}));
        assertEquals("Carol Example", p.getDisplayName(carol));
        p.init(Pages.config(new String[0]));
        carol.friendlyName = "";
        assertEquals("Carol Example", p.getDisplayName(carol));
    }
}
