/*
 * Checks the incoming settings against the server off the UI thread and turns the outcome into UI
 * for AccountSetupIncomingFragment. Before it runs, it shows progress and copies the form into the
 * shared account. The background step checks connectivity, calls MessagingService.checkIncoming,
 * saves the account and fetches folders, and returns any Throwable instead of throwing it. On the
 * UI thread, handleResult restores the form, then moves to the outgoing fragment on success or,
 * depending on the error type, refocuses the form, shows a dialog, or hands a certificate error to
 * the activity with a retry hook.
 */
package unnamed;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;

import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;
import com.brasarex.service.MessagingService;

class ValidateImapTask extends AsyncTask<Void,Void,Throwable> {

    final AccountSetupIncomingFragment fragment;

    ValidateImapTask(AccountSetupIncomingFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * Runs on the UI thread before doInBackground, so saveSettings reads the widgets on the thread
     * that owns them and the background step sees the latest values.
     */
    protected void onPreExecute() { fragment.onProgress(R.string.account_setup_validate_imap_message); fragment.saveSettings(); }
    protected Throwable doInBackground(Void... params) {
        Thread.currentThread().setName("ValIncTask");
        Throwable error;
        // A detached fragment and a missing network both give NetworkErrorException, which
        // handleResult answers by refocusing the form without a dialog.
        if (fragment.getActivity() != null
                && InternetChecker.isNetworkAvailable(fragment.getActivity())) {
            try {
                MessagingService.checkIncoming(fragment.account);
                // The account is saved only after checkIncoming returns normally; if fetchFolders
                // then throws, the account stays saved but the error is still reported.
                fragment.getComponent(AccountTable.class).save(fragment.account);
                MessagingService.fetchFolders(fragment.account);
                error = null;
            } catch (AuthException e) {
                error = e;
                Log.e("Brasarex", "Error while testing settings", error);
            } catch (CertException e) {
                error = e;
                Log.e("Brasarex", "Cert error while testing settings", error);
            } catch (Throwable e) {
                error = e;
                Log.e("Brasarex", "Error while testing settings", error);
                error.printStackTrace();
            }
        } else {
            error = new NetworkErrorException();
        }
        return error;
    }
    protected void onPostExecute(Throwable result) { handleResult(result); }
    /**
     * Runs instead of onPostExecute after onRetry cancels the task, and only restores the form.
     */
    @Override protected void onCancelled() { fragment.onFailure(); }

    protected void handleResult(Throwable result) {

        // Called first on every outcome, success included, to hide progress and re-enable
        // navigation.
        fragment.onFailure();

        if (result == null) {

            // Success

            // Copy username/password to SMTP creds if an SMTP username is already set
            if (!TextUtils.isEmpty(fragment.account.getSmtpUsername())) {
                fragment.account.setSmtpUsername(fragment.account.getImapUsername());
                fragment.account.setSmtpPassword(fragment.account.getImapPassword());
            }

            fragment.listener.replaceFragment(new AccountSetupOutgoingFragment());
        }
        else if (fragment.getActivity() != null) {

            if (result instanceof NetworkErrorException) {
                fragment.showKeyboard();
            }
            else if (result instanceof AuthException) {
                fragment.showKeyboard();

                AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())

                        .setTitle(R.string.account_setup_failed_dlg_title)
                        .setCancelable(true)
                        .setNegativeButton(R.string.account_setup_failed_dlg_edit_details_action, null)

                        .create();

                // Debug builds put the exception message, or "" when it is null, into the format
                // string; other builds show an HTML string with its links made clickable.
                if (AppConfig.debug) {
                    dialog.setMessage(fragment.getString(R.string.account_setup_failed_dlg_auth_message_fmt,
                            result.getMessage() == null ? "" : result.getMessage()));
                }
                else {
                    SpannableString message = new SpannableString(
                            Html.fromHtml(fragment.getString(R.string.account_setup_failed_dlg_auth_message)));
                    Linkify.addLinks(message, Linkify.ALL);
                    dialog.setMessage(message);
                }

                dialog.show();

                ((TextView)dialog.findViewById(android.R.id.message))
                        .setMovementMethod(LinkMovementMethod.getInstance());

            }
            else if (result instanceof CertException) {
                ((AccountSetupActivity)fragment.getActivity()).showCertificateError(
                        (CertException)result, true, new CertRetryListener(this));
            }
            else {
                fragment.showKeyboard();

                // Generic error dialog
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.account_setup_failed_dlg_title)
                        .setMessage(AppConfig.debug ?
                                fragment.getString(R.string.account_setup_failed_dlg_server_message_fmt,
                                        result.getMessage() == null ? "" : result.getMessage()) :
                                fragment.getString(R.string.account_setup_failed_dlg_server_message))
                        .setCancelable(true)
                        .setNegativeButton(R.string.account_setup_failed_dlg_edit_details_action, null)
                        .show();
            }
        }
    }
}
