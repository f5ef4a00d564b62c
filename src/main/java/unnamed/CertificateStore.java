/*
 * Keeps one accepted certificate per "host:port" alias in a KeyStore. The store is loaded lazily
 * from a file in the app's files directory and then cached in memory. addCertificate writes the
 * whole store back after each change, and isTrusted compares against the stored entry. Both
 * methods are synchronized because they share the cached store.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Server certificates the user accepted, one per host and port, kept in a key store file of the
 * app.
 */
public class CertificateStore {

    private static final char[] PASSWORD = new char[0];

    private KeyStore keyStore;

    CertificateStore() {
    }

    /**
     * Returns the instance held by ContactsObserverHolder.observer; the package-private
     * constructor keeps other packages from making their own.
     */
    public static CertificateStore getInstance() {
        return ContactsObserverHolder.observer;
    }

    public synchronized void addCertificate(String host, int port, X509Certificate certificate) throws CertificateException {
        try {
            // Setting the same alias again replaces the earlier certificate for that host and
            // port.
            load().setCertificateEntry(host + ":" + port, certificate);
            File file = file();
            // Without an app context there is no file, and the certificate stays only in memory
            // for this process.
            if (file != null) {
                try (OutputStream out = new FileOutputStream(file)) {
                    keyStore.store(out, PASSWORD);
                }
            }
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateException("Cannot store the certificate", e);
        }
    }

    /**
     * @return true when the user accepted this certificate for this host and port
     */
    public synchronized boolean isTrusted(X509Certificate certificate, String host, int port) {
        try {
            Certificate accepted = load().getCertificate(host + ":" + port);
            // Certificate.equals compares the encoded forms, so only the exact accepted
            // certificate matches.
            return accepted != null && accepted.equals(certificate);
        } catch (Exception e) {
            Log.e("Brasarex", "Cannot read accepted certificates", e);
            return false;
        }
    }

    private KeyStore load() throws Exception {
        if (keyStore == null) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            File file = file();
            // A missing file yields an empty store; the first save creates the file.
            if (file != null && file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, PASSWORD);
                }
            } else {
                store.load(null, PASSWORD);
            }
            keyStore = store;
        }
        return keyStore;
    }

    private static File file() {
        return AppConfig.context == null ? null : new File(AppConfig.context.getFilesDir(), "KeyStore.bks");
    }
}
