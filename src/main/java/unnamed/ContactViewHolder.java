/*
 * A RecyclerView row holder for one conversation. bind fills the name, preview, date and avatar
 * from a ContactItem's conversation and keeps that conversation for the click handlers. Tap and
 * long press both go through the adapter's selection tracker. Each toggle asks the adapter to
 * rebind the row, and the rebind redraws the selected state. The getters give out the foreground
 * and the two backgrounds with their labels, which bind hides again each time.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.activity.MessagesActivity;

/**
 * One conversation row: avatar, name, last message preview and date over the archive and delete
 * backgrounds that a swipe uncovers. A tap opens the conversation, or toggles the row while a
 * selection is active; a long press starts the selection.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Used to launch the conversation screen and to set its transition animation.
     */
    private final ContactsActivity activity;
    /**
     * Supplies the shared selection tracker and gets told when this row has to be redrawn.
     */
    private final ContactListAdapter adapter;
    /**
     * The click and long-press listeners sit on this view, not on the whole row.
     */
    private final View foreground;
    private final View archiveBackground;
    private final View deleteBackground;
    private final TextView archiveLabel;
    private final TextView deleteLabel;
    private final ImageView picture;
    private final TextView name;
    private final TextView preview;
    private final TextView date;
    /**
     * Set by bind. The click handlers act on whichever conversation was bound last, so a recycled
     * holder acts on its new row.
     */
    private ContactSummary contact;

    public ContactViewHolder(View view, ContactsActivity activity, ContactListAdapter adapter,
                             ContactActionListener actionListener, AvatarGenerator avatarGenerator) {
        super(view);
        this.activity = activity;
        this.adapter = adapter;
        foreground = view.findViewById(R.id.contact_foreground);
        archiveBackground = view.findViewById(R.id.contact_archive_background);
        deleteBackground = view.findViewById(R.id.contact_delete_background);
        archiveLabel = (TextView) view.findViewById(R.id.contact_archive_label);
        deleteLabel = (TextView) view.findViewById(R.id.contact_delete_label);
        picture = (ImageView) view.findViewById(R.id.contact_picture);
        name = (TextView) view.findViewById(R.id.contact_name);
        preview = (TextView) view.findViewById(R.id.contact_preview);
        date = (TextView) view.findViewById(R.id.contact_date);
        foreground.setOnClickListener(this);
        foreground.setOnLongClickListener(this);
    }

    public void bind(ContactsActivity activity, ContactListAdapter adapter, AvatarGenerator avatarGenerator,
                     int position, ContactItem item) {
        contact = item.getConversation();
        // An empty or null contact name falls back to the e-mail address.
        name.setText(TextUtils.isEmpty(contact.getContactName()) ? contact.getEmail() : contact.getContactName());
        preview.setText(contact.getLastMessagePreview());
        // Minute resolution with abbreviations, so a message from 30 seconds ago is shown in
        // minutes, not seconds.
        date.setText(DateUtils.getRelativeTimeSpanString(contact.getLastMessageTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
        // Unread received mail shows in bold.
        boolean unread = !contact.isLastMessageRead() && !contact.isLastMessageSent();
        // A last message that was sent is never bold, even when it is flagged unread.
        name.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        preview.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        // Stored picture bytes win; only without them is an avatar generated from the address and
        // name.
        if (contact.getContactPicture() != null) {
            picture.setImageBitmap(BitmapUtils.decodeBitmap(contact.getContactPicture()));
        } else {
            picture.setImageBitmap(avatarGenerator.getAvatar(new EmailAddress(contact.getEmail(), contact.getContactName())));
        }
        // Recomputed on every bind because recycled views keep their old activated state.
        foreground.setActivated(adapter.getSelectionTracker().isSelected(contact));
        // Both swipe backgrounds are hidden so a reused row never shows one left over from an
        // earlier swipe.
        archiveBackground.setVisibility(View.GONE);
        deleteBackground.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        SelectionManager<ContactSummary> selection = adapter.getSelectionTracker();
        // While a selection is active, a tap toggles the row and does not open the conversation.
        if (selection.isActive()) {
            selection.toggleSelection(contact);
            // Rebinding this position updates the activated state through bind.
            adapter.notifyItemChanged(getAdapterPosition());
            return;
        }
        Intent intent = new Intent();
        // MessagesActivity receives the conversation as the typed id under "contactId".
        intent.putExtra("contactId", contact.getTypedId());
        ActivityLauncher.startActivityWithIntent(activity, MessagesActivity.class, intent);
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on a row that is already selected deselects it, since this is a toggle too.
        adapter.getSelectionTracker().toggleSelection(contact);
        adapter.notifyItemChanged(getAdapterPosition());
        // Returning true consumes the press, so onClick does not also run.
        return true;
    }

    /**
     * Exposed so swipe handling can move the foreground over the backgrounds.
     */
    public View getForegroundView() {
        return foreground;
    }

    public View getArchiveBackground() {
        return archiveBackground;
    }

    public View getDeleteBackground() {
        return deleteBackground;
    }

    public TextView getArchiveLabel() {
        return archiveLabel;
    }

    public TextView getDeleteLabel() {
        return deleteLabel;
    }
}
