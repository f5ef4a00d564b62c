/*
 * Looks up and styles the views of one message row, then wires its listeners. A tap on the row
 * body goes to MessageClickListener and a long press to MessageLongClickListener; a tap on the
 * avatar goes to MessageHeaderClickListener, which calls the long-click listener stored on this
 * holder. The listeners read the holder's adapter position when an event fires, so the holder can
 * be rebound to other rows. Typefaces come from static fields of MessagesAdapter shared by all
 * rows.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.brasarex.R;
import com.brasarex.activity.MessagesActivity;
import com.brasarex.util.view.BadgeView;

import java.util.List;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

/**
 * View Holder for an item in the message list
 */
class MessageViewHolder extends RecyclerView.ViewHolder
{
    RoundedImageView contactPicture;
    LinearLayout bubbleHolder;
    TextView sender;
    TextView sentDate;
    BadgeView recipientCount;
    TextView preview;
    ImageView flag;
    ProgressBar progress;
    HorizontalScrollView attachmentScroll;
    private LinearLayout swipeableContent;
    /**
     * Read by MessageHeaderClickListener at click time, so avatar taps and long presses share one
     * code path.
     */
    View.OnLongClickListener longClickListener;
    View.OnClickListener clickListener;
    
    public MessageViewHolder(
        MessagesActivity activity,
        View view,
        int viewType,
        ContactSummary contact,
        List<ListItem> items,
        SelectionManager<MailMessage> selection,
        MessageActions actions,
        IconicsDrawable replyIcon,
        IconicsDrawable forwardIcon,
        IconicsDrawable moreIcon)
    {
        super(view);
        swipeableContent = (LinearLayout) view.findViewById(R.id.swipeableContent);
        bubbleHolder = (LinearLayout) view.findViewById(R.id.msg_bubble_holder);
        contactPicture = (RoundedImageView) view.findViewById(R.id.contact_picture);
        recipientCount = (BadgeView) view.findViewById(R.id.recepient_count);
        recipientCount.setHideOnNull(true);
        flag = (ImageView) view.findViewById(R.id.flag);
        // The flag icon is built once per holder: a 16dp material flag tinted with the
        // message_flag color.
        flag.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_flag)
            .color(ContextCompat.getColor(activity, R.color.message_flag)).sizeDp(16));
        sender = (TextView) view.findViewById(R.id.sender);
        sender.setTypeface(MessagesAdapter.fontMedium);
        sentDate = (TextView) view.findViewById(R.id.sent_date);
        sentDate.setTypeface(MessagesAdapter.fontLight);
        preview = (TextView) view.findViewById(R.id.preview);
        preview.setTypeface(MessagesAdapter.fontRegular);
        progress = (ProgressBar) view.findViewById(R.id.progress);

        // View type 4 gets a spinner in the activity's primary color; every other view type gets a
        // white one.
        if (4 == viewType)
        {
            progress.getIndeterminateDrawable().setColorFilter(activity.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
        else
        {
            progress.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(activity, android.R.color.white), PorterDuff.Mode.SRC_IN);
        }

        attachmentScroll = (HorizontalScrollView) view.findViewById(R.id.attachment_scroll_view);

        // Stored in the field before the avatar listener is attached, and that listener looks the
        // field up only when a click happens.
        longClickListener = new MessageLongClickListener(this, items, selection, activity);
        swipeableContent.setOnLongClickListener(longClickListener);
        contactPicture.setOnClickListener(new MessageHeaderClickListener(this));
        // The contact given here is the one the click listener uses for drafts; other branches use
        // the contact held by the clicked row's item.
        clickListener = new MessageClickListener(this, items, selection, activity, contact, actions);
        swipeableContent.setOnClickListener(clickListener);
    }
}
