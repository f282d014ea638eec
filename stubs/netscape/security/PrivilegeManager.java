// Stand-in for the browser's applet privilege manager (netscape.security.PrivilegeManager).
package netscape.security;

public class PrivilegeManager {

    public static void enablePrivilege(String target) {
        // Every privilege is granted already: there is no security manager here.
    }
}
