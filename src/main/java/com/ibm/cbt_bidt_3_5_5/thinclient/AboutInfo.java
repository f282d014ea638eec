package com.ibm.cbt_bidt_3_5_5.thinclient;

/**
 * What the about dialog shows: the applet's own line and the captions of the Java, browser and
 * operating system lines.
 */
public class AboutInfo {

    public String appletInfo;

    public String cbtText;

    public String javaText;

    public String browserText;

    public String osText;

    public AboutInfo(CbtApplet applet) {
        // the first line: name, version and build date
        String info = applet.getAppletInfo();
        this.appletInfo = info.indexOf('\n') < 0 ? info : info.substring(0, info.indexOf('\n'));
    }
}
