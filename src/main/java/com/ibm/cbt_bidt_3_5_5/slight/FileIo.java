/*
 * Loads whole files into memory for callers, turning any I/O error into CbtException 2001.
 */
package com.ibm.cbt_bidt_3_5_5.slight;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File access for the scanners.
 */
public final class FileIo {

    private FileIo() {
    }

    /**
     * Reads the whole file; an unreadable file is CbtException 2001.
     */
    public static byte[] readFile(String path) throws CbtException {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of file; with a non-empty buffer it never returns 0, so the
            // loop stops only at the end of the file.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new CbtException(2001, e);
        }
    }
}
