/*
 * Checks the incoming server settings of the account being set up, in the background. onPreExecute
 * shows a progress message, and runValidation talks to the server and saves the account.
 * showValidationError then either moves on to the outgoing server check or explains the failure. A
 * null Throwable carries success from the worker thread to the main thread, and a non-null one
 * carries the failure.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;
import com.brasarex.service.MessagingService;

public class ImapValidationTask extends AsyncTask<Void, Void, Throwable> {
    final AccountSetupActivity activity;


    public ImapValidationTask(AccountSetupActivity activity) {
        this.activity = activity;
    }


    @Override
    protected Throwable doInBackground(Void... params) {
        return runValidation(params);
    }

    @Override
    protected void onPostExecute(Throwable result) {
        showValidationError(result);
    }

    @Override
    protected void onPreExecute() {
        AccountSetupActivity.getCurrentFragment(activity).onProgress(R.string.account_setup_validate_imap_message);
    }

    /**
     * Returns the failure instead of throwing it, so onPostExecute can pick a dialog by its type.
     * The account row is saved only after the check succeeds.
     */
    protected Throwable runValidation(Void... params) {
        Throwable throwable = null;
        Thread.currentThread().setName("ValAIncTask");
        Account2 account = this.activity.getAccount();

        try {
            // checkIncoming throws when the settings don't work. That skips the save and the
            // folder fetch, so a failed check stores nothing.
            MessagingService.checkIncoming(account);
            // A new account has no row yet, so it is saved rather than updated, and the server's
            // folders are stored for the options screen.
            MMApp.instance.getService(AccountTable.class).save(account);
            MessagingService.fetchFolders(account);

            // On success the connection is closed here. The finally block only closes it after a
            // failure, so close is called once either way.
            MessagingService.closeIncoming(account);

        } catch(AuthException e) {
            throwable = e;
            Log.e("Brasarex", "Error while testing settings", throwable);
        }
        catch (CertException e) {
            throwable = e;
            Log.e("Brasarex", "Cert error while testing settings", throwable);
        }
        catch(Throwable thr) {
            throwable = thr;
            Log.e("Brasarex", "Error while testing settings", throwable);
            thr.printStackTrace();
        }
        finally {
            // A failure from closing is logged and dropped, so the caller still gets the original
            // error rather than the close error.
            if(throwable != null) {
                try {
                    MessagingService.closeIncoming(account);
                }
                catch(Throwable closeThr) {
                    Log.e("Brasarex", "Error while closing incoming connection", closeThr);
                }
            }
        }

        return throwable;
    }

    @Override
    protected void onCancelled() {
        AccountSetupActivity.getCurrentFragment(activity).onFailure();
    }

    protected void showValidationError(Throwable throwable) {
        // Success goes straight to the SMTP check; the failure callback below runs only for
        // errors.
        if(throwable == null) {
            //Validation came back ok; go on with the outgoing server
            AccountSetupActivity.validateSmtp(activity);
            return;
        }
        AccountSetupActivity.getCurrentFragment(activity).onFailure();

        if (throwable instanceof AuthException) {
            try {
                // Showing the keyboard is best effort; any failure is printed and the dialog still
                // appears.
                InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.account_setup_failed_dlg_title)
                    .setCancelable(true)
                    .setNegativeButton(
                            R.string.account_setup_failed_dlg_edit_details_action,
                            null)
                    .create();
            // Debug builds show the exception's own message, or an empty string if it has none.
            // Other builds show a fixed HTML message whose links are made clickable.
            if (AppConfig.DEBUG) {
                dialog.setMessage(
                        activity.getString(R.string.account_setup_failed_dlg_auth_message_fmt,
                                throwable.getMessage() == null ? "" : throwable.getMessage()));
            } else {
                SpannableString s = new SpannableString (Html.fromHtml( activity.getString(R.string.account_setup_failed_dlg_auth_message)));
                // Linkify.ALL turns web addresses, email addresses, phone numbers and map
                // addresses in the text into links.
                Linkify.addLinks (s, Linkify.ALL);

                dialog.setMessage (s);
            }
            dialog.show();
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            // LinkMovementMethod makes the links in the message respond to taps; without it they
            // would only be drawn.
            messageView.setMovementMethod (LinkMovementMethod.getInstance());
        } else if(throwable instanceof CertException) {
            // true marks the certificate as the IMAP server's. If the user accepts it,
            // ImapValidationCallback finishes setup.
            activity.showCertificateError((CertException)throwable, true,
                    new ImapValidationCallback(this));
        } else {
            // Any other error returns to the incoming server form.
            activity.showIncomingFragment();
        }

    }

}
