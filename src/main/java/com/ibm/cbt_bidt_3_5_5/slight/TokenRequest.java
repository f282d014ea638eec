/*
 * Parses a token request string into a type and a table of decoded parameters, and writes it back
 * in a stable form; KeyRingReader and KeyringWriter parse a stored request, change FILE_PATH in
 * params and call toString to store it again.
 */
package com.ibm.cbt_bidt_3_5_5.slight;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A request for a token: its type and its parameters, written as
 * "type:NAME=value&amp;NAME=value" with URL-encoded values.
 */
public class TokenRequest {

    public String type;

    public Hashtable params;

    /**
     * Parses "type:query". Without a colon the whole text is the type.
     */
    public TokenRequest(String request) {
        // Only the first colon splits, so "pkcs12:DIGEST=x" gives type "pkcs12" and query
        // "DIGEST=x"; encoded values carry colons as %3A.
        int colon = request.indexOf(':');
        if (colon < 0) {
            this.type = request;
            this.params = new Hashtable();
        } else {
            this.type = request.substring(0, colon);
            this.params = parse(request.substring(colon + 1));
        }
    }

    public TokenRequest(String type, String query) {
        this.type = type;
        this.params = parse(query);
    }

    private static Hashtable parse(String query) {
        Hashtable table = new Hashtable();
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            // A pair without "=" or with an empty name is skipped; for a repeated name the later
            // value wins.
            if (eq > 0) {
                table.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return table;
    }

    private static String decode(String s) {
        try {
            // URLDecoder turns "+" into a space and "%2F" into "/".
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Returns the FILE_PATH parameter, or null.
     */
    public String getPath() {
        return params == null ? null : (String) params.get(TokenParam.FILE_PATH.toString());
    }

    /**
     * Writes the request back as "type:query", parameters sorted by name.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(type);
        sb.append(':');
        if (params != null) {
            Vector names = new Vector();
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String n = (String) e.nextElement();
                int i = 0;
                // Insertion sort by String.compareTo, so the order is by UTF-16 code unit:
                // "DIGEST" comes before "FILE_PATH", and uppercase names before lowercase.
                while (i < names.size() && ((String) names.elementAt(i)).compareTo(n) < 0) {
                    i++;
                }
                names.insertElementAt(n, i);
            }
            for (int i = 0; i < names.size(); i++) {
                String n = (String) names.elementAt(i);
                if (i > 0) {
                    sb.append('&');
                }
                try {
                    // Values are encoded again, so "/a b" is written as "%2Fa+b" and parses back
                    // to the same text.
                    sb.append(n).append('=').append(URLEncoder.encode((String) params.get(n), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(n).append('=').append(params.get(n));
                }
            }
        }
        // A request without parameters still ends with a colon, e.g. "pkcs12:".
        return sb.toString();
    }
}
