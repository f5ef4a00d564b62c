/*
 * After the incoming server's certificate is accepted, continues account setup by finishing it.
 */
package unnamed;

class ImapValidationCallback implements RetryCallback {
    final ImapValidationTask task;
    ImapValidationCallback(ImapValidationTask task) {
        this.task = task;
    }

    @Override
    public void onContinue() {
            task.activity.finishSetup();
    }
}
