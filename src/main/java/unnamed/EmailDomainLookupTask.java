/*
 * Decides off the UI thread whether the address's domain uses Google mail hosts and routes the
 * email step. onPreExecute shows progress; the background step lists the domain's mail hosts and
 * tests them against the fragment's suffixes; back on the UI thread a match opens the add-account
 * prompt, anything else the password step. Cancellation only restores the form.
 */
package unnamed;

import android.os.AsyncTask;

import com.brasarex.R;

import java.util.Locale;

class EmailDomainLookupTask extends AsyncTask<Void, Void, Boolean> {
    final AccountSetupEmailFragment fragment;
    private final String email;

    EmailDomainLookupTask(AccountSetupEmailFragment accountSetupEmailFragment, String email) {
        fragment = accountSetupEmailFragment;
        this.email = email;
    }

    // Checks whether any mail host of the address's domain is run by Google
    protected Boolean lookupGoogleDomain(Void... params) {
        Thread.currentThread().setName("GDTask");
        // Each host is lowercased before the suffix test, so 'MX1.GOOGLE.COM.' matches; the first
        // match ends the search.
        String[] mailHosts = InternetChecker.lookupMailHosts(AccountUtils.splitAddress(email)[1]);
        for (String host : mailHosts) {
            String lowerHost = host.toLowerCase(Locale.getDefault());
            for (String domain : fragment.googleDomains) {
                if (lowerHost.endsWith(domain)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    protected void onCancelled() {
        fragment.onFailure();
    }

    protected void handleResult(Boolean foundGoogle) {
        // Cleared first so the form is visible again on either route.
        fragment.onFailure();
        if (Boolean.TRUE.equals(foundGoogle)) {
            fragment.promptAddGoogleAccount();
            return;
        }
        fragment.navigator.goBack();
        fragment.navigator.replaceFragment(new AccountSetupPasswordFragment());
    }

    protected void onPreExecute() {
        fragment.onProgress(R.string.account_setup_lookup_message);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return lookupGoogleDomain(params);
    }

    protected void onPostExecute(Boolean success) {
        handleResult(success);
    }
}
