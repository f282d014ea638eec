package com.ibm.cbt_bidt_3_5_5.thinclient;

/**
 * Base of the logon applet: the signed logon goes to submitLogon, errors to onResponse, the
 * missing key set to the page's "on_token_select".
 */
public abstract class LogonApplet2 extends AppletBase {

    public abstract void onCancel();

    public abstract void onResponse(int action, String data);

    public abstract void submitLogon(String data);

    public void onMessage(String msg) {
        submitLogon(msg);
    }

    public void onEvent(int id, String message) {
        onResponse(id, message);
    }

    public void onOk() {
        callback.onOk();
    }
}
