/*
 * Displays each dispatched message in one text area, using the messenger to turn the message into
 * text.
 */
package com.ibm.cbt_bidt_3_5_5.msg;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

import java.awt.TextArea;

/**
 * Shows each message in the view's message field.
 */
public class FieldMessageDisplayer implements EventListener {

    private Messenger messenger;

    private TextArea field;

    public FieldMessageDisplayer(Configuration config, Messenger messenger, TextArea field) {
        this.messenger = messenger;
        this.field = field;
    }

    public void onEvent(ErrorMessage pErrorMessage) {
        // Replaces the previous text, so only the latest message is visible.
        field.setText(messenger.getMessage(pErrorMessage));
    }
}
