/*
 * Tests the outgoing settings off the UI thread and reports the outcome on the setup screen.
 * onPreExecute shows progress and saves the form into the account. doInBackground resets the store
 * and saves the account, returning null on success or the caught Throwable. onPostExecute then
 * branches on that value. A certificate error hands the activity a retry callback, which starts a
 * fresh task.
 */
package unnamed;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;

import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;
import com.brasarex.service.MessagingService;

class OutgoingValidationTask extends AsyncTask<Void, Void, Throwable> {

    final AccountSetupOutgoingFragment fragment;

    OutgoingValidationTask(AccountSetupOutgoingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Throwable doInBackground(Void... voids) {
        return validateSettings(voids);
    }

    @Override
    protected void onPostExecute(Throwable result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Both steps run on the UI thread before the background work, so the account already holds
        // the form's values when it is tested.
        fragment.onProgress(R.string.account_setup_validate_smtp_message);
        fragment.saveSettings();
    }

    protected Throwable validateSettings(Void... voids) {
        Thread.currentThread().setName("ValOutTask");
        Throwable result;
        // A fragment without an activity is treated like a missing network and yields
        // NetworkErrorException.
        if (fragment.getActivity() != null
                && InternetChecker.isNetworkAvailable(fragment.getActivity())) {
            try {
                // Any exception here becomes the result. The catches run from AuthException to
                // CertException to everything else.
                MessagingService.resetStore(fragment.account);

                fragment.getComponent(AccountTable.class).save(fragment.account);
                result = null;
            } catch (AuthException ex) {
                Log.e("Brasarex", "Error while testing settings", ex);
                result = ex;
            } catch (CertException ce) {
                Log.e("Brasarex", "Cert error while testing settings", ce);
                result = ce;
            } catch (Throwable ex) {
                Log.e("Brasarex", "Error while testing settings", ex);
                result = ex;
                ex.printStackTrace();
            }
        } else {
            result = new NetworkErrorException();
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        // Restores the form when onRetry cancels the task.
        fragment.onFailure();
    }

    protected void showResult(Throwable result) {
        // Nothing is shown once the fragment has left its activity.
        if (fragment.getActivity() != null) {
            // The form is restored before every branch, including success.
            fragment.onFailure();

            if (result == null) {
                ((AccountSetupActivity) fragment.getActivity()).showOptionsFragment();
            } else if (result instanceof NetworkErrorException) {
                // A network failure only refocuses the server field and opens the keyboard, with
                // no dialog.
                fragment.showKeyboard();
            } else if (result instanceof AuthException) {
                fragment.showKeyboard();
                AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.account_setup_failed_dlg_title)
                        .setCancelable(true).setNegativeButton(
                                R.string.account_setup_failed_dlg_edit_details_action,
                                null).create();
                // With detailed errors, the message includes the exception text, or "" when it has
                // none. Otherwise a fixed HTML message is used, with its links made clickable by
                // Linkify.
                if (AppConfig.showDetailedErrors) {
                    dialog.setMessage(fragment.getString(R.string.account_setup_failed_dlg_auth_message_fmt,
                            result.getMessage() == null ? "" : result.getMessage()));
                } else {
                    SpannableString message = new SpannableString(Html.fromHtml(
                            fragment.getString(R.string.account_setup_failed_dlg_auth_message)));
                    Linkify.addLinks(message, Linkify.ALL);
                    dialog.setMessage(message);
                }
                // The message view is looked up after show(), then given LinkMovementMethod so its
                // links respond to taps.
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            } else if (result instanceof CertException) {
                ((AccountSetupActivity) fragment.getActivity()).showCertificateError((CertException) result, false,
                        new RetryValidationListener(this));
            } else {
                // Any other failure gets the server-error dialog, detailed or generic by the same
                // flag.
                fragment.showKeyboard();
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.account_setup_failed_dlg_title)
                        .setMessage(AppConfig.showDetailedErrors ?
                                fragment.getString(R.string.account_setup_failed_dlg_server_message_fmt,
                                        result.getMessage() == null ? "" : result.getMessage()) :
                                fragment.getString(R.string.account_setup_failed_dlg_server_message))
                        .setCancelable(true).setNegativeButton(
                                R.string.account_setup_failed_dlg_edit_details_action,
                                null).show();
            }
        }
    }
}
