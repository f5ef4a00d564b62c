/*
 * Edits the outgoing (SMTP) server settings of the account held by the setup activity and tests
 * them before moving on. onViewCreated fills the fields from the account. Text watchers and
 * spinner listeners then call validateInputs to keep the host's Next button in step. Pressing Next
 * runs onComplete, which starts an OutgoingValidationTask; that task calls onProgress,
 * saveSettings and later onFailure back on this fragment. onAttach must run before onViewCreated,
 * because it sets the account and host that every later step reads.
 */
package unnamed;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;

public class AccountSetupOutgoingFragment extends BaseSetupFragment implements AccountSetupCallbacks, CompoundButton.OnCheckedChangeListener {

    /**
     * Account being edited. It is set in onAttach, written by saveSettings and read by the
     * validation task.
     */
    Account2 account;
    private SetupHost host;

    /**
     * One watcher is shared by all four text fields, so any edit re-runs validateInputs.
     * onSecurityChanged detaches it from the port field for a moment.
     */
    TextWatcher textWatcher = new OutgoingTextWatcher(this);

    private TextView titleView;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout container;

    private EditText usernameField;
    EditText passwordField;
    private EditText serverField;
    private EditText portField;
    private Spinner securitySpinner;
    private Spinner authSpinner;
    private ArrayAdapter<AuthType> authAdapter;
    private CheckBox requireLoginCheckBox;
    private LinearLayout loginSettingsContainer;

