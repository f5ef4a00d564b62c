/*
 * Adapter for the message list of a conversation with one contact. Index 0 of items always holds a
 * load-more placeholder: the constructor and resetItems both add it. Because of that, the
 * index-based public methods add one to their index. There are four view types: 2 is the
 * placeholder, 1 is a subject label, 3 is a message sent by currentContact (left layout) and 4 is
 * any other message (right layout). Binding a message row sets its text and visibility straight
 * away, then starts an AttachmentLoadTask for the avatar and attachments. For an unread,
 * downloaded message it also submits a MarkReadRunnable.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.MessagesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The fonts are static and are reloaded, overwriting the old values, each time an adapter is
     * constructed.
     */
    private static Typeface fontBlack, fontBold;
    static Typeface fontMedium, fontRegular, fontLight, fontCondensedRegular;
    /**
     * While true, the load-more button is hidden. showLoading and hideLoading flip it and rebind
     * row 0.
     */
    private boolean loadingMore = false;
    SelectionManager<MailMessage> selection = new SelectionManager<MailMessage>(new SelectionCallbackImpl(this));
    List<ListItem> items;
    MessagesActivity activity;
    MessageActions actions;
    ContactSummary currentContact;
    LinearLayoutManager layoutManager;
    private IconicsDrawable replyIcon, forwardIcon, moreIcon;
    /** The messages to mark as spam once a spam folder is chosen. */
    List<MailMessage> pendingSpam;

    public MessagesAdapter(MessagesActivity activity, LinearLayoutManager layoutManager, MessageActions actions, ContactSummary currentContact) {
        this.activity = activity;
        this.layoutManager = layoutManager;
        this.actions = actions;
        this.currentContact = currentContact;
        // Item ids come from ListItem.getId, so each ListItem needs an id that is unique and stays
        // the same.
        setHasStableIds(true);

        fontBlack = FontLoader.load(activity, "fonts/Roboto-Black.ttf");
        fontBold = FontLoader.load(activity, "fonts/Roboto-Bold.ttf");
        fontMedium = FontLoader.load(activity, "fonts/Roboto-Medium.ttf");
        fontRegular = FontLoader.load(activity, "fonts/Roboto-Regular.ttf");
        fontLight = FontLoader.load(activity, "fonts/Roboto-Light.ttf");
        fontCondensedRegular = FontLoader.load(activity, "fonts/RobotoCondensed-Regular.ttf");

        items = new ArrayList<>();
        // Add the loadmore placeholder
        items.add(new ListItem(R.string.action_load_older_messages));

        replyIcon = new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_reply).color(activity.getPrimaryColor()).sizeDp(18);
        forwardIcon = new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_forward).color(activity.getPrimaryColor()).sizeDp(18);
        moreIcon = new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_more_horiz).color(activity.getPrimaryColor()).sizeDp(18);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the placeholder whatever item it holds.
        if (position == 0) return 2;

        ListItem item = items.get(position);
        if (item.hasLabel()) return 1; // Has label (bind label view)

        EmailAddress[] from = item.getMessage().getFrom();
        if (from != null && from.length > 0) {
            // The sender is compared case-insensitively with currentContact's email, so
            // currentContact must not be null here. A message with no sender falls through to type
            // 4.
            if (currentContact.getEmail().equalsIgnoreCase(from[0].getAddress())) {
                return 3; // Left layout
            }
        }

        return 4; // Right layout
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.list_item_message_subject, parent, false);
                viewHolder = new SubjectViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_load_more_contact_messages, parent, false);
                viewHolder = new LoadMoreHolder(this, view);
                break;
            case 3:
                view = inflater.inflate(R.layout.list_item_message_left, parent, false);
                viewHolder = new MessageViewHolder(activity, view, viewType, currentContact, items, selection, actions, replyIcon, forwardIcon, moreIcon);
                ((MessageViewHolder)viewHolder).bubbleHolder.setBackgroundResource(currentContact.getContactBubble());
                break;
            case 4:
                view = inflater.inflate(R.layout.list_item_message_right, parent, false);
                viewHolder = new MessageViewHolder(activity, view, viewType, currentContact, items, selection, actions, replyIcon, forwardIcon, moreIcon);
                break;
            default:
                throw new IllegalStateException("Unexpected viewType (= " + viewType + ")");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case 1:
                SubjectViewHolder subjectViewHolder = (SubjectViewHolder) holder;
                String subject = items.get(position).label.getName();
                if (!TextUtils.isEmpty(subject)) {
                    // The prefixes are stripped repeatedly, for example "RE: Fw: Hello" becomes
                    // "Fw: Hello" and then "Hello"; the second loop removes any "Fwd:" prefixes,
                    // so "Fwd: Hello" becomes "Hello".
                    while (subject.toLowerCase(Locale.getDefault()).trim().startsWith("re:") || subject.toLowerCase(Locale.getDefault()).trim().startsWith("fw:")) {
                        subject = subject.trim().substring(3).trim();
                    }
                    while (subject.toLowerCase(Locale.getDefault()).trim().startsWith("fwd:")) {
                        subject = subject.trim().substring(4).trim();
                    }
                } else {
                    subject = "<No Subject>";
                }
                // A subject that is only a prefix, such as "Re:", is empty after stripping and
                // also falls back to the placeholder text.
                if (TextUtils.isEmpty(subject)) subject = "<No Subject>";
                subjectViewHolder.subject.setText(subject);
                break;
            case 2:
                LoadMoreHolder loadMoreHolder = (LoadMoreHolder) holder;
                // For the placeholder item, index holds a string resource id (the one given to the
                // ListItem constructor), which is passed straight to setText.
                int loadMoreString = items.get(position).index;
                loadMoreHolder.loadMoreButton.setText(loadMoreString);
                if (loadingMore) {
                    loadMoreHolder.loadMoreButton.setVisibility(View.INVISIBLE);
                } else {
                    loadMoreHolder.loadMoreButton.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
            case 4:
                long start = System.currentTimeMillis();
                MessageViewHolder mvh = (MessageViewHolder) holder;
                ListItem messageListItem = items.get(position);

                final MailMessage message = messageListItem.message;
                // Right-layout rows use the contact attached to the item, while left-layout rows
                // use the conversation's currentContact.
                ContactSummary contact = viewType == 4 ? messageListItem.contact : currentContact;

                // The layout position at bind time is passed to AttachmentLoadTask, which compares
                // it later to detect recycling.
                final int currentPosition = holder.getLayoutPosition();

                // The progress indicator stays visible until the body has been downloaded, either
                // in full or in part.
                if (message.isSet(MessageFlag.X_DOWNLOADED_FULL) || message.isSet(MessageFlag.X_DOWNLOADED_PARTIAL)) {
                    mvh.progress.setVisibility(View.GONE);
                    mvh.preview.setVisibility(View.VISIBLE);
                } else {
                    mvh.progress.setVisibility(View.VISIBLE);
                    mvh.preview.setVisibility(View.GONE);
                }

                if (SearchFilter.THREADS.equals(activity.getCurrentFolder())) {
                    mvh.sender.setVisibility(View.VISIBLE);
                } else {
                    mvh.sender.setVisibility(View.GONE);
                }

                String name = null;
                if (message.getFrom().length > 0) {
                    EmailAddress address = message.getFrom()[0];
                    name = address.getName() == null ? address.getAddress() : address.getName();
                }
                // Name fallback chain: the sender's name, then the sender's address, then the
                // contact's name, then the contact's email, and finally a generic no-name string
                // when there is no contact.
                if (TextUtils.isEmpty(name)) {
                    if (contact == null) {
                        name = activity.getString(R.string.contact_no_name);
                    } else if (TextUtils.isEmpty(contact.getContactName())) {
                        name = contact.getEmail();
                    } else {
                        name = contact.getContactName();
                    }
                }
                mvh.sender.setText(name);

                CharSequence sent;
                if (message.isDraft() && message.getSyncPendingSendStatus() == 0) {
                    sent = activity.getString(R.string.message_draft);
                } else if (message.isPendingSend()) {
                    sent = activity.getString(R.string.message_sending);
                } else if (message.isSendFailed()) {
                    sent = activity.getString(R.string.message_send_failed);
                } else {
                    sent = DateUtils.getRelativeTimeSpanString(message.getDisplayTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                    // Only a relative-time string that is exactly this English text is replaced.
                    if ("0 minutes ago".equals(sent)) {
                        sent = "Just now";
                    }
                }
                mvh.sentDate.setText(sent);

                String preview = message.getPreview();
                if (TextUtils.isEmpty(preview)) {
                    // An empty preview shows the "empty message" text only when the message has no
                    // attachments and its body has been downloaded; otherwise the preview view is
                    // hidden.
                    if (message.getAttachmentCount() == 0) {
                        if (message.isSet(MessageFlag.X_DOWNLOADED_FULL) || message.isSet(MessageFlag.X_DOWNLOADED_PARTIAL)) {
                            preview = MMApp.instance.getString(R.string.message_empty);
                            mvh.preview.setVisibility(View.VISIBLE);
                        } else {
                            mvh.preview.setVisibility(View.GONE);
                        }
                    } else {
                        mvh.preview.setVisibility(View.GONE);
                    }
                } else {
                    mvh.preview.setVisibility(View.VISIBLE);
                }
                mvh.preview.setText(preview);

                // The sent time is shown only on selected rows.
                if (messageListItem.selected) {
                    mvh.sentDate.setVisibility(View.VISIBLE);
                } else {
                    mvh.sentDate.setVisibility(View.GONE);
                }

                if (message.getAttachmentCount() == 0) {
                    mvh.attachmentScroll.removeAllViews();
                    mvh.attachmentScroll.setVisibility(View.GONE);
                } else {
                    mvh.attachmentScroll.removeAllViews();
                    mvh.attachmentScroll.setVisibility(View.VISIBLE);
                }


                // Badge colour is derived from the contact's email and name; without a contact the
                // badge keeps its default colour.
                if (contact != null) mvh.recipientCount.setBadgeBackground(8, MMApp.instance.getAvatarGenerator().getSenderColor(new EmailAddress(contact.getEmail(), contact.getContactName())));

                int recipients = message.getTotalRecipients();
                if (recipients > 1) {
                    mvh.recipientCount.setText("+" + (recipients - 1));
                } else {
                    mvh.recipientCount.setText(null);
                }

                // A new task starts on every bind and runs on the shared thread pool; the task
                // itself drops its result if the holder has moved on.
                new AttachmentLoadTask(MessagesAdapter.this, mvh, currentPosition, message, contact, viewType)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                if (!message.isDraft() && !message.isRead()) {
                    mvh.sender.setTypeface(fontBlack);
                    mvh.preview.setTypeface(fontBold);

                    if ((message.isSet(MessageFlag.X_DOWNLOADED_FULL) || message.isSet(MessageFlag.X_DOWNLOADED_PARTIAL))) {
                        // Mark message as read after a delay based on the preview's word count
                        int wordCount = TextUtils.isEmpty(message.getPreview()) ? 0 : message.getPreview().split(" ").length;
                        int delay = (wordCount * 1000) / 3;
                        if (wordCount < 10) delay = 3000;
                        if (delay > 8000) delay = 8000;
                        // The position passed here is the bind argument, which MarkReadRunnable
                        // checks against visibility and against the message id.
                        MMApp.instance.getExecutor().submit(new MarkReadRunnable(this, delay, position, message));
                    }
                } else {
                    mvh.sender.setTypeface(fontMedium);
                    mvh.preview.setTypeface(fontRegular);
                }
                if (message.isFlagged()) {
                    mvh.flag.setVisibility(View.VISIBLE);
                } else {
                    mvh.flag.setVisibility(View.INVISIBLE);
                }
                if (AppConfig.DEBUG)
                    Log.v("Courier", "Time to bind message: " + (System.currentTimeMillis() - start) + "ms");
                break;
        }
    }

    public void showLoading() {
        loadingMore = true;
        notifyItemChanged(0);
    }

    public void hideLoading() {
        loadingMore = false;
        notifyItemChanged(0);
    }

    public void onSelectionChanged(boolean activated) {

    }

    // Indexes are offset by one because position 0 holds the load-more placeholder
    public void insertItem(Activity activity, RecyclerView recyclerView, ListItem item, int adapterId, int index,
                           boolean noScroll) {
        // After release() items is null, and the insert is skipped.
        if (items != null) {
            items.add(index + 1, item);
            notifyItemInserted(index + 1);
        }
        if (AppConfig.DEBUG) Log.d("Courier", "Inserted item: " + item.id + " at: " + (index + 1));
    }

    public ListItem getItem(int index) {
        if (AppConfig.DEBUG) Log.d("Courier", "Retreiving item at: " + (index + 1));
        return items.get(index + 1);
    }

    public void updateItem(Activity activity, ListItem item, int index) {
        items.set(index + 1, item);
        notifyItemChanged(index + 1);
        if (AppConfig.DEBUG) Log.d("Courier", "Updated item: " + item.id + " at: " + (index + 1));
    }

    public ListItem removeItem(Activity activity, int index) {
        ListItem item = items.remove(index + 1);
        notifyItemRemoved(index + 1);
        if (AppConfig.DEBUG) Log.d("Courier", "Removed item: " + item.id + " at: " + (index + 1));
        return item;
    }

    /**
     * Re-adding the placeholder keeps the rule that index 0 is always the load-more row.
     */
    public void resetItems(Activity activity) {
        items.clear();
        items.add(new ListItem(R.string.action_load_older_messages)); // Add the loadmore placeholder
        notifyDataSetChanged();
    }

    public void release() {
        items.clear();
        items = null;
    }

    public SelectionManager<MailMessage> getSelection() {
        return selection;
    }
}
