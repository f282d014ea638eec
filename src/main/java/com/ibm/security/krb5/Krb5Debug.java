/*
 * Writes per-category Kerberos debug output to standard output, gated by one static BitSet that
 * every instance shares. When the class loads, the static block reads a configuration string
 * through a privileged action, parses it into category bits with parseConfig, and builds the
 * toString text with updateSummary. Each out/exception method checks on(category) and then prints
 * the category name, the instance prefix and the thread name ahead of the payload. Any output
 * failure swaps in an empty BitSet, which silences every instance until set is called again. set
 * and unset change the shared bits and rebuild the summary after each change.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
    /**
     * Acts as a wildcard: on(int) is true for every category while this bit is set, and unset(ALL)
     * clears every bit rather than just this one.
     */
    public static final int ALL = 1;
    /**
     * Never stored by set: set(OFF) installs a fresh empty BitSet and unset(OFF) does nothing.
     * parseConfig sets this bit only when there is no configuration, and on() ignores it, so on
     * its own it leaves all output disabled.
     */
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
    /**
     * Covers indices 0 to LAST, matching the 14 entries of categoryNames, which is indexed
     * directly by category number.
     */
    private static final int BIT_COUNT = 14;
    /**
     * Shared by all instances. Resets replace the object instead of clearing it.
     */
    private static BitSet enabledFlags;
    private static String configString;
    private static String helpText;
    private static String summary;
    private static final String[] categoryNames;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * The constructors store a null prefix as an empty string, so it is never null after
     * construction.
     */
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
    
    /**
     * Returns without printing for ALL and OFF. The thread name is left out only when it occurs
     * inside the prefix at an index above 0. For example, with prefix "[main]" and thread "main",
     * indexOf gives 1, so the name is not printed twice. A category above LAST with ALL set, or
     * any negative category, throws inside the try and triggers the reset below.
     */
    public void out(final int category, final String message) {
        final String name = Thread.currentThread().getName();
        if (category == ALL || category == OFF) {
            return;
        }
        try {
            if (on(category)) {
                if (this.prefix != null) {
                    System.out.println(categoryNames[category] + this.prefix + " " + ((this.prefix.indexOf(name) > 0) ? "" : name) + " " + message);
                }
                else {
                    System.out.println(categoryNames[category] + " " + ((this.prefix.indexOf(name) > 0) ? "" : name) + " " + message);
                }
                System.out.flush();
            }
        }
        catch (Exception ex) {
            // Clearing every flag here stops later calls from failing the same way repeatedly.
            // Output stays off until set is called.
            System.out.println(decodedStrings[21] + ex.toString());
            enabledFlags = new BitSet(BIT_COUNT);
            updateSummary();
        }
    }
    
    /**
     * A null array prints a fixed line with no thread name. Otherwise the bytes are rendered by
     * the instance's HexDumpEncoder. Unlike the String overload, this catches Throwable and resets
     * the flags without printing anything.
     */
    public void out(final int category, final byte[] bytes) {
        final String name = Thread.currentThread().getName();
        if (category == ALL || category == OFF) {
            return;
        }
        try {
            if (on(category)) {
                String line;
                if (bytes == null) {
                    if (this.prefix != null) {
                        line = categoryNames[category] + this.prefix + decodedStrings[22];
                    }
                    else {
                        line = categoryNames[category] + decodedStrings[23];
                    }
                }
                else {
                    final String hexDump = this.hexEncoder.encodeBuffer(bytes);
                    if (this.prefix != null) {
                        line = categoryNames[category] + this.prefix + " " + ((this.prefix.indexOf(name) > 0) ? "" : name) + " " + hexDump;
                    }
                    else {
                        line = categoryNames[category] + " " + ((this.prefix.indexOf(name) > 0) ? "" : name) + " " + hexDump;
                    }
                }
                System.out.println(line);
                System.out.flush();
            }
        }
        catch (Throwable t) {
            enabledFlags = new BitSet(BIT_COUNT);
            updateSummary();
        }
    }
    
    void outBytes(final int category, final byte[] bytes, final String label) {
        this.out(category, bytes);
    }
    
    /**
     * True if any category bit from ALL through UTIL is set, except OFF. Bit 0 and the OFF bit
     * never make this true.
     */
    public static boolean on() {
        return enabledFlags.get(ALL) || enabledFlags.get(KDC) || enabledFlags.get(CCACHE) || enabledFlags.get(CONFIG) || enabledFlags.get(EXCEPTION) || enabledFlags.get(CRYPTO) || enabledFlags.get(AS) || enabledFlags.get(TGS) || enabledFlags.get(KTAB) || enabledFlags.get(RCACHE) || enabledFlags.get(UTIL) || enabledFlags.get(TOOL);
    }
    
    /**
     * An ALL bit overrides the per-category check. BitSet.get returns false for indices past its
     * size and throws for negative ones.
     */
    public static boolean on(final int category) {
        return enabledFlags.get(category) || enabledFlags.get(ALL);
    }
    
    /**
     * Category numbers outside 1 to 13 are ignored, but the summary is still rebuilt.
     */
    public synchronized void set(final int category) {
        if (category == OFF) {
            enabledFlags = new BitSet(BIT_COUNT);
        }
        else if (this.isValidFlag(category)) {
            enabledFlags.set(category);
        }
        updateSummary();
    }
    
    private boolean isValidFlag(final int category) {
        return category >= ALL && category <= LAST;
    }
    
    /**
     * OFF returns early without refreshing the summary. Other invalid numbers change nothing, but
     * the summary is still rebuilt.
     */
    public void unset(final int category) {
        if (category == OFF) {
            return;
        }
        if (category == ALL) {
            enabledFlags = new BitSet(BIT_COUNT);
        }
        else if (this.isValidFlag(category)) {
            enabledFlags.clear(category);
        }
        updateSummary();
    }
    
    @Override
    public String toString() {
        return summary;
    }
    
    /**
     * ALL takes priority over the individual bits. With no active categories, a single fixed
     * suffix is used. Otherwise one fragment is appended per enabled flag in the fixed order KDC,
     * CONFIG, EXCEPTION, CCACHE, AS, TGS, CRYPTO, KTAB, RCACHE, UTIL, TOOL, which is not numeric
     * order.
     */
    private static synchronized void updateSummary() {
        final String summaryStart = decodedStrings[29];
        if (enabledFlags.get(ALL)) {
            summary = summaryStart + decodedStrings[31];
        }
        else if (!on()) {
            summary = summaryStart + decodedStrings[25];
        }
        else {
            final StringBuffer sb = new StringBuffer(summaryStart);
            if (enabledFlags.get(KDC)) {
                sb.append(decodedStrings[32]);
            }
            if (enabledFlags.get(CONFIG)) {
                sb.append(decodedStrings[35]);
            }
            if (enabledFlags.get(EXCEPTION)) {
                sb.append(decodedStrings[36]);
            }
            if (enabledFlags.get(CCACHE)) {
                sb.append(decodedStrings[30]);
            }
            if (enabledFlags.get(AS)) {
                sb.append(decodedStrings[37]);
            }
            if (enabledFlags.get(TGS)) {
                sb.append(decodedStrings[27]);
            }
            if (enabledFlags.get(CRYPTO)) {
                sb.append(decodedStrings[33]);
            }
            if (enabledFlags.get(KTAB)) {
                sb.append(decodedStrings[34]);
            }
            if (enabledFlags.get(RCACHE)) {
                sb.append(decodedStrings[38]);
            }
            if (enabledFlags.get(UTIL)) {
                sb.append(decodedStrings[26]);
            }
            if (enabledFlags.get(TOOL)) {
                sb.append(decodedStrings[28]);
            }
            // A trailing space left by the last fragment is replaced with the closing ']' so the
            // list ends cleanly.
            final int last = sb.length() - 1;
            if (sb.charAt(last) == ' ') {
                sb.setCharAt(last, ']');
            }
            else {
                sb.append("");
            }
            summary = sb.toString();
        }
    }
    
    /**
     * Prints only ex.toString(), with no category header. EXCEPTION always prints, whatever the
     * flags say. A null exception is ignored.
     */
    public void out(final int category, final Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if (category == EXCEPTION || on(category)) {
                System.out.println(ex.toString());
                System.out.flush();
            }
        }
        catch (Exception ex2) {
            System.out.println(decodedStrings[0] + ex2.toString());
            enabledFlags = new BitSet(BIT_COUNT);
            updateSummary();
        }
    }
    
    /**
     * The category header and prefix go to System.out, but printStackTrace writes the trace to
     * System.err, so the flush covers only the header.
     */
    public void exception(final int category, final Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if (category == EXCEPTION || on(category)) {
                if (this.prefix != null) {
                    System.out.println(categoryNames[category] + this.prefix);
                }
                else {
                    System.out.println(categoryNames[category]);
                }
                ex.printStackTrace();
                System.out.flush();
            }
        }
        catch (Exception ex2) {
            System.out.println(decodedStrings[24] + ex2.toString());
            enabledFlags = new BitSet(BIT_COUNT);
            updateSummary();
        }
    }
    
    /**
     * Tokens are split on a delimiter set from the table and matched case-insensitively. Some
     * categories accept either of two spellings, and unknown tokens are skipped. One token resets
     * the set and another sets ALL, and both stop parsing, so later tokens are ignored. A null
     * configuration returns before the KDC default below is applied.
     */
    private static void parseConfig() {
        if (configString == null) {
            enabledFlags.set(OFF);
            return;
        }
        final StringTokenizer stringTokenizer = new StringTokenizer(configString, decodedStrings[16]);
        while (stringTokenizer.hasMoreTokens()) {
            final String nextToken = stringTokenizer.nextToken();
            if (nextToken.equalsIgnoreCase(decodedStrings[14])) {
                enabledFlags = new BitSet(BIT_COUNT);
                break;
            }
            if (nextToken.equalsIgnoreCase(decodedStrings[19])) {
                enabledFlags.set(ALL);
                break;
            }
            if (nextToken.equalsIgnoreCase(decodedStrings[1])) {
                enabledFlags.set(KDC);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[11])) {
                enabledFlags.set(CCACHE);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[9])) {
                enabledFlags.set(AS);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[13])) {
                enabledFlags.set(TGS);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[4])) {
                enabledFlags.set(CRYPTO);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[7]) || nextToken.equalsIgnoreCase(decodedStrings[17])) {
                enabledFlags.set(CONFIG);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[6])) {
                enabledFlags.set(KTAB);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[2]) || nextToken.equalsIgnoreCase(decodedStrings[8])) {
                enabledFlags.set(EXCEPTION);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[18])) {
                enabledFlags.set(RCACHE);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[5])) {
                enabledFlags.set(UTIL);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[20]) || nextToken.equalsIgnoreCase(decodedStrings[10])) {
                enabledFlags.set(TOOL);
            }
            else if (nextToken.equalsIgnoreCase(decodedStrings[15]) || nextToken.equalsIgnoreCase(decodedStrings[3]) || nextToken.equalsIgnoreCase("") || nextToken.equalsIgnoreCase(decodedStrings[12])) {
                // Print the usage text and terminate
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);
            }
        }
        // The KDC default also applies after the reset token, because that token leaves the set
        // empty. A configuration holding only that token therefore still enables KDC output.
        if (enabledFlags.isEmpty()) {
            enabledFlags.set(KDC);
        }
    }
    
    // Flips the first character of strings shorter than two characters
    private static char[] scramble(final String s) {
        // Arrays of two or more characters return unchanged from the first pass of the loop.
        final char[] charArray = s.toCharArray();
        int length;
        do {
            length = charArray.length;
            if (length >= 2) {
                return charArray;
            }
        } while (length == 0);
        // A one-character entry is altered here and then altered again by unscramble, so both XORs
        // apply to its only character.
        charArray[0] ^= 0x72;
        return charArray;
    }
    
    // XOR-decodes a string table entry with a five-character repeating key
    private static String unscramble(final char[] array) {
        // Key selection cycles with i % 5. For example, index 7 gives 7 % 5 = 2 and uses 98, and
        // index 10 wraps back to 111. The array is changed in place before it is turned into a
        // String.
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
        // Interning makes equal table entries share one String instance.
        return new String(array).intern();
    }
    
    static {
        // The string tables must be built before parseConfig and updateSummary run, because both
        // of them index into decodedStrings.
        decodedStrings = new String[] { unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")) };
        enabledFlags = new BitSet(BIT_COUNT);
        categoryNames = new String[] { unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")) };
        Krb5Debug.helpText = unscramble(scramble(""));
        try {
            // doPrivileged reads the configuration with this class's own permissions instead of
            // the caller's. The result may be null, which parseConfig treats as no configuration.
            configString = (String)AccessController.doPrivileged(new ReadDebugConfigAction());
            parseConfig();
            updateSummary();
        }
        catch (Exception ex) {
            // The fallback enables KDC output without rebuilding the summary, so toString reflects
            // whatever state summary had before the failure.
            System.err.println(unscramble(scramble("")) + ex.toString());
            enabledFlags.set(KDC);
            configString = null;
        }
    }
}
