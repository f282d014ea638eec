/*
 * Fills an AWT Choice with keysets and lets the user pick one, either from the list or by browsing
 * for a file with the "more keys" button or the Enter key. Keysets come from the scanner's scan of
 * the store's directories, or of the default directory when no store is set. They are passed
 * through the KeySetFilter and named by the configured presenter. The keySets array runs parallel
 * to the Choice items and is guarded by synchronizing on keySetChoice. A browsed PKCS#12 file that
 * matches no keyset may be imported into the keyring file in the same directory and the
 * directories rescanned. Callers must run initialize, then setScanner, before setStore, setFilter
 * or any browsing, because those use the scanner directly.
 */
package com.ibm.cbt_bidt_3_5_5.beans;

import com.ibm.cbt_bidt_3_5_5.bean.KeySetPresenter;
import com.ibm.cbt_bidt_3_5_5.bean.BeanEvent;
import com.ibm.cbt_bidt_3_5_5.bean.ErrorCode;
import com.ibm.cbt_bidt_3_5_5.bean.KeySetChangedEvent;
import com.ibm.cbt_bidt_3_5_5.bean.ErrorEvent;
import com.ibm.cbt_bidt_3_5_5.bean.ComponentFactory;
import com.ibm.cbt_bidt_3_5_5.bean.BaseBean;
import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.pwprovider.PopUpPasswordProvider;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyringWriteException;
import com.ibm.cbt_bidt_3_5_5.slight.IntegrityCheck;
import com.ibm.cbt_bidt_3_5_5.slight.token.mgr.KeyringStoreException;
import com.ibm.cbt_bidt_3_5_5.slight.token.mgr.impl.KeyringWriter;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.TokenScanner;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanCallback;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.SessionHolder;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanException;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.ScanEvent;
import com.ibm.cbt_bidt_3_5_5.slight.token.scanner.impl.Pkcs12Scanner;
import com.ibm.cbt_bidt_3_5_5.thinclient.CbtApplet;
import com.ibm.cbt_bidt_3_5_5.thinclient.Copyright_IBM;
import com.ibm.cbt_bidt_3_5_5.thinclient.AppletException;
import com.ibm.cbt_bidt_3_5_5.thinclient.KeySetFilter;
import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;
import com.ibm.cbt_bidt_3_5_5.wizard.WizardException;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Choice;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ResourceBundle;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 *
 * The <code>CbtKeySetSelectBean3</code> is used 
 * to establish directories where keysets can be found and select
 * amongst available keysets.
 *
 * Configuration properties:
 * &lt;bean name&gt;.presenter - class name of the {@link KeySetPresenter} to use
 * import.loose.p12.files.on.keyring - if true, a chosen PKCS#12 file is imported into the keyring
 * cbt.keyring.name - file name of the keyring, CBT.krg by default
 *
 * Resource properties:
 * dialog.title
 * dialog.dir.dummy.file
 * keyset.description.label
 * morekeys.button
 * password.pkcs12
 *
 * It fires a KeySetChangedEvent whenever a keyset gets selected.
 */
