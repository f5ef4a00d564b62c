/*
 * Runs the email step of account setup: it checks the typed address, suggests device accounts and,
 * on completion, picks a route for the address. onStart loads email-shaped device accounts and the
 * app's existing addresses into fields that the suggestion adapter and validation read, then
 * attaches the text watcher that onStop removes. onComplete stores the address on the host's
 * account, then either requests a mail-scope token for a matching device Google account or runs a
 * background domain lookup that leads to an add-account prompt or the password step.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountSetupEmailFragment extends BaseSetupFragment implements AccountSetupCallbacks {
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout fragmentContainer;
    private TextInputLayout emailLayout;
    AutoCompleteTextView emailInput;
    private Button manualSetupButton;
    /**
     * Kept in a field so onStop removes the same instance that onStart added.
     */
    private TextWatcher emailWatcher = new EmailTextWatcher(this);
    SetupHost navigator;
    // Suffixes of mail hosts that indicate a Google-hosted domain
    final String[] googleDomains = {".google.com.", ".googlemail.com."};
    /**
     * Device accounts whose name is a well-formed email address, rebuilt on each onStart and read
     * by the suggestion adapter.
     */
    Account[] deviceAccounts;
    List<String> existingEmails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_setup_email, viewGroup, false);
        titleView = (TextView) view.findViewById(R.id.title);
        ViewCompat.setElevation(titleView, 4.0F);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        fragmentContainer = (LinearLayout) view.findViewById(R.id.fragment_container);
        emailLayout = (TextInputLayout) view.findViewById(R.id.input_layout_email);
        emailInput = (AutoCompleteTextView) view.findViewById(R.id.account_email);
        manualSetupButton = (Button) view.findViewById(R.id.manual_setup);
        manualSetupButton.setOnClickListener(new ManualSetupClickListener(this));
        return view;
    }


    @Override
    public void onComplete() {
        try {
            // Any exception here, such as getCurrentFocus returning null when no view has focus,
            // is only printed, so setup still proceeds.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String email = emailInput.getText().toString().toLowerCase(Locale.ROOT);
        saveAccountCredentials(email, null);
        // A match means the token request continues asynchronously in GoogleAccountCallback, so
        // nothing more runs here.
        if (tryGoogleAccount(email)) {
            return;
        }
        // Below API 18 no domain lookup is made; the user gets the no-Google toast and goes to the
        // password step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            showToast(R.string.account_setup_email_no_google);
            switchToManualSetup();
            return;
        }
        lookupEmailDomain(email);
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onStart() {
        super.onStart();
        titleView.setText(R.string.account_setup_email_title);
        AccountManager accountManager = AccountManager.get(getActivity());
        List<Account> accountList = new ArrayList();
        for (Account account : accountManager.getAccounts()) {
            if (!TextUtils.isEmpty(account.name) && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                accountList.add(account);
            }
        }
        deviceAccounts = accountList.toArray(new Account[accountList.size()]);
        existingEmails = new ArrayList();
        for (Account2 account2 : MMApp.instance.getAccountList()) {
            existingEmails.add(account2.getEmail());
        }
        // The adapter is built after both lists are filled because its constructor filters
        // deviceAccounts against existingEmails at once.
        setEmailAdapter();
        validateEmailInput();
        // Added after the first validation and removed in onStop, so each start leaves one watcher
        // attached.
        emailInput.addTextChangedListener(emailWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        emailInput.removeTextChangedListener(emailWatcher);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        navigator = (SetupHost) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Refills the field from the stored address. This runs before onStart attaches the
        // watcher, so onStart validates explicitly.
        emailInput.setText(navigator.getAccount().getEmail());
    }

    /**
     * Shows the result in three places: the layout's error, the manual button's colour and enabled
     * state, and the host's next action. Empty text clears the error but disables both; a
     * malformed address shows the invalid error; a well-formed address already set up shows the
     * exists error; otherwise the error clears and the button turns primary.
     */
    final void validateEmailInput() {
        boolean isEmailValid = !TextUtils.isEmpty(emailInput.getText());
        if (isEmailValid) {
            isEmailValid = Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches();
            if (!isEmailValid) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.account_setup_email_invalid));
                manualSetupButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.manual_setup_disabled));
            } else if (isExistingEmail(emailInput.getText().toString())) {
                isEmailValid = false;
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.account_setup_email_exists));
                manualSetupButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.manual_setup_disabled));
            } else {
                isEmailValid = true;
                emailLayout.setError(null);
                manualSetupButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
            }
        } else {
            emailLayout.setError(null);
            manualSetupButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.manual_setup_disabled));
        }
        navigator.setNextEnabled(isEmailValid);
        manualSetupButton.setEnabled(isEmailValid);
    }

    private boolean isExistingEmail(String email) {
        for (String existing : existingEmails) {
            if (email.equalsIgnoreCase(existing)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true only after starting a token request for a com.google device account with the
     * same name, ignoring case; the activity is passed so the account manager can show any prompt.
     * With no activity or no match it returns false and the caller falls back.
     */
    private boolean tryGoogleAccount(String email) {
        if (getActivity() != null) {
            AccountManager accountManager = AccountManager.get(getActivity());
            for (Account account : accountManager.getAccounts()) {
                if ("com.google".equals(account.type) && email.equalsIgnoreCase(account.name)) {
                    accountManager.getAuthToken(account, "oauth2:https://mail.google.com/", null, getActivity(), new GoogleAccountCallback(this, email), null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The password is null from onComplete, empty from the manual button and the auth token from
     * GoogleAccountCallback. Each host is the second split part as is when it starts with 'mail',
     * otherwise prefixed: if splitAddress gives ['ann', 'example.com'], hosts are
     * 'imap.example.com' and 'smtp.example.com'; with 'mail.example.com' both use it unchanged.
     */
    final void saveAccountCredentials(String email, String password) {
        Account2 account = navigator.getAccount();
        account.setEmail(email);
        account.setImapPassword(password);
        account.setSmtpPassword(password);
        String[] userParts = AccountUtils.splitAddress(email);
        account.setImapUsername(userParts[0]);
        account.setImapHost(userParts[1].startsWith("mail") ? userParts[1] : "imap." + userParts[1]);
        account.setSmtpUsername(userParts[0]);
        account.setSmtpHost(userParts[1].startsWith("mail") ? userParts[1] : "smtp." + userParts[1]);
    }

    private void lookupEmailDomain(String email) {
        new EmailDomainLookupTask(this, email).execute(new Void[0]);
    }

    /**
     * Opens the system add-account screen in a new task, limited to Google accounts on API 18 and
     * up; if no activity handles it, the user is told and sent to the password step.
     */
    @TargetApi(18)
    public void promptAddGoogleAccount() {
        Log.d("Brasarex", "Detected google account, prompting add dialog.");
        try {
            Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra("account_types", new String[]{"com.google"});
            }
            if (getActivity() != null) {
                getActivity().startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Log.d("Brasarex", "add Google account - activity not found.", e);
            showToast(R.string.account_setup_email_no_google);
            switchToManualSetup();
        }
    }

    /**
     * Posts through runOnUiThread so it may be called from any thread; does nothing once detached.
     */
    void showToast(int messageId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new ToastRunnable(this, messageId));
        }
    }

    /**
     * goBack runs before the replacement, the same order EmailDomainLookupTask uses without the
     * toast.
     */
    final void switchToManualSetup() {
        navigator.goBack();
        navigator.replaceFragment(new AccountSetupPasswordFragment());
    }

    private void setEmailAdapter() {
        emailInput.setAdapter(new AccountSuggestionAdapter(this, getActivity()));
    }

    @Override
    public void onProgress(int messageResource) {
        // INVISIBLE keeps the form's space while hidden; onFailure restores it and re-enables
        // navigation.
        navigator.setNavigationEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(messageResource);
        fragmentContainer.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onFailure() {
        // Besides failures, the lookup task calls this before acting on any result.
        navigator.setNavigationEnabled(true);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
    }
}
