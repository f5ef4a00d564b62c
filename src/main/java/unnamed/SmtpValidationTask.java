/*
 * Works like the incoming check, but for the outgoing server: the worker resets the account's
 * message store and returns any failure, and the main thread routes by the failure's type. Only
 * certificate errors get their own handling here, and every other failure sends the user back to
 * the outgoing server form.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;
import com.brasarex.service.MessagingService;

/**
 * Checks the outgoing server in the background. A null result means success and opens the options
 * screen.
 */
public class SmtpValidationTask extends AsyncTask<Void, Void, Throwable> {
    final AccountSetupActivity activity;

    public SmtpValidationTask(AccountSetupActivity activity) {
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
        AccountSetupActivity.getCurrentFragment(activity).onProgress(R.string.account_setup_validate_smtp_message);
    }

    protected Throwable runValidation(Void... params) {
        Throwable throwable = null;
        Thread.currentThread().setName("ValAOutTask");

        Account2 account = activity.getAccount();

        try {
            // resetStore is the only call checked; whatever it throws is kept for
            // showValidationError.
            MessagingService.resetStore(account);
        }
        catch (AuthException e) {
            throwable = e;
            Log.e("Brasarex", "Error while testing settings", throwable);
        }
        catch (CertException e) {
            throwable = e;
            Log.e("Brasarex", "Cert error while testing settings", throwable);
        }
        catch (Throwable thr) {
            throwable = thr;
            Log.e("Brasarex", "Error while testing settings", throwable);
            thr.printStackTrace();
        }

        return throwable;
    }

    @Override
    protected void onCancelled() {
        AccountSetupActivity.getCurrentFragment(activity).onFailure();
    }

    protected void showValidationError(Throwable throwable) {

        // The failure callback runs first on every outcome, success included, before any new
        // screen is shown.
        AccountSetupActivity.getCurrentFragment(activity).onFailure();

        if(throwable == null) {
            //Validation came back ok
            activity.showOptionsFragment();
        } else if(throwable instanceof CertException) {
            // false marks the certificate as the SMTP server's, and SmtpCertCallback reruns this
            // check once it is accepted.
            activity.showCertificateError((CertException)throwable, false, new SmtpCertCallback(this));
        } else {
            activity.replaceFragment(new AccountSetupOutgoingFragment());
        }

    }
}
