/*
 * Remembers the user's key set directories and selected key ring entry between runs in a
 * properties file. The constructor loads that file when it exists, setDirectory moves the current
 * directory and extends the history, and save writes everything back in the same key layout the
 * constructor reads. When nothing was stored, getDirectory falls back to the "tokenref" value of
 * the Properties passed in.
 */
package com.ibm.cbt_bidt_3_5_5.beans;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingReader;
import com.ibm.cbt_bidt_3_5_5.slight.token.mgr.impl.KeyringWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * What the user chose, kept for later pages: the key set directories and the selected key set.
 * It is saved in "keyring.properties" of the folder "cbt.local.resource.dir" (default ".cbt" in
 * the user's home); the directory defaults to "tokenref".
 */
public class KeyRingBean {

    /**
     * Saved and restored under the key prefix "selected."; the constructor reads it only when
     * "selected.name" is present.
     */
    public KeyRingEntry selectedKeySet;

    private Properties config;

    private String directory;

    private Vector directories = new Vector();

    private File file;

    public KeyRingBean(Properties config) {
        this.config = config;
        String dir = config.getProperty("cbt.local.resource.dir",
                                        System.getProperty("user.home") + File.separator + ".cbt");
        file = new File(dir, "keyring.properties");
        // Without a stored file all fields stay empty, so getDirectory answers from "tokenref".
        if (!file.exists()) {
            return;
        }
        try {
            Properties p = new Properties();
            InputStream in = new FileInputStream(file);
            p.load(in);
            in.close();
            directory = p.getProperty("directory");
            // Reads "directory.0", "directory.1" and so on up to the first missing index, so
            // stored keys 0 and 2 yield only the value at 0.
            for (int i = 0; p.getProperty("directory." + i) != null; i++) {
                directories.addElement(p.getProperty("directory." + i));
            }
            if (p.getProperty("selected.name") != null) {
                selectedKeySet = KeyRingReader.readEntry(p, "selected.", null);
            }
        } catch (Exception e) {
            // Values read before the failure stay set; the bean then carries on with that partial
            // state.
            System.out.println("Warning: stored key selection could not be read: " + e);
        }
    }

    public String getDirectory() {
        return directory != null ? directory : config.getProperty("tokenref");
    }

    public void setDirectory(String dir) {
        directory = dir;
        // A directory already in the history is not added twice; a null directory clears the
        // current one but leaves the history unchanged.
        if (dir != null && !directories.contains(dir)) {
            directories.addElement(dir);
        }
    }

    /**
     * Every directory used so far, the current one included.
     */
    public String[] getDirectories() {
        // Works on a clone so the returned array never alters the history; with an empty history
        // and "tokenref" set to "a", the result is just "a".
        Vector v = (Vector) directories.clone();
        if (getDirectory() != null && !v.contains(getDirectory())) {
            v.addElement(getDirectory());
        }
        String[] dirs = new String[v.size()];
        v.copyInto(dirs);
        return dirs;
    }

    /**
     * Writes the directories and the selection; a write failure is CbtException 7005.
     */
    public void save() throws CbtException {
        Properties p = new Properties();
        if (directory != null) {
            p.setProperty("directory", directory);
        }
        for (int i = 0; i < directories.size(); i++) {
            // Indexes are written densely from 0, matching the constructor's read loop.
            p.setProperty("directory." + i, (String) directories.elementAt(i));
        }
        if (selectedKeySet != null) {
            KeyringWriter.putEntry(p, "selected.", selectedKeySet, null);
        }
        try {
            // The parent is the resource folder chosen in the constructor.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            p.store(out, "key set selection");
            out.close();
        } catch (IOException e) {
            throw new CbtException(7005, e);
        }
    }
}
