package com.ibm.cbt_bidt_3_5_5.thinclient.callback;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

import java.applet.Applet;

/**
 * Connects an applet to its page. The page's functions are named by the applet parameters:
 * "on_ok" receives the signed message, "on_cancel" the cancel and the errors (code and text),
 * "on_token_select" hears that no key set could be offered. An applet names its class in
 * "&lt;appletName&gt;.cbclass".
 */
public abstract class AppletHolder {

    protected Applet applet;

    protected Configuration config;

    public void attach(Applet applet, Configuration config, String appletName) {
        this.applet = applet;
        this.config = config;
    }

    public abstract void callJavaScript(String functionName, String[] functionArgs);

    /**
     * Returns a property of the page, given with dots, e.g. "navigator.userAgent"; null when it
     * cannot be read.
     */
    public abstract Object getJavaScriptProperty(String propertyName);

    public void onMessage(String text) {
        call("on_ok", new String[] {text});
    }

    public void onEvent(int code, String text) {
        call("on_cancel", new String[] {String.valueOf(code), text});
    }

    public void onOk() {
        call("on_token_select", new String[0]);
    }

    public void cancel() {
        call("on_cancel", new String[0]);
    }

    private void call(String key, String[] args) {
        String function = config.getConfigValue(key);
        if (function == null || function.length() == 0) {
            System.out.println("No page function configured in '" + key + "'.");
            return;
        }
        callJavaScript(function, args);
    }
}
