/*
 * Reverses an action from the snackbar's undo button. It repeats the listener call performAction
 * made, or unmarks deleted messages, then sets the shared undone flag so ActionDismissCallback
 * skips its commit.
 */
package unnamed;

import android.view.View;

import com.brasarex.R;
import com.brasarex.service.MessagingService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class UndoClickListener2 implements View.OnClickListener {

    final ContactListAdapter adapter;

    private final int actionId;
    private final List selectedItems;
    private final AtomicBoolean undone;

    UndoClickListener2(ContactListAdapter adapter, int actionId, List selectedItems,
                       AtomicBoolean undone) {
        this.adapter = adapter;
        this.actionId = actionId;
        this.selectedItems = selectedItems;
        this.undone = undone;
    }

    @Override
    public void onClick(View view) {
        // Calls archive again on each conversation, the same call performAction made.
        if (R.id.action_archive == actionId) {
            for (ContactSummary conversation : (List<ContactSummary>) selectedItems) {
                adapter.actionListener.archive(conversation);
            }
        } else if (R.id.action_delete == actionId || R.id.action_mark_spam == actionId) {
            // Reverses the markEachDeleted step from performAction, one last-message id at a time.
            for (ContactSummary message : (List<ContactSummary>) selectedItems) {
                MessagingService.unmarkMessageDeleted(message.getLastMessageId());
            }
        } else if (R.id.action_block_notification == actionId
                || R.id.action_unblock_notification == actionId) {
            for (ContactSummary conversation : (List<ContactSummary>) selectedItems) {
                adapter.actionListener.toggleNotifications(conversation);
            }
        } else if (R.id.action_block == actionId) {
            for (ContactSummary conversation : (List<ContactSummary>) selectedItems) {
                adapter.actionListener.block(conversation);
            }
        } else if ((R.id.action_flag == actionId) || (R.id.action_unflag == actionId)) {
            // The list is the filtered copy from performAction, so only conversations that were
            // actually changed are passed again.
            adapter.actionListener.setFlagged((List<ContactSummary>) selectedItems);
        } else if ((R.id.action_read == actionId) || (R.id.action_unread == actionId)) {
            adapter.actionListener.setRead((List<ContactSummary>) selectedItems);
        }
        // Set after the reversal; ActionDismissCallback reads and clears it with getAndSet.
        undone.set(true);
    }
}
