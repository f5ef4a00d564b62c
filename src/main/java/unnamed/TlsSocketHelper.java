/*
 * Builds TLS sockets whose enabled cipher suites and protocols are worked out once, when the class
 * loads, from what a probe socket reports. Preferred entries are moved to the front and listed
 * exclusions are dropped. Each new or wrapped socket gets its own SSLContext, initialised with the
 * per-host trust manager from CertificateValidators, and then receives those lists. If probing
 * fails, the lists stay null and sockets keep the platform defaults.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Provides helper method for setting up TLS socket connections
 */
public class TlsSocketHelper {

    /**
     * Order matters: filterSupported moves these to the front in exactly this order, and skips
     * names the runtime lacks.
     */
    protected final static String[] PREFERRED_CIPHER_SUITES = new String[] {
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
            "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
            "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
    };

    /**
     * Removed from the probe's list before ordering, so they stay off even when the runtime
     * enables them.
     */
    protected final static String[] DISABLED_CIPHER_SUITES = new String[] {
            "SSL_RSA_WITH_DES_CBC_SHA",
            "SSL_DHE_RSA_WITH_DES_CBC_SHA",
            "SSL_DHE_DSS_WITH_DES_CBC_SHA",
            "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
            "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
            "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
            "TLS_ECDH_RSA_WITH_RC4_128_SHA",
            "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
            "SSL_RSA_WITH_RC4_128_SHA",
            "SSL_RSA_WITH_RC4_128_MD5"
    };

    protected final static String[] PROTOCOLS = new String[] {"TLSv1.2", "TLSv1.1", "TLSv1"};

    protected final static String[] DISABLED_PROTOCOLS = new String[] {"SSLv3", "SSLv2"};

    /**
     * Null when probing failed; applySettings then leaves the socket's own defaults in place.
     */
    protected final static String[] enabledCipherSuites;

    protected final static String[] enabledProtocols;

    static {
        String[] supportedCipherSuites = null;
        String[] supportedProtocols = null;

        //try to detect the SSL protocols and ciphers supported by this version of Android
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key and trust managers,
            // which is enough to learn what is supported.
            sslContext.init(null, null, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            SSLSocket testSocket = (SSLSocket) sslSocketFactory.createSocket();
            // Ciphers come from the enabled set but protocols from the supported set, so a
            // protocol the runtime supports yet disables by default can still end up enabled.
            supportedCipherSuites = testSocket.getEnabledCipherSuites();
            supportedProtocols = testSocket.getSupportedProtocols();
        } catch (Exception e) {
            //can't get information about TLS, default to default settings
            Log.e("Brasarex", "Error getting information about available SSL/TLS ciphers and protocols", e);
        }

        enabledCipherSuites = supportedCipherSuites == null ?
                null : filterSupported(supportedCipherSuites, PREFERRED_CIPHER_SUITES, DISABLED_CIPHER_SUITES);

        enabledProtocols = supportedProtocols == null ?
                null : filterSupported(supportedProtocols, PROTOCOLS, DISABLED_PROTOCOLS);
    }

    /**
     * Filters the specified supported items using a subset of preferred items and/or items to exclude
     * @param supported items supported by the target runtime
     * @param preferred items to put first
     * @param exclusions items to pinch out
     * @return cleaned up list of supported items
     */
    protected static String[] filterSupported(String[] supported, String[] preferred, String[] exclusions) {

        // A mutable copy, since both passes below remove entries; remove drops only the first
        // match of each name.
        List<String> supportedList = new ArrayList<>();
        Collections.addAll(supportedList, supported);

        if(exclusions != null) {
            for (String exclusion : exclusions) {
                supportedList.remove(exclusion);
            }
        }

        //add preferred items to the super-front of the list
        //in the order that they are encountered
        List<String> preferredList = new ArrayList<>();
        // Example: supported {A, B, C} and preferred {C, X, A} give preferredList {C, A} and the
        // result {C, A, B}; X is ignored because remove returns false.
        for (String preferredItem : preferred) {
            // Because exclusions ran first, an item that is both excluded and preferred is not put
            // back.
            if(supportedList.remove(preferredItem)) {
                preferredList.add(preferredItem);
            }
        }
        preferredList.addAll(supportedList);

        return preferredList.toArray(new String[preferredList.size()]);
    }

    public static Socket createTlsSocket(String host, int port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Passing null makes upgradeSocket create a fresh unconnected socket, so host and port
        // only select the trust manager and the caller must still connect it.
        return upgradeSocket(null, host, port);
    }

    public static Socket upgradeSocket(Socket socket, String host, int port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        TrustManager[] tmf = { CertificateValidators.getTrustManager(host,  port)};
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf, null);
        SSLSocketFactory sf = ctx.getSocketFactory();
        // Wrapping an existing socket layers TLS over it, and the true flag makes closing the TLS
        // socket also close the underlying one.
        Socket s = socket == null ? sf.createSocket() : sf.createSocket(socket, host, port, true /* auto close */);
        TlsSocketHelper.applySettings((SSLSocket) s);
        return s;
    }


    private static void applySettings(SSLSocket socket) {
        if(enabledCipherSuites != null) {
            socket.setEnabledCipherSuites(enabledCipherSuites);
        }
        if(enabledProtocols != null) {
            socket.setEnabledProtocols(enabledProtocols);
        }
    }
}
