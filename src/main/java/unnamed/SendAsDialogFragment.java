/*
 * Shows a single-choice list of the email addresses of the draft account's identities, with the
 * draft's current sender preselected. SendAsClickListener applies each choice as soon as it is
 * tapped; the OK button only closes the dialog. compose is read from the target fragment whenever
 * the dialog is created.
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

public class SendAsDialogFragment extends DialogFragment {
    ComposeFragment compose;

    public SendAsDialogFragment() {
    }

    SendAsDialogFragment(ComposeFragment composeFragment) {
        // Kept as the target fragment, so the dialog finds its host again when the system
        // recreates it.
        setTargetFragment(composeFragment, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        compose = (ComposeFragment) getTargetFragment();
        String currentFromAddress = null;
        // Only the first From address counts; with no sender, currentFromAddress stays null and
        // the first entry is preselected.
        if (compose.draft != null && compose.draft.getFrom() != null && compose.draft.getFrom().length > 0) {
            currentFromAddress = compose.draft.getFrom()[0].getAddress();
        }
        List<String> emails = new ArrayList<>();
        int i = 0, selected = 0;
        // Entries follow the order of getIdentities, so entry i is identity i; the same list goes
        // to SendAsClickListener.
        for (Identity identity : MMApp.instance.getAccount(compose.draft.getAccountId()).getIdentities()) {
            emails.add(identity.getEmail());
            // There is no break, so if two identities share the address the later one is chosen;
            // e.g. identities [a, b, a] with sender a select index 2.
            if (currentFromAddress != null && identity.getEmail().equals(currentFromAddress)) {
                selected = i;
            }
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.quick_compose_send_as)
                .setSingleChoiceItems(emails.toArray(new String[emails.size()]), selected, new SendAsClickListener(this, emails))
                .setPositiveButton(android.R.string.ok, null);


        return builder.create();
    }
}
