/*
 * Handles a tap on a message row. While selection is active the tap toggles the message's
 * selection and animates the avatar; otherwise a failed send is retried, a draft opens its thread
 * screen, and any other message is marked read if needed and opened through the actions.
 */
package unnamed;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.MessageThreadActivity;
import com.brasarex.activity.MessagesActivity;
import com.brasarex.service.MessagingService;

import java.util.List;

class MessageClickListener implements View.OnClickListener
{
    /**
     * Kept so the row position is read when the click happens, not when the listener was built.
     */
    final MessageViewHolder holder;
    private final List items;
    private final SelectionManager selection;
    private final MessagesActivity activity;
    private final ContactSummary contact;
    private final MessageActions actions;
    
    MessageClickListener(MessageViewHolder holder, List items, SelectionManager selection, MessagesActivity activity, ContactSummary contact, MessageActions actions)
    {
        this.holder = holder;
        this.items = items;
        this.selection = selection;
        this.activity = activity;
        this.contact = contact;
        this.actions = actions;
    }
    
    @Override
    public void onClick(View v)
    {
        int position = holder.getAdapterPosition();
        // -1 is RecyclerView.NO_POSITION, returned when the holder has no current adapter
        // position, so the click is ignored.
        if (position == -1)
        {
            return;
        }
        ListItem item = (ListItem) items.get(position);
        MailMessage message = item.getMessage();
        ContactSummary contact = item.getContact();
        // Selection mode takes priority: while it is active no message is sent, opened or marked
        // read.
        if (selection.isActive())
        {
            selection.toggleSelection(message);
            if (selection.isSelected(message))
            {
                ViewUtils.animateImage(activity, holder.contactPicture, BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_checkmark_circle_blue));
            }
            else
            {
                // Avatar fallback order: the contact's picture, else a generated avatar for the
                // first sender, else the default image; for example, a message with no From
                // address and no contact picture gets the default.
                if (contact != null && contact.getContactPicture() != null)
                {
                    ViewUtils.animateImage(activity, holder.contactPicture, BitmapUtils.decodeBitmap(contact.getContactPicture()));
                }
                else if (message.getFrom().length > 0)
                {
                    ViewUtils.animateImage(activity, holder.contactPicture, MMApp.instance.getAvatarGenerator().getAvatar(message.getFrom()[0]));
                }
                else
                {
                    ViewUtils.animateImage(activity, holder.contactPicture,
                        BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_default_avatar_circle));
                }
            }
        }
        else if (message.isSendFailed())
        {
            // A message whose send failed is resent on tap instead of being opened.
            MessagingService.sendMessage(message);
        }
        else if (message.isDraft())
        {
            Intent i = new Intent();
            i.setClass(activity, MessageThreadActivity.class);
            // The draft branch takes the account and contact ids from the contact passed to the
            // constructor, not from the row's item, and passes -1 as the selected message id with
            // the draft's thread id.
            i.putExtra("messagethread.account.id", this.contact.getAccountId());
            i.putExtra("messagethread.contactId", this.contact.getTypedId());
            i.putExtra("messagethread.selectedMessageId", -1L);
            i.putExtra("messagethread.messageThreadId", message.getThreadId());
            i.setClass(activity, MessageThreadActivity.class);
            if (activity != null)
            {
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        }
        else
        {
            // Only unread messages trigger markRead, so opening an already-read message makes just
            // the onOpen call.
            if (!message.isRead())
            {
                actions.markRead(message);
            }
            actions.onOpen(message);
        }
    }
}
