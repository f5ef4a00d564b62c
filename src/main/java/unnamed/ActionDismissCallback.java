/*
 * Finishes a contact action once its snackbar is dismissed. It first gives the activity back its
 * fragment menu and unlocks the drawer. It then commits the action, unless the undo listener set
 * the shared undone flag, which getAndSet(false) reads and clears in one step. Archive goes
 * straight to MessagingService, while spam and delete go through the adapter's action listener
 * with the same selection list.
 */
package unnamed;

import android.support.design.widget.Snackbar;

import com.brasarex.R;
import com.brasarex.service.MessagingService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class ActionDismissCallback extends Snackbar.Callback {

    final ContactListAdapter adapter;

    private final AtomicBoolean undone;
    private final int actionId;
    private final MailboxFilter folder;
    private final List selectedItems;

    ActionDismissCallback(ContactListAdapter adapter, AtomicBoolean undone, int actionId,
                          MailboxFilter folder, List selectedItems) {
        this.adapter = adapter;
        this.undone = undone;
        this.actionId = actionId;
        this.folder = folder;
        this.selectedItems = selectedItems;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        adapter.activity.showFragmentMenu();
        adapter.activity.unlockDrawer();

        if (!undone.getAndSet(false)) {
            // Archive is committed here only when the action was taken outside the ARCHIVED
            // filter. With 3 selected conversations, the array holds their 3 last-message ids in
            // selection order.
            if (R.id.action_archive == actionId && !MailboxFilter.ARCHIVED.equals(folder)) {
                long[] messageIds = new long[selectedItems.size()];

                int i = 0;
                for (ContactSummary conversation : (List<ContactSummary>)selectedItems) {
                    messageIds[i++] = conversation.getLastMessageId();
                }

                MessagingService.archiveMessages(messageIds);
            }
            if (R.id.action_mark_spam == actionId) {
                adapter.actionListener.markSpam(selectedItems);
            }
            if (R.id.action_delete == actionId) {
                adapter.actionListener.delete(selectedItems);
            }
        }
    }
}