public class CbtKeySetSelectBean3 extends BaseBean 
                    implements KeyListener, ItemListener, ActionListener, ScanCallback, Copyright_IBM {

    /**
     * Shared background scanner. Its refresh callback rebuilds the list, so it is paused while
     * browseForKeySet and setStore replace the list. Its last results are reused by setFilter and
     * refresh without rescanning.
     */
    private TokenScanner       scanner;
    /**
     * Stays null when the presenter property is missing or the class fails to load; keyset names
     * then fall back to the entries' own names.
     */
    private KeySetPresenter    presenter;
    
    /**
     * Used only while store is null; setDirectory strips one trailing separator before storing it.
     */
    private String             defaultDirectory;
    private String             selectedFileName;
    private KeySetFilter       keySetFilter = KeySetFilter.DEFAULT;
    
    private KeyRingBean        store;
    /**
     * Entry i matches Choice item i; it is replaced only inside setKeySets while holding the
     * keySetChoice lock.
     */
    private KeyRingEntry[]     keySets;
    
    private boolean            importLooseP12Files;
    /**
     * Set only when the configuration is a CbtApplet; promptPassword takes the parent frame of its
     * password dialog from it.
     */
    private Container                 applet;             
    private static boolean            debug;

    /**
     * Also serves as the lock for keySets and for reading or changing the selection.
     */
    private Choice             keySetChoice;
    private Label              descriptionLabel;
    private ActionButton       moreKeysButton;

    /**
     * The components are only stored here; listeners and labels are attached in initialize.
     */
    public CbtKeySetSelectBean3(ActionButton moreKeysButton, Label descriptionLabel, Choice choice) {
        this.descriptionLabel = descriptionLabel;
        this.keySetChoice = choice;
        this.moreKeysButton = moreKeysButton;
    }
    
    /**
     * Initiliazes the directory browsing.
     */
    public void actionPerformed(ActionEvent ev) {
        if( ev.getSource() == moreKeysButton ) browseForKeySet();
    }

    /**
     * Returns the directory of the store, or the default directory if no store is set.
     */
    public String getDirectory() {
        if (store == null) return defaultDirectory;
        else return store.getDirectory();
    }
    
    /**
     * Sets the default directory.
     * @param dir the directory, null is OK.
     */
    public void setDirectory(String dir) {
        // Strips one trailing separator so the later "dir + separator + file" joins produce a
        // single separator, e.g. "/keys/" becomes "/keys" and the file path becomes "/keys/a.p12".
        if (dir != null && dir.endsWith(File.separator)) {
            dir = dir.substring(0, dir.length() - 1);
        }
        // Before a store exists the directory is kept locally; afterwards it is written through to
        // the store.
        if (store == null) {
            this.defaultDirectory = dir;
        } else {
            store.setDirectory(dir);
        }
    }

    public void initialize(Configuration cfg, ResourceBundle resources, String beanName) {
        super.initialize(cfg, resources, beanName);
        
        // Requests file and link privileges through whichever security API matches vmType;
        // failures are swallowed, so the bean carries on without them.
        switch( vmType ) {
            case 0:
                try {
                    PolicyEngine.assertPermission(PermissionID.EXEC);
                    PolicyEngine.assertPermission(PermissionID.FILEIO);
                } catch (Throwable t) {}
                break;
                
            case 1:
                try {
                    PrivilegeManager.enablePrivilege("UniversalLinkAccess");
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");
                } catch (Throwable t) {}
                break;
        }
        
        keySetChoice.addItemListener(this);
        moreKeysButton.addActionListener(this);
        moreKeysButton.addKeyListener(this);
        
        descriptionLabel.setText(getString("keyset.description.label"));
        moreKeysButton.setLabel(getString("morekeys.button"));

        // Runs while store is still null, so the configured directory becomes defaultDirectory.
        setDirectory(cfg.getDefaultDirectory());
        
        try {
            // Hands the configuration to the shared scan session; a ScanException here is ignored.
            SessionHolder.getInstance().configuration = configuration;
        } catch (ScanException ex) {
        }

        // The key is built from the bean name, e.g. a bean named "keyset" reads
        // "keyset.presenter".
        String presenterProp = super.beanName + ".presenter";
        String presenterClass = cfg.getConfigValue(presenterProp);
        if (presenterClass != null) {
            try {
                // Loaded by reflection, so the class needs a public no-argument constructor; any
                // failure is only logged and leaves presenter null.
                Class c = Class.forName(presenterClass);
                presenter = (KeySetPresenter) c.newInstance();
                presenter.initialize(cfg, resources, beanName);
            } catch (Exception ex) { 
                System.out.println("Couldn't load " + presenterClass +
                    ": " + ex.toString());
            }
        } else {
            System.err.println("Property " + presenterProp + " missing in configuration.");
        }
                
        // Only a case-insensitive "true" enables importing; a missing or other value leaves it
        // false.
        String p12 = cfg.getConfigValue("import.loose.p12.files.on.keyring");
        if (p12 != null && p12.equalsIgnoreCase("true")) {
            importLooseP12Files = true;
        }
        
        if (cfg instanceof CbtApplet) {
            applet = (CbtApplet) cfg;
        }
        
    }

    /**
     * Mirrors the user's choice into the store, then fires event 100 carrying the selected entry,
     * which may be null.
     */
    public void itemStateChanged(ItemEvent ev) {
        if (store != null) store.selectedKeySet = getSelectedKeySet();
        fireEvent(new KeySetChangedEvent(this, 100, getSelectedKeySet()));
    }

    /**
     * Lets the user browse for a keyset file and selects the matching keyset.
     * A loose PKCS#12 file may be imported into the keyring first.
     */
    private void browseForKeySet() {
        
        // File access is needed for the dialog, the rescan and a possible keyring write.
        switch( vmType ) {
            case 0:
                try {
                    PolicyEngine.assertPermission(PermissionID.FILEIO);
                } catch (Throwable t) {}
                break;
                
            case 1:
                try {
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");
                } catch (Throwable t) {}
                break;
        }
        
        // Stops scan callbacks from rebuilding the Choice while the dialog is open and the list is
        // replaced; resumed at the end of this method.
        scanner.pause();

        // Casts configuration to CbtApplet, so browsing requires the bean to be configured by a
        // CbtApplet.
        Frame f = ComponentFactory.findFrame((CbtApplet) configuration);
        FileDialog fd = new FileDialog(f, getString("dialog.title"));

        // Opens the dialog in the selected keyset's own directory, else in the current directory.
        KeyRingEntry keyring = getSelectedKeySet();
        if (keyring != null && keyring.getDirectory() != null) {
            fd.setDirectory(keyring.getDirectory());
        } else {
            fd.setDirectory(getDirectory());
        }        
        fd.setFile(getString("dialog.dir.dummy.file"));
        fd.setMode(FileDialog.LOAD);
        // A modal dialog makes show block until the user closes it, so the directory and file read
        // next are the user's choice.
        fd.setModal(true);
        fd.show();

        // A null directory or file means the dialog was cancelled; then only the scanner is
        // resumed and focus restored.
        if (fd.getDirectory() != null && fd.getFile() != null) {
            // Passing the result through setDirectory drops a trailing separator, and getDirectory
            // then returns the value the store actually holds, so the path matched below is well
            // formed.
            setDirectory(fd.getDirectory());
            selectedFileName = fd.getFile();
            String dir = getDirectory();
            String file = selectedFileName;
            
            // Rescans with the new directory and looks for a keyset whose request path contains
            // the chosen file.
            KeyRingEntry[] list = loadKeySets();
            int index = findSelectedIndex(list, dir, file);
            
            if (debug) {
                System.out.println("Selectable keysets:");
                for (int i = 0; list != null && i < list.length; i++) {
                    KeyRingEntry entry = list[i];
                    System.out.println("[" + i + "] " + entry.name);
                }
                System.out.println("Selection: " + index);
                System.out.println("Directory: " + dir);
                System.out.println("Filename : " + file);
            }
            
            // With no match, only files ending in .p12 or .pkcs12 (any case) are imported, and
            // only when import is enabled; any other file gives error 20010.
            if (index == -1) {
                if ((file.toLowerCase().endsWith(".p12")
                    || file.toLowerCase().endsWith(".pkcs12")) 
                    && importLooseP12Files) {
                    
                    try {
                        // Throws before any password prompt when the integrity level is low.
                        checkIntegrity();
                        String prompt = getString("password.pkcs12");
                        // Counts wrong passwords, e.g. two wrong ones fire two ErrorEvents and
                        // prompt again, and a third rethrows to the outer catch, which fires one
                        // more ErrorEvent. A cancelled prompt throws code 30001 straight out of
                        // the loop.
                        int trials = 0;
                        
                        KeyRingEntry[] p12list = null;
                        while (true) {
                            try {
                                p12list = scanKeySets(dir, file, promptPassword(prompt));
                                break;
                            } catch (ScanException ex) {
                                // wrong password: retry up to three times
                                if (ex.errorCode == 6014) {
                                    trials++;
                                    if (trials == 3) throw ex;
                                    else fireEvent(new ErrorEvent(this, ex));
                                } else throw ex;
                            }
                        }
                        
                        // An empty or null result skips the keyring write, leaving index at -1 and
                        // leading to error 20010 below.
                        if (p12list != null && p12list.length > 0) {
                            if (debug) {
                                System.out.println("P12 keysets:");
                                for (int i = 0; i < p12list.length; i++) {
                                    KeyRingEntry entry = p12list[i];
                                    System.out.println("[" + i + "] " + entry.name);
                                }
                            }
                            
                            // The imported entries appear only after writing them to the keyring
                            // file and rescanning, which is why the list and index are recomputed
                            // next.
                            writeKeyring(dir, p12list);
                            
                            list = loadKeySets();
                            index = findSelectedIndex(list, dir, file);
                            if (debug) {
                                String[] directories;
                                if (store == null) {
                                    directories = new String[] { defaultDirectory };
                                } else {
                                    directories = store.getDirectories();
                                }
                                System.out.println("Stored directories:");
                                for (int i = 0; i < directories.length; i++) {
                                    System.out.println("[" + i + "] " + directories[i]);
                                }
                                System.out.println("Selectable keysets (after rescan):");
                                for (int i = 0; list != null && i < list.length; i++) {
                                    KeyRingEntry entry = list[i];
                                    System.out.println("[" + i + "] " + entry.name);
                                }
                                System.out.println("Selection: " + index);
                            }
                        } 

                        // The file is still not found among the keysets even after any import.
                        if (index == -1) {
                            
                            ErrorCode code = new ErrorCode(20010);
                            fireEvent(new ErrorEvent(this, code));
                            
                        } else {

                            // A non-negative index makes setKeySets select it and fire a
                            // KeySetChangedEvent; the store then mirrors the new selection.
                            setKeySets(list, index);
                            if (store != null) {
                                store.selectedKeySet = getSelectedKeySet();
                            }
                            
                        }
                        
                    } catch (CbtException ex) {
                        // 30001: the password prompt was cancelled
                        if (ex.errorCode != 30001) {
                            if (debug) {
                                System.out.println(ex);
                                ex.printStackTrace(System.out);
                            }
                            fireEvent(new ErrorEvent(this, ex));
                        }
                    }
                    
                } else {

                    ErrorCode code = new ErrorCode(20010);
                    fireEvent(new ErrorEvent(this, code));

                }
        } else {
                // The chosen file belongs to an already known keyset, so it is selected without
                // importing.
                setKeySets(list, index);
                if (store != null) {
                    store.selectedKeySet = getSelectedKeySet();
                }
            }
        }
    
        // Every path through the method, including cancel and error, resumes scanning and returns
        // focus to the button.
        scanner.resume();
        moreKeysButton.requestFocus();
        
    }

    /**
     * Builds the full path and runs a one-off PKCS#12 scanner over it with the given password,
     * separate from the shared background scanner.
     */
    private KeyRingEntry[] scanKeySets(String dir, String file, String password) throws ScanException {
        String filename = dir + File.separator + file;
        TokenScanner sc = new Pkcs12Scanner(filename, password);                                      
        sc.init(super.configuration);
        return sc.scan(filename);
    }
    
    /**
     * Writes into the keyring file named by cbt.keyring.name, default "CBT.krg", in the given
     * directory, e.g. "/keys/CBT.krg". A whole-list write is tried first; when it fails with 7003
     * the entries are added one by one and duplicates are skipped with a console note. Any other
     * error is rethrown, keeping entries already added, and configuration must be a CbtApplet for
     * the factory it supplies.
     */
    private void writeKeyring(String dir, KeyRingEntry[] list) throws KeyringStoreException, CbtException {
        
        String filename = dir + File.separator
            + configuration.getConfigValue("cbt.keyring.name", "CBT.krg");
        
        KeyringWriter writer = new KeyringWriter(filename);
        
        CbtApplet cbtApplet = (CbtApplet) configuration;
        writer.configure(super.configuration, cbtApplet.getSuperFactory());

        try {
            writer.write(list);
        } catch (KeyringWriteException ex) {
            // 7003: an entry is already on the keyring, so add the entries one by one
            if (ex.errorCode == 7003) {
                for (int i = 0; i < list.length; i++) {
                    KeyRingEntry entry = list[i];
                    try {
                        writer.add(entry);
                    } catch (KeyringWriteException ex2) {
                        if (ex2.errorCode == 7003) {
                            System.out.println("Keyring already contains: " + entry.name + " (" + entry.fileName + ")");
                        } else throw ex2;
                    }
                }
            } else throw ex;
        }
        
    }
    
/**
 * Prompts user for a password with the given prompt.
 *
 * @param initialValue prompt to display to the user
 * @return String password recorded from the user
 * @exception CbtException a WizardException if the user cancels
 */
    public String promptPassword(String initialValue) throws CbtException {
        Frame frame = ComponentFactory.findFrame(applet);
        PopUpPasswordProvider provider =
            new PopUpPasswordProvider( frame, super.configuration, super.resources, super.resourceName );
        provider.initialValue = initialValue;
        String response = provider.getPassword();
        // A null answer means the user cancelled; code 30001 lets browseForKeySet drop it without
        // an error event.
        if (null == response) {
            throw new WizardException(30001);
        }
        return response;
        
    }
public void focusKeySet() {
    keySetChoice.requestFocus();
}

    /**
     * Stores the selected keyset and its directory in the store and saves it.
     * Does nothing if no store is set.
     */
    public void saveSelection() throws CbtException {
        // The selected keyset's directory becomes the store directory before saving; a null
        // selection is still stored.
        if (store == null)
            return;

        KeyRingEntry sel = getSelectedKeySet();
        if (sel != null) {
            String dir = sel.getDirectory();
            if (dir != null)
                store.setDirectory(dir);
        }
        store.selectedKeySet = sel;
        store.save();
    }

    /**
     * Scans the known directories for keysets and returns the ones passing the filter,
     * or null if the scan failed.
     */
        private KeyRingEntry[] loadKeySets() {
            
            switch( vmType ) {
                case 0:
                    try {
                        PolicyEngine.assertPermission(PermissionID.FILEIO);
                        PolicyEngine.assertPermission(PermissionID.EXEC);
                    } catch (Throwable t) {}
                    break;
                    
                case 1:
                    try {
                        PrivilegeManager.enablePrivilege("UniversalFileAccess");
                        PrivilegeManager.enablePrivilege("UniversalLinkAccess");
                    } catch (Throwable t) {}
                    break;
            }
                
            KeyRingEntry[] scanned;
            try {
                // Scans either the store's directory list or just the default directory.
                String dirs[] = null;
                if (store == null) {
                    dirs = new String[] { defaultDirectory };
                } else {
                    dirs = store.getDirectories();
                }
                // A failed scan yields null, which filterKeySets passes through and setKeySets
                // turns into an empty Choice.
                scanned = scanner.scan(dirs);
            } catch (ScanException ex) {
                scanned = null;
            }
            
            return filterKeySets(scanned);
        }
        
        /**
         * Keeps the accepted entries in their original order in a new array; null gives null and
         * no accepted entries give an empty array.
         */
        private KeyRingEntry[] filterKeySets(KeyRingEntry[] keySets) {
            
            if (keySets == null) {
                return null;
            }
            
            Vector vector = new Vector();
            
            for (int i = 0; i < keySets.length; i++) {

                if (keySetFilter.accept(keySets[i])) {
                    vector.addElement(keySets[i]);
                } else if (debug) {
                    System.out.println("KeySet filtered out: " + keySets[i].name);
                }
            }
            
            KeyRingEntry[] list = new KeyRingEntry[vector.size()];
            vector.copyInto(list);
            return list;
        }
        
        /**
         * Refilters the scanner's last results without rescanning; -1 keeps the previous selection
         * if it survives the filter, else selects the first entry.
         */
        public void setFilter(KeySetFilter keySetFilter) {
            this.keySetFilter = keySetFilter;
            setKeySets(filterKeySets( scanner.results ), -1);
        }
        
    /**
     * Sets the store holding the directories and the selected keyset,
     * reloads the keysets and selects the stored keyset if it is still available.
     */
    public void setStore(KeyRingBean store) {
        
        // The store is dereferenced at once, so it must not be null.
        this.store = store;
        
        // The stored selection is read before the list is rebuilt so it can be found again in the
        // new scan.
        KeyRingEntry oldEntry = this.store.selectedKeySet;
        selectedFileName = null;

        scanner.pause();
        KeyRingEntry[] list = loadKeySets();
        
        int index = -1;
        if (oldEntry != null && list != null) {
            
            // There is no break, so when several entries equal the old one, the last of them is
            // selected.
            for (int i = 0; i < list.length; i++) {
                if (oldEntry.equals(list[i])) {
                    index = i;
                }
            }
        }
        // With index -1, setKeySets falls back to the entry the Choice showed before, or to the
        // first entry.
        setKeySets(list, index);
        
        scanner.resume();
    }
    
    /**
     * Returns the first entry with a request path containing dir + separator + file. It is a
     * substring test, e.g. "/keys/a.p12" also matches "/keys/a.p12.bak". Returns -1 if none or if
     * dir or file is null, or if the list is null because the scan failed.
     */
    private int findSelectedIndex(KeyRingEntry[] list, String dir, String file) {
        int index = -1;
    
        if (dir == null || file == null || list == null) {
            return index;
        }
        
        String fqName = dir + File.separator + file;
        for (int i = 0; i < list.length; i++) {
            KeyRingEntry entry = list[i];
            Vector requests = entry.getRequests();
            // A keyset matches when any one of its requests has a path containing the full file
            // name.
            for (int r = 0; r < requests.size(); r++) {
                TokenRequest request = (TokenRequest) requests.elementAt(r);
                if (request.getPath() != null && request.getPath().indexOf(fqName) > -1) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                return index;
            }
        }
        
        return index;
    }

    /**
     * Returns the available keysets in a human-readable form,
     * through the configured {@link KeySetPresenter} if there is one.
     * @param list the list of {@link KeyRingEntry} for which to return the names.
     * @return one name for each entry of the &quot;list&quot; parameter.
     */
    protected String[] getKeySetNames(KeyRingEntry[] list)
    {
        // The presenter must return exactly one name per entry, since Choice positions are mapped
        // straight back to keySets indexes.
        if (presenter != null) {
            return presenter.getKeySetNames(list);
        } else {
            String[] names = new String[list.length];
            for (int i = 0; i < list.length; i++) {
                names[i] = list[i].name;
            }
            return names;
        }
    }
    
    
    /**
     * Pressing Enter on the button opens the file dialog, just like clicking it.
     */
    public void keyPressed(KeyEvent ke) {
        
        if( ke.getSource() == moreKeysButton ) {
            if( ke.getKeyCode() == KeyEvent.VK_ENTER ) browseForKeySet();
        }
        
    }
    public void keyReleased(KeyEvent ke) {
    }
    public void keyTyped(KeyEvent ke) {
    }
    
    /**
     * Must be called before setStore, setFilter or browsing, which use the scanner without a null
     * check.
     */
    public void setScanner(TokenScanner scanner) {
        this.scanner = scanner;
        // Registers for scan events, which rebuild the list through refresh.
        this.scanner.setCallback(this);
    }
    
    /**
     * Scanner callback: rebuilds the list from the scanner's latest results, keeping the earlier
     * selection when it is still present.
     */
    public void refresh(ScanEvent ev) {
        setKeySets(filterKeySets( scanner.results ), -1);
    }

    public void setKeySets(KeyRingEntry[] keysets, int selection) {
        
        // An empty or failed scan clears the Choice and fires event 101; keySets keeps its old
        // array, but getSelectedKeySet then returns null because nothing is selected.
        if (keysets == null || keysets.length == 0) {
            
            synchronized( keySetChoice ) {
                keySetChoice.removeAll();
            }
            fireEvent(new BeanEvent(this, 101));
            
        } else {
            
            synchronized( keySetChoice ) {
        
                // Read before keySets is replaced, so the old entry is taken from the previous
                // array.
                KeyRingEntry old = getSelectedKeySet();
                this.keySets = keysets;
                
                String[] names = getKeySetNames(keySets);
                
                keySetChoice.removeAll();
                for (int i = 0; i < names.length; i++) {
                    keySetChoice.add(names[i]);
                }
            
                // An explicit index wins; otherwise the old entry is found with equals, else the
                // first entry is used, e.g. old entry now at index 2 selects 2, an absent one
                // selects 0.
                if (selection > -1) {
                    selectIndex(selection);
                } else {
                    int index = -1;
                    for (int i = 0; i < this.keySets.length; i++) {
                        if (this.keySets[i].equals(old)) {
                            index = i;
                            break;
                        }
                    }
                    if (index == -1) index = 0;
                    selectIndex(index);
                }
            }
            
        }
    }
        
    /**
     * The bounds check covers a Choice that is empty or out of step with keySets; null means no
     * valid selection.
     */
    public KeyRingEntry getSelectedKeySet() {
        
        synchronized( keySetChoice ) {
            
            int selectedIndex = keySetChoice.getSelectedIndex();
            if (keySets != null && selectedIndex >= 0 && selectedIndex < keySets.length) {
                
                return keySets[selectedIndex];
                
            }
            
        }
            
            return null;
        }
        
        /**
         * A programmatic AWT select raises no ItemEvent, so the change event is fired here;
         * negative indexes are ignored.
         */
        public void selectIndex(int index) {
            if (index > -1) {
                synchronized( keySetChoice ) {
                    keySetChoice.select(index);
                    fireEvent(new KeySetChangedEvent(this, 100, getSelectedKeySet()));
                }
            }
        }
        
    /**
     * Guards the PKCS#12 import: a low integrity level throws AppletException 60002.
     */
    protected void checkIntegrity() throws CbtException {
        if (IntegrityCheck.isLowIntegrity()) {
            System.out.println("This function requires a higher integrity level to run.");
            throw new AppletException(60002);
        }

    }
        
}
