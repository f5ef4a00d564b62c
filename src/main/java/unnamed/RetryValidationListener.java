/*
 * Restarts outgoing validation with a fresh task when the user continues past a certificate error.
 */
package unnamed;

class RetryValidationListener implements RetryCallback {

    final OutgoingValidationTask task;

    RetryValidationListener(OutgoingValidationTask task) {
        this.task = task;
    }

    @Override
    public void onContinue() {
        task.fragment.startValidation();
    }

}
