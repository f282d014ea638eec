/*
 * Resolves message texts and types from a resource bundle, treating exceptions by error code and
 * other sources by class name and key.
 */
package com.ibm.cbt_bidt_3_5_5.msg;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messenger over the Messages bundle. An exception's text is "messenger.txt.error.&lt;code&gt;"
 * and its type ERROR; a view's text is "&lt;class&gt;.txt.&lt;key&gt;" (the view's class or a
 * superclass) and its type "&lt;class&gt;.type.&lt;key&gt;", INFORMATION when not given.
 */
public class MessageBundle implements Messenger {

    public ResourceBundle bundle;

    public MessageBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String getMessage(ErrorMessage pErrorMessage) {
        Object source = pErrorMessage.getSource();
        if (source instanceof CbtException) {
            int code = ((CbtException) source).errorCode;
            String text = find("messenger", "txt.error." + code, null);
            // With no text for the code, the generic text and the code are joined, for example
            // "Error 1703" when no unknown-error text is set either.
            return text != null ? text : find("messenger", "txt.error.unknown", "Error") + " " + code;
        }
        // A null key looks up "txt.null", which normally is missing and gives "".
        return find(source, "txt." + pErrorMessage.getKey(), "");
    }

    public String getType(ErrorMessage pErrorMessage) {
        if (pErrorMessage.getSource() instanceof CbtException) {
            return "ERROR";
        }
        return find(pErrorMessage.getSource(), "type." + pErrorMessage.getKey(), "INFORMATION");
    }

    /**
     * A String source is used as the key prefix directly; any other source is matched by simple
     * class name from its own class up through its superclasses, stopping before Object, and the
     * first hit wins.
     */
    private String find(Object source, String key, String dflt) {
        // Without a bundle every lookup returns its default, so exceptions still show as "Error
        // <code>".
        if (bundle == null) {
            return dflt;
        }
        if (source instanceof String) {
            return text(source + "." + key, dflt);
        }
        for (Class c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getName();
            String t = text(name.substring(name.lastIndexOf('.') + 1) + "." + key, null);
            if (t != null) {
                return t;
            }
        }
        return dflt;
    }

    private String text(String key, String dflt) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return dflt;
        }
    }
}
