package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeySetEntry;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanEvent;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenScanner;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;
import com.ibm.cbt_bidt_3_5_5.sslite.Token;

import java.util.Arrays;
import java.util.Vector;

/**
 * Lists the keys of a token as key sets: the certificates of one subject form one key set, a
 * key for digital signatures is its "AUTH" key and a key for non-repudiation its "NR" key (a
 * certificate without key usage serves both). A key set of keys that are no CBT tokens is on a
 * device and needs no password.
 */
public abstract class PollingScanner extends TokenScanner {

    /**
     * The token being scanned; subclasses open it.
     */
    protected Token token;

    public void init(Configuration config) throws ScanException {
    }

    public KeyRingEntry[] scan(Object target) throws ScanException {
        if (token == null) {
            throw new ScanException(6002);
        }
        Certificate[] certs = token.getCertificates();
        Vector entries = new Vector();
        for (int i = 0; i < certs.length; i++) {
            if (!isValid(certs[i]) || isHidden(certs[i])) {
                continue;
            }
            String subject = certs[i].getSubject().toString();
            KeyRingEntry entry = null;
            for (int j = 0; j < entries.size(); j++) {
                KeyRingEntry e = (KeyRingEntry) entries.elementAt(j);
                if (e.getSubject().toString().equals(subject)) {
                    entry = e;
                }
            }
            String request = createLookupKey(certs[i]);
            if (entry == null) {
                entry = new KeyRingEntry(certs[i].getEncoded());
                entry.name = certs[i].getSubject().format(316532, 0);
                entry.userId = entry.name;
                entry.fileName = new TokenRequest(request).getPath();
                entry.password = isCbtToken(certs[i]);
                entry.hardware = !entry.password;
                entries.addElement(entry);
            }
            boolean[] usage = certs[i].getX509().getKeyUsage();
            if ((usage == null || usage[0]) && entry.getKeySet("AUTH") == null) {
                entry.addKeySet(new KeySetEntry("AUTH", request));
            }
            if ((usage == null || usage[1]) && entry.getKeySet("NR") == null) {
                entry.addKeySet(new KeySetEntry("NR", request));
            }
        }
        KeyRingEntry[] list = new KeyRingEntry[entries.size()];
        entries.copyInto(list);
        results = list;
        return list;
    }

    /**
     * Scans again and tells the callback when the key sets changed.
     */
    void poll(Object target) throws ScanException {
        KeyRingEntry[] before = results;
        KeyRingEntry[] after = scan(target);
        if (!Arrays.equals(before, after)) {
            addListener(new ScanEvent(this));
        }
    }

    /**
     * The token request that opens the key of the certificate.
     */
    protected abstract String createLookupKey(Certificate cert);

    protected abstract boolean isValid(Certificate cert);

    protected boolean isHidden(Certificate cert) {
        return false;
    }

    /**
     * A key the thin client opens with the user's password; any other key is on a device whose
     * provider asks for its PIN itself.
     */
    protected boolean isCbtToken(Certificate cert) {
        return true;
    }
}
