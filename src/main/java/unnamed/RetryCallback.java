package unnamed;

/**
 * Runs a server check again once the user has trusted its certificate (CertTrustListener).
 */
public interface RetryCallback {
    void onContinue();
}
