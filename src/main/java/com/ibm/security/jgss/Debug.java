package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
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
  private final int optionBits = 12;
  private BitSet options;
  private HexDumpEncoder hexEncoder;
  private static String debugProperty;
  private static String debugFilter;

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

  public Debug()
  {
    this.options = new BitSet(12);
    this.hexEncoder = new HexDumpEncoder();
    try {
      loadOptions();
    } catch (Exception e) {
      System.out.println(strings[37] + e.toString());
      this.options = new BitSet(12);
    }
  }

  public Debug(BitSet debugOptions)
  {
    this.options = new BitSet(12);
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
      new BitSet(12);
    }
  }

  public void out(int category, String message)
  {
    String threadName = Thread.currentThread().getName();
    if ((category != 1) && (category != 2)) {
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
        this.options = new BitSet(12);
      }
    }
  }

  public void out(int category, byte[] bytes)
  {
    String threadName = Thread.currentThread().getName();
    if ((category != 1) && (category != 2)) {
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
        this.options = new BitSet(12);
      }
    }
  }

  void outBytesLabeled(int category, byte[] bytes, String label)
  {
    out(category, label);
    out(category, bytes);
  }

  public boolean on()
  {
    return (this.options.get(1)) ||
      (this.options.get(3)) ||
      (this.options.get(4)) ||
      (this.options.get(5)) ||
      (this.options.get(6)) ||
      (this.options.get(7)) ||
      (this.options.get(8)) ||
      (this.options.get(9)) ||
      (this.options.get(10)) ||
      (this.options.get(11));
  }

  public boolean on(int setting) {
    return (this.options.get(setting)) || (this.options.get(1));
  }

  public void set(int option)
  {
    if (option == 2) {
      this.options = new BitSet(12);
    } else
      this.options.set(option);
  }

  public void unset(int option) {
    if (option == 2) return;
    if (option == 1) {
      this.options = new BitSet(12);
    } else {
      this.options.clear(option);
    }
  }

  @Override
  public String toString() {
    String str = getClass().getName() + "";

    if (this.options.get(1)) {
      PropertyResource pr = PropertyResource.getGeneralInstance();
      str = str + pr.getString(strings[7]) + "";
    }
    else if (!on()) {
      PropertyResource pr = PropertyResource.getGeneralInstance();
      str = str + pr.getString(strings[8]) + "";
    }
    else {
      if (this.options.get(3)) {
        str = str + strings[5];
      }
      if (this.options.get(4)) {
        str = str + strings[2];
      }
      if (this.options.get(5)) {
        str = str + strings[9];
      }
      if (this.options.get(6)) {
        str = str + strings[3];
      }
      if (this.options.get(7)) {
        str = str + strings[11];
      }
      if (this.options.get(8)) {
        str = str + strings[6];
      }
      if (this.options.get(9)) {
        str = str + strings[10];
      }
      if (this.options.get(10)) {
        str = str + strings[12];
      }
      if (this.options.get(11)) {
        str = str + strings[4];
      }
      str = str + "";
    }

    return str;
  }

  private void loadOptions() {
    if (debugProperty == null) {
      this.options.set(3);
      return;
    }

    StringTokenizer st = new StringTokenizer(debugProperty, strings[15]);

    String tok = null;
    while (st.hasMoreTokens()) {
      tok = st.nextToken();
      if (tok.equalsIgnoreCase(strings[20])) {
        this.options = new BitSet(12);
        return;
      }
      if (tok.equalsIgnoreCase(strings[19])) {
        this.options.set(1);
        return;
      }

      if ((tok.equalsIgnoreCase(strings[22])) ||
        (tok.equalsIgnoreCase(strings[36]))) {
        this.options.set(3);
      }
      else if ((tok.equalsIgnoreCase(strings[29])) || (tok
        .equalsIgnoreCase(strings[30]))) {
        this.options.set(4);
      }
      else if (tok.equalsIgnoreCase(strings[25])) {
        this.options.set(9);
      }
      else if (tok.equalsIgnoreCase(strings[27])) {
        this.options.set(7);
      }
      else if ((tok.equalsIgnoreCase(strings[17])) || (tok
        .equalsIgnoreCase(strings[34]))) {
        this.options.set(6); }
      else if ((tok.equalsIgnoreCase(strings[23])) || (tok
        .equalsIgnoreCase(strings[26]))) {
        this.options.set(10);
      }
      else if ((tok.equalsIgnoreCase(strings[31])) || (tok
        .equalsIgnoreCase(strings[32])) || (tok
        .equalsIgnoreCase(strings[16])) || (tok
        .equalsIgnoreCase(strings[35]))) {
        this.options.set(8);
      }
      else if ((tok.equalsIgnoreCase(strings[21])) || (tok
        .equalsIgnoreCase(strings[24])) || (tok
        .equalsIgnoreCase(strings[14])) || (tok
        .equalsIgnoreCase(strings[28])))
      {
        this.options.set(5); }
      else if (tok.equalsIgnoreCase(strings[18])) {
        this.options.set(11);
      }
      else if (tok.equalsIgnoreCase(strings[33])) {
        System.out.println(debugFilter);
        System.out.flush();
        System.exit(1);
      }

    }

    if (this.options.isEmpty()) {
      this.options.set(3);
    }
  }

  private static String versionOf(String v) {
    String version = strings[38];
    try {
      String versionString = Class.forName(v).getPackage()
        .getImplementationVersion();
      version = versionString.substring(versionString
        .indexOf("") + 1);
    } catch (Exception e) {}
    return version;
  }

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
    debugFilter = fromXorChars(toXorChars(""));
    if (fromXorChars(toXorChars("")).equalsIgnoreCase(debugProperty)) {
      PrintStream ps = System.out;
      StringBuilder sb = new StringBuilder();

      ps.println(
        sb.append(fromXorChars(toXorChars("")))
          .append(versionOf(fromXorChars(toXorChars("")))).toString());
    }
  }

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
    return new String(chars).intern();
  }
}
