/*
 * Defines the shared base for Kerberos credential caches and the static factories that choose a
 * concrete cache. Calls that take a name or principal go to FileCredentialsCache, and a call that
 * takes an InputStream goes to StreamCredentialsCache. When a factory receives a name, it compares
 * the name's first five characters with an entry of the strings table, ignoring case, and on a
 * match passes on only the rest of the name. The file-based factories store the path they resolve
 * in the static defaultCachePath, which getDefaultPath later returns. Subclasses fill a cache
 * through load, which reads the version, an optional header, the principal and then the
 * credentials, in that order.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class CredentialsCache {


  /**
   * Nine text constants built once when the class loads. They are used as name prefixes and as
   * parts of debug and error messages, and slot i is filled only by the i-th block of the static
   * initializer.
   */
  private static final String[] strings;
  // Decodes the obfuscated string table.
  static {
    // Each of the nine blocks below runs the same loop. Every char is XORed with one of five
    // values, chosen by its index modulo 5, so the pattern repeats every five characters; for
    // example, index 7 gives 7 % 5 = 2 and takes the third value.
    String[] tmpArray = new String[9];

    // enc and result are shared by all blocks, but each for header resets them, so no block
    // depends on the counter left by the block before it.
    char enc = 0;
    int result = -1;
    char[] CharArray = null;
    char dec = 0;


    String first = "";


    char[] CharArray_First = first.toCharArray();

    for (enc = 0, result = CharArray_First.length; enc < result; enc++) {
      dec = CharArray_First[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x68);
          break;
        case 1:
          dec = (char) (dec ^ 0x59);
          break;
        case 2:
          dec = (char) (dec ^ 0x49);
          break;
        case 3:
          dec = (char) (dec ^ 0x7A);
          break;
        default:
          dec = (char) (dec ^ 0x4F);
      }
      CharArray_First[enc] = dec;
    }

    CharArray = CharArray_First;
    // intern makes each entry the JVM-wide canonical instance of its text.
    tmpArray[0] = new String(CharArray).intern();

    String second = "";


    char[] CharArray_Second = second.toCharArray();

    for (enc = 0, result = CharArray_Second.length; enc < result; enc++) {
      dec = CharArray_Second[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x68);
          break;
        case 1:
          dec = (char) (dec ^ 0x59);
          break;
        case 2:
          dec = (char) (dec ^ 0x49);
          break;
        case 3:
          dec = (char) (dec ^ 0x7A);
          break;
        default:
          dec = (char) (dec ^ 0x4F);
      }
      CharArray_Second[enc] = dec;
    }

    CharArray = CharArray_Second;
    tmpArray[1] = new String(CharArray).intern();

    String third = "";


    char[] CharArray_Third = third.toCharArray();

    for (enc = 0, result = CharArray_Third.length; enc < result; enc++) {
      dec = CharArray_Third[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x68);
          break;
        case 1:
          dec = (char) (dec ^ 0x59);
          break;
        case 2:
          dec = (char) (dec ^ 0x49);
          break;
        case 3:
          dec = (char) (dec ^ 0x7A);
          break;
        default:
          dec = (char) (dec ^ 0x4F);
      }
      CharArray_Third[enc] = dec;
    }

    CharArray = CharArray_Third;
    tmpArray[2] = new String(CharArray).intern();

    String fourth = "";


    char[] CharArray_Fourth = fourth.toCharArray();

    for (enc = 0, result = CharArray_Fourth.length; enc < result; enc++) {
      dec = CharArray_Fourth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x68);
          break;
        case 1:
          dec = (char) (dec ^ 0x59);
          break;
        case 2:
          dec = (char) (dec ^ 0x49);
          break;
        case 3:
          dec = (char) (dec ^ 0x7A);
          break;
        default:
          dec = (char) (dec ^ 0x4F);
      }
      CharArray_Fourth[enc] = dec;
    }

    CharArray = CharArray_Fourth;
    tmpArray[3] = new String(CharArray).intern();

    String fifth = "";


    char[] CharArray_Fifth = fifth.toCharArray();

    for (enc = 0, result = CharArray_Fifth.length; enc < result; enc++) {
      dec = CharArray_Fifth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x68);
          break;
        case 1:
          dec = (char) (dec ^ 0x59);
          break;
        case 2:
          dec = (char) (dec ^ 0x49);
          break;
        case 3:
          dec = (char) (dec ^ 0x7A);
          break;
        default:
          dec = (char) (dec ^ 0x4F);
      }
      CharArray_Fifth[enc] = dec;
    }

    CharArray = CharArray_Fifth;
    tmpArray[4] = new String(CharArray).intern();

    String sixth = "";


    char[] CharArray_Sixth = sixth.toCharArray();

    for (enc = 0, result = CharArray_Sixth.length; enc < result; enc++) {
      dec = CharArray_Sixth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x68);
          break;
        case 1:
          dec = (char) (dec ^ 0x59);
          break;
        case 2:
          dec = (char) (dec ^ 0x49);
          break;
        case 3:
          dec = (char) (dec ^ 0x7A);
          break;
        default:
          dec = (char) (dec ^ 0x4F);
      }
      CharArray_Sixth[enc] = dec;
    }

    CharArray = CharArray_Sixth;
    tmpArray[5] = new String(CharArray).intern();

    String seventh = "";


    char[] CharArray_Seventh = seventh.toCharArray();

    for (enc = 0, result = CharArray_Seventh.length; enc < result; enc++) {
      dec = CharArray_Seventh[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x68);
          break;
        case 1:
          dec = (char) (dec ^ 0x59);
          break;
        case 2:
          dec = (char) (dec ^ 0x49);
          break;
        case 3:
          dec = (char) (dec ^ 0x7A);
          break;
        default:
          dec = (char) (dec ^ 0x4F);
      }
      CharArray_Seventh[enc] = dec;
    }

    CharArray = CharArray_Seventh;
    tmpArray[6] = new String(CharArray).intern();

    String eighth = "";


    char[] CharArray_Eighth = eighth.toCharArray();

    for (enc = 0, result = CharArray_Eighth.length; enc < result; enc++) {
      dec = CharArray_Eighth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x68);
          break;
        case 1:
          dec = (char) (dec ^ 0x59);
          break;
        case 2:
          dec = (char) (dec ^ 0x49);
          break;
        case 3:
          dec = (char) (dec ^ 0x7A);
          break;
        default:
          dec = (char) (dec ^ 0x4F);
      }
      CharArray_Eighth[enc] = dec;
    }

    CharArray = CharArray_Eighth;
    tmpArray[7] = new String(CharArray).intern();

    String nineth = "";


    char[] CharArray_Nineth = nineth.toCharArray();

    for (enc = 0, result = CharArray_Nineth.length; enc < result; enc++) {
      dec = CharArray_Nineth[enc];
      switch (enc % 5) {
        case 0:
          dec = (char) (dec ^ 0x68);
          break;
        case 1:
          dec = (char) (dec ^ 0x59);
          break;
        case 2:
          dec = (char) (dec ^ 0x49);
          break;
        case 3:
          dec = (char) (dec ^ 0x7A);
          break;
        default:
          dec = (char) (dec ^ 0x4F);
      }
      CharArray_Nineth[enc] = dec;
    }

    CharArray = CharArray_Nineth;
    tmpArray[8] = new String(CharArray).intern();

    // strings is final, so this single assignment after all slots are filled is the only one the
    // language allows.
    strings = tmpArray;
  }




  /**
   * Passing a null name makes open resolve the default path. The result is whatever open returns,
   * including null when no file exists there or it cannot be read.
   */
  public static CredentialsCache getInstance(PrincipalName client) {
    return FileCredentialsCache.open(client, null);
  }


  /**
   * A name shorter than five characters skips the prefix test and is used whole. A null name
   * throws NullPointerException at name.length().
   */
  public static CredentialsCache getInstanceByName(String name) {
    if (name.length() >= 5 && name.substring(0, 5).equalsIgnoreCase( strings[1]))
      return FileCredentialsCache.open(null, name.substring(5));
    return FileCredentialsCache.open(null, name);
  }

  /**
   * Unlike getInstanceByName, this accepts a null name, which open treats as the default path. For
   * example, a 12-character name whose first five characters match strings[8] is opened by its
   * last 7 characters.
   */
  public static CredentialsCache getInstanceFor(PrincipalName client, String name) {
    if (name != null && name.length() >= 5 && name.regionMatches(true, 0, strings[8], 0, 5))
      return FileCredentialsCache.open(client, name.substring(5));
    return FileCredentialsCache.open(client, name);
  }


 /**
  * Set to 0x503 by store and overwritten by load with the version read from the file.
  */
 public int version = 0x503; /* current version number */
 static CredentialsCache defaultCache = null;
 /**
  * Shared by every instance and set by each FileCredentialsCache open or create call, including
  * ones that then return null, so it reflects the latest attempt rather than any one object.
  */
 static String defaultCachePath = null; /* Path of the cache file last opened or created */
 /**
  * Filled by load only for version 0x504 files; set to null for the others.
  */
 public CacheHeader header;
 /**
  * If this is set before load, load requires the file's principal to match it; if it is null, load
  * takes the file's principal.
  */
 public PrincipalName clientPrincipal;


 /**
  * Opens the default path with no principal, so the principal comes from the file itself.
  */
 public static CredentialsCache getDefaultInstance() {
   return FileCredentialsCache.openDefault();
 }


 /**
  * IO and Kerberos errors from building the stream cache reach the caller, unlike the file
  * factories, which return null.
  */
 public static CredentialsCache getInstance(PrincipalName client,
                                            InputStream cred) throws IOException,
     KrbException {
   return new StreamCredentialsCache(client, cred);
 }

 /**
  * The file at the stripped path is written fresh by createAt. That call returns null when the
  * path cannot be canonicalized or writing fails.
  */
 public static CredentialsCache createInstance(PrincipalName client, String filename) {
   if (filename.length() >= 5 && filename.regionMatches(true, 0, strings[0], 0, 5) )
     return FileCredentialsCache.createAt(client, filename.substring(5));
   else
     return FileCredentialsCache.createAt(client, filename);
 }

 /**
  * Writes the cache at the path chosen by resolveDefaultPath, replacing any file already there.
  */
 public static CredentialsCache createDefaultInstance(PrincipalName client) {
   return FileCredentialsCache.createDefault(client);
 }


 /**
  * Null until some file open or create call has run in this JVM; the value is not tied to any
  * particular instance.
  */
 public static String getDefaultPath() {
   return defaultCachePath;
 }


 public abstract PrincipalName getPrincipal();

 public abstract void addCredential(Credential cred);

 public abstract void write() throws IOException,
     KrbException;

 /**
  * FileCredentialsCache returns null rather than an empty array when it holds no credentials.
  */
 public abstract Credential[] getCredentials();

 public abstract Credential getTgt();

 public abstract Credential getCredentialFor(PrincipalName server);

 public abstract Credential getCredentialFor(LoginOptions options, PrincipalName server);

 public abstract void destroy();


 /**
  * Replaced by a new Vector on each load, so earlier loaded entries are dropped rather than
  * merged.
  */
 Vector<Credential> credentials = new Vector<Credential>();



 /**
  * The stream must be positioned at the start of the cache data. Synchronized so that concurrent
  * load and store calls on one instance cannot interleave their field updates.
  */
 synchronized void load(CCacheInputStream ccacheIS) throws IOException,
     KrbException {
   this.version = ccacheIS.readVersion();
   // The version appears in hex in debug output; for example, 1283 prints as 503.
   if (Krb5Debug.on( Krb5Debug.CCACHE)) {
     new Krb5Debug( strings[4]
         + Thread.currentThread().getName() + strings[7])
         .out( Krb5Debug.CCACHE, strings[5]
         + Integer.toHexString(this.version));
   }

   // Only cache file versions 0x501 to 0x504 are accepted
   if (this.version != 0x503 && this.version != 0x504
       && this.version != 0x501 && this.version != 0x502) {
     // The rejected version is passed in hex as the message argument.
     I18NException.throwIOException( strings[2],
         new String[]{ strings[6] + Integer.toHexString(this.version)});
   }


   // Only a version 0x504 file carries a header, and it is read before the principal, so the
   // principal read below starts right after it.
   if (this.version == 0x504)
     header = ccacheIS.readHeader();
   else
     this.header = null;


   // The principal is checked before any credential is read, so a mismatch stops the load without
   // touching the credentials.
   PrincipalName principal = ccacheIS.readPrincipal();
   if (clientPrincipal != null) {
     if (!clientPrincipal.match(principal)) {
       I18NException.throwIOException( strings[3] );
     }
   }
   else
     clientPrincipal = principal;
   credentials = new Vector<Credential>();
   while (ccacheIS.available() > 0) {
     Credential cred = ccacheIS.readCredential();
     // readCredential may yield null for an entry. Such entries are skipped, and reading continues
     // while available() reports bytes left.
     if (cred != null)
       credentials.addElement(cred);
   }
 }

}
