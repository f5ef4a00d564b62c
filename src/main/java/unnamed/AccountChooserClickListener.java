/*
 * Handles a pick in the account chooser by making the chosen account's address the draft's only
 * sender and asking the hosting MessageThreadActivity to switch to that account.
 */
package unnamed;

import android.content.DialogInterface;

import com.brasarex.activity.MessageThreadActivity;

import java.util.List;

class AccountChooserClickListener implements DialogInterface.OnClickListener {
    final AccountChooserDialogFragment dialog;
    private final List accounts;

    AccountChooserClickListener(AccountChooserDialogFragment dialog, List accounts) {
        this.dialog = dialog;
        this.accounts = accounts;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // which is the tapped row index; it matches this list because the dialog gives the same
        // list to its adapter.
        Account2 account = (Account2) accounts.get(which);
        EmailAddress emailAddress = account.getAddress();
        // Replaces the whole sender array with one address.
        this.dialog.compose.draft.setFrom(new EmailAddress[] {emailAddress});
        ((MessageThreadActivity) this.dialog.getActivity()).switchAccount(account);
    }
}
