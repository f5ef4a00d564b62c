/*
 * Receives the result of the mail-scope token request for a matching device Google account. On
 * success the token becomes both passwords through saveAccountCredentials, the host gets the
 * Google provider settings and setup finishes. Every failure, whether cancellation, an
 * authenticator or I/O error or anything else, prints the trace, shows the no-Google toast and
 * falls back to the password step.
 */
package unnamed;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.util.Log;

import com.brasarex.R;

import java.io.IOException;

class GoogleAccountCallback implements AccountManagerCallback<Bundle> {
    final AccountSetupEmailFragment fragment;
    private final String email;

    GoogleAccountCallback(AccountSetupEmailFragment accountSetupEmailFragment, String email) {
        fragment = accountSetupEmailFragment;
        this.email = email;
    }

    public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
        try {
            // getResult throws the caught exceptions when the request fails; a bundle without the
            // key yields null.
            String token = accountManagerFuture.getResult().getString("authtoken");
            if (AppConfig.DEBUG) {
                Log.d("Brasarex", "Got account manager token.");
            }
            fragment.saveAccountCredentials(email, token);
            fragment.navigator.navigateTo(ConnectionSettings.googleProvider());
            fragment.navigator.finishSetup();
        } catch (OperationCanceledException e) {
            e.printStackTrace();
            fragment.showToast(R.string.account_setup_email_no_google);
            fragment.switchToManualSetup();
        } catch (AuthenticatorException e2) {
            e2.printStackTrace();
            fragment.showToast(R.string.account_setup_email_no_google);
            fragment.switchToManualSetup();
        } catch (IOException e3) {
            e3.printStackTrace();
            fragment.showToast(R.string.account_setup_email_no_google);
            fragment.switchToManualSetup();
        } catch (Exception e4) {
            e4.printStackTrace();
            fragment.showToast(R.string.account_setup_email_no_google);
            fragment.switchToManualSetup();
        }
    }
}
