/*
 * Builds the avatar and the attachment strip for one message row. The work is split across the two
 * AsyncTask phases. doInBackground picks an avatar, inflates the attachment container, sets up the
 * download-all button and loads the attachment records. onPostExecute applies these results to the
 * holder. The fields below carry the results from the first phase to the second. Both phases skip
 * their work when the holder no longer shows the position the task was created for.
 */
package unnamed;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.io.File;
import java.util.List;

class AttachmentLoadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Exactly one of avatar or avatarResId is set by each branch of doInBackground; onPostExecute
     * uses avatar when it is non-null and falls back to avatarResId otherwise.
     */
    private BitmapDrawable avatar = null;
    private int avatarResId = -1;
    final MessagesAdapter adapter;
    private final MessageViewHolder holder;
    private final int position;
    private final MailMessage message;
    private final ContactSummary contact;
    private final int viewType;
    /**
     * The tint, container, button and attachment list are filled only when the message has
     * attachments, and onPostExecute reads them only under that same condition.
     */
    private ColorStateList attachmentTint = null;
    /**
     * Package-visible so that DownloadAllClickListener can read the container and button when it
     * is clicked.
     */
    LinearLayout attachmentContainer = null;
    Button downloadAllButton = null;
    private LayoutInflater inflater;
    private List<Attachment> attachments = null;

    AttachmentLoadTask(MessagesAdapter adapter, MessageViewHolder holder, int position, MailMessage message, ContactSummary contact, int viewType) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.message = message;
        this.contact = contact;
        this.viewType = viewType;
        inflater = LayoutInflater.from(holder.attachmentScroll.getContext());
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        Thread.currentThread().setName("MVHTask");
        // A layout position of -1 means the holder has no position; a different position means it
        // was rebound to another row. Returning false makes onPostExecute leave the holder
        // untouched.
        if (holder.getLayoutPosition() == -1 || position != holder.getLayoutPosition()) {
            return false;
        }

        // The avatar is chosen in priority order: the selection checkmark, then a red "!" letter
        // avatar for a failed send, then the contact's rounded picture, then a generated avatar
        // for the first sender, and finally the default resource.
        if (adapter.selection.isActive() && adapter.selection.isSelected(message)) {
            avatarResId = R.drawable.ic_checkmark_circle_blue;
        } else if (message.isSendFailed()) {
            avatar = new BitmapDrawable(adapter.activity.getResources(), MMApp.instance.getAvatarGenerator().createLetterAvatar("!", Color.parseColor("#d50000")));
        } else {
            if (contact != null && contact.getContactPicture() != null) {
                avatar = new BitmapDrawable(adapter.activity.getResources(), BitmapUtils.roundBitmap(BitmapUtils.decodeBitmap(contact.getContactPicture())));
            } else if (message.getFrom().length > 0) {
                avatar = new BitmapDrawable(adapter.activity.getResources(), MMApp.instance.getAvatarGenerator().getAvatar(message.getFrom()[0]));
            } else {
                avatarResId = R.drawable.ic_default_avatar_circle;
            }
        }

        if (message.getAttachmentCount() > 0) {
            TypedValue typedValue = new TypedValue();
            adapter.activity.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

            // Left-layout rows (viewType 3) get a white tint. Other rows get the theme's
            // colorPrimary, which is read through the resolved attribute's resourceId.
            attachmentTint = ContextCompat.getColorStateList(adapter.activity, viewType == 3 ? android.R.color.white : typedValue.resourceId);
            attachmentContainer = (LinearLayout) inflater.inflate(R.layout.merge_attachment_container, holder.attachmentScroll, false);
            attachmentContainer.setOnClickListener(holder.clickListener);
            attachmentContainer.setOnLongClickListener(holder.longClickListener);
            // Add the download all button
            downloadAllButton = (Button) attachmentContainer.findViewById(R.id.message_download_all);
            // With a single attachment, the button is hidden but still takes up its space
            // (INVISIBLE, not GONE).
            if (message.getAttachmentCount() == 1) {
                downloadAllButton.setVisibility(View.INVISIBLE);
            } else {
                // The icon and text colours mirror the tint: primary-coloured on the white
                // background for viewType 3, and white on the primary background otherwise.
                downloadAllButton.setCompoundDrawables(null, new IconicsDrawable(adapter.activity, GoogleMaterial.Icon.gmd_cloud_download).color(viewType == 3 ? (adapter.activity.getPrimaryColor()) : Color.WHITE).sizeDp(24), null, null);
                downloadAllButton.setText("(" + message.getAttachmentCount() + ")");
                downloadAllButton.setTextColor(viewType == 3 ? (adapter.activity.getPrimaryColor()) : (Color.WHITE));
                downloadAllButton.setOnClickListener(new DownloadAllClickListener(this, message));
            }
            // Bind & add attachments
            attachments = MMApp.instance.getService(AttachmentDao.class).getAttachmentsForMessage(message.getTypedId().longValue());
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A false result means the holder now shows a different row, so nothing from this task is
        // applied.
        if (Boolean.FALSE.equals(result)) return;

        if (avatar != null) {
            holder.contactPicture.setImageDrawable(avatar);
        } else {
            holder.contactPicture.setImageResource(avatarResId);
        }

        if (message.getAttachmentCount() > 0) {
            if (message.getAttachmentCount() == 1) {
                downloadAllButton.setVisibility(View.INVISIBLE);
            } else {
                // On API level 21 exactly, an AppCompatButton is tinted through its support tint
                // list; on every other level the tint goes through ViewCompat.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && downloadAllButton instanceof AppCompatButton) {
                    ((AppCompatButton) downloadAllButton).setSupportBackgroundTintList(attachmentTint);
                } else {
                    ViewCompat.setBackgroundTintList(downloadAllButton, attachmentTint);
                }
            }
            // Each attachment gets its own small card, tagged with the attachment's typed id and
            // added to the container before bindAttachmentView fills it. The full list and the
            // download-all button are passed along as well.
            for (Attachment at : attachments) {
                File file = MMApp.getAttachmentCacheFile(at.getTypedId().longValue());
                CardView attachmentView = (CardView) inflater.inflate(R.layout.list_item_attachment_small, attachmentContainer, false);
                attachmentView.setTag(at.getTypedId());
                attachmentContainer.addView(attachmentView);
                MessageDetailFragment.bindAttachmentView(adapter.activity, holder.attachmentScroll, attachmentContainer, adapter.activity.getPrimaryColor(), at, downloadAllButton, message.getAccountId(), file, false, attachments);
            }
            // The old contents are cleared first so that a container left over from an earlier
            // bind of this recycled holder is not kept next to the new one.
            holder.attachmentScroll.removeAllViews();
            holder.attachmentScroll.addView(attachmentContainer);
            holder.attachmentScroll.setVisibility(View.VISIBLE);
        }
    }
}
