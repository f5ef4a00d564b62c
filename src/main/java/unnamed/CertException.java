package unnamed;

import java.security.cert.X509Certificate;

/**
 * The server's certificate chain is not trusted for its host and port; the user may accept it.
 */
public class CertException extends RemoteStoreException {

    private final X509Certificate[] certificates;

    public CertException(String message, X509Certificate[] certificates, Throwable cause) {
        super(message, cause);
        this.certificates = certificates;
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }
}
