/*
 * Settles an archive (action 1) or delete (action 5) when its snackbar is dismissed. If undo was
 * clicked, archive calls toggleContactFlag with ARCHIVE and delete unmarks the last message as
 * deleted. Otherwise archive sends the last message id to archiveMessages unless skipServerSync is
 * set, and delete calls the owner's onDeleteContact. Other action codes do nothing.
 */
package unnamed;

import android.support.design.widget.Snackbar;

import com.brasarex.service.MessagingService;

class UndoSnackbarCallback extends Snackbar.Callback
{
    final ContactListFragment owner;
    private final int action;
    private final ContactSummary conversation;
    private final boolean skipServerSync;

    UndoSnackbarCallback(final ContactListFragment owner, final int action, final ContactSummary conversation, boolean skipServerSync) {
        this.owner = owner;
        this.action = action;
        this.conversation = conversation;
        this.skipServerSync = skipServerSync;
    }

    @Override
    public void onDismissed(final Snackbar snackbar, final int n) {
        // The compose menu comes back without animation, whatever the outcome.
        this.owner.composeMenu.showMenu(false);
        if (this.owner.actionPending) {
            switch (this.action) {
                case 1: {
                    this.owner.activity.toggleContactFlag(this.conversation.getTypedId(), SenderAction.ARCHIVE);
                    break;
                }
                case 5: {
                    MessagingService.unmarkMessageDeleted(this.conversation.getLastMessageId());
                    break;
                }
            }
        }
        else {
            switch (this.action) {
                case 1: {
                    // When skipServerSync is set, the archive ends here with no archiveMessages
                    // call.
                    if (!this.skipServerSync) {
                        MessagingService.archiveMessages(new long[] { this.conversation.getLastMessageId() });
                        break;
                    }
                    break;
                }
                case 5: {
                    this.owner.onDeleteContact(this.conversation);
                    break;
                }
            }
        }
        // Reset so the next snackbar starts with no recorded undo.
        this.owner.actionPending = false;
    }
}
