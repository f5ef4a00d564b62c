/*
 * Retry callback for the outgoing server: once its certificate is accepted, the SMTP check runs
 * again through AccountSetupActivity.validateSmtp.
 */
package unnamed;

import com.brasarex.activity.AccountSetupActivity;

class SmtpCertCallback implements RetryCallback {
    final SmtpValidationTask task;

    SmtpCertCallback(SmtpValidationTask task) {
        this.task = task;
    }

    @Override
    public void onContinue() {
        AccountSetupActivity.validateSmtp(task.activity);
    }
}
