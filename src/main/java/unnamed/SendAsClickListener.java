/*
 * Applies a pick in the send-as list. It finds the identity of the draft's account whose email
 * equals the chosen entry, sets the draft's sender to that email and outgoing name, and shows the
 * email as the action bar subtitle.
 */
package unnamed;

import android.content.DialogInterface;

import com.brasarex.MMApp;
import com.brasarex.activity.MessageThreadActivity;

import java.util.List;

class SendAsClickListener implements DialogInterface.OnClickListener {
    final SendAsDialogFragment dialog;
    private final List emails;

    SendAsClickListener(SendAsDialogFragment dialog, List emails) {
        this.dialog = dialog;
        this.emails = emails;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The account is looked up by the draft's account id at click time.
        Identity selectedIdentity = null;
        for (Identity identity : MMApp.instance.getAccount(this.dialog.compose.draft.getAccountId()).getIdentities()) {
            // which indexes the same email list the dialog shows; the first identity with an
            // exactly equal email wins, and if none matches, nothing changes.
            if (identity.getEmail().equals(emails.get(which))) {
                selectedIdentity = identity;
                break;
            }
        }
        if (selectedIdentity != null) {
            this.dialog.compose.draft.setFrom(new EmailAddress[] {new EmailAddress(selectedIdentity.getEmail(), selectedIdentity.getOutgoingName())});
            ((MessageThreadActivity) this.dialog.getActivity()).getSupportActionBar().setSubtitle(selectedIdentity.getEmail());

        }

    }
}
