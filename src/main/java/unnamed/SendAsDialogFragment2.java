/*
 * Shows a single-choice list of the account's identity emails, so the user can pick the sender of
 * the host's draft. onCreateDialog gets the host back from the target fragment, reads the draft's
 * first From address if there is one, and preselects the identity with that email.
 * SendAsClickListener2 applies each tap to the draft at once, so OK only closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.util.ArrayList;
import java.util.List;

public class SendAsDialogFragment2 extends DialogFragment {

    MessageListFragment compose;

    public SendAsDialogFragment2() {
    }

    SendAsDialogFragment2(MessageListFragment compose) {
        // Kept as the target fragment, so the dialog finds its host again when the system
        // recreates it.
        setTargetFragment(compose, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        compose = (MessageListFragment) getTargetFragment();
        // determine current identity email
        String currentFrom = null;
        if (this.compose.draft != null && this.compose.draft.getFrom() != null && this.compose.draft.getFrom().length > 0) currentFrom = this.compose.draft.getFrom()[0].getAddress();

        // retrieve identities and sort out selected one
        List<String> emails = new ArrayList<String>();
        // selected starts at 0, so the first identity is checked when there is no sender or none
        // matches. With identities a, b and c and sender b, selected ends as 1. If two identities
        // share the sender's email, the later one is selected.
        int index = 0, selected = 0;
        for (Identity identity : MMApp.instance.getAccount(this.compose.contact.getAccountId()).getIdentities()) {
            emails.add(identity.getEmail());

            if (currentFrom != null) {
                if (identity.getEmail().equals(currentFrom)) selected = index;
            }

            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.compose.activity);
        builder.setTitle(R.string.quick_compose_send_as).setSingleChoiceItems(emails.toArray(new String[emails.size()]), selected, new SendAsClickListener2(this, emails)).setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }



}
