/*
 * Asks for the account password once the address is known and stores it as both the IMAP and SMTP
 * password of the host's account. The field's watcher keeps Next enabled only while the field has
 * text. The check box toggles masking, and the manual-setup button leads to the incoming-server
 * screen instead. onAttach stores the host that every later method reads, so it must run before
 * the view callbacks.
 */
package unnamed;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasarex.R;

public class AccountSetupPasswordFragment extends BaseSetupFragment implements AccountSetupCallbacks {

    SetupHost host;

    private TextView emailView;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout container;
    EditText passwordField;
    private CheckBox showPasswordBox;
    private Button manualSetupButton;

    /**
     * Calls updateNextButton after every edit of the field.
     */
    private TextWatcher passwordWatcher = new PasswordTextWatcher(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_setup_password, container, false);

        emailView = (TextView) view.findViewById(R.id.title);
        ViewCompat.setElevation(emailView, 4.0f);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        this.container = (LinearLayout) view.findViewById(R.id.fragment_container);

        passwordField = (EditText) view.findViewById(R.id.account_password);
        // The watcher is attached before onViewCreated fills the field, so loading the stored
        // password also updates Next.
        passwordField.addTextChangedListener(passwordWatcher);

        showPasswordBox = (CheckBox) view.findViewById(R.id.show_password);
        showPasswordBox.setOnCheckedChangeListener(new ShowPasswordListener2(this));

        manualSetupButton = (Button) view.findViewById(R.id.manual_setup);
        manualSetupButton.setOnClickListener(new ManualSetupClickListener2(this));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (SetupHost) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passwordField.setText(host.getAccount().getImapPassword());
    }

    @Override
    public void onStart() {
        super.onStart();

        // The title shows the address being set up.
        emailView.setText(host.getAccount().getEmail());

        updateNextButton();
    }

    @Override
    public void onComplete() {
        try {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // A null current focus throws here; the exception is printed and the password is
                // still saved.
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        // The same password is stored for incoming and outgoing mail, then the host moves on.
        String password = passwordField.getText().toString();
        Account2 account = host.getAccount();
        account.setImapPassword(password);
        account.setSmtpPassword(password);
        host.advance();
    }

    @Override
    public void onRetry() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
    }

    /**
     * Changing the input type switches the same text between masked and plain display.
     */
    void setPasswordVisible(boolean visible) {
        if (visible) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    final void updateNextButton() {
        // Example: an empty field disables Next, and one typed character enables it.
        boolean enabled = !TextUtils.isEmpty(passwordField.getText());
        host.setNextEnabled(enabled);
    }

    @Override
    public void onProgress(int id) {
        host.setNavigationEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        // id is a string resource, not literal text.
        progressText.setText(id);
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFailure() {
        host.setNavigationEnabled(true);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
    }

}
