package com.ibm.cbt_bidt_3_5_5.slight.keyring;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.Encoding;
import com.ibm.cbt_bidt_3_5_5.slight.TokenParam;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads a keyring file. The file is in properties form, written by KeyringWriter:
 * <pre>
 * entry.0.name=Alice Example
 * entry.0.userid=Alice Example
 * entry.0.file=alice.p12
 * entry.0.hardware=false
 * entry.0.password=true
 * entry.0.cert=&lt;Base64 certificate&gt;
 * entry.0.keysets=AUTH,NR
 * entry.0.keyset.AUTH=pkcs12:DIGEST=...&amp;FILE_PATH=alice.p12
 * </pre>
 * File names that are not absolute are taken relative to the keyring's folder.
 */
public class KeyRingReader {

    private Properties props;

    private String directory;

    private KeyRingReader(Properties props, String directory) {
        this.props = props;
        this.directory = directory;
    }

    /**
     * Parses the keyring file contents; directory is its folder. Unreadable text is
     * CbtException 7002.
     */
    public static KeyRingReader open(byte[] data, String directory) throws CbtException {
        Properties p = new Properties();
        try {
            p.load(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new CbtException(7002, e);
        }
        return new KeyRingReader(p, directory);
    }

    public KeyRingEntry[] readEntries() throws CbtException {
        return readEntries(props, directory);
    }

    /**
     * Reads the entries "entry.0.", "entry.1." ... up to the first missing one.
     */
    public static KeyRingEntry[] readEntries(Properties props, String directory) throws CbtException {
        int count = 0;
        while (props.getProperty("entry." + count + ".name") != null) {
            count++;
        }
        KeyRingEntry[] entries = new KeyRingEntry[count];
        for (int i = 0; i < count; i++) {
            entries[i] = readEntry(props, "entry." + i + ".", directory);
        }
        return entries;
    }

    /**
     * Reads one entry stored under the prefix.
     */
    public static KeyRingEntry readEntry(Properties p, String prefix, String directory) throws CbtException {
        String cert = p.getProperty(prefix + "cert");
        KeyRingEntry e;
        try {
            e = new KeyRingEntry(cert == null ? null : Encoding.decode(cert));
        } catch (IllegalArgumentException ex) {
            throw new CbtException(7002, ex);
        }
        e.name = p.getProperty(prefix + "name");
        e.userId = p.getProperty(prefix + "userid");
        e.fileName = resolve(p.getProperty(prefix + "file"), directory);
        e.hardware = "true".equals(p.getProperty(prefix + "hardware"));
        e.password = !"false".equals(p.getProperty(prefix + "password"));
        StringTokenizer st = new StringTokenizer(p.getProperty(prefix + "keysets", ""), ",");
        while (st.hasMoreTokens()) {
            String type = st.nextToken();
            TokenRequest r = new TokenRequest(p.getProperty(prefix + "keyset." + type, ""));
            String path = r.getPath();
            if (path != null) {
                r.params.put(TokenParam.FILE_PATH.toString(), resolve(path, directory));
            }
            e.addKeySet(new KeySetEntry(type, r.toString()));
        }
        return e;
    }

    private static String resolve(String file, String directory) {
        if (file == null || new File(file).isAbsolute() || directory == null) {
            return file;
        }
        return new File(directory, file).getAbsolutePath();
    }
}
