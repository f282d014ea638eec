package com.ibm.cbt_bidt_3_5_5.io.dispatch;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.thinclient.CbtApplet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends each audit record as a line to the file "&lt;prefix&gt;.file", by default
 * "audit.log" in the folder "cbt.local.resource.dir" (".cbt" in the user's home).
 */
public class FileAuditDispatcher implements AuditDispatcher {

    private File file;

    public void initialize(CbtApplet applet, Configuration cfg, String prefix) throws CbtException {
        String name = cfg.getConfigValue(prefix + ".file");
        if (name == null) {
            String dir = cfg.getConfigValue("cbt.local.resource.dir",
                                            System.getProperty("user.home") + File.separator + ".cbt");
            name = dir + File.separator + "audit.log";
        }
        file = new File(name);
    }

    /**
     * A file that cannot be written is CbtException 8911.
     */
    public void dispatch(String[] records) throws CbtException {
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Writer out = new FileWriter(file, true);
            for (int i = 0; i < records.length; i++) {
                out.write(records[i] + System.getProperty("line.separator"));
            }
            out.close();
        } catch (IOException e) {
            throw new CbtException(8911, e);
        }
    }
}
