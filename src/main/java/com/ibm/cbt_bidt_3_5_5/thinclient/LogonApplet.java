/*
 * Applet that passes cancel, response and logon-submit calls unchanged to the inherited callback,
 * and lists the parameter names it reads itself.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

public final class LogonApplet extends LogonApplet2 implements Copyright_IBM {
    
    /**
     * A new array is built on every call, so callers may change it freely.
     */
    public String[] getLocalAppletParams() {
        return new String[] {
            "on_ok",
            "on_cancel",
            "on_token_select",
            "adddata",
            "cpfilter",
            "timestamp_url"
        };
    }
	
	public void init() {
        super.init();
    }
    
    public void onCancel() {
        callback.cancel();
    }
    
    public void onResponse(int action, String data) {
        callback.onEvent(action, data);
    }
    
    public void submitLogon(String data) {
        callback.onMessage(data);
    }
    
    public void start() {
        // Until a view is set, start does nothing.
        if (view == null) {
            return;
        }
        view.requestFocus();
    }
	
}
