package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;
    private static final int BIT_COUNT = 14;
    private static BitSet enabledFlags;
    private static String configString;
    private static String helpText;
    private static String summary;
    private static final String[] categoryNames;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private String prefix;
    private static final String[] decodedStrings;
    
    public Krb5Debug() {
        this(null);
    }
    
    public Krb5Debug(final String prefix) {
        if (prefix != null) {
            this.prefix = prefix;
        }
        else {
            this.prefix = "";
        }
    }
    
    public void out(final int n, final String s) {
        final String name = Thread.currentThread().getName();
        if (n == 1 || n == 2) {
            return;
        }
        try {
            if (on(n)) {
                if (this.prefix != null) {
                    System.out.println(String.valueOf(String.valueOf(new StringBuilder(String.valueOf(Krb5Debug.categoryNames[n])).append(this.prefix).append(" ").append((this.prefix.indexOf(name) > 0) ? "" : name).append(" ").append(s))));
                }
                else {
                    System.out.println(String.valueOf(String.valueOf(new StringBuilder(String.valueOf(Krb5Debug.categoryNames[n])).append(" ").append((this.prefix.indexOf(name) > 0) ? "" : name).append(" ").append(s))));
                }
                System.out.flush();
            }
        }
        catch (Exception ex) {
            System.out.println(String.valueOf(String.valueOf(Krb5Debug.decodedStrings[21])) + ex.toString());
            Krb5Debug.enabledFlags = new BitSet(14);
            updateSummary();
        }
    }
    
    public void out(final int n, final byte[] array) {
        final String name = Thread.currentThread().getName();
        if (n == 1 || n == 2) {
            return;
        }
        try {
            if (on(n)) {
                String s;
                if (array == null) {
                    if (this.prefix != null) {
                        s = String.valueOf(Krb5Debug.categoryNames[n]) + this.prefix + Krb5Debug.decodedStrings[22];
                    }
                    else {
                        s = String.valueOf(Krb5Debug.categoryNames[n]) + Krb5Debug.decodedStrings[23];
                    }
                }
                else {
                    final String encodeBuffer = this.hexEncoder.encodeBuffer(array);
                    if (this.prefix != null) {
                        s = String.valueOf(String.valueOf(new StringBuilder(String.valueOf(Krb5Debug.categoryNames[n])).append(this.prefix).append(" ").append((this.prefix.indexOf(name) > 0) ? "" : name).append(" ").append(encodeBuffer)));
                    }
                    else {
                        s = String.valueOf(String.valueOf(new StringBuilder(String.valueOf(Krb5Debug.categoryNames[n])).append(" ").append((this.prefix.indexOf(name) > 0) ? "" : name).append(" ").append(encodeBuffer)));
                    }
                }
                System.out.println(s);
                System.out.flush();
            }
        }
        catch (Throwable t) {
            Krb5Debug.enabledFlags = new BitSet(14);
            updateSummary();
        }
    }
    
    void outBytes(final int n, final byte[] array, final String s) {
        this.out(n, array);
    }
    
    public static boolean on() {
        return Krb5Debug.enabledFlags.get(1) || Krb5Debug.enabledFlags.get(9) || Krb5Debug.enabledFlags.get(3) || Krb5Debug.enabledFlags.get(5) || Krb5Debug.enabledFlags.get(6) || Krb5Debug.enabledFlags.get(7) || Krb5Debug.enabledFlags.get(4) || Krb5Debug.enabledFlags.get(11) || Krb5Debug.enabledFlags.get(8) || Krb5Debug.enabledFlags.get(10) || Krb5Debug.enabledFlags.get(13) || Krb5Debug.enabledFlags.get(12);
    }
    
    public static boolean on(final int n) {
        return Krb5Debug.enabledFlags.get(n) || Krb5Debug.enabledFlags.get(1);
    }
    
    public synchronized void set(final int n) {
        if (n == 2) {
            Krb5Debug.enabledFlags = new BitSet(14);
        }
        else if (this.isValidFlag(n)) {
            Krb5Debug.enabledFlags.set(n);
        }
        updateSummary();
    }
    
    private boolean isValidFlag(final int n) {
        return n >= 1 && n <= 13;
    }
    
    public void unset(final int n) {
        if (n == 2) {
            return;
        }
        if (n == 1) {
            Krb5Debug.enabledFlags = new BitSet(14);
        }
        else if (this.isValidFlag(n)) {
            Krb5Debug.enabledFlags.clear(n);
        }
        updateSummary();
    }
    
    @Override
    public String toString() {
        return Krb5Debug.summary;
    }
    
    private static synchronized void updateSummary() {
        final String s = Krb5Debug.decodedStrings[29];
        if (Krb5Debug.enabledFlags.get(1)) {
            Krb5Debug.summary = String.valueOf(s) + Krb5Debug.decodedStrings[31];
        }
        else if (!on()) {
            Krb5Debug.summary = String.valueOf(s) + Krb5Debug.decodedStrings[25];
        }
        else {
            final StringBuffer sb = new StringBuffer(s);
            if (Krb5Debug.enabledFlags.get(9)) {
                sb.append(Krb5Debug.decodedStrings[32]);
            }
            if (Krb5Debug.enabledFlags.get(5)) {
                sb.append(Krb5Debug.decodedStrings[35]);
            }
            if (Krb5Debug.enabledFlags.get(6)) {
                sb.append(Krb5Debug.decodedStrings[36]);
            }
            if (Krb5Debug.enabledFlags.get(3)) {
                sb.append(Krb5Debug.decodedStrings[30]);
            }
            if (Krb5Debug.enabledFlags.get(4)) {
                sb.append(Krb5Debug.decodedStrings[37]);
            }
            if (Krb5Debug.enabledFlags.get(11)) {
                sb.append(Krb5Debug.decodedStrings[27]);
            }
            if (Krb5Debug.enabledFlags.get(7)) {
                sb.append(Krb5Debug.decodedStrings[33]);
            }
            if (Krb5Debug.enabledFlags.get(8)) {
                sb.append(Krb5Debug.decodedStrings[34]);
            }
            if (Krb5Debug.enabledFlags.get(10)) {
                sb.append(Krb5Debug.decodedStrings[38]);
            }
            if (Krb5Debug.enabledFlags.get(13)) {
                sb.append(Krb5Debug.decodedStrings[26]);
            }
            if (Krb5Debug.enabledFlags.get(12)) {
                sb.append(Krb5Debug.decodedStrings[28]);
            }
            final int n = sb.length() - 1;
            if (sb.charAt(n) == ' ') {
                sb.setCharAt(n, ']');
            }
            else {
                sb.append("");
            }
            Krb5Debug.summary = sb.toString();
        }
    }
    
    public void out(final int n, final Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if (n == 6 || on(n)) {
                System.out.println(ex.toString());
                System.out.flush();
            }
        }
        catch (Exception ex2) {
            System.out.println(String.valueOf(String.valueOf(Krb5Debug.decodedStrings[0])) + ex2.toString());
            Krb5Debug.enabledFlags = new BitSet(14);
            updateSummary();
        }
    }
    
    public void exception(final int n, final Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if (n == 6 || on(n)) {
                if (this.prefix != null) {
                    System.out.println(String.valueOf(String.valueOf(new StringBuilder(String.valueOf(Krb5Debug.categoryNames[n])).append(this.prefix))));
                }
                else {
                    System.out.println(Krb5Debug.categoryNames[n]);
                }
                ex.printStackTrace();
                System.out.flush();
            }
        }
        catch (Exception ex2) {
            System.out.println(String.valueOf(String.valueOf(Krb5Debug.decodedStrings[24])) + ex2.toString());
            Krb5Debug.enabledFlags = new BitSet(14);
            updateSummary();
        }
    }
    
    private static void parseConfig() {
        if (Krb5Debug.configString == null) {
            Krb5Debug.enabledFlags.set(2);
            return;
        }
        final StringTokenizer stringTokenizer = new StringTokenizer(Krb5Debug.configString, Krb5Debug.decodedStrings[16]);
        while (stringTokenizer.hasMoreTokens()) {
            final String nextToken = stringTokenizer.nextToken();
            if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[14])) {
                Krb5Debug.enabledFlags = new BitSet(14);
                break;
            }
            if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[19])) {
                Krb5Debug.enabledFlags.set(1);
                break;
            }
            if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[1])) {
                Krb5Debug.enabledFlags.set(9);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[11])) {
                Krb5Debug.enabledFlags.set(3);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[9])) {
                Krb5Debug.enabledFlags.set(4);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[13])) {
                Krb5Debug.enabledFlags.set(11);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[4])) {
                Krb5Debug.enabledFlags.set(7);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[7]) || nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[17])) {
                Krb5Debug.enabledFlags.set(5);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[6])) {
                Krb5Debug.enabledFlags.set(8);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[2]) || nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[8])) {
                Krb5Debug.enabledFlags.set(6);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[18])) {
                Krb5Debug.enabledFlags.set(10);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[5])) {
                Krb5Debug.enabledFlags.set(13);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[20]) || nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[10])) {
                Krb5Debug.enabledFlags.set(12);
            }
            else if (nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[15]) || nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[3]) || nextToken.equalsIgnoreCase("") || nextToken.equalsIgnoreCase(Krb5Debug.decodedStrings[12])) {
                // Print the usage text and terminate
                System.out.println(Krb5Debug.helpText);
                System.out.flush();
                System.exit(0);
            }
        }
        if (Krb5Debug.enabledFlags.isEmpty()) {
            Krb5Debug.enabledFlags.set(9);
        }
    }
    
    // Flips the first character of strings shorter than two characters
    private static char[] scramble(final String s) {
        final char[] charArray = s.toCharArray();
        int length;
        do {
            length = charArray.length;
            if (length >= 2) {
                return charArray;
            }
        } while (length == 0);
        charArray[0] ^= 0x72;
        return charArray;
    }
    
    // XOR-decodes a string table entry with a five-character repeating key
    private static String unscramble(final char[] array) {
        final int length = array.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 114;
                    break;
            }
            array[i] ^= (char)key;
            ++i;
        } while (i < length);
        return new String(array).intern();
    }
    
    static {
        decodedStrings = new String[] { unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")) };
        Krb5Debug.enabledFlags = new BitSet(14);
        categoryNames = new String[] { unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")) };
        Krb5Debug.helpText = unscramble(scramble(""));
        try {
            Krb5Debug.configString = (String)AccessController.doPrivileged(new ReadDebugConfigAction());
            parseConfig();
            updateSummary();
        }
        catch (Exception ex) {
            System.err.println(String.valueOf(String.valueOf(unscramble(scramble("")))) + ex.toString());
            Krb5Debug.enabledFlags.set(9);
            Krb5Debug.configString = null;
        }
    }
}
