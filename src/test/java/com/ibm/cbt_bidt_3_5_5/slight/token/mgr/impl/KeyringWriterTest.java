/*
 * Scans a copy of a PKCS#12 store for its key ring entries, writes them to a keyring file with
 * KeyringWriter and reads them back with KeyRingReader. write refuses a list that holds an entry
 * already on the keyring, with error 7003, and then adds none of that list. add appends a single
 * entry. The entries read back equal those written, and a file in the keyring's folder is resolved
 * against whatever folder is given to the reader.
 */
package com.ibm.cbt_bidt_3_5_5.slight.token.mgr.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cbt_bidt_3_5_5.slight.FileIo;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingReader;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyringWriteException;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl.Pkcs12Scanner;
import com.ibm.cbt_bidt_3_5_5.thinclient.Pages;

class KeyringWriterTest {

    @TempDir
    File dir;

    @Test
    void keyringWrittenIsReadBackAndADuplicateIsRefused() throws Exception {
        File p12 = new File(dir, "store.p12");
        Files.copy(new File("samples/capi/store.p12").toPath(), p12.toPath());
        Pkcs12Scanner s = new Pkcs12Scanner(p12.getPath(), "capi123");
        s.init(Pages.config(new String[0]));
        // The store yields two entries, which the test uses as found[0] and found[1].
        KeyRingEntry[] found = s.scan(null);
        File krg = new File(dir, "CBT.krg");
        KeyringWriter w = new KeyringWriter(krg.getPath());
        w.write(new KeyRingEntry[] {found[0]});
        // Carol is on it already: Dave is not added either
        assertEquals(7003, assertThrows(KeyringWriteException.class,
                () -> w.write(new KeyRingEntry[] {found[1], found[0]})).errorCode);
        // The earlier refused write added nothing, as the two-entry read below shows, so the
        // second entry is added here on its own.
        w.add(found[1]);

        // The keyring's own folder is passed as the base folder for resolving file names.
        KeyRingEntry[] back = KeyRingReader.open(FileIo.readFile(krg.getPath()), dir.getPath()).readEntries();
        assertEquals(2, back.length);
        assertEquals(found[0], back[0]);
        assertEquals("Dave Example", back[1].name);
        // The file name comes back as an absolute path.
        assertEquals(p12.getAbsolutePath(), back[1].fileName);
        assertEquals(found[1].getKeySet("NR").token, back[1].getKeySet("NR").token);
        // files of the keyring's folder are kept by name, so the folder can move
        back = KeyRingReader.open(FileIo.readFile(krg.getPath()), "moved").readEntries();
        // Reading with base "moved" resolves the stored file name against that folder instead of
        // the original one.
        assertEquals(new File("moved", "store.p12").getAbsolutePath(),
                     new TokenRequest(back[1].getKeySet("NR").token).getPath());
    }
}
