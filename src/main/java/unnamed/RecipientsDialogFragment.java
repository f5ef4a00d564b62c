/*
 * Lets the user edit the To, Cc and Bcc recipients of the host MessageListFragment's draft.
 * onCreateDialog gets the host back from the target fragment and inflates the recipient layout. It
 * shows the three token fields and their separators, and sets them up through ComposeFragment
 * helpers with the contact's account id. If a draft exists, it fills the fields from it. OK passes
 * the three fields to RecipientsDialogClickListener, which writes them back; Cancel only closes.
 * On every dismissal the host is told to update its recipient display.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.brasarex.R;
import com.brasarex.util.view.RecipientTokenView;

public class RecipientsDialogFragment extends DialogFragment {

    /**
     * The host fragment, set in onCreateDialog from getTargetFragment, so it is null until the
     * dialog is first created. The click listener and onDismiss reach the draft through it.
     */
    MessageListFragment compose;

    /**
     * Empty constructor for recreation by the framework. The host comes back through the target
     * fragment, not through a field.
     */
    public RecipientsDialogFragment() {
    }

    RecipientsDialogFragment(MessageListFragment compose) {
        // Kept as the target fragment, so the dialog finds its host again when the system
        // recreates it.
        setTargetFragment(compose, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        compose = (MessageListFragment) getTargetFragment();
        LinearLayout rootView = (LinearLayout) View.inflate(this.compose.activity, R.layout.merge_edit_recepients, null);
        int padding = ViewUtils.dpToPx(getResources(), 16);
        rootView.setPadding(padding, padding, padding, padding);

        // show and setup to field, etc.
        RecipientTokenView toView = (RecipientTokenView)rootView.findViewById(R.id.recepient_to);
        toView.setVisibility(View.VISIBLE);
        ComposeFragment.setupRecipientView(toView, getString(R.string.recepient_to));

        // show and setup cc field, etc.
        RecipientTokenView ccView = (RecipientTokenView)rootView.findViewById(R.id.recepient_cc);
        ccView.setVisibility(View.VISIBLE);
        ComposeFragment.setupRecipientView(ccView, getString(R.string.recepient_cc));

        // show and setup bcc field, etc.
        RecipientTokenView bccView = (RecipientTokenView)rootView.findViewById(R.id.recepient_bcc);
        bccView.setVisibility(View.VISIBLE);
        ComposeFragment.setupRecipientView(bccView, getString(R.string.recepient_bcc));

        ComposeFragment.loadRecipients(getActivity(), compose.contact.getAccountId(), toView, ccView, bccView);

        // show separator lines
        rootView.findViewById(R.id.cc_separator).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.bcc_separator).setVisibility(View.VISIBLE);

        // populate fields with current recipients
        if (compose.draft != null) {
            ComposeFragment.fillRecipients(toView, compose.draft.getTo());
            ComposeFragment.fillRecipients(ccView, compose.draft.getCc());
            ComposeFragment.fillRecipients(bccView, compose.draft.getBcc());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.compose.activity);
        builder.setTitle(R.string.quick_compose_recipients).setView(rootView)
                .setNegativeButton(R.string.quick_compose_subject_cancel, null).setPositiveButton(android.R.string.ok, new RecipientsDialogClickListener(this, toView, ccView, bccView));
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after OK, Cancel or any other dismissal, so the host updates its recipient display
        // each time.
        super.onDismiss(dialog);

        compose.updateRecipientsVisibility(true);
    }



}
