/*
 * Checks server certificate chains for one host and port, and caches one instance for each pair. A
 * chain passes if the shared default trust manager and strict host name matching both accept it,
 * or else if the per-host validator in CertificateValidators accepts it. Client checks and
 * accepted issuers go straight to the default trust manager.
 */
package unnamed;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Falls back to a per-host validator when the default trust manager or strict host name
 * verification rejects the server certificate.
 */
class HostTrustManager implements X509TrustManager {

    /**
     * Keyed by "host:port", for example "example.org:993", and guarded by the synchronized
     * getInstance.
     */
    private static final Map<String, HostTrustManager> instances = new HashMap<>();

    private final String host;
    private final int port;

    private HostTrustManager(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static synchronized X509TrustManager getInstance(String host, int port) {
        String key = host + ":" + port;
        HostTrustManager instance = null;
        if (instances.containsKey(key)) {
            instance = instances.get(key);
        } else {
            instance = new HostTrustManager(host, port);
            instances.put(key, instance);
        }
        return instance;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String s) throws CertificateException {
        CertificateValidators.defaultTrustManager.checkClientTrusted(chain, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String s) throws CertificateMismatchException {
        // Only the leaf certificate is used, both for host name matching and for the fallback
        // check.
        X509Certificate x509Certificate = chain[0];
        String message = null;
        try {
            CertificateValidators.defaultTrustManager.checkServerTrusted(chain, s);
            new StrictHostnameVerifier().verify(host, x509Certificate);
            return;
        } catch (CertificateException e) {
            message = e.getMessage();
        } catch (SSLException e) {
            message = e.getMessage();
        }
        // Reached only after a failure above; the caught message travels with the thrown
        // exception, so callers see why default validation failed.
        if(!CertificateValidators.hostValidator.isTrusted(x509Certificate, host, port)) {
            throw new CertificateMismatchException(message,  chain);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() { return CertificateValidators.defaultTrustManager.getAcceptedIssuers(); }

}
