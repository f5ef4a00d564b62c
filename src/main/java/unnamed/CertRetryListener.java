/*
 * When onContinue is called, starts a fresh validation run on the fragment that owns the task.
 */
package unnamed;

class CertRetryListener implements RetryCallback {

    final ValidateImapTask task;

    CertRetryListener(ValidateImapTask task) {

        this.task = task;
    }

    @Override
    public void onContinue() {
        task.fragment.startValidation();
    }
}
