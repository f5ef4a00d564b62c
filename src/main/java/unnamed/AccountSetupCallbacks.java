/*
 * Callbacks through which account setup reports progress as a percent, completion, a retry or a
 * failure.
 */
package unnamed;

public interface AccountSetupCallbacks {
        public void onComplete();

        public void onProgress(int percent);

        public void onRetry();

        public void onFailure();
}
