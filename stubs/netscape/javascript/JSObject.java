// Stand-in for LiveConnect (the browser's Java-to-JavaScript bridge): a JSObject is an object path
// in the page, starting at "window". Members are answered from System properties named by their
// full path (e.g. -Dwindow.navigator.userAgent=...); function calls are printed and recorded.
package netscape.javascript;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JSObject {

    // What the page answers when no System property names the member.
    private static final Hashtable DEFAULTS = new Hashtable();
    static {
        DEFAULTS.put("window.navigator.userAgent",
                "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0");
        DEFAULTS.put("window.navigator.appName", "Netscape");
    }

    // Every function call the page received, each a String[] {functionName, args...}.
    public static final Vector calls = new Vector();

    private final String path;

    public JSObject(String path) {
        this.path = path;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject("window");
    }

    public Object getMember(String name) {
        String full = path + "." + name;
        String value = System.getProperty(full);
        if (value == null) {
            value = (String) DEFAULTS.get(full);
        }
        if (value != null) {
            return value;
        }
        if (hasChildren(full, System.getProperties().keys())
                || hasChildren(full, DEFAULTS.keys())) {
            return new JSObject(full);
        }
        throw new JSException("undefined member " + full);
    }

    private static boolean hasChildren(String full, Enumeration keys) {
        String prefix = full + ".";
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (key instanceof String && ((String) key).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public Object call(String functionName, Object[] args) {
        int n = args == null ? 0 : args.length;
        String[] record = new String[n + 1];
        record[0] = functionName;
        StringBuffer line = new StringBuffer("JavaScript call: ");
        line.append(functionName).append('(');
        for (int i = 0; i < n; i++) {
            record[i + 1] = String.valueOf(args[i]);
            if (i > 0) {
                line.append(", ");
            }
            line.append('"').append(record[i + 1]).append('"');
        }
        line.append(')');
        System.out.println(line);
        calls.addElement(record);
        return null;
    }

    public String toString() {
        return "[object " + path + "]";
    }
}
