// Stand-in for the Windows certificate store (CAPI) and the Nexus Personal CSP, which no machine
// here has: a certificate store backed by a PKCS#12 file. The System property capi.store names a
// properties file with store.file (relative to that file's folder), store.password, provider,
// provider.<alias>, hwtoken and pap (comma lists of aliases). Unset or unreadable: an empty store.
package capi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class CapiStore {

    private static final String DEFAULT_PROVIDER = "Microsoft Enhanced Cryptographic Provider v1.0";

    private static boolean loaded = false;
    private static KeyStore store;
    private static char[] password;
    private static Properties settings;
    private static String[] aliases;                    // key entries, sorted

    public static synchronized void reset() {
        loaded = false;
        store = null;
        password = null;
        settings = null;
        aliases = null;
    }

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        settings = new Properties();
        aliases = new String[0];
        String name = System.getProperty("capi.store");
        if (name == null) {
            return;
        }
        try {
            File file = new File(name);
            InputStream in = new FileInputStream(file);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
            File p12 = new File(settings.getProperty("store.file", ""));
            if (!p12.isAbsolute()) {
                p12 = new File(file.getAbsoluteFile().getParentFile(), p12.getPath());
            }
            password = settings.getProperty("store.password", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            in = new FileInputStream(p12);
            try {
                ks.load(in, password);
            } finally {
                in.close();
            }
            Vector keys = new Vector();
            for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                if (ks.isKeyEntry(alias) && ks.getCertificate(alias) instanceof X509Certificate) {
                    keys.addElement(alias);
                }
            }
            aliases = new String[keys.size()];
            keys.copyInto(aliases);
            Arrays.sort(aliases);
            store = ks;
        } catch (Exception e) {
            System.err.println("CAPI store stand-in: empty store (" + e + ")");
            aliases = new String[0];
        }
    }

    public static synchronized X509Certificate[] certificates() {
        load();
        X509Certificate[] certs = new X509Certificate[aliases.length];
        try {
            for (int i = 0; i < aliases.length; i++) {
                certs[i] = (X509Certificate) store.getCertificate(aliases[i]);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
        return certs;
    }

    private static synchronized String alias(X509Certificate cert) {
        X509Certificate[] certs = certificates();
        for (int i = 0; i < certs.length; i++) {
            if (certs[i].equals(cert)) {
                return aliases[i];
            }
        }
        throw new IllegalArgumentException("certificate not in the store: "
                + (cert == null ? null : cert.getSubjectX500Principal()));
    }

    public static synchronized String provider(X509Certificate cert) {
        String alias = alias(cert);
        return settings.getProperty("provider." + alias, settings.getProperty("provider", DEFAULT_PROVIDER));
    }

    public static synchronized boolean isHwToken(X509Certificate cert) {
        return nexusList(cert, "hwtoken");
    }

    public static synchronized boolean hasPap(X509Certificate cert) {
        return nexusList(cert, "pap");
    }

    // A Nexus Personal CSP answer: is the certificate's alias in the comma list of that setting?
    private static boolean nexusList(X509Certificate cert, String key) {
        String alias = alias(cert);
        if (provider(cert).indexOf("Nexus") < 0) {
            throw new IllegalStateException("CSP not available");
        }
        String[] list = settings.getProperty(key, "").split(",");
        for (int i = 0; i < list.length; i++) {
            if (list[i].trim().equals(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signs with the key of the certificate. A given PIN must be the store's password, as the CSP
     * checks it; null leaves the PIN to the CSP's own prompt, which this stand-in does not show.
     */
    public static synchronized byte[] sign(X509Certificate cert, String algorithm, byte[] data, String pin)
            throws GeneralSecurityException {
        String alias = alias(cert);
        if (pin != null && !pin.equals(new String(password))) {
            throw new java.security.UnrecoverableKeyException("wrong PIN");
        }
        Signature s = Signature.getInstance(algorithm);
        s.initSign((PrivateKey) store.getKey(alias, password));
        s.update(data);
        return s.sign();
    }
}
