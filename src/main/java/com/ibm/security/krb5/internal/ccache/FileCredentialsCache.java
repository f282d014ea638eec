/*
 * Keeps Kerberos credentials in a file. open and openDefault read an existing file through the
 * inherited load, while createAt and createDefault use store to write a new file holding only the
 * principal and then read it back. Paths come from canonicalizePath or resolveDefaultPath, the
 * latter drawing on the environment, user name and home directory through privileged actions. Each
 * factory records its chosen path in the shared defaultCachePath before using it. In memory,
 * addCredential keeps entries per server and realm, and write rewrites the whole file from that
 * list. The factories report failure by returning null rather than throwing.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

public class FileCredentialsCache extends CredentialsCache
    implements CredentialsCacheSpi {



  /**
   * The file this instance writes and deletes; set by open or store and, unlike defaultCachePath,
   * not changed by later factory calls.
   */
  private String cacheName; /* Path of this cache's file */
  /**
   * Eighteen text constants used in debug messages, as the default cache file name, as the prefix
   * getTgt tests server names against, and as the prefix destroy checks.
   */
  private static final String[] strings;
  // Decodes the obfuscated string table.
  static {
    // Each of the eighteen blocks repeats the same per-character loop with its own five XOR values
    // chosen by index modulo 5; for example, index 12 gives 12 % 5 = 2 and uses the third value.
    String[] tmpArray = new String[18];

    char enc = 0;
    int result = -1;
    char[] CharArray = null;
    char dec = 0;


    String zeroth = "";


    char[] CharArray_Zeroth = zeroth.toCharArray();

    for (enc = 0, result = CharArray_Zeroth.length; enc < result; enc++) {
      dec = CharArray_Zeroth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Zeroth[enc] = dec;
    }

    CharArray = CharArray_Zeroth;
    tmpArray[0] = new String(CharArray).intern();

    String first = "";


    char[] CharArray_First = first.toCharArray();

    for (enc = 0, result = CharArray_First.length; enc < result; enc++) {
      dec = CharArray_First[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_First[enc] = dec;
    }

    CharArray = CharArray_First;
    tmpArray[1] = new String(CharArray).intern();

    String second = "";


    char[] CharArray_Second = second.toCharArray();

    for (enc = 0, result = CharArray_Second.length; enc < result; enc++) {
      dec = CharArray_Second[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Second[enc] = dec;
    }

    CharArray = CharArray_Second;
    tmpArray[2] = new String(CharArray).intern();

    String third = "";


    char[] CharArray_Third = third.toCharArray();

    for (enc = 0, result = CharArray_Third.length; enc < result; enc++) {
      dec = CharArray_Third[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Third[enc] = dec;
    }

    CharArray = CharArray_Third;
    tmpArray[3] = new String(CharArray).intern();

    String fourth = "";


    char[] CharArray_Fourth = fourth.toCharArray();

    for (enc = 0, result = CharArray_Fourth.length; enc < result; enc++) {
      dec = CharArray_Fourth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Fourth[enc] = dec;
    }

    CharArray = CharArray_Fourth;
    tmpArray[4] = new String(CharArray).intern();

    String fifth = "";


    char[] CharArray_Fifth = fifth.toCharArray();

    for (enc = 0, result = CharArray_Fifth.length; enc < result; enc++) {
      dec = CharArray_Fifth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Fifth[enc] = dec;
    }

    CharArray = CharArray_Fifth;
    tmpArray[5] = new String(CharArray).intern();

    String sixth = "";


    char[] CharArray_Sixth = sixth.toCharArray();

    for (enc = 0, result = CharArray_Sixth.length; enc < result; enc++) {
      dec = CharArray_Sixth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Sixth[enc] = dec;
    }

    CharArray = CharArray_Sixth;
    tmpArray[6] = new String(CharArray).intern();

    String seventh = "";


    char[] CharArray_Seventh = seventh.toCharArray();

    for (enc = 0, result = CharArray_Seventh.length; enc < result; enc++) {
      dec = CharArray_Seventh[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Seventh[enc] = dec;
    }

    CharArray = CharArray_Seventh;
    tmpArray[7] = new String(CharArray).intern();

    String eighth = "";


    char[] CharArray_Eighth = eighth.toCharArray();

    for (enc = 0, result = CharArray_Eighth.length; enc < result; enc++) {
      dec = CharArray_Eighth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Eighth[enc] = dec;
    }

    CharArray = CharArray_Eighth;
    tmpArray[8] = new String(CharArray).intern();

    String nineth = "";


    char[] CharArray_Nineth = nineth.toCharArray();

    for (enc = 0, result = CharArray_Nineth.length; enc < result; enc++) {
      dec = CharArray_Nineth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Nineth[enc] = dec;
    }

    CharArray = CharArray_Nineth;
    tmpArray[9] = new String(CharArray).intern();

    String tenth = "";


    char[] CharArray_Tenth = tenth.toCharArray();

    for (enc = 0, result = CharArray_Tenth.length; enc < result; enc++) {
      dec = CharArray_Tenth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Tenth[enc] = dec;
    }

    CharArray = CharArray_Tenth;
    tmpArray[10] = new String(CharArray).intern();

    String eleventh = "";


    char[] CharArray_Eleventh = eleventh.toCharArray();

    for (enc = 0, result = CharArray_Eleventh.length; enc < result; enc++) {
      dec = CharArray_Eleventh[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Eleventh[enc] = dec;
    }

    CharArray = CharArray_Eleventh;
    tmpArray[11] = new String(CharArray).intern();

    String twelveth = "";


    char[] CharArray_Twelveth = twelveth.toCharArray();

    for (enc = 0, result = CharArray_Twelveth.length; enc < result; enc++) {
      dec = CharArray_Twelveth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Twelveth[enc] = dec;
    }

    CharArray = CharArray_Twelveth;
    tmpArray[12] = new String(CharArray).intern();

    String thirteenth = "";


    char[] CharArray_Thirteenth = thirteenth.toCharArray();

    for (enc = 0, result = CharArray_Thirteenth.length; enc < result; enc++) {
      dec = CharArray_Thirteenth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Thirteenth[enc] = dec;
    }

    CharArray = CharArray_Thirteenth;
    tmpArray[13] = new String(CharArray).intern();

    String fourteenth = "";


    char[] CharArray_Fourteenth = fourteenth.toCharArray();

    for (enc = 0, result = CharArray_Fourteenth.length; enc < result; enc++) {
      dec = CharArray_Fourteenth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Fourteenth[enc] = dec;
    }

    CharArray = CharArray_Fourteenth;
    tmpArray[14] = new String(CharArray).intern();

    String fifteenth = "";


    char[] CharArray_Fifteenth = fifteenth.toCharArray();

    for (enc = 0, result = CharArray_Fifteenth.length; enc < result; enc++) {
      dec = CharArray_Fifteenth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Fifteenth[enc] = dec;
    }

    CharArray = CharArray_Fifteenth;
    tmpArray[15] = new String(CharArray).intern();

    String sixteenth = "";


    char[] CharArray_Sixteenth = sixteenth.toCharArray();

    for (enc = 0, result = CharArray_Sixteenth.length; enc < result; enc++) {
      dec = CharArray_Sixteenth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Sixteenth[enc] = dec;
    }

    CharArray = CharArray_Sixteenth;
    tmpArray[16] = new String(CharArray).intern();

    String seventeenth = "";


    char[] CharArray_Seventeenth = seventeenth.toCharArray();

    for (enc = 0, result = CharArray_Seventeenth.length; enc < result; enc++) {
      dec = CharArray_Seventeenth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x20);
          break;
        case 1:
          dec = (char) (dec ^ 0x5D);
          break;
        case 2:
          dec = (char) (dec ^ 0x7D);
          break;
        case 3:
          dec = (char) (dec ^ 0x35);
          break;
        default:
          dec = (char) (dec ^ 0x12);
      }
      CharArray_Seventeenth[enc] = dec;
    }

    CharArray = CharArray_Seventeenth;
    tmpArray[17] = new String(CharArray).intern();

    // strings is final, so it is assigned once, after every slot is filled.
    strings = tmpArray;
  }




  /**
   * A non-null cachePrincipal is set before load, so load rejects a file written for a different
   * principal. Any IOException or KrbException while opening or reading is caught and turned into
   * null; it is printed only when CCACHE debugging is on.
   */
  public static FileCredentialsCache open(PrincipalName cachePrincipal, String fileName) {
    String name = fileName; //Path of actual cache
    FileCredentialsCache f = new FileCredentialsCache();

    try {
      /* Without a file name, the default cache path is used */
      if (name == null) {
        // The shared static is updated here, so getDefaultPath reflects this call even when the
        // open later returns null.
        CredentialsCache.defaultCachePath = FileCredentialsCache.resolveDefaultPath();
        if (Krb5Debug.on( Krb5Debug.CCACHE)) {
          new Krb5Debug( strings[15]
              + Thread.currentThread().getName() + strings[14])
              .out( Krb5Debug.CCACHE, strings[16]
              + CredentialsCache.defaultCachePath);
        }
      }
      else
        CredentialsCache.defaultCachePath = FileCredentialsCache.canonicalizePath(name);
      // canonicalizePath returns null when the parent directory is missing. That case, and a path
      // where no file exists, both return null before any stream is opened.
      if ( FileCredentialsCache.defaultCachePath == null ||
          !new File( FileCredentialsCache.defaultCachePath).exists())
        return null;
      f.cacheName = CredentialsCache.defaultCachePath;
      if (cachePrincipal != null)
        f.clientPrincipal = cachePrincipal;
      // The stream is closed in finally, so a failed load does not leave the file open.
      CCacheInputStream ccacheIS = new CCacheInputStream( new FileInputStream(CredentialsCache.defaultCachePath));
      try {
        f.load(ccacheIS);
      } finally {
        ccacheIS.close();
      }
      return f;
    }
    catch (IOException e) {
      if (Krb5Debug.on( Krb5Debug.CCACHE))
        System.out.println(e);
    }
    catch (KrbException ke) {
      if (Krb5Debug.on( Krb5Debug.CCACHE))
        System.out.println(ke);
    }
    return null;
  }

  /**
   * With no principal, the principal comes from the file.
   */
  public static FileCredentialsCache openDefault() {
    return open(null, null);
  }


  /**
   * Returns null when canonicalizePath rejects fileName or store fails. Failures are not logged,
   * unlike in open.
   */
  static FileCredentialsCache createAt(PrincipalName principal, String fileName) {
    try {
      FileCredentialsCache f = new FileCredentialsCache();

      CredentialsCache.defaultCachePath = FileCredentialsCache.canonicalizePath(fileName);
      if (CredentialsCache.defaultCachePath == null)
        return null;

      f.store(principal,CredentialsCache.defaultCachePath);
      return f;
    }
    catch (IOException e) {}
    catch (KrbException ke) {}
    return null;
  }



  /**
   * resolveDefaultPath always returns a non-null string, because its fallback builds one from the
   * home directory, so store receives a path here without a null check.
   */
  static FileCredentialsCache createDefault(PrincipalName principal) {
    try {
      FileCredentialsCache f = new FileCredentialsCache();

      CredentialsCache.defaultCachePath = FileCredentialsCache.resolveDefaultPath();
      f.store(principal,CredentialsCache.defaultCachePath);
      return f;
    }
    catch (IOException e) {}
    catch (KrbException ke) {}
    return null;
  }



  /**
   * File.exists is also true for a directory of that name.
   */
  boolean fileExists(String name) {
    if ( new File(name).exists())
      return true;
    else
      return false;
  }



  /**
   * Writes a file holding only the principal and then reads it back through load, so version,
   * header, principal and credential list match what is on disk.
   */
  synchronized void store(PrincipalName princ, String name)
      throws IOException, KrbException {
    // Setting clientPrincipal first means load compares the principal read back against princ.
    // When princ is null, load adopts the principal from the file instead.
    clientPrincipal = princ;
    cacheName = name;
    version = 0x503;
    // FileOutputStream truncates an existing file, so any credentials already stored at name are
    // lost.
    CCacheOutputStream ccacheOS = new CCacheOutputStream( new FileOutputStream(name), version);
    try {
      ccacheOS.writePrincipal(clientPrincipal);
    } finally {
      ccacheOS.close();
    }
    CCacheInputStream ccacheIS = new CCacheInputStream( new FileInputStream(name));
    try {
      load(ccacheIS);
    } finally {
      ccacheIS.close();
    }
  }

  /**
   * Scans from the last entry back, so removing element i never shifts entries still to be
   * visited. Each entry whose server name parts and realm match cred's, ignoring case, is replaced
   * when cred's end time is equal or later. For example, a stored end of 1000 and a new end of
   * 2000 removes the old entry and appends cred. A stored end of 3000 and a new end of 2000 leaves
   * the list unchanged.
   */
  @Override
  public void addCredential(Credential cred) {
    // With nothing to compare against, cred is appended directly.
    if (credentials.isEmpty())
        credentials.addElement(cred);
    else {
      boolean found = false;
      Credential existingCred = null;
      for (int i = credentials.size() - 1; i >= 0; i--) {
        existingCred = credentials.elementAt(i);
        if (namesMatch(cred.server.getNameStrings(),
                       existingCred.server.getNameStrings())
            && cred.server.getRealmString().equalsIgnoreCase(
                existingCred.server.getRealmString())) {
          found = true;
          if (cred.endTime.getTime() >= existingCred.endTime.getTime()) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
              new Krb5Debug( strings[4]
                  + Thread.currentThread().getName() + strings[6])
                  .out( Krb5Debug.CCACHE, strings[7]);
            }
            credentials.removeElementAt(i);
            // This guard stops cred from being appended twice when several stored entries for the
            // same server are replaced in one scan.
            if (!credentials.contains(cred))
              credentials.addElement(cred);
          }
        }
      }
      // found is also true when cred lost on end time, so a cred rejected in the loop is not
      // appended here.
      if (!found) {
        if (Krb5Debug.on( Krb5Debug.CCACHE)) {
          new Krb5Debug( strings[5]
              + Thread.currentThread().getName() + strings[8])
              .out( Krb5Debug.CCACHE, strings[9]);

        }
        credentials.addElement(cred);
      }
    }
  }

  @Override
  public PrincipalName getPrincipal() {
    return clientPrincipal;
  }

  /**
   * Rewrites the file at cacheName from scratch with the version set by the last load or store:
   * the principal first, then each credential in list order. If the list is empty, getCredentials
   * returns null and only the principal is written.
   */
  @Override
  public synchronized void write()
      throws IOException, Asn1Exception {
    CCacheOutputStream ccacheOS = new CCacheOutputStream( new FileOutputStream(cacheName), version);
    ccacheOS.writePrincipal(clientPrincipal);

    Credential[] creds = null;
    if ( (creds = getCredentials()) != null) {
      try {
        for (int i = 0; i < creds.length; i++)
          ccacheOS.writeCredential(creds[i]);
      }
      catch (IOException e) {
        // Closes the stream before rethrowing, so a failed credential write does not leave the
        // file handle open.
        ccacheOS.close();
        throw e;
      }
    }
    ccacheOS.close();
  }

  /**
   * Two arrays match only when they have the same length and each pair of parts is equal ignoring
   * case. For example, {"a","B"} and {"A","b"} match, but {"a"} and {"a","b"} do not.
   */
  boolean namesMatch(String[] names1, String[] names2) {
    if (names1.length != names2.length) {
      return false;
    }
    else {
      for (int i = 0; i < names1.length; i++) {
        if (!(names1[i].equalsIgnoreCase(names2[i])))
          return false;
      }
    }
    return true;
  }

  /**
   * Returns a snapshot array of the list, whose Credential objects are the same ones the cache
   * holds, so later adds do not show in it. An empty list gives null.
   */
  @Override
  public Credential[] getCredentials() {
    if (credentials.isEmpty())
      return null;
    else {
      final Credential[] credsArray = new Credential[credentials.size()];
      for (int i = 0; i < credentials.size(); i++)
        credsArray[i] = credentials.elementAt(i);
      return credsArray;
    }
  }

  /**
   * Returns the first credential in list order whose server matches and whose flags match options.
   * Null options fall back to the server-only lookup.
   */
  @Override
  public Credential getCredentialFor(LoginOptions options, PrincipalName server) {
    if (options == null)
      return getCredentialFor(server);
    else {
      Credential[] creds = null;
      if ( (creds = getCredentials()) != null) {
        for (int i = 0; i < creds.length; i++) {
          if (server.match(creds[i].server) &&
              creds[i].flags.match(options))
            return creds[i];
        }
      }
    }
    return null;
  }

  /**
   * Returns the first match in list order, or null when nothing matches or the cache is empty.
   */
  @Override
  public Credential getCredentialFor(PrincipalName server) {
    Credential[] creds = null;

    if ( (creds = getCredentials()) != null) {
      for (int i = 0; i < creds.length; i++) {
        if (server.match(creds[i].server))
          return creds[i];
      }
    }
    return null;
  }

  /**
   * Scans from the end, so the most recently appended credential that qualifies is returned. A
   * credential qualifies when its server name string starts with strings[17] and its second name
   * part equals its realm. The second part is read only after the prefix test passes.
   */
  @Override
  public Credential getTgt() {
    Credential[] creds = null;

    if ( (creds = getCredentials()) != null) {
      for (int i = creds.length - 1; i >= 0; i--) {
        if (creds[i].server.toString().startsWith( strings[17])
            && creds[i].server.getNameStrings()[1].equals(
                creds[i].server.getRealm().toString())) {
              return creds[i];
            }
      }
    }
    return null;
  }

  /**
   * Clears the in-memory list and principal first. The file at cacheName is then deleted only if
   * it exists and the value from ClearCacheAction starts with strings[12]; otherwise the file
   * stays on disk.
   */
  @Override
  public void destroy() {
    credentials = null;
    clientPrincipal = null;
    // doPrivileged runs the action with this code's own permissions rather than those of its
    // callers.
    String tmpCache = (String)
        AccessController.doPrivileged(new ClearCacheAction(this));
    if (tmpCache != null && tmpCache.startsWith( strings[12])) {
      File file = new File(cacheName);
      if (file.exists()) {
        file.delete();
        if (Krb5Debug.on( Krb5Debug.CCACHE)) {
          new Krb5Debug( strings[11]
              + Thread.currentThread().getName() + strings[10])
              .out( Krb5Debug.CCACHE, strings[13]
              + cacheName);
        }
      }
    }
  }

  // The returned path may refer to a a non-existent file.
  public static String resolveDefaultPath() {
    // The path from EnvCacheNameAction is used when it canonicalizes. Otherwise the path is the
    // home directory, or DefaultHomeAction's directory when that is null, joined with strings[2]
    // and, when known, the user name.
    String cacheFileName = strings[2];
    String name = (String) AccessController.doPrivileged(new EnvCacheNameAction());
    // A configured name that canonicalizePath rejects falls through to the home-directory path
    // without any message.
    if (name != null) {
      name = canonicalizePath(name);
    }

    if (name == null) {
      final String user = (String) AccessController.doPrivileged(new UserNameAction());

      String dir = (String) AccessController.doPrivileged(new HomeDirAction());
      if (dir == null)
        dir = (String) AccessController.doPrivileged(new DefaultHomeAction());
      if (user != null)
        name = dir + File.separator + cacheFileName + "" + user;
      else
        name = dir + File.separator + cacheFileName;
    }

    // The chosen path is logged only when CCACHE debugging is on.
    if (Krb5Debug.on( Krb5Debug.CCACHE)) {
      new Krb5Debug( strings[3]
          + Thread.currentThread().getName() + strings[1])
          .out( Krb5Debug.CCACHE, strings[0]
          + name);
    }
    return name;
  }

  /**
   * Returns null for a null path, when canonicalization throws IOException, or when the file does
   * not exist and its parent is not a directory. A file not yet created is accepted as long as its
   * directory exists, which lets createAt write to a new file in an existing directory.
   */
  static String canonicalizePath(String path) {
    if (path == null) return null;
    String newPath = null;
    try {
      newPath = new File(path).getCanonicalPath();
      if (!new File(newPath).exists() &&
          !new File(new File(newPath).getParent()).isDirectory()) {
        newPath = null;
      }
    } catch (IOException e) {
      // if the canonical path cannot be resolved, leave newPath null
      newPath = null;
    }
    return newPath;}


}
