/*
 * Feeds a RecyclerView with contact rows plus one trailing load-more row until the end is reached,
 * and runs the actions chosen from the selection action mode. Rows are ContactItem wrappers kept
 * in items. Insert, update, remove and move edit that list by position and print the stack trace
 * instead of throwing on a bad index. performAction applies an action at once through the action
 * listener or the message store. It then shows a snackbar whose UndoClickListener2 and
 * ActionDismissCallback share an undone flag, so the action is either reversed or committed on
 * dismissal. getSectionName supplies the fast-scroll label from each contact's last message time.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.activity.FolderChooserActivity;
import com.brasarex.service.MessagingService;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView.SectionedAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionedAdapter {

    ContactsActivity activity;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    ContactActionListener actionListener;
    View.OnClickListener loadMoreListener;
    /**
     * When true, the load-more row is dropped from the count and its button is hidden.
     */
    boolean endReached = false;
    private boolean searching;
    private SelectionManager<ContactSummary> selectionTracker = new SelectionManager<>(new ContactActionModeCallback(this));

    /**
     * Held in display order: for every position below items.size(), the adapter row at that
     * position is items.get(position).
     */
    private List<ContactItem> items;

    public ContactListAdapter(ContactsActivity activity, RecyclerView recyclerView,
                              LinearLayoutManager layoutManager, ContactActionListener actionListener,
                              View.OnClickListener loadMoreListener) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.actionListener = actionListener;
        this.loadMoreListener = loadMoreListener;

        // Stable ids come from ContactItem.stableId, so a replaced wrapper counts as a new item to
        // RecyclerView.
        setHasStableIds(true);

        items = new ArrayList<>();
    }

    public void setEndReached(boolean isEndReached) {
        if (endReached != isEndReached) {
            this.endReached = isEndReached;
        }
    }

    public boolean isSearching() {
        return searching;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public boolean getEndReached() {
        return endReached;
    }

    @Override
    public int getItemCount() {
        // Example: 20 contacts give 21 rows while more can load, and 20 once endReached is true.
        return endReached ? items.size() : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 2 is the trailing "load more" row, 1 a contact row
        if (!endReached && position == items.size()) {
            return 2;
        }

        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The load-more row has no ContactItem, so it takes Long.MAX_VALUE, which no int stableId
        // can equal.
        if (position >= items.size()) {
            return Long.MAX_VALUE;
        }

        return items.get(position).stableId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 2:
                LoadMoreViewHolder loadMoreHolder = (LoadMoreViewHolder) holder;
                loadMoreHolder.bind();
                break;
            case 1:
            default:
                ContactViewHolder itemViewHolder = (ContactViewHolder) holder;

                // Contact rows get the activity, this adapter, the shared avatar generator, their
                // position and their wrapper.
                itemViewHolder.bind(activity, this, MMApp.instance.getAvatarGenerator(),
                        position, items.get(position));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 2:
                View loadMoreView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_load_more_messages, parent, false);
                holder = new LoadMoreViewHolder(this, loadMoreView);
                break;
            case 1:
            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_contact, parent, false);
                holder = new ContactViewHolder(view, activity, this, actionListener,
                        MMApp.instance.getAvatarGenerator());
                break;
        }

        return holder;
    }

    public void insertItem(RecyclerView listView, LinearLayoutManager layoutManager,
                           ContactSummary conversation, int position) {
        try {
            items.add(position, new ContactItem(conversation));

            // An insert at the head is animated and scrolled into view, while an insert anywhere
            // else rebinds the whole list. A position outside 0 to size is caught before the list
            // changes.
            if (position == 0) {
                notifyItemInserted(position);
                listView.scrollToPosition(position);
            } else {
                notifyDataSetChanged();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void updateItem(ContactSummary conversation, int position) {
        try {
            // The wrapper, and with it the stable id, is replaced only when isVisuallyModified
            // reports a change, so unchanged rows are not redrawn.
            if (items.get(position).getConversation().isVisuallyModified(conversation)) {
                items.set(position, new ContactItem(conversation));
                notifyItemChanged(position);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void removeItem(ContactSummary conversation, int position) {
        try {
            // An invalid position throws before anything is removed and is only logged, so the
            // list stays as it was.
            items.remove(position);
            notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void moveItem(RecyclerView listView, LinearLayoutManager layoutManager,
                         ContactSummary conversation, int fromPosition, int toPosition) {
        try {
            // Removal comes first, so toPosition counts in the list without the moved item. If
            // toPosition is out of range, it throws before the list changes.
            if (toPosition < 0 || toPosition >= items.size()) {
                throw new IndexOutOfBoundsException("toPosition: " + toPosition);
            }
            items.remove(fromPosition);
            // Example: with 3 items, fromPosition 0 and toPosition 2 remove the head, which leaves
            // 2 items, and then append the new wrapper at index 2.
            items.add(toPosition, new ContactItem(conversation));
            notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void fetchPartialMessages(long accountId) {
        // Nothing is requested while the account is still syncing.
        boolean isAccountSyncing = MessagingService.isAccountSyncing(accountId);
        if (isAccountSyncing) {
            return;
        }

        List<Long> messages = new ArrayList<>();
        // Collects the last-message id of each listed conversation whose last message isn't
        // downloaded, then requests them all in one call.
        for (ContactItem item : items) {
            ContactSummary conversation = item.getConversation();

            if (!conversation.isLastMessageDownloaded()) {
                long messageId = conversation.getLastMessageId();

                messages.add(messageId);
            }
        }

        if (!messages.isEmpty()) {
            if (AppConfig.DEBUG)
                Log.d("ExampleApp",
                        "Fetching: " + messages.size() + " partial messages for account: " + accountId);
            MessagingService.fetchMessages(MessageIds.toLongArray(messages));
            messages.clear();
        }
    }

    public ContactItem getItem(int position) {
        return items.get(position);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    // Selection
    public void onSelectionModeChanged(boolean isActive) {
    }

    public SelectionManager<ContactSummary> getSelectionTracker() {
        return selectionTracker;
    }

    @Override
    public String getSectionName(int position) {
        // Side effect of the fast-scroll query: when asked for row 0 while row 0 is fully visible,
        // the swipe container is enabled again.
        if (position == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            activity.getSwipeContainer().setEnabled(true);
        }
        // The load-more row and any out-of-range position get an empty label.
        if (position < 0 || position >= items.size()) {
            return "";
        }
        ContactItem conversationItem = items.get(position);
        ContactSummary conversation = conversationItem.getConversation();
        // Relative time of the last message, counted in minutes at the finest, abbreviated and
        // without the month day.
        return DateUtils.getRelativeTimeSpanString(conversation.getLastMessageTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MONTH_DAY).toString();
    }

    /**
     * Builds the snackbar text for an action and a selection count; an id that isn't listed gives
     * an empty string.
     */
    public String getActionMessage(int actionId, int selectionSize) {
        String msg = "";

        if (R.id.action_archive == actionId) {
            if (MailboxFilter.ARCHIVED.equals(activity.getCurrentFilter())) {
                msg = activity.getString(R.string.contact_action_unarchived_nos, selectionSize);
            } else {
                msg = activity.getString(R.string.contact_action_archived_nos, selectionSize);
            }
        } else if (R.id.action_delete == actionId) {
            msg = activity.getString(R.string.contact_action_deleted_nos, selectionSize);
        } else if (R.id.action_flag == actionId) {
            msg = activity.getString(R.string.contact_action_flagged_nos, selectionSize);
        } else if (R.id.action_unflag == actionId) {
            msg = activity.getString(R.string.contact_action_unflagged_nos, selectionSize);
        } else if (R.id.action_read == actionId) {
            msg = activity.getString(R.string.contact_action_readed_nos, selectionSize);
        } else if (R.id.action_unread == actionId) {
            msg = activity.getString(R.string.contact_action_unreaded_nos, selectionSize);
        } else if (R.id.action_block_notification == actionId) {
            msg = activity.getString(R.string.contact_action_muted_nos, selectionSize);
        } else if (R.id.action_unblock_notification == actionId) {
            msg = activity.getString(R.string.contact_action_unmuted_nos, selectionSize);
        } else if (R.id.action_block == actionId) {
            msg = activity.getString(R.string.contact_action_unblocked_nos, selectionSize);
        } else if (R.id.action_mark_spam == actionId) {
            msg = activity.getString(R.string.contact_action_spamed_nos, selectionSize);
        } else if (R.id.action_delete_all == actionId) {
            msg = activity.getString(R.string.contact_action_all_deleted_nos, selectionSize);
        }

        return msg;
    }

    void performAction(int actionId, final List<ContactSummary> selectedConversations) {
        // The account comes from the first selected conversation, so the selection must not be
        // empty. Archive and spam need the account to have the matching folder; otherwise the
        // folder chooser opens for that account with request code 10, and nothing else happens.
        Account2 account = MMApp.instance.getAccount(selectedConversations.get(0).getAccountId());
        if (R.id.action_archive == actionId && !account.hasArchiveFolder()) {
            Intent intent = new Intent();
            intent.setClass(activity, FolderChooserActivity.class);
            intent.putExtra("folderChooserAccountId", account.getTypedId());
            intent.putExtra("folderChooserFolderType", 4);
            activity.startActivityForResult(intent, 10);
            return;
        }
        if (R.id.action_mark_spam == actionId && !account.hasSpamFolder()) {
            Intent intent = new Intent();
            intent.setClass(activity, FolderChooserActivity.class);
            intent.putExtra("folderChooserAccountId", account.getTypedId());
            intent.putExtra("folderChooserFolderType", 6);
            activity.startActivityForResult(intent, 10);
            return;
        }
        // Delete-all asks first and returns, with no snackbar and no undo.
        if (R.id.action_delete_all == actionId) {
            DialogUtils.showDeleteAllDialog(activity, selectedConversations.toArray(new ContactSummary[selectedConversations.size()]));
            return;
        }
        // Outside the BLOCKED view, blocking goes through a dialog and returns. Inside that view,
        // each conversation is passed to block directly and the snackbar follows.
        if (R.id.action_block == actionId) {
            if (!MailboxFilter.BLOCKED.equals(activity.getCurrentFilter())) {
                DialogUtils.showBlockContactDialog(activity, recyclerView, selectedConversations);
                return;
            }
            for (ContactSummary conversation : selectedConversations) {
                actionListener.block(conversation);
            }
        }
        // Captured now so the dismiss callback sees the filter that was in force when the action
        // ran.
        final MailboxFilter selectedFolder = activity.getCurrentFilter();
        if (R.id.action_archive == actionId) {
            for (ContactSummary conversation : selectedConversations) {
                actionListener.archive(conversation);
            }
        } else if (R.id.action_delete == actionId || R.id.action_mark_spam == actionId) {
            // Delete and spam only mark each last message deleted here. The dismiss callback later
            // calls delete or markSpam, and undo unmarks the messages instead.
            MessageDao messages = MMApp.instance.getService(MessageDao.class);
            for (ContactSummary message : selectedConversations) {
                messages.markEachDeleted(messages.findByIds(new Long[]{message.getLastMessageId()}));
            }
        } else if (R.id.action_block_notification == actionId) {
            // Conversations that are already muted are dropped so the toggle only mutes; if none
            // remain, no snackbar is shown.
            Iterator<ContactSummary> it = selectedConversations.iterator();
            while (it.hasNext()) {
                ContactSummary conversation = it.next();
                if (conversation.isMuted()) {
                    it.remove();
                }
            }
            if (selectedConversations.isEmpty()) {
                return;
            }
            for (ContactSummary conversation : selectedConversations) {
                actionListener.toggleNotifications(conversation);
            }
        } else if (R.id.action_unblock_notification == actionId) {
            Iterator<ContactSummary> it = selectedConversations.iterator();
            while (it.hasNext()) {
                ContactSummary conversation = it.next();
                if (!conversation.isMuted()) {
                    it.remove();
                }
            }
            if (selectedConversations.isEmpty()) {
                return;
            }
            for (ContactSummary conversation : selectedConversations) {
                actionListener.toggleNotifications(conversation);
            }
        } else if (R.id.action_flag == actionId) {
            // Sent and already flagged conversations are dropped. Example: of 3 selected, with one
            // sent and one flagged, only one reaches setFlagged and the snackbar reports 1.
            Iterator<ContactSummary> it = selectedConversations.iterator();
            while (it.hasNext()) {
                ContactSummary conversation = it.next();
                if (conversation.isLastMessageSent() || conversation.isLastMessageFlagged()) {
                    it.remove();
                }
            }
            if (selectedConversations.isEmpty()) {
                return;
            }
            actionListener.setFlagged(selectedConversations);
        } else if (R.id.action_unflag == actionId) {
            // Unflag uses the same setFlagged call with the opposite filter, keeping only received
            // conversations that are flagged.
            Iterator<ContactSummary> it = selectedConversations.iterator();
            while (it.hasNext()) {
                ContactSummary conversation = it.next();
                if (conversation.isLastMessageSent() || !conversation.isLastMessageFlagged()) {
                    it.remove();
                }
            }
            if (selectedConversations.isEmpty()) {
                return;
            }
            actionListener.setFlagged(selectedConversations);
        } else if (R.id.action_read == actionId) {
            // Read and unread filter on sent and read state the same way flag and unflag do, and
            // both call setRead.
            Iterator<ContactSummary> it = selectedConversations.iterator();
            while (it.hasNext()) {
                ContactSummary conversation = it.next();
                if (conversation.isLastMessageSent() || conversation.isLastMessageRead()) {
                    it.remove();
                }
            }
            if (selectedConversations.isEmpty()) {
                return;
            }
            actionListener.setRead(selectedConversations);
        } else if (R.id.action_unread == actionId) {
            Iterator<ContactSummary> it = selectedConversations.iterator();
            while (it.hasNext()) {
                ContactSummary conversation = it.next();
                if (conversation.isLastMessageSent() || !conversation.isLastMessageRead()) {
                    it.remove();
                }
            }
            if (selectedConversations.isEmpty()) {
                return;
            }
            actionListener.setRead(selectedConversations);
        }

        activity.hideFragmentOptions();

        // Shared flag: UndoClickListener2 sets it after reversing the action, and
        // ActionDismissCallback checks it to skip the commit.
        final AtomicBoolean undone = new AtomicBoolean(false);
        // The count is taken after filtering, so it matches the conversations actually changed.
        Snackbar snackbar = Snackbar.make(recyclerView, getActionMessage(actionId, selectedConversations.size()),
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.contact_action_undo,
                new UndoClickListener2(this, actionId, selectedConversations, undone))
                .setCallback(new ActionDismissCallback(this, undone, actionId, selectedFolder, selectedConversations));

        View snackbarView = snackbar.getView();
        // Primary background with white message and action text.
        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        ((TextView) snackbarView.findViewById(R.id.snackbar_action)).setTextColor(Color.WHITE);

        snackbar.show();
    }
}
