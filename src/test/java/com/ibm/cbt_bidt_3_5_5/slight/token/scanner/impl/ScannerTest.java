/*
 * Exercises four scanners that turn key stores into KeyRingEntry arrays. The combined scanner runs
 * a configured list of child scanners. MultiDirScanner reads one keyring per directory. The other
 * two read a named keyring file and a PKCS#12 file. The nested One, Two and Broken classes are
 * child scanners whose results come from the static arrays one and two, which a test fills before
 * scanning and clears afterwards. keyring and store build expected entries through the real
 * keyring and PKCS#12 scanners, so identity and equality checks compare like with like.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenScanner;
import com.ibm.cbt_bidt_3_5_5.thinclient.Pages;

class ScannerTest {

    @TempDir
    File dir;

    // what the child scanners of the CombinedScanner find
    static KeyRingEntry[] one;
    /**
     * These are static because the combined scanner creates the child classes from their names, so
     * class state is the only way to hand them data.
     */
    static KeyRingEntry[] two;

    /**
     * init ignores its configuration, so these children need no settings. scan also stores its
     * return value in the inherited results field.
     */
    public static class One extends TokenScanner {
        public void init(Configuration config) {
        }

        public KeyRingEntry[] scan(Object target) throws ScanException {
            return results = one;
        }
    }

    public static class Two extends One {
        public KeyRingEntry[] scan(Object target) {
            return results = two;
        }
    }

    /**
     * Broken always throws 6013. The combined test lists it between One and Two, and Two's entries
     * still reach the result, so one failing child does not stop the rest.
     */
    public static class Broken extends One {
        public KeyRingEntry[] scan(Object target) throws ScanException {
            throw new ScanException(6013);
        }
    }

    /**
     * Reads the keyring file in the given directory with default settings.
     */
    static KeyRingEntry[] keyring(File keys) throws Exception {
        KeyRingScanner s = new KeyRingScanner();
        s.init(Pages.config(new String[0]));
        return s.scan(keys.getPath());
    }

    // Carol (issuer Example Bank) and Dave (Other Issuer)
    static KeyRingEntry[] store() throws Exception {
        // The file and password go to the constructor, so the scan target can be null.
        Pkcs12Scanner s = new Pkcs12Scanner("samples/capi/store.p12", "capi123");
        s.init(Pages.config(new String[0]));
        return s.scan(null);
    }

    @Test
    void combinedScannerMergesInListOrderDropsDuplicatesFiltersAndReverses() throws Exception {
        KeyRingEntry[] sample = keyring(Pages.sampleKeys(dir));
        KeyRingEntry[] other = store();
        one = sample;
        // A second reading of the first sample entry is a different object with equal content, so
        // the duplicate check has to compare by value.
        two = new KeyRingEntry[] {keyring(new File(dir, "keys"))[0], other[1], other[0]};
        String p = "com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl.";
        CombinedScanner s = new CombinedScanner();
        // The list mixes ", " and "," separators, so the names must be trimmed. TRUE and true both
        // take effect. Trace: five entries, then the duplicate is dropped (four), then the issuer
        // mask drops the one from another issuer (three), then the list is reversed.
        s.init(Pages.config(new String[] {
            "CombinedScanner.scannerlist", p + "ScannerTest$One, " + p + "ScannerTest$Broken," + p + "ScannerTest$Two",
            "CombinedScanner.remove.duplicate.keys", "TRUE", "CombinedScanner.reverse.order", "true",
            "CombinedScanner.filter", p + "IssuerFilter", "IssuerFilter.issuermask", "O=Example Bank"}));
        // Alice, Bob, Alice again, Dave, Carol: the second Alice and Dave go, the order turns
        KeyRingEntry[] found = s.scan(new String[] {dir.getPath()});
        assertEquals(3, found.length);
        assertEquals("Carol Example", found[0].name);
        assertEquals("Bob Example", found[1].name);
        // Of two equal entries, the one met first, from One, is kept, as the same object.
        assertSame(sample[0], found[2]);
        // results holds the very array that scan returned.
        assertSame(found, s.results);

        // A list of only separators gives no class names, and init fails with error code 6001.
        assertEquals(6001, assertThrows(ScanException.class, () -> new CombinedScanner().init(
                Pages.config(new String[] {"CombinedScanner.scannerlist", ",,"}))).errorCode);
        // Clearing the statics keeps later tests from seeing these arrays.
        one = two = null;
    }

    @Test
    void multiDirScannerReadsTheKeyringOfEachDirectory() throws Exception {
        // Only the keyring file is copied into the third directory. Even so, found[2] points at
        // copy/alice.p12, so file names are resolved against the keyring's own directory.
        File keys = Pages.sampleKeys(dir);
        File copy = new File(dir, "copy");
        copy.mkdirs();
        Files.copy(new File(keys, "CBT.krg").toPath(), new File(copy, "CBT.krg").toPath());
        MultiDirScanner s = new MultiDirScanner();
        s.init(Pages.config(new String[0]));
        // The missing middle directory adds nothing and raises no error. Two entries from each of
        // the other two directories give 4, in list order.
        KeyRingEntry[] found = s.scan(new String[] {keys.getPath(), new File(dir, "none").getPath(), copy.getPath()});
        assertEquals(4, found.length);
        assertEquals(new File(keys, "bob.p12").getAbsolutePath(), found[1].fileName);
        assertEquals(new File(copy, "alice.p12").getAbsolutePath(), found[2].fileName);
    }

    @Test
    void keyRingScannerReadsTheNamedKeyringFile() throws Exception {
        File keys = Pages.sampleKeys(dir);
        // After the rename, the default keyring name finds nothing, so the scan only succeeds
        // through cbt.keyring.name.
        new File(keys, "CBT.krg").renameTo(new File(keys, "other.krg"));
        KeyRingScanner s = new KeyRingScanner();
        s.init(Pages.config(new String[] {"cbt.keyring.name", "other.krg"}));
        // A directory path with a trailing separator is accepted.
        KeyRingEntry[] found = s.scan(keys.getPath() + File.separator);
        assertEquals(2, found.length);
        assertEquals("Alice Example", found[0].name);
        // The request path of the first entry is made absolute against the keyring's directory.
        assertEquals(new File(keys, "alice.p12").getAbsolutePath(),
                     ((TokenRequest) found[0].getRequests().elementAt(0)).getPath());
        // A directory with no keyring fails with 6013, the same code that Broken throws.
        assertEquals(6013, assertThrows(ScanException.class,
                () -> s.scan(new File(dir, "none").getPath())).errorCode);
    }

    @Test
    void pkcs12ScannerListsTheKeySetsOfItsFileAndRefusesAWrongPassword() throws Exception {
        File keys = Pages.sampleKeys(dir);
        String alice = new File(keys, "alice.p12").getPath();
        Pkcs12Scanner s = new Pkcs12Scanner(alice, "alice123");
        s.init(Pages.config(new String[0]));
        // the key set as the keyring lists it
        KeyRingEntry[] found = s.scan(alice);
        assertEquals(1, found.length);
        // The entry read from the file equals the one the keyring lists for it, down to the NR key
        // set's token.
        assertEquals(keyring(keys)[0], found[0]);
        assertEquals(keyring(keys)[0].getKeySet("NR").token, found[0].getKeySet("NR").token);
        // A wrong password is refused in init already, with code 6014, before any scan.
        assertEquals(6014, assertThrows(ScanException.class,
                () -> new Pkcs12Scanner(alice, "bob123").init(Pages.config(new String[0]))).errorCode);
    }
}
