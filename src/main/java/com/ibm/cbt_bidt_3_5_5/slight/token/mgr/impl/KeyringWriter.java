/*
 * Keeps a keyring file by read-modify-write: write loads the whole file, rebuilds its entries with
 * KeyRingReader to check for duplicates, appends the new ones under the next free numbers and
 * stores the whole property set again. The keyring's folder from getDirectory is used both ways:
 * paths are made absolute against it when read and cut back to bare names by relative when
 * written.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.mgr.impl;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.Encoding;
import com.ibm.cbt_bidt_3_5_5.slight.FileIo;
import com.ibm.cbt_bidt_3_5_5.slight.SuperFactory;
import com.ibm.cbt_bidt_3_5_5.slight.TokenParam;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingReader;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeySetEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyringWriteException;
import com.ibm.cbt_bidt_3_5_5.slight.token.mgr.KeyringStoreException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Adds entries to a keyring file in the form KeyRingReader reads. Files in the keyring's folder
 * are written by name only, so the folder can move.
 */
public class KeyringWriter {

    private String filename;

    public KeyringWriter(String filename) {
        this.filename = filename;
    }

    /**
     * Without a configuration or a factory the keyring cannot be kept: KeyringStoreException 7010.
     */
    public void configure(Configuration config, SuperFactory factory) throws KeyringStoreException {
        // Only the presence of both is checked; nothing is kept from them.
        if (config == null || factory == null) {
            throw new KeyringStoreException(7010, new NullPointerException("configuration"));
        }
    }

    /**
     * Adds all entries; when one is already on the keyring none is added (7003).
     */
    public void write(KeyRingEntry[] entries) throws KeyringWriteException {
        Properties p = read();
        KeyRingEntry[] old = entries(p);
        // All entries are checked before any is put, so a duplicate leaves the file untouched;
        // KeyRingEntry.equals matches on name and certificate, or on name and file when neither
        // has a certificate.
        for (int i = 0; i < entries.length; i++) {
            if (contains(old, entries[i])) {
                throw new KeyringWriteException(7003);
            }
        }
        for (int i = 0; i < entries.length; i++) {
            // Numbers continue the existing run, e.g. with entries 0 and 1 on file the new ones go
            // to "entry.2." and "entry.3.", because KeyRingReader stops at the first missing
            // number.
            putEntry(p, "entry." + (old.length + i) + ".", entries[i], getDirectory());
        }
        store(p);
    }

    /**
     * Adds one entry; one already on the keyring is KeyringWriteException 7003.
     */
    public void add(KeyRingEntry entry) throws KeyringWriteException {
        write(new KeyRingEntry[] {entry});
    }

    private Properties read() throws KeyringWriteException {
        Properties p = new Properties();
        // A missing file reads as an empty keyring, so the first write creates it; any failure
        // reading or parsing is 7001.
        if (new File(filename).exists()) {
            try {
                p.load(new java.io.ByteArrayInputStream(FileIo.readFile(filename)));
            } catch (Exception e) {
                throw new KeyringWriteException(7001, e);
            }
        }
        return p;
    }

    private KeyRingEntry[] entries(Properties p) throws KeyringWriteException {
        try {
            // Reader errors, such as an undecodable certificate, become 7001.
            return KeyRingReader.readEntries(p, getDirectory());
        } catch (CbtException e) {
            throw new KeyringWriteException(7001, e);
        }
    }

    private static boolean contains(KeyRingEntry[] list, KeyRingEntry entry) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(entry)) {
                return true;
            }
        }
        return false;
    }

    private String getDirectory() {
        return new File(filename).getAbsoluteFile().getParent();
    }

    private static String relative(String path, String directory) {
        // Both sides are absolute folders: with directory "/k", "/k/alice.p12" becomes
        // "alice.p12", while "/other/bob.p12" and files in subfolders of "/k" stay whole; a
        // relative path is made absolute against the working directory first, and a null directory
        // keeps every path.
        if (path != null && directory != null && directory.equals(new File(path).getAbsoluteFile().getParent())) {
            return new File(path).getName();
        }
        return path;
    }

    /**
     * Stores the entry under the prefix; files in the directory (may be null) are stored by
     * name.
     */
    public static void putEntry(Properties p, String prefix, KeyRingEntry e, String directory) {
        p.setProperty(prefix + "name", e.name);
        if (e.userId != null) {
            p.setProperty(prefix + "userid", e.userId);
        }
        if (e.fileName != null) {
            p.setProperty(prefix + "file", relative(e.fileName, directory));
        }
        p.setProperty(prefix + "hardware", String.valueOf(e.hardware));
        p.setProperty(prefix + "password", String.valueOf(e.password));
        if (e.data != null) {
            p.setProperty(prefix + "cert", Encoding.encode(e.data));
        }
        StringBuffer types = new StringBuffer();
        for (int i = 0; i < e.keySets.size(); i++) {
            KeySetEntry k = (KeySetEntry) e.keySets.elementAt(i);
            TokenRequest r = new TokenRequest(k.token);
            // FILE_PATH inside each key's request is shortened the same way as the file, and the
            // request is rewritten with its parameters sorted by name.
            if (r.getPath() != null) {
                r.params.put(TokenParam.FILE_PATH.toString(), relative(r.getPath(), directory));
            }
            // The "keysets" list keeps the order of keySets, which is the order KeyRingReader adds
            // them back.
            types.append(i > 0 ? "," : "").append(k.type);
            p.setProperty(prefix + "keyset." + k.type, r.toString());
        }
        p.setProperty(prefix + "keysets", types.toString());
    }

    private void store(Properties p) throws KeyringWriteException {
        try {
            OutputStream out = new FileOutputStream(filename);
            // The whole file is replaced by the merged set.
            p.store(out, "CBT keyring");
            out.close();
        } catch (IOException e) {
            throw new KeyringWriteException(7001, e);
        }
    }
}
