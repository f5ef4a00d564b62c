/*
 * Builds a list dialog of all accounts that cannot be cancelled, with AccountAdapter drawing the
 * rows and AccountChooserClickListener applying the choice. The compose fragment is read back from
 * the target fragment in onCreateDialog, so the listener can reach the draft only after the dialog
 * has been created.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.util.List;

public class AccountChooserDialogFragment extends DialogFragment {
    ComposeFragment compose;

    /**
     * The empty constructor lets the system re-create the fragment; compose is then restored from
     * the target fragment.
     */
    public AccountChooserDialogFragment() {
    }

    AccountChooserDialogFragment(ComposeFragment composeFragment) {
        // Kept as the target fragment, so the dialog finds its host again when the system
        // recreates it.
        setTargetFragment(composeFragment, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        compose = (ComposeFragment) getTargetFragment();
        // The instance is retained across configuration changes.
        setRetainInstance(true);
        // The same list instance goes to both the adapter and the listener, so a row position
        // means the same account to each.
        List<Account2> accounts = MMApp.instance.getAccountList();
        AccountAdapter adapter = new AccountAdapter(this, getActivity(), android.R.layout.simple_spinner_dropdown_item, accounts);

        // The fragment and the builder are both set not cancelable, so back presses and outside
        // taps do not close the dialog until an account is picked.
        setCancelable(false);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.account_chooser_title)
                .setCancelable(false)
                .setAdapter(adapter, new AccountChooserClickListener(this, accounts));
        return dialogBuilder.create();

    }
}
