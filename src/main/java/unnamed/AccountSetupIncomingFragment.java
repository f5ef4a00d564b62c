/*
 * Edits the incoming IMAP settings of the account held by the hosting setup activity, and starts a
 * background check of them. onAttach takes the host and the shared account. onViewCreated copies
 * the account's values into the fields and spinners and then attaches the text and spinner
 * listeners; after that, each edit re-evaluates whether Next is enabled. onComplete starts a
 * ValidateImapTask, which calls saveSettings before it runs, while onProgress and onFailure swap
 * the form for a progress indicator and back. onRetry cancels any running task and pops this
 * fragment off the back stack.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;

public class AccountSetupIncomingFragment extends BaseSetupFragment implements AccountSetupCallbacks
{

    /**
     * Set in onAttach by casting the context; it receives the Next and navigation enable state,
     * and ValidateImapTask also uses it to replace this fragment.
     */
    SetupHost listener;

    private TextView titleView;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout fragmentContainer;
    private EditText usernameField;
    /**
     * Package-private because AuthItemSelectedListener moves focus to it.
     */
    EditText passwordField;
    private EditText serverField;
    private EditText portField;
    private Spinner securitySpinner;
    private Spinner authSpinner;
    private ArrayAdapter<AuthType> authAdapter;
    private CheckBox showPasswordBox;
    /**
     * The same object the activity returns from getAccount, so saveSettings writes straight into
     * the activity's account and ValidateImapTask reads it from here.
     */
    Account2 account;
    /**
     * Holds the last task started by startValidation; it is kept only so onRetry can cancel it.
     */
    private AsyncTask<Void,Void,Throwable> validationTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_setup_incoming, container, false);

        titleView = (TextView) view.findViewById(com.brasarex.R.id.title);
        ViewCompat.setElevation(titleView, 4.0F);

        progressBar = (ProgressBar) view.findViewById(com.brasarex.R.id.progress);
        progressText = (TextView) view.findViewById(com.brasarex.R.id.progress_text);
        fragmentContainer = (LinearLayout) view.findViewById(com.brasarex.R.id.fragment_container);

        usernameField = (EditText) view.findViewById(R.id.account_username);
        passwordField = (EditText) view.findViewById(R.id.account_password);
        showPasswordBox = (CheckBox) view.findViewById(R.id.show_password);
        showPasswordBox.setOnCheckedChangeListener(new ShowPasswordListener(this));

        serverField = (EditText) view.findViewById(R.id.account_server);
        portField = (EditText) view.findViewById(R.id.account_port);
        // Limits typed input to decimal digits so that saveSettings can hand the text to
        // Integer.parseInt.
        portField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        securitySpinner = (Spinner) view.findViewById(R.id.account_security_type);
        // onViewCreated and saveSettings treat positions 0, 1 and 2 as NONE, STARTTLS_REQUIRED and
        // SSL_TLS_REQUIRED, so the adapter's order has to match that mapping.
        ArrayAdapter<ConnectionSecurity> securityAdapter = ConnectionSecurity.createAdapter(
                getActivity(), ConnectionSecurity.values());
        securitySpinner.setAdapter(securityAdapter);
        authSpinner = (Spinner) view.findViewById(R.id.account_auth_type);
        // Kept as a field because updateAuthForSecurity changes PLAIN's availability through it;
        // saveSettings reads positions 0 and 1 as PLAIN and CRAM_MD5.
        authAdapter = AuthType.createAdapter(getActivity());
        authSpinner.setAdapter(authAdapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Throws ClassCastException if the host activity does not implement SetupHost; the account
        // is taken from the activity so that every setup step edits one object.
        listener = (SetupHost) context;
        account = ((AccountSetupActivity) getActivity()).getAccount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Initialize UI and variable contents

        usernameField.setText(account.getImapUsername());
        passwordField.setText(account.getImapPassword());
        serverField.setText(account.getImapHost());
        portField.setText(String.valueOf(account.getImapPort()));

        // A null security type leaves the spinner on its default item; the enum-to-position
        // mapping is the reverse of the one in saveSettings.
        if (account.getImapConnectionSecurity() != null) {
            switch(account.getImapConnectionSecurity()) {
                case NONE:
                    securitySpinner.setSelection(0);
                    break;
                case STARTTLS_REQUIRED:
                    securitySpinner.setSelection(1);
                    break;
                case SSL_TLS_REQUIRED:
                    securitySpinner.setSelection(2);
                    break;
            }
        }
        if (account.getImapPasswordType() != null) {
            switch (account.getImapPasswordType()) {
                case PLAIN:
                    authSpinner.setSelection(0);
                    break;
                case CRAM_MD5:
                    authSpinner.setSelection(1);
                    break;
                // XOAUTH2 has no entry in the spinner, so PLAIN's position is shown and the
                // password is cleared; Next then stays disabled until a password is typed, and
                // saving stores PLAIN.
                case XOAUTH2:
                    authSpinner.setSelection(0);
                    passwordField.setText(null);
                    break;
            }
        }

        // The text watchers are attached only after the setText calls above, so filling the form
        // does not notify them.
        setupListeners();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Update UI contents

        titleView.setText(R.string.account_setup_incoming_settings);
        // Re-evaluated on each start because the fields may already have been filled from the
        // account.
        updateNextButton();
    }

    @Override
    public void onComplete() {

        // Try to hide keyboard
        try {
            // getCurrentFocus returns null when no view has focus; the exception this causes is
            // caught and only printed.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Attempt to validate the connection
        startValidation();
    }

    @Override
    public void onRetry() {

        // Try to hide keyboard
        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Cancel the validation task if necessary
        if (validationTask != null) {
            // cancel(true) makes the task run onCancelled instead of onPostExecute, and that
            // restores the form through onFailure.
            validationTask.cancel(true);
            validationTask = null;
        }

        // Remove this fragment from the stack
        if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the field values into the shared account object; nothing is written to outState.
        saveSettings();
    }

    /**
     * Next is enabled only when username, password, server and port all have text; for example, an
     * empty password with every other field filled gives false.
     */
    final void updateNextButton() {

        // Update the "Next" button state based on data present

        boolean valid = true;

        boolean credentialsOk = AccountUtils.hasText(usernameField);
        credentialsOk = credentialsOk && AccountUtils.hasText(passwordField);

        valid = AccountUtils.hasText(serverField)
                && AccountUtils.hasText(portField) && credentialsOk && valid;

        listener.setNextEnabled(valid);
    }

    final void startValidation() {

        // Fire off the background check

        validationTask = new ValidateImapTask(this).execute();
    }

    /**
     * Called by ValidateImapTask after most failures to bring the user back to editing;
     * toggleSoftInput switches the keyboard's current visibility.
     */
    final void showKeyboard() {

        // Turn focus to username field, show keyboard

        usernameField.requestFocus();

        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void setupListeners() {

        securitySpinner.setOnItemSelectedListener(new SecurityItemSelectedListener(this));
        authSpinner.setOnItemSelectedListener(new AuthItemSelectedListener(this));

        // TextChange handlers

        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        serverField.addTextChangedListener(textWatcher);
        portField.addTextChangedListener(textWatcher);
    }

    /**
     * Called on every security selection; it replaces whatever port was typed with the default for
     * the chosen security, and narrows the auth choices.
     */
    final void updatePortForSecurity() {

        // Update port, auth type based on ConnectionSecurity selection

        ConnectionSecurity securityType =
                (ConnectionSecurity) securitySpinner.getSelectedItem();
        updateAuthForSecurity(securityType);
        // The watcher is detached while the port is set programmatically, so this setText does not
        // notify it; SecurityItemSelectedListener calls updateNextButton afterwards.
        portField.removeTextChangedListener(textWatcher);
        portField.setText(getDefaultPort(securityType));
        portField.addTextChangedListener(textWatcher);
    }

    /**
     * For example, SSL_TLS_REQUIRED gives "993" and both NONE and STARTTLS_REQUIRED give "143".
     * Any other value is logged and returns "", which leaves Next disabled and makes saveSettings
     * keep the stored port.
     */
    private String getDefaultPort(ConnectionSecurity securityType) {

        // Returns default port based on ConnectionSecurity selection

        String port = "";
        switch (securityType) {
            case NONE:
                port = "143";
                break;
            case STARTTLS_REQUIRED:
                port = "143";
                break;
            case SSL_TLS_REQUIRED:
                port = "993";
                break;
            default:
                Log.e("Brasarex", "Unhandled ConnectionSecurity type encountered");
                break;
        }

        return port;
    }

    /**
     * PLAIN stays available only when security is NONE; every other security type marks it
     * unavailable in authAdapter.
     */
    private void updateAuthForSecurity(ConnectionSecurity security) {

        // Update auth type options if necessary based on ConnectionSecurity selection

        switch (security) {
            case NONE:
                AuthType.PLAIN.setAvailable(true, authAdapter);
                break;
            default:
                AuthType.PLAIN.setAvailable(false, authAdapter);
                break;
        }
    }

    /**
     * Runs from onSaveInstanceState and on the UI thread right before validation. An empty port
     * field keeps the account's previous port. A spinner position outside the listed cases
     * keeps the account's previous value.
     */
    final void saveSettings()
    {

        // Put values from fields into the account

        account.setImapUsername(usernameField.getText().toString());
        account.setImapPassword(passwordField.getText().toString());
        account.setImapHost(serverField.getText().toString());
        if (portField.length() > 0) {
            // Digits-only text can still exceed the int range, for example 3000000000, in which
            // case parseInt throws NumberFormatException.
            account.setImapPort(Integer.parseInt(portField.getText().toString()));
        }

        switch (securitySpinner.getSelectedItemPosition()) {
            case 0:
                account.setImapConnectionSecurity(ConnectionSecurity.NONE);
                break;
            case 1:
                account.setImapConnectionSecurity(ConnectionSecurity.STARTTLS_REQUIRED);
                break;
            case 2:
                account.setImapConnectionSecurity(ConnectionSecurity.SSL_TLS_REQUIRED);
                break;
        }

        // XOAUTH2 is never written here, so an XOAUTH2 account that was shown at position 0 is
        // saved as PLAIN.
        switch (authSpinner.getSelectedItemPosition()) {
            case 0:
                account.setImapPasswordType(AuthType.PLAIN);
                break;
            case 1:
                account.setImapPasswordType(AuthType.CRAM_MD5);
                break;
        }

    }

    /**
     * The password variations only take effect when combined with TYPE_CLASS_TEXT; the visible
     * variation shows the characters as typed.
     */
    void setPasswordVisible(boolean visible) {
        if (visible) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordField.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * A field initializer runs when the fragment is constructed, so the watcher already exists
     * when setupListeners and updatePortForSecurity use it.
     */
    TextWatcher textWatcher = new InputTextWatcher(this);

    /**
     * Disables host navigation and hides the form with INVISIBLE, so it keeps its layout space
     * while the progress bar and the given string resource are shown.
     */
    @Override
    public void onProgress(int stringId) {
        listener.setNavigationEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(stringId);
        fragmentContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * ValidateImapTask calls this on every outcome, success included, to remove the progress views
     * and show the form again.
     */
    @Override
    public void onFailure() {
        listener.setNavigationEnabled(true);

        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
    }
}