    /**
     * The running validation, kept so onRetry can cancel it. It is null before the first start and
     * after a retry.
     */
    private AsyncTask<Void, Void, Throwable> validationTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_setup_outgoing, container, false);

        titleView = (TextView) view.findViewById(R.id.title);
        ViewCompat.setElevation(titleView, 4.0f);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        this.container = (LinearLayout) view.findViewById(R.id.fragment_container);

        usernameField = (EditText) view.findViewById(R.id.account_username);
        passwordField = (EditText) view.findViewById(R.id.account_password);
        serverField = (EditText) view.findViewById(R.id.account_server);
        portField = (EditText) view.findViewById(R.id.account_port);
        // Only digits can be entered, so the text saveSettings parses holds digits alone.
        portField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        securitySpinner = (Spinner) view.findViewById(R.id.account_security_type);
        // onViewCreated and saveSettings read positions 0, 1 and 2 as NONE, STARTTLS_REQUIRED and
        // SSL_TLS_REQUIRED, so this adapter's item order has to match those switches.
        ArrayAdapter<ConnectionSecurity> securityOptions = ConnectionSecurity.createAdapter(getActivity(), ConnectionSecurity.values());
        securitySpinner.setAdapter(securityOptions);
        authSpinner = (Spinner) view.findViewById(R.id.account_auth_type);
        // Kept as a field because applyAuthDefaults adds or removes PLAIN in this adapter.
        authAdapter = AuthType.createAdapter(getActivity());
        authSpinner.setAdapter(authAdapter);
        requireLoginCheckBox = (CheckBox) view.findViewById(R.id.account_require_login);
        loginSettingsContainer = (LinearLayout) view.findViewById(R.id.account_require_login_settings);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting context does not implement SetupHost; the next
        // line likewise requires an AccountSetupActivity.
        host = (SetupHost) context;
        account = ((AccountSetupActivity)getActivity()).getAccount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        usernameField.setText(account.getSmtpUsername());
        passwordField.setText(account.getSmtpPassword());
        serverField.setText(account.getSmtpHost());
        portField.setText(String.valueOf(account.getSmtpPort()));
        // A null security leaves the spinner at whatever position it starts with.
        if (account.getSmtpConnectionSecurity() != null) {
            switch (account.getSmtpConnectionSecurity()) {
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
        // A stored username means login was in use, so the box is checked and the login fields
        // shown. An empty one leaves both as the layout defines them.
        if (!TextUtils.isEmpty(account.getSmtpUsername())) {
            requireLoginCheckBox.setChecked(true);
            showLoginSettings();
        }
        // Listeners are attached only after the fields are filled, so the setText calls above do
        // not reach validateInputs through the watcher.
        attachListeners();
    }

    @Override
    public void onStart() {
        super.onStart();

        titleView.setText(R.string.account_setup_outgoing_settings);
        // Re-evaluated on every start, so Next matches the fields when the screen returns.
        validateInputs();
    }

    @Override
    public void onComplete() {
        try {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // getCurrentFocus() can be null. The resulting exception is caught and printed,
                // and validation still starts.
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        startValidation();
    }

    @Override
    public void onRetry() {
        try {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        // After cancel the task does not reach onPostExecute. AsyncTask calls onCancelled instead,
        // which restores the form.
        if (validationTask != null) {
            validationTask.cancel(true);
            validationTask = null;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Returns to the previous setup screen.
        fm.popBackStack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the current form into the account whenever state is saved.
        saveSettings();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showLoginSettings();
        } else {
            hideLoginSettings();
        }
    }

    final void validateInputs() {
        // Next is enabled only when username, password, server and port all have text. The
        // require-login box is not consulted, so an empty username keeps Next disabled even with
        // login off.
        boolean enabled = AccountUtils.hasText((TextView) usernameField)
                && AccountUtils.hasText((TextView) passwordField);
        enabled = AccountUtils.hasText(serverField) && AccountUtils.hasText(portField) && enabled;
        host.setNextEnabled(enabled);
    }

    final void startValidation() {
        // A new task is built each time because an AsyncTask instance can run only once. The field
        // is overwritten with the new reference.
        validationTask = new OutgoingValidationTask(this).execute();
    }

    final void showKeyboard() {
        // The server field takes focus first, so the keyboard opens on it.
        serverField.requestFocus();
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Service.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(1, 0);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    private void attachListeners() {
        securitySpinner.setOnItemSelectedListener(new SecuritySpinnerListener(this));
        authSpinner.setOnItemSelectedListener(new AuthSpinnerListener(this));
        requireLoginCheckBox.setOnCheckedChangeListener(this);
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        serverField.addTextChangedListener(textWatcher);
        portField.addTextChangedListener(textWatcher);
        serverField.requestFocus();
    }

    private void showLoginSettings() {
        loginSettingsContainer.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        loginSettingsContainer.startAnimation(anim);
    }

    private void hideLoginSettings() {
        // INVISIBLE keeps the container's space in the layout, so nothing below it moves.
        loginSettingsContainer.setVisibility(View.INVISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
        loginSettingsContainer.startAnimation(anim);
    }

    /**
     * Runs when the security choice changes. PLAIN availability and the default port both follow
     * the selected value.
     */
    final void onSecurityChanged() {
        ConnectionSecurity selectedSecurity = (ConnectionSecurity) securitySpinner.getSelectedItem();
        applyAuthDefaults(selectedSecurity);
        // The watcher is removed around setText so this programmatic port change does not trigger
        // it. SecuritySpinnerListener calls validateInputs itself afterwards.
        portField.removeTextChangedListener(textWatcher);
        portField.setText(defaultPort(selectedSecurity));
        portField.addTextChangedListener(textWatcher);
    }

    /**
     * Example: SSL_TLS_REQUIRED gives "465", while NONE and STARTTLS_REQUIRED give "587". Any
     * other value logs an error and yields "". saveSettings then skips that empty port because its
     * length is zero.
     */
    private String defaultPort(ConnectionSecurity securityType) {
        switch (securityType) {
            case NONE:
            case STARTTLS_REQUIRED:
                return "587";

            case SSL_TLS_REQUIRED:
                return "465";

            default:
                Log.e("Brasarex", "Unhandled ConnectionSecurity type encountered");
                return "";
        }
    }

    /**
     * PLAIN is offered only when security is NONE; any other choice removes it from the adapter.
     */
    private void applyAuthDefaults(ConnectionSecurity connectionSecurity) {
        switch (connectionSecurity) {
            case NONE:
                AuthType.PLAIN.setAvailable(true, authAdapter);
                break;
            default:
                AuthType.PLAIN.setAvailable(false, authAdapter);
                break;
        }
    }

    /**
     * Copies the form into the account. It is called on state save and by the validation task
     * before testing.
     */
    final void saveSettings() {
        account.setSmtpHost(serverField.getText().toString());
        // An empty port leaves the account's previous port in place.
        if (portField.length() > 0) {
            account.setSmtpPort(Integer.parseInt(portField.getText().toString()));
        }
        // Mirrors the mapping in onViewCreated. A position outside 0 to 2 leaves the stored
        // security unchanged.
        switch (securitySpinner.getSelectedItemPosition()) {
            case 0:
                account.setSmtpConnectionSecurity(ConnectionSecurity.NONE);
                break;
            case 1:
                account.setSmtpConnectionSecurity(ConnectionSecurity.STARTTLS_REQUIRED);
                break;
            case 2:
                account.setSmtpConnectionSecurity(ConnectionSecurity.SSL_TLS_REQUIRED);
                break;
        }

        // With login off, the credentials are cleared and the type reset to PLAIN, whatever the
        // hidden fields contain.
        if (requireLoginCheckBox.isChecked()) {
            account.setSmtpUsername(usernameField.getText().toString());
            account.setSmtpPassword(passwordField.getText().toString());
            // Position 0 maps to PLAIN and 1 to CRAM_MD5; any other position keeps the stored
            // type.
            switch (authSpinner.getSelectedItemPosition()) {
                case 0:
                    account.setSmtpPasswordType(AuthType.PLAIN);
                    break;
                case 1:
                    account.setSmtpPasswordType(AuthType.CRAM_MD5);
                    break;
            }
        } else {
            account.setSmtpUsername("");
            account.setSmtpPassword("");
            account.setSmtpPasswordType(AuthType.PLAIN);
        }
    }

    @Override
    public void onProgress(int id) {
        // Navigation is locked while a check runs. id is a string resource shown under the
        // progress bar, and INVISIBLE keeps the form's layout so onFailure can restore it in
        // place.
        host.setNavigationEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(id);
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFailure() {
        // Undoes onProgress. The validation task calls it on success and on cancel too, so it
        // serves as the general reset, not only the error path.
        host.setNavigationEnabled(true);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
    }

}
