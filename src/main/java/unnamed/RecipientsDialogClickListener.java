/*
 * Handles the OK button of the recipients dialog by copying the To, Cc and Bcc token fields into
 * the host's draft, then closing the dialog. If there is no draft, one is first created through
 * the host's presenter. Each list is reset to EmailAddress.EMPTY and replaced only when its field
 * yields at least one address, so clearing a field empties that list.
 */
package unnamed;

import android.content.DialogInterface;

import com.brasarex.service.ContactsService;
import com.brasarex.service.MessagingService;
import com.brasarex.util.view.RecipientTokenView;

class RecipientsDialogClickListener implements DialogInterface.OnClickListener {

    final RecipientsDialogFragment fragment;

    private final RecipientTokenView toView, ccView, bccView;

    RecipientsDialogClickListener(RecipientsDialogFragment fragment, RecipientTokenView toView, RecipientTokenView ccView, RecipientTokenView bccView) {
        this.fragment = fragment;
        this.toView = toView;
        this.ccView = ccView;
        this.bccView = bccView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.fragment.compose.draft == null) this.fragment.compose.presenter.createDraft();

        this.fragment.compose.draft.setTo(EmailAddress.EMPTY);
        EmailAddress[] to = ComposeFragment.toRecipientArray(toView.getObjects());
        if (to.length > 0) this.fragment.compose.draft.setTo(to);

        this.fragment.compose.draft.setCc(EmailAddress.EMPTY);
        EmailAddress[] cc = ComposeFragment.toRecipientArray(ccView.getObjects());
        if (cc.length > 0) this.fragment.compose.draft.setCc(cc);

        this.fragment.compose.draft.setBcc(EmailAddress.EMPTY);
        EmailAddress[] bcc = ComposeFragment.toRecipientArray(bccView.getObjects());
        if (bcc.length > 0) this.fragment.compose.draft.setBcc(bcc);

        // A draft without an id is changed in memory only. With an id, it is queued for contact
        // updates and saved.
        if (this.fragment.compose.draft != null && this.fragment.compose.draft.getId() != null) {
            ContactsService.queueUpdatedMessage(this.fragment.compose.draft.getTypedId().longValue());
            MessagingService.saveDraft(this.fragment.compose.draft, false);
        }

        this.fragment.dismiss();
    }
}
