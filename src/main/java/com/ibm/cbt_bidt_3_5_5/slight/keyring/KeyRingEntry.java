package com.ibm.cbt_bidt_3_5_5.slight.keyring;

import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.sslite.Certificate;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * A key set: the keys of one user in one token, shown as one choice. Its certificate is the one
 * of its first key.
 */
public class KeyRingEntry extends Certificate {

    public String name;

    public String userId;

    /**
     * The token file the keys are in, or null when they are not in a file.
     */
    public String fileName;

    public boolean hardware;

    public boolean password = true;

    /**
     * KeySetEntry elements, in the order they were added.
     */
    public Vector keySets = new Vector();

    public KeyRingEntry(byte[] certificate) {
        super(certificate);
    }

    public void addKeySet(KeySetEntry keySet) {
        keySets.addElement(keySet);
    }

    /**
     * Returns the key of the given use, or null.
     */
    public KeySetEntry getKeySet(String type) {
        for (int i = 0; i < keySets.size(); i++) {
            KeySetEntry e = (KeySetEntry) keySets.elementAt(i);
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the TokenRequest of each key.
     */
    public Vector getRequests() {
        Vector v = new Vector();
        for (int i = 0; i < keySets.size(); i++) {
            v.addElement(new TokenRequest(((KeySetEntry) keySets.elementAt(i)).token));
        }
        return v;
    }

    /**
     * Returns the folder of the token file, or null.
     */
    public String getDirectory() {
        return fileName == null ? null : new File(fileName).getParent();
    }

    public boolean isHardware() {
        return hardware;
    }

    public boolean requiresPassword() {
        return password;
    }

    /**
     * Entries are equal when they have the same name and certificate, or, without certificates,
     * the same name and file.
     */
    public boolean equals(Object o) {
        if (!(o instanceof KeyRingEntry)) {
            return false;
        }
        KeyRingEntry e = (KeyRingEntry) o;
        if (name == null ? e.name != null : !name.equals(e.name)) {
            return false;
        }
        if (data != null || e.data != null) {
            return Arrays.equals(data, e.data);
        }
        return fileName == null ? e.fileName == null : fileName.equals(e.fileName);
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
