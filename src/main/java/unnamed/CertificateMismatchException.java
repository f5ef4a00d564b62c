package unnamed;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown by HostTrustManager for a chain that neither the system nor the user trusts.
 */
public class CertificateMismatchException extends CertificateException {

    private final X509Certificate[] chain;

    public CertificateMismatchException(String message, X509Certificate[] chain) {
        super(message);
        this.chain = chain;
    }

    public X509Certificate[] getCertificates() {
        return chain;
    }
}
