package com.ibm.cbt_bidt_3_5_5.slight;

import com.ibm.cbt_bidt_3_5_5.thinclient.CbtApplet;

import java.io.File;

/**
 * Checks the environment the applet runs in: debug output ("cbt.debug") and whether the process
 * runs at a low integrity level (a browser's protected mode, whose temporary folder is "Low").
 */
public final class IntegrityCheck {

    private static boolean debug;

    private IntegrityCheck() {
    }

    public static void verify(CbtApplet applet) {
        debug = "true".equalsIgnoreCase(applet.getConfigValue("cbt.debug"));
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isLowIntegrity() {
        String tmp = System.getProperty("java.io.tmpdir");
        return tmp != null && new File(tmp).getName().equalsIgnoreCase("Low");
    }
}
