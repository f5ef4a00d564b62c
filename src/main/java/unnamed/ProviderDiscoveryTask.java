/*
 * Looks up server settings for the email domain of the account being set up. On a background
 * thread, fetchProviderSettings asks a settings web service about the domain, and falls back to
 * the domain's MX records when the service has nothing. On the main thread, applyProviderSettings
 * then either fills in the settings and moves on, or sends the user to the incoming server form. A
 * null result stands for no settings found.
 */
package unnamed;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class ProviderDiscoveryTask extends AsyncTask<Void, Void, ConnectionSettings> {
    final AccountSetupActivity activity;

    public ProviderDiscoveryTask(AccountSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ConnectionSettings doInBackground(Void... params) {
        return fetchProviderSettings(params);
    }

    @Override
    protected void onPostExecute(ConnectionSettings settings) {
        applyProviderSettings(settings);
    }

    protected ConnectionSettings fetchProviderSettings(Void... params) {
        // Never reassigned, so every path that doesn't return earlier returns null.
        ConnectionSettings providerSettings = null;
        Thread.currentThread().setName("FPTask");
        // Without a network the lookup is skipped and null is returned.
        if (InternetChecker.isNetworkAvailable(activity)) {
            HttpURLConnection connection = null;
            try {
                String host = AccountUtils.splitAddress(this.activity.getAccount().getEmail())[1];
                // The domain is URL-encoded because it travels as a query parameter.
                // The service's address is a setting, so that a run can point it at a local server.
                URL url = new URL(PreferenceManager.getDefaultSharedPreferences(activity).getString("provider_settings_url",
                        "https://mailapp.example/mm/app/provider/settings?domain=") + URLEncoder.encode(host, "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", activity.getString(R.string.app_user_agent));
                // Connection: close asks the server not to keep the connection alive, and both
                // timeouts are 10 seconds.
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                
                // Only a 200 reply is read as a body; any other status goes straight to the MX
                // fallback.
                if (connection.getResponseCode() == 200) {
                    ConnectionSettings settings = ConnectionSettings.fromJson(AccountSetupActivity.readFully(activity, connection.getInputStream()));
                    // A parsed reply that names neither an IMAP nor an SMTP host counts as empty.
                    // A null parse result is returned as null, without the MX fallback.
                    if (settings != null && TextUtils.isEmpty(settings.imapHostname) && TextUtils.isEmpty(settings.smtpHostname)) {
                        String[] mainDomains = InternetChecker.lookupMailHosts(host);
                        if (mainDomains.length != 0) {
                            // The first MX host is used. DNS names may end with a dot for the
                            // root, so "MX1.Mail.Example." becomes "mx1.mail.example".
                            String mx = mainDomains[0].toLowerCase(Locale.getDefault());
                            if (mx.endsWith(".")) {
                                mx = mx.substring(0, mx.length() - 1);
                            }
                            if (AppConfig.DEBUG) {
                                Log.d("Brasarex", "Returning provider from mx domain: " + mx + " for domain: " + host);
                            }
                            return ConnectionSettings.fromMx(mx);
                        }
                    }
                    // If the MX lookup found nothing, the empty settings from the service are
                    // returned as they are.
                    return settings;
                } else {
                    // A non-200 reply with no MX hosts falls through to the null at the end.
                    String[] mainDomains = InternetChecker.lookupMailHosts(host);
                    if (mainDomains.length != 0) {
                        String mx = mainDomains[0].toLowerCase(Locale.getDefault());
                        if (mx.endsWith(".")) {
                            mx = mx.substring(0, mx.length() - 1);
                        }
                        if (AppConfig.DEBUG) {
                            Log.d("Brasarex", "Returning provider from mx domain: " + mx + " for domain: " + host);
                        }
                        return ConnectionSettings.fromMx(mx);
                    }
                }
                
            } catch (IOException e) {
                // IO errors from the request or from reading the reply are logged and give null.
                Log.e("Brasarex", "Error fetching connection settings", e);
            } finally {
                if (connection != null) {
                    // disconnect runs on every path, the early returns included.
                    connection.disconnect();
                }
            }
        }

        return providerSettings;
    }

    @Override
    protected void onCancelled() {
        // A cancelled lookup reports failure and clears the activity's reference to this task, as
        // applyProviderSettings also does.
        AccountSetupActivity.getCurrentFragment(activity).onFailure();
        AccountSetupActivity.setProviderTask(activity, null);
    }
    protected void applyProviderSettings(ConnectionSettings settings) {
        // Clear pending provider request
        AccountSetupActivity.setProviderTask(activity, null);

        if(settings != null) {
            // Settings without an IMAP host are handled like no settings at all: failure is
            // reported, and the incoming form opens if the flow is active.
            if (TextUtils.isEmpty(settings.imapHostname)) {

                //Host lookup failed so we're done.
                AccountSetupActivity.getCurrentFragment(activity).onFailure();

                // Screens only change while isFlowActive is true; otherwise only the failure is
                // reported.
                if (AccountSetupActivity.isFlowActive(activity)) {
                    activity.showIncomingFragment();
                }
            } else {

                // navigateTo receives the settings first. Then settings with mxProvider set open
                // the incoming form, and others finish setup.
                activity.navigateTo(settings);
                if (AccountSetupActivity.isFlowActive(activity)) {
                    if (settings.mxProvider)
                        activity.showIncomingFragment();
                    else activity.finishSetup();
                }
            }
        } else {

            //Host lookup failed so we're done.
            AccountSetupActivity.getCurrentFragment(activity).onFailure();

            if(AccountSetupActivity.isFlowActive(activity)) {
                activity.showIncomingFragment();
            }
        }
    }
}
