/*
 * Runs the last setup step, where the user sets an optional account name and the sender name.
 * onAttach records the host account's id; onViewCreated prefills the sender name and starts a
 * background identity load that may replace it. onStart marks the account set up, saves it and
 * starts its sync; onComplete writes the entered names to the app's copy of the account, saves it,
 * opens the product tour for a lone account or the contacts screen otherwise, and closes setup.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.activity.ProductTourActivity;
import com.brasarex.service.MessagingService;

public class AccountSetupFinishFragment extends BaseSetupFragment implements AccountSetupCallbacks {
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout fragmentContainer;
    private EditText accountNameInput;
    EditText userNameInput;
    private SetupHost navigator;
    /**
     * Read in onAttach so finishSetup can fetch the app's copy of the account.
     */
    private long accountId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_setup_finish, container, false);
        titleView = (TextView) view.findViewById(R.id.title);
        ViewCompat.setElevation(titleView, 4.0F);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        fragmentContainer = (LinearLayout) view.findViewById(R.id.fragment_container);
        accountNameInput = (EditText) view.findViewById(R.id.account_name);
        userNameInput = (EditText) view.findViewById(R.id.user_name);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        navigator = (SetupHost) context;
        accountId = ((AccountSetupActivity) getActivity()).getAccount().getTypedId();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Account2 account = ((AccountSetupActivity) getActivity()).getAccount();
        if (!account.getEmail().equals(account.getOutgoingName())) {
            userNameInput.setText(account.getOutgoingName());
        } else {
            userNameInput.setText(account.getEmail().split("@")[0]);
        }
        // The thread-pool executor lets the load run alongside other AsyncTasks instead of queuing
        // on the serial one.
        new IdentityLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onStart() {
        super.onStart();
        titleView.setText(R.string.account_setup_options);
        // Enables the next action only while the sender field has text.
        submitUserName();
        Account2 account = ((AccountSetupActivity) getActivity()).getAccount();
        // Each start resets the outgoing name to the local part, marks setup complete, sets the
        // sync marker to -1 and saves before starting sync; the typed name is written later in
        // finishSetup.
        account.setOutgoingName(account.getEmail().split("@")[0]);
        account.setSetupCompleted(true);
        account.setSyncMarkerDate(-1L);
        getComponent(AccountTable.class).update(account);
        MessagingService.startAccountSync(account.getTypedId(), false);
    }

    final void submitUserName() {
        navigator.setNextEnabled(AccountUtils.hasText((TextView) userNameInput));
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onComplete() {
        finishSetup();
    }

    @Override
    public void onProgress(int messageId) {
        navigator.setNavigationEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(messageId);
        fragmentContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFailure() {
        navigator.setNavigationEnabled(true);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
    }

    private void finishSetup() {
        // A blank account-name field keeps the existing friendly name, while the sender name is
        // always replaced by the field's text.
        Account2 account2 = MMApp.instance.getAccount(accountId);
        if (AccountUtils.hasText((TextView) accountNameInput)) {
            account2.setFriendlyName(accountNameInput.getText().toString());
        }
        account2.setOutgoingName(userNameInput.getText().toString());
        getComponent(AccountTable.class).update(account2);
        // With exactly one account in the app the product tour opens, otherwise the contacts
        // screen; both get the account id under the same extra key.
        if (getAppInstance().getAccountList().size() == 1) {
            Intent i = new Intent();
            i.putExtra("com.appsropos.mailmeld.HomeActivity.account.id", account2.getTypedId().longValue());
            ActivityLauncher.startActivityWithIntent(getActivity(), ProductTourActivity.class, i);
        } else {
            Intent i2 = new Intent();
            i2.putExtra("com.appsropos.mailmeld.HomeActivity.account.id", account2.getTypedId().longValue());
            ActivityLauncher.startActivityWithIntent(getActivity(), ContactsActivity.class, i2);
        }
        // Finishing the setup activity keeps back navigation from returning into it.
        getActivity().finish();
    }
}
