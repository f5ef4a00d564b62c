/*
 * Handles the button that accepts an untrusted server certificate during account setup. It picks
 * the IMAP or SMTP host and port of the account being set up and stores the first certificate of
 * the chain for that pair. It then lets the retry callback carry on, or, if storing fails, shows
 * an error dialog instead.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertTrustListener implements DialogInterface.OnClickListener{
    final AccountSetupActivity activity;
    private final boolean imap;
    /**
     * The chain the server presented; only index 0 is stored, so it must hold at least one entry.
     */
    private final X509Certificate[] certificates;
    private final RetryCallback callback;

    public CertTrustListener(AccountSetupActivity activity, boolean imap, X509Certificate[] certificates, RetryCallback callback) {
        this.activity = activity;
        this.imap = imap;
        this.certificates = certificates;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {

            // The imap flag decides which server the certificate is recorded for, so it is tied to
            // that host and port pair.
            String host = imap ? AccountSetupActivity.peekAccount(activity).getImapHost() : AccountSetupActivity.peekAccount(activity).getSmtpHost();
            int port = imap ? AccountSetupActivity.peekAccount(activity).getImapPort() : AccountSetupActivity.peekAccount(activity).getSmtpPort();
            AccountSetupActivity.peekAccount(activity).addCertificate(host,
                    port, certificates[0]);
            // callback may be null, in which case accepting only stores the certificate.
            if (callback != null) {
                callback.onContinue();
            }
        } catch (CertificateException ex) {
            // A null exception message is shown as an empty string. The dialog can't be cancelled,
            // and its one button has no listener, so it just closes the dialog and leaves the user
            // on the current screen to edit the details.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.account_setup_failed_dlg_title)
                    .setMessage(activity
                            .getString(R.string.account_setup_failed_dlg_server_message_fmt,
                                    ex.getMessage() == null ? "" : ex
                                            .getMessage()))
                    .setCancelable(false)
                    .setPositiveButton(
                            R.string.account_setup_failed_dlg_edit_details_action,
                            null).show();
        }
    }
}
