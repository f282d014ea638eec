// Stand-in for LiveConnect's JavaScript exception: thrown by the JSObject stand-in when a member
// of the page is undefined.
package netscape.javascript;

public class JSException extends RuntimeException {

    public JSException() {
        super();
    }

    public JSException(String message) {
        super(message);
    }
}
