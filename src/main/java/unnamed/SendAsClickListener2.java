/*
 * Applies the identity tapped in the send-as list to the host's draft. The which index matches the
 * position in the emails list, because the dialog builds its items from that same list. The
 * account's identities are searched for the first one whose email equals that entry. When one is
 * found, it becomes the draft's single From address, with the identity's outgoing name.
 */
package unnamed;

import android.content.DialogInterface;

import com.brasarex.MMApp;

import java.util.List;

class SendAsClickListener2 implements DialogInterface.OnClickListener {

    final SendAsDialogFragment2 fragment;

    private final List emails;

    SendAsClickListener2(SendAsDialogFragment2 fragment, List emails) {
        this.fragment = fragment;

        this.emails = emails;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.fragment.compose.draft == null) this.fragment.compose.presenter.createDraft();

        Identity foundIdentity = null;
        for (Identity identity : MMApp.instance.getAccount(this.fragment.compose.contact.getAccountId()).getIdentities()) {
            if (identity.getEmail().equals(this.emails.get(which))) {
                foundIdentity = identity;
                break;
            }
        }
        if (foundIdentity != null) this.fragment.compose.draft.setFrom(new EmailAddress[] {
                new EmailAddress(foundIdentity.getEmail(), foundIdentity.getOutgoingName())
        });
    }
}
