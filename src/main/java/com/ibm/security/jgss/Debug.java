/*
 * Controls category-filtered diagnostic output for the JGSS layer, keeping one BitSet of enabled
 * options per instance. A static block reads a property string once under
 * AccessController.doPrivileged, and loadOptions turns its tokens into category bits unless a
 * caller passes its own BitSet. The out methods check on(category) before printing a text line or
 * a hex dump to standard output, prefixed by the category label. Any failure while printing
 * replaces the options with an empty set, so later output stops; set and unset treat OPTS_OFF and
 * OPTS_ALL as special cases.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
  /**
   * Option numbers are BitSet indices and also indices into categoryLabels; OPTS_ALL enables every
   * category through on(int).
   */
  public static final int OPTS_ALL = 1;
  public static final int OPTS_OFF = 2;
  public static final int OPTS_CAT_APPLICATION = 3;
  public static final int OPTS_CAT_CONTEXT = 4;
  public static final int OPTS_CAT_CREDENTIAL = 5;
  public static final int OPTS_CAT_MARSHAL = 6;
  public static final int OPTS_CAT_MIC = 7;
  public static final int OPTS_CAT_PROVIDER = 8;
  public static final int OPTS_CAT_WRAP = 9;
  public static final int OPTS_CAT_UNMARSHAL = 10;
  public static final int OPTS_CAT_QOP = 11;
  /**
   * Only an initial capacity: BitSet grows on demand, and indices 0 through 11 line up with the
   * twelve categoryLabels entries.
   */
  private final int optionBits = 12;
  /**
   * Replaced by a new empty BitSet rather than cleared on every reset, so a set supplied to the
   * second constructor stays shared with its caller only until then.
   */
  private BitSet options;
  private HexDumpEncoder hexEncoder;
  /**
   * Assigned once by the second static block and left null when the privileged lookup throws,
   * which makes loadOptions fall back to application-only output.
   */
  private static String debugProperty;
  private static String helpText;

  private static final String[] categoryLabels;
  private static final String[] strings;

  // The string constants are stored encoded and decoded when the class loads.
  static {
    strings = new String[] {
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))
    };
    categoryLabels = new String[] {
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))
    };
  }

  /**
   * If parsing throws, a message is printed and the options fall back to an empty set, so this
   * instance prints nothing.
   */
  public Debug()
  {
    this.options = new BitSet(optionBits);
    this.hexEncoder = new HexDumpEncoder();
    try {
      loadOptions();
    } catch (Exception e) {
      System.out.println(strings[37] + e.toString());
      this.options = new BitSet(optionBits);
    }
  }

  /**
   * A non-null BitSet is stored without copying, so later set and unset calls change the caller's
   * object; null falls back to loadOptions.
   */
  public Debug(BitSet debugOptions)
  {
    this.options = new BitSet(optionBits);
    this.hexEncoder = new HexDumpEncoder();
    try {
      if (debugOptions != null) {
        this.options = debugOptions;
      }
      else {
        loadOptions();
      }
    } catch (Exception e) {
      System.out.println(strings[0] + e.toString());
      new BitSet(optionBits);
    }
  }

  /**
   * OPTS_ALL and OPTS_OFF are not printable categories and are ignored. The thread name is added
   * only when the message does not already contain it: on thread "main", the message "main: init"
   * gets an empty field in its place.
   */
  public void out(int category, String message)
  {
    String threadName = Thread.currentThread().getName();
    if ((category != OPTS_ALL) && (category != OPTS_OFF)) {
      try {
        if (!on(category)) {
          return;
        }

        System.out.println(categoryLabels[category] + " " + (message
          .indexOf(threadName) >= 0 ? "" : threadName) + " " + message);
        System.out.flush();
      } catch (Exception e) {
        System.out.println(strings[1] + e
          .toString());
        this.options = new BitSet(optionBits);
      }
    }
  }

  /**
   * Unlike the text overload, the thread name is always printed, a null array prints the label
   * with a fixed suffix instead of a dump, and any Throwable silently disables all output.
   */
  public void out(int category, byte[] bytes)
  {
    String threadName = Thread.currentThread().getName();
    if ((category != OPTS_ALL) && (category != OPTS_OFF)) {
      try {
        if (!on(category))
          return;
        if (bytes == null) {
          System.out.println(
            categoryLabels[category] + strings[13]);

          System.out.flush();
          return;
        }
        String hexDump = this.hexEncoder.encodeBuffer(bytes);
        System.out.println(categoryLabels[category] + " " + threadName + " " + hexDump);

        System.out.flush();
      }
      catch (Throwable e) {
        this.options = new BitSet(optionBits);
      }
    }
  }

  /**
   * Two separate lines, each checked against on(category) independently.
   */
  void outBytesLabeled(int category, byte[] bytes, String label)
  {
    out(category, label);
    out(category, bytes);
  }

  /**
   * True when bit OPTS_ALL or any bit from OPTS_CAT_APPLICATION through OPTS_CAT_QOP is set; bits
   * 0 and OPTS_OFF are not consulted.
   */
  public boolean on()
  {
    return (this.options.get(OPTS_ALL)) ||
      (this.options.get(OPTS_CAT_APPLICATION)) ||
      (this.options.get(OPTS_CAT_CONTEXT)) ||
      (this.options.get(OPTS_CAT_CREDENTIAL)) ||
      (this.options.get(OPTS_CAT_MARSHAL)) ||
      (this.options.get(OPTS_CAT_MIC)) ||
      (this.options.get(OPTS_CAT_PROVIDER)) ||
      (this.options.get(OPTS_CAT_WRAP)) ||
      (this.options.get(OPTS_CAT_UNMARSHAL)) ||
      (this.options.get(OPTS_CAT_QOP));
  }

  /**
   * OPTS_ALL overrides the individual bits: with only bit 1 set, on(OPTS_CAT_MIC) is true.
   */
  public boolean on(int setting) {
    return (this.options.get(setting)) || (this.options.get(OPTS_ALL));
  }

  /**
   * OPTS_OFF empties the set instead of being stored; every other value, OPTS_ALL included, just
   * sets that bit, and a negative value makes BitSet.set throw IndexOutOfBoundsException.
   */
  public void set(int option)
  {
    if (option == OPTS_OFF) {
      this.options = new BitSet(optionBits);
    } else
      this.options.set(option);
  }

  /**
   * unset(OPTS_OFF) does nothing, while unset(OPTS_ALL) clears every category, not only the ALL
   * bit.
   */
  public void unset(int option) {
    if (option == OPTS_OFF) return;
    if (option == OPTS_ALL) {
      this.options = new BitSet(optionBits);
    } else {
      this.options.clear(option);
    }
  }

  @Override
  public String toString() {
    String str = getClass().getName() + "";

    if (this.options.get(OPTS_ALL)) {
      PropertyResource pr = PropertyResource.getGeneralInstance();
      str = str + pr.getString(strings[7]) + "";
    }
    else if (!on()) {
      PropertyResource pr = PropertyResource.getGeneralInstance();
      str = str + pr.getString(strings[8]) + "";
    }
    else {
      if (this.options.get(OPTS_CAT_APPLICATION)) {
        str = str + strings[5];
      }
      if (this.options.get(OPTS_CAT_CONTEXT)) {
        str = str + strings[2];
      }
      if (this.options.get(OPTS_CAT_CREDENTIAL)) {
        str = str + strings[9];
      }
      if (this.options.get(OPTS_CAT_MARSHAL)) {
        str = str + strings[3];
      }
      if (this.options.get(OPTS_CAT_MIC)) {
        str = str + strings[11];
      }
      if (this.options.get(OPTS_CAT_PROVIDER)) {
        str = str + strings[6];
      }
      if (this.options.get(OPTS_CAT_WRAP)) {
        str = str + strings[10];
      }
      if (this.options.get(OPTS_CAT_UNMARSHAL)) {
        str = str + strings[12];
      }
      if (this.options.get(OPTS_CAT_QOP)) {
        str = str + strings[4];
      }
      str = str + "";
    }

    return str;
  }

  /**
   * Tokens match case-insensitively, several spellings can map to one category, and unknown tokens
   * are ignored. Off and all tokens return at once, skipping later tokens and the empty check
   * below, so off yields no output while a list with no recognised token still yields application
   * output.
   */
  private void loadOptions() {
    if (debugProperty == null) {
      this.options.set(OPTS_CAT_APPLICATION);
      return;
    }

    StringTokenizer st = new StringTokenizer(debugProperty, strings[15]);

    String tok = null;
    while (st.hasMoreTokens()) {
      tok = st.nextToken();
      if (tok.equalsIgnoreCase(strings[20])) {
        this.options = new BitSet(optionBits);
        return;
      }
      if (tok.equalsIgnoreCase(strings[19])) {
        this.options.set(OPTS_ALL);
        return;
      }

      if ((tok.equalsIgnoreCase(strings[22])) ||
        (tok.equalsIgnoreCase(strings[36]))) {
        this.options.set(OPTS_CAT_APPLICATION);
      }
      else if ((tok.equalsIgnoreCase(strings[29])) || (tok
        .equalsIgnoreCase(strings[30]))) {
        this.options.set(OPTS_CAT_CONTEXT);
      }
      else if (tok.equalsIgnoreCase(strings[25])) {
        this.options.set(OPTS_CAT_WRAP);
      }
      else if (tok.equalsIgnoreCase(strings[27])) {
        this.options.set(OPTS_CAT_MIC);
      }
      else if ((tok.equalsIgnoreCase(strings[17])) || (tok
        .equalsIgnoreCase(strings[34]))) {
        this.options.set(OPTS_CAT_MARSHAL); }
      else if ((tok.equalsIgnoreCase(strings[23])) || (tok
        .equalsIgnoreCase(strings[26]))) {
        this.options.set(OPTS_CAT_UNMARSHAL);
      }
      else if ((tok.equalsIgnoreCase(strings[31])) || (tok
        .equalsIgnoreCase(strings[32])) || (tok
        .equalsIgnoreCase(strings[16])) || (tok
        .equalsIgnoreCase(strings[35]))) {
        this.options.set(OPTS_CAT_PROVIDER);
      }
      else if ((tok.equalsIgnoreCase(strings[21])) || (tok
        .equalsIgnoreCase(strings[24])) || (tok
        .equalsIgnoreCase(strings[14])) || (tok
        .equalsIgnoreCase(strings[28])))
      {
        this.options.set(OPTS_CAT_CREDENTIAL); }
      else if (tok.equalsIgnoreCase(strings[18])) {
        this.options.set(OPTS_CAT_QOP);
      }
      else if (tok.equalsIgnoreCase(strings[33])) {
        // Prints helpText and ends the whole JVM with status 1, even though this runs inside a
        // constructor.
        System.out.println(helpText);
        System.out.flush();
        System.exit(1);
      }

    }

    // Gives a property with no recognised category the same result as a missing property.
    if (this.options.isEmpty()) {
      this.options.set(OPTS_CAT_APPLICATION);
    }
  }

  /**
   * Keeps the default string when the class cannot be loaded or has no package or implementation
   * version, because the catch swallows ClassNotFoundException and NullPointerException alike.
   */
  private static String versionOf(String className) {
    String version = strings[38];
    try {
      String versionString = Class.forName(className).getPackage()
        .getImplementationVersion();
      version = versionString.substring(versionString
        .indexOf("") + 1);
    } catch (Exception e) {}
    return version;
  }

  /**
   * Runs after the first static block in textual order, so strings is filled before versionOf
   * reads it. A lookup failure is reported on standard error and leaves debugProperty null.
   */
  static
  {
    try
    {
      debugProperty = (String)AccessController.doPrivileged(new DebugPropertyAction());
    }
    catch (Exception e) {
      System.err.println(fromXorChars(toXorChars("")) + e.toString());

      debugProperty = null;
    }
    helpText = fromXorChars(toXorChars(""));
    // equalsIgnoreCase(null) returns false, so no version line is printed when the property is
    // missing.
    if (fromXorChars(toXorChars("")).equalsIgnoreCase(debugProperty)) {
      System.out.println(fromXorChars(toXorChars(""))
        + versionOf(fromXorChars(toXorChars(""))));
    }
  }

  /**
   * Arrays of two or more characters come back unchanged; a one-character array has that character
   * XORed with 0x74 in place.
   */
  private static char[] toXorChars(String s)
  {
    char[] chars = s.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x74;
    return chars;
  }

  /**
   * XORs each character in place with one of five keys chosen by position modulo 5, so the keys
   * repeat every five characters.
   */
  private static String fromXorChars(char[] chars) {
    int j = 0;
    int key;
    do {
      switch (j % 5) {
      case 0:  key = 45; break;
      case 1:  key = 80; break;
      case 2:  key = 98; break;
      case 3:  key = 72; break;
      default:
        key = 116;
      }

      chars[j] = ((char)(chars[j] ^ key));
      j++;
    } while (j < chars.length);
    // Interning returns the canonical instance, so equal constants share one String object.
    return new String(chars).intern();
  }
}
