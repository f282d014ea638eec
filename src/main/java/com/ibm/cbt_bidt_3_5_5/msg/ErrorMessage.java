package com.ibm.cbt_bidt_3_5_5.msg;

/**
 * A message for the user: an exception (source, no key), or a text of a view (the view as
 * source and the text key).
 */
public class ErrorMessage {

    private Object source;

    private String key;

    public ErrorMessage(Object source, String key) {
        this.source = source;
        this.key = key;
    }

    public Object getSource() {
        return source;
    }

    public String getKey() {
        return key;
    }
}
