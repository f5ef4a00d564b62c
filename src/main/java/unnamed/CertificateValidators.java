/*
 * Gives server connections their trust managers. defaultTrustManager is the platform's X509
 * manager, found once at class load. getTrustManager hands out HostTrustManager's instance for a
 * host and port.
 */
package unnamed;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust managers of server connections: the system's, and per host and port the one that
 * also accepts what the user accepted (CertificateStore).
 */
public class CertificateValidators {

    /**
     * Built during class initialization, so a failure here surfaces as an
     * ExceptionInInitializerError on first use of the class.
     */
    public static final X509TrustManager defaultTrustManager = systemTrustManager();

    public static final CertificateStore hostValidator = CertificateStore.getInstance();

    public static X509TrustManager getTrustManager(String host, int port) {
        return HostTrustManager.getInstance(host, port);
    }

    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the system's default trusted roots.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No system trust manager");
    }
}
