/*
 * Handles a long press on a message row, or a tap on its avatar, by toggling the message in the
 * selection and animating the avatar. The toggle happens whether or not selection is already
 * active.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.view.View;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.MessagesActivity;

import java.util.List;

class MessageLongClickListener implements View.OnLongClickListener
{

    final MessageViewHolder holder;
    private final List items;
    private final SelectionManager selection;
    private final MessagesActivity activity;

    MessageLongClickListener(MessageViewHolder holder, List items, SelectionManager selection, MessagesActivity activity)
    {
        this.holder = holder;
        this.items = items;
        this.selection = selection;
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view)
    {
        int position = holder.getAdapterPosition();
        if (position == -1)
        {
            // Returning true even when the row has no position still consumes the long press.
            return true;
        }
        ListItem item = (ListItem) items.get(position);
        MailMessage message = item.getMessage();
        ContactSummary contact = item.getContact();
        selection.toggleSelection(message);

        // Checked after the toggle, so the checkmark shows exactly when the message is now
        // selected.
        if (selection.isSelected(message))
        {
            ViewUtils.animateImage(activity, holder.contactPicture,
                BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_checkmark_circle_blue));
        }
        else
        {
            // Same fallback as a normal tap: contact picture, then a generated avatar for the
            // first sender, then the default image.
            if (contact != null && contact.getContactPicture() != null)
            {
                ViewUtils.animateImage(activity, holder.contactPicture,
                    BitmapUtils.decodeBitmap(contact.getContactPicture()));
            }
            else if (message.getFrom().length > 0)
            {
                ViewUtils.animateImage(activity, holder.contactPicture,
                    MMApp.instance.getAvatarGenerator().getAvatar(message.getFrom()[0]));
            }
            else
            {
                ViewUtils.animateImage(activity, holder.contactPicture,
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_default_avatar_circle));
            }
        }

        // Returning true consumes the long press, so the row's click listener does not also fire
        // for the same gesture.
        return true;
    }
}
