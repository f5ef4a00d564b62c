/*
 * Shows one mail message on a thread screen: a header with avatar, sender, relative date,
 * recipients and flag, a WebView body, a horizontal strip of attachment cards, and a floating menu
 * of reply, reply-all, forward, delete, flag and print actions. onAttach loads the shared fonts,
 * onCreateView finds the views and restores the message from saved state, and onActivityCreated
 * themes and wires them, then calls refreshViews to fill everything in. refreshViews builds the
 * htmlBody field, rewrites inline "cid:" references to cached attachment files, and creates or
 * reuses one tagged card per remaining attachment. Service broadcasts later rebind a fetched
 * attachment or reload the message. The static helpers for cards, thumbnails, downloads and
 * printing take all their state as arguments, so other screens can call them.
 */
package unnamed;

import org.apache.commons.io.FileUtils;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.makeramen.roundedimageview.RoundedImageView;
import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.MessageThreadActivity;
import com.brasarex.service.MessagingService;
import com.brasarex.util.view.MessageWebView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import pl.tajchert.sample.DotsTextView;

public class MessageDetailFragment extends BaseSetupFragment implements MessageFragment, View.OnClickListener, View.OnCreateContextMenuListener {

    ClipboardHelper contactCache;
    /**
     * Set only in onActivityCreated; refreshViews does nothing while it is null, so it also marks
     * whether the fragment's views have been set up.
     */
    MessageThreadActivity activity;
    /**
     * Comes from setMessage or, after recreation, from the id that onSaveInstanceState stored and
     * onCreateView reads back.
     */
    MailMessage message;
    private FrameLayout headerLayout;
    private RoundedImageView contactPicture;
    private TextView senderView, sentDateView;
    private TextView recipientsView;
    private ImageView flagIcon;
    HorizontalScrollView attachmentScrollView;
    LinearLayout attachmentContainer;
    Button downloadAllButton;
    private Button showPicturesButton;
    private MessageWebView webView;
    private FloatingActionMenu replyMenu;
    private FloatingActionButton replyButton, replyAllButton, forwardButton, deleteButton, flagButton, printButton;
    /**
     * Working copy of the body that refreshViews fills. replaceContentIdWithFile rewrites it in
     * place, and showBody and printing read it.
     */
    String htmlBody;

    /**
     * Static, so every instance shares the fonts. They are loaded in onAttach, which runs before
     * onCreateView applies them to the header views.
     */
    private static Typeface mediumTypeface, regularTypeface, lightTypeface;

    /**
     * Lowercase, matched against the lowercased extension in getAttachmentIcon. This list is
     * checked before the audio list, so "3gp", "ogg" and "webm", which appear in both, get the
     * video icon.
     */
    private static final List<String> videoExtensions = Arrays.asList(
            "webm", "flv", "mkv", "vob", "ogg", "avi", "mov", "qt", "wmv",
            "rm", "rmvb", "mp4", "m4v", "mpg", "mp2", "mpeg", "m2v", "3gp", "3g2", "asf"
    );

    private static final List<String> audioExtensions = Arrays.asList(
            "mp3", "3gp", "act", "aiff", "acc", "amr", "ape", "au", "awb", "dct",
            "dss", "dvf", "flac", "m4a", "m4p", "mpc", "ogg", "oga", "opus", "ra", "raw",
            "sln", "tta", "vox", "wav", "wma", "wv", "webm"
    );

    @Override
    public void setMessage(MailMessage paramMessage) {
        this.message = paramMessage;
    }

    /**
     * Reacts to service events by their integer type; a missing type defaults to -1 and matches no
     * case. The lookups happen on the broadcast's thread, and the view work is posted with
     * runOnUiThread.
     */
    @Override
    public void handleBroadcast(Context paramContext, Intent paramIntent) {
        switch (paramIntent.getIntExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", -1)) {
            // Event type 9 carries an attachment id. A missing id defaults to -1 and fails the > 0
            // check, so nothing is looked up.
            case 9:
                long attachmentId = paramIntent.getLongExtra("Brasarex.ContactsService.attachment.id", -1);
                if (attachmentId > 0) {
                    Attachment attachment = getComponent(AttachmentDao.class).findById(attachmentId);
                    if (attachment != null && activity != null) {
                        activity.runOnUiThread(new AttachmentOpenRunnable(this, attachment));
                    }
                }
                break;
            // Event type 2 carries a message id. It only matters when the id is the message on
            // screen. The row is reloaded from the DAO so that flags, body and attachment count
            // are current before the refresh runnable runs.
            case 2:
                long msgId = paramIntent.getLongExtra("Brasarex.ContactsService.message.id", -1);
                if (msgId == message.getTypedId()) {
                    MailMessage refreshedMessage = getComponent(MessageDao.class).findById(msgId);
                    if (refreshedMessage != null) {
                        message = refreshedMessage;
                        activity.runOnUiThread(new RefreshRunnable2(this));
                    }
                }
        }
    }

    @Override
    public void onAttach(Context paramActivity) {
        super.onAttach(paramActivity);
        contactCache = ClipboardHelper.getInstance(paramActivity);
        mediumTypeface = FontLoader.load(paramActivity, "fonts/Roboto-Medium.ttf");
        regularTypeface = FontLoader.load(paramActivity, "fonts/Roboto-Regular.ttf");
        lightTypeface = FontLoader.load(paramActivity, "fonts/Roboto-Light.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // The key matches the one written in onSaveInstanceState. After recreation this replaces
        // whatever setMessage set, with a fresh copy loaded by id.
        if (paramBundle != null && paramBundle.containsKey("MessageDetailFragment.messageId")) {
            long messageId = paramBundle.getLong("MessageDetailFragment.messageId");
            this.message = MMApp.instance.getService(MessageDao.class).findById(Long.valueOf(messageId));
        }

        View view = inflater.inflate(R.layout.fragment_message_detail, paramViewGroup, false);
        headerLayout = (FrameLayout) view.findViewById(R.id.message_header);
        contactPicture = (RoundedImageView) view.findViewById(R.id.contact_picture);
        senderView = (TextView) view.findViewById(R.id.sender);
        senderView.setTypeface(mediumTypeface);
        sentDateView = (TextView) view.findViewById(R.id.sent_date);
        sentDateView.setTypeface(lightTypeface);
        recipientsView = (TextView) view.findViewById(R.id.recepients);
        recipientsView.setTypeface(regularTypeface);
        flagIcon = (ImageView) view.findViewById(R.id.flag);
        attachmentScrollView = (HorizontalScrollView) view.findViewById(R.id.attachment_scroll_view);
        attachmentContainer = (LinearLayout) view.findViewById(R.id.attachment_container);
        // The button is looked up inside the attachment container, which makes it that container's
        // child 0. The attachment loops all start at index 1 to skip it.
        downloadAllButton = (Button) attachmentContainer.findViewById(R.id.message_download_all);
        downloadAllButton.setOnClickListener(this);
        showPicturesButton = (Button) view.findViewById(R.id.message_show_pictures);
        webView = (MessageWebView) view.findViewById(R.id.message);
        webView.configure();
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        replyMenu = (FloatingActionMenu) view.findViewById(R.id.fab_reply_menu);
        replyButton = (FloatingActionButton) view.findViewById(R.id.fab_reply);
        replyButton.setOnClickListener(this);
        replyAllButton = (FloatingActionButton) view.findViewById(R.id.fab_reply_all);
        replyAllButton.setOnClickListener(this);
        forwardButton = (FloatingActionButton) view.findViewById(R.id.fab_forward);
        forwardButton.setOnClickListener(this);
        deleteButton = (FloatingActionButton) view.findViewById(R.id.fab_delete);
        deleteButton.setOnClickListener(this);
        flagButton = (FloatingActionButton) view.findViewById(R.id.fab_flag);
        flagButton.setOnClickListener(this);
        printButton = (FloatingActionButton) view.findViewById(R.id.fab_print);
        // On API levels below 19 the print button is removed from the menu rather than left
        // without a listener.
        if (Build.VERSION.SDK_INT >= 19) {
            printButton.setOnClickListener(this);
        } else {
            printButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);
        if ((this.activity = (MessageThreadActivity) getActivity()) != null) {
            // Registers the body for long-press menus; this fragment builds their entries in
            // onCreateContextMenu.
            activity.registerForContextMenu(this.webView);
            this.webView.setOnCreateContextMenuListener(this);
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's primary colour attribute to a resource id so it can be loaded
            // as a ColorStateList for tinting the two buttons.
            this.activity.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            ColorStateList colorStateList = ContextCompat.getColorStateList(activity, typedValue.resourceId);
            // On API 21 an AppCompatButton is tinted through its own support method; every other
            // case goes through ViewCompat.
            if (Build.VERSION.SDK_INT == 21 && this.downloadAllButton instanceof AppCompatButton) {
                ((AppCompatButton) this.downloadAllButton).setSupportBackgroundTintList(colorStateList);
                ((AppCompatButton) this.showPicturesButton).setSupportBackgroundTintList(colorStateList);
            } else {
                ViewCompat.setBackgroundTintList(this.downloadAllButton, colorStateList);
                ViewCompat.setBackgroundTintList(this.showPicturesButton, colorStateList);
            }
            this.downloadAllButton.setCompoundDrawables(null, new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_cloud_download).color(Color.WHITE).sizeDp(24), null, null);
            this.showPicturesButton.setCompoundDrawables(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_broken_image).color(Color.WHITE).sizeDp(24), null, null, null);
            replyMenu.setMenuButtonColorNormal(activity.getPrimaryColor());
            replyMenu.setMenuButtonColorPressed(activity.getPrimaryColorDark());
            replyMenu.setMenuButtonColorRipple(activity.getAccentColor());
            replyButton.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_reply).sizeDp(20).color(Color.WHITE));
            replyAllButton.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_reply_all).sizeDp(24).color(Color.WHITE));
            forwardButton.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_forward).sizeDp(20).color(Color.WHITE));
            deleteButton.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_delete).sizeDp(20).color(Color.WHITE));
            flagButton.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_flag).sizeDp(20).color(Color.WHITE));
            printButton.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_print).sizeDp(20).color(Color.WHITE));
            setFabColors(replyButton);
            setFabColors(replyAllButton);
            setFabColors(forwardButton);
            setFabColors(deleteButton);
            setFabColors(flagButton);
            setFabColors(printButton);
            this.headerLayout.setOnClickListener(new MessageDetailClickListener(this));
            // Fills in the content last, after every view has its listeners and colours.
            refreshViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        webView.resumeTimers();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.webView.pauseTimers();
    }

    @Override
    public void onClick(View view) {
        replyMenu.close(true);
        if (view == deleteButton) {
            activity.handleMessageRemoved(message.getTypedId());
        } else if (view == flagButton) {
            MessagingService.toggleMessageFlag(message.getTypedId(), MessageFlag.FLAGGED);
        } else if (view == replyButton) {
            activity.startMessage(message.getTypedId(), ReplyType.Reply);
        } else if (view == replyAllButton) {
            activity.startMessage(message.getTypedId(), ReplyType.ReplyAll);
        } else if (view == forwardButton) {
            activity.startMessage(message.getTypedId(), ReplyType.Forward);
        } else if (view == printButton) {
            printMessage(activity, message, htmlBody);
        } else if (view == downloadAllButton) {
            downloadAllAttachments(activity, attachmentContainer, downloadAllButton, message.getTypedId());
        } else if (view == showPicturesButton) {
            // Lets the WebView fetch remote images, then reloads the current htmlBody so they
            // appear. The sender's contact is marked to always show pictures, so refreshViews
            // skips the button next time.
            webView.setBlockNetworkImages(false);
            showBody(htmlBody);
            showPicturesButton.setVisibility(View.GONE);
            getComponent(ContactDao.class).setShowPictures(message.getSenderContactId(), true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        paramBundle.putLong("MessageDetailFragment.messageId", message.getTypedId());
    }

    @Override
    public boolean handleBackPressed() {
        if (replyMenu != null && replyMenu.isOpened()) {
            replyMenu.close(true);
            return true;
        }
        return false;
    }

    /**
     * Gives each mini button the same primary, dark and accent colours as the main menu button.
     */
    private void setFabColors(FloatingActionButton fab) {
        fab.setColorNormal(activity.getPrimaryColor());
        fab.setColorPressed(activity.getPrimaryColorDark());
        fab.setColorRipple(activity.getAccentColor());
    }

    /**
     * Fills in header, body and attachment strip from the current message. It can run more than
     * once, after a reload or broadcast, so the attachment section reuses cards already in the
     * container instead of adding duplicates.
     */
    final void refreshViews() {
        if (activity != null) {
            // Only the first From address is used. It shows the display name, or the bare address
            // when the name is empty.
            if (this.message.getFrom().length > 0) {
                this.contactPicture.setImageBitmap(MMApp.instance.getAvatarGenerator().getAvatar(this.message.getFrom()[0]));
                this.senderView.setText(TextUtils.isEmpty(this.message.getFrom()[0].getName()) ? this.message.getFrom()[0].getAddress() : this.message.getFrom()[0].getName());
            } else {
                this.contactPicture.setImageResource(R.drawable.ic_default_avatar_circle);
                this.senderView.setText("<No Name>");
            }
            // A minimum resolution of 60000 ms reports minutes at finest. A message sent 20
            // seconds ago yields "0 minutes ago", which becomes "Just now"; the comparison is
            // against that exact English text.
            final String relativeDate = DateUtils.getRelativeTimeSpanString(this.message.getDisplayTime(), System.currentTimeMillis(), 60000L).toString();
            this.sentDateView.setText("0 minutes ago".equals(relativeDate) ? "Just now" : relativeDate);
            this.recipientsView.setText(buildRecipientsText(this.message));
            if (this.message.isFlagged()) {
                this.flagIcon.setVisibility(View.VISIBLE);
                this.flagIcon.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_flag).color(ContextCompat.getColor(activity, R.color.message_flag)).sizeDp(14));
            } else {
                this.flagIcon.setVisibility(View.GONE);
            }
            // Reply-all is hidden when there is at most one recipient. This method never makes it
            // visible again.
            if (this.message.getTotalRecipients() <= 1) {
                this.replyAllButton.setVisibility(View.GONE);
            }
            // The body must be assigned before the attachment loop, because
            // replaceContentIdWithFile edits this field.
            this.htmlBody = getBodyText(activity, this.message);
            if (AccountUtils.containsRemoteImages(htmlBody)) {
                ContactDao contactDao = getComponent(ContactDao.class);
                ContactSummary contact = contactDao.findById(Long.valueOf(message.getSenderContactId()));
                // The button appears when the sender has no contact row, or when the contact has
                // not opted in and has no address-book id above 0. Otherwise images load at once.
                if (contact == null || (!contact.isShowPictures() && !(contact.getAddressBookId() > 0))) {
                    this.showPicturesButton.setVisibility(View.VISIBLE);
                    this.showPicturesButton.setOnClickListener(this);
                } else {
                    // Known senders and senders in the address book get their images shown directly
                    this.webView.setBlockNetworkImages(false);
                }
            }
            if (this.message.getAttachmentCount() > 0) {
                this.attachmentScrollView.setVisibility(View.VISIBLE);
                // With one attachment the download-all button is made invisible but keeps its
                // space. With more it shows the count; for example, 3 gives "(3)".
                if (this.message.getAttachmentCount() == 1) {
                    this.downloadAllButton.setVisibility(View.INVISIBLE);
                } else {
                    this.downloadAllButton.setText(new StringBuilder().append("(").append(this.message.getAttachmentCount()).append(")").toString());
                }
                // More than one child means cards were added by an earlier refresh, since child 0
                // is the download-all button. In that case cards are looked up by tag rather than
                // inflated.
                final boolean containsAttachmentsAdded = this.attachmentContainer.getChildCount() > 1;
                final TypedValue typedValue = new TypedValue();
                this.activity.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                final List<Attachment> attachments = MMApp.instance.getService(AttachmentDao.class).getAttachmentsForMessage(this.message.getTypedId());
                LayoutInflater inflater = LayoutInflater.from(this.attachmentContainer.getContext());
                for (Attachment attachment : attachments) {
                    // Only a cached file can stand in for a "cid:" reference. An attachment that
                    // is not cached yet always gets a card.
                    final File attachmentFile = MMApp.getAttachmentCacheFile(attachment.getTypedId());
                    boolean replaced = false;
                    if (attachmentFile.exists()) {
                        replaced = replaceContentIdWithFile(attachment, attachmentFile);
                    }
                    CardView attachmentView = null;
                    // Inline attachments are shown in the body, so they get no card of their own.
                    if (replaced) {
                        // Inline attachments are shown in the body, so they get no card of their own
                        if (containsAttachmentsAdded) {
                            // Removes the card an earlier refresh made for this now-inline
                            // attachment. The loop stops at the first match because removal shifts
                            // the indexes.
                            for (int i = 1; i < this.attachmentContainer.getChildCount(); i++) {
                                View child = this.attachmentContainer.getChildAt(i);
                                if (child.getTag() != null && child.getTag().equals(attachment.getTypedId())) {
                                    this.attachmentContainer.removeViewAt(i);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Reuses the existing card whose tag is this attachment's id. If none
                        // matches, the local stays null, and bindAttachmentView, which does its
                        // own tag search, changes no card.
                        if (containsAttachmentsAdded) {
                            for (int i = 1; i < this.attachmentContainer.getChildCount(); i++) {
                                View child = this.attachmentContainer.getChildAt(i);
                                if (child.getTag() != null && child.getTag().equals(attachment.getTypedId())) {
                                    attachmentView = (CardView) child;
                                }
                            }
                        } else {
                            // New cards are tagged with the attachment id, and every later lookup
                            // in this class matches on that tag.
                            attachmentView = (CardView) inflater.inflate(R.layout.list_item_attachment, this.attachmentContainer, false);
                            attachmentView.setTag(attachment.getTypedId());
                            this.attachmentContainer.addView(attachmentView);
                        }
                        bindAttachmentView(activity, attachmentScrollView, attachmentContainer, getPrimaryColor(), attachment, downloadAllButton, message.getAccountId(), attachmentFile, replaced, attachments);
                    }
                }
                // If only the download-all button is left, every attachment was inline, so the
                // strip is hidden. The value 8 is View.GONE.
                if (this.attachmentContainer.getChildCount() == 1) {
                    this.attachmentScrollView.setVisibility(8);
                }
            } else {
                this.attachmentScrollView.setVisibility(View.GONE);
            }
            // Rendered last so the body already points at local files for inline images.
            showBody(htmlBody);
        }
    }

    void showBody(String html) {
        // Shows the body only once either download flag is set; until then a placeholder string is
        // shown instead.
        if (message.isSet(MessageFlag.X_DOWNLOADED_PARTIAL) || message.isSet(MessageFlag.X_DOWNLOADED_FULL)) {
            this.webView.setText(html);
        } else {
            final String downloadingMessageText = getString(R.string.webview_downloading_message);
            this.webView.setText(downloadingMessageText);
        }
    }

    /**
     * Prefers HTML, then plain text, and falls back to the "empty message" string when both are
     * empty or null.
     */
    private static String getBodyText(Activity activity, MailMessage paramMessage) {
        if (!TextUtils.isEmpty(paramMessage.getHtmlContent())) {
            return paramMessage.getHtmlContent();
        }
        if (!TextUtils.isEmpty(paramMessage.getTextContent())) {
            return paramMessage.getTextContent();
        }
        return activity.getString(R.string.webview_empty_message);
    }

    /**
     * Fills in the card tagged with this attachment's id, starting the search at index 1 to skip
     * the download-all button. It then hides download-all when every attachment in the list is
     * cached.
     */
    public static final void bindAttachmentView(Activity activity, HorizontalScrollView attachmentScrollView, LinearLayout attachmentContainer, int primaryColor, Attachment attachment, Button downloadAllButton, long accountId, File attachmentFile, boolean attachmentReplaced, List<Attachment> attachments) {
        for (int i = 1; i < attachmentContainer.getChildCount(); i++) {
            View attachmentView = attachmentContainer.getChildAt(i);
            if (attachmentView.getTag() != null &&
                    attachmentView.getTag().equals(attachment.getTypedId())) {
                // An inline attachment loses its card. The strip hides once only the button is
                // left.
                if (attachmentReplaced) {
                    attachmentContainer.removeViewAt(i);
                    if (attachmentContainer.getChildCount() == 1) {
                        attachmentScrollView.setVisibility(View.GONE);
                    }
                } else {
                    final DotsTextView loadingView = (DotsTextView) attachmentView.findViewById(R.id.attachment_loading);
                    final ImageView attachmentThumb = (ImageView) attachmentView.findViewById(R.id.attachment_thumb);
                    final ImageView attachmentThumb2 = (ImageView) attachmentView.findViewById(R.id.attachment_thumb_2);
                    final Button saveAttachment = (Button) attachmentView.findViewById(R.id.attachment_save);
                    final TextView attachmentInfo = (TextView) attachmentView.findViewById(R.id.attachment_info);
                    final TextView attachmentSize = (TextView) attachmentView.findViewById(R.id.attachment_size);
                    final FrameLayout attachmentHolder = (FrameLayout) attachmentView.findViewById(R.id.image_holder);
                    String fileName = attachment.getName();
                    // Unnamed attachments get a label from their content type, and otherwise the
                    // attachment id as text.
                    if (fileName == null) {
                        if ("text/calendar".equals(attachment.getContentType())) {
                            fileName = "Calendar Invite";
                        } else if ("text/x-vcard".equals(attachment.getContentType()) || "text/directory".equals(attachment.getContentType())) {
                            fileName = "Contact Card";
                        } else {
                            fileName = String.valueOf(attachment.getTypedId());
                        }
                    } else try {
                        // Strip a short file extension from the shown name
                        final int extensionIndex = fileName.lastIndexOf('.');
                        // Strips an extension of 2 to 4 characters. "report.pdf" has its dot at
                        // length 10 minus 4, so it becomes "report", and "archive.tar.gz" becomes
                        // "archive.tar". A two-character name without a dot gives -1 equal to
                        // length minus 3; the substring throws, and the catch keeps the name
                        // unchanged.
                        if (extensionIndex == (fileName.length() - 5) || extensionIndex == (fileName.length() - 4) ||
                                extensionIndex == (fileName.length() - 3)) {
                            fileName = fileName.substring(0, extensionIndex);
                        }
                    } catch (Exception ignored) {
                    }
                    attachmentInfo.setText(fileName);
                    attachmentSize.setText(FileUtils.byteCountToDisplaySize(attachment.getSize()));
                    // A cached file shows either a type icon or, for photo types where
                    // getAttachmentIcon returns null, a thumbnail decoded off the UI thread. Only
                    // cached files get a save button.
                    if (attachmentFile.exists()) {
                        Drawable attachmentIcon = getAttachmentIcon(activity, primaryColor, attachment);
                        if (attachmentIcon == null) {
                            attachmentThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            loadThumbnailAsync(activity, primaryColor, attachmentThumb, attachmentInfo, attachmentSize, attachment, attachmentFile);
                            attachmentThumb.setVisibility(View.VISIBLE);
                            attachmentThumb2.setVisibility(View.GONE);
                        } else {
                            attachmentThumb2.setScaleType(ImageView.ScaleType.CENTER);
                            attachmentThumb2.setImageDrawable(attachmentIcon);
                            attachmentInfo.setTextColor(primaryColor);
                            attachmentSize.setTextColor(primaryColor);
                            attachmentInfo.setVisibility(View.VISIBLE);
                            attachmentSize.setVisibility(View.VISIBLE);
                            attachmentThumb2.setVisibility(View.VISIBLE);
                            attachmentThumb.setVisibility(View.GONE);
                        }
                        saveAttachment.setVisibility(View.VISIBLE);
                        saveAttachment.setCompoundDrawables(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_save).color(Color.WHITE).sizeDp(16), null, null, null);
                        final TypedValue value = new TypedValue();
                        final ColorStateList colorStateList;
                        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
                        colorStateList = ContextCompat.getColorStateList(activity, value.resourceId);
                        if (Build.VERSION.SDK_INT == 21 && saveAttachment instanceof AppCompatButton) {
                            ((AppCompatButton) saveAttachment).setSupportBackgroundTintList(colorStateList);
                        } else {
                            ViewCompat.setBackgroundTintList(saveAttachment, colorStateList);
                        }
                        saveAttachment.setOnClickListener(new AttachmentSaveClickListener(activity, accountId, attachment, attachmentFile));
                    } else {
                        // An attachment that is not cached yet shows a download icon and no save
                        // button; tapping the card goes through AttachmentOpenListener.
                        attachmentThumb2.setScaleType(ImageView.ScaleType.CENTER);
                        attachmentThumb2.setImageDrawable(new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_file_download).color(primaryColor)
                                .sizePx(60));
                        attachmentInfo.setTextColor(primaryColor);
                        attachmentSize.setTextColor(primaryColor);
                        attachmentInfo.setVisibility(View.VISIBLE);
                        attachmentSize.setVisibility(View.VISIBLE);
                        attachmentThumb2.setVisibility(View.VISIBLE);
                        attachmentThumb.setVisibility(View.GONE);
                        saveAttachment.setVisibility(View.GONE);
                    }
                    // The loading dots that downloadAllAttachments started are stopped in both
                    // branches, and the content is shown again.
                    loadingView.hideAndStop();
                    loadingView.setVisibility(View.GONE);
                    attachmentHolder.setVisibility(View.VISIBLE);
                    attachmentView.setOnClickListener(new AttachmentOpenListener(attachment, activity, attachmentHolder, loadingView));
                }
                break;
            }
        }
        boolean allAttachmentsFetched = true;
        // Callers that pass no list make this method load the attachments by message id itself.
        if (attachments == null) {
            attachments = MMApp.instance.getService(AttachmentDao.class).getAttachmentsForMessage(attachment.getMessageId());
        }
        // Download-all is hidden only when every attachment has a cache file. An empty list also
        // counts as all fetched.
        for (Attachment la : attachments) {
            if (!MMApp.getAttachmentCacheFile(la.getTypedId()).exists()) {
                allAttachmentsFetched = false;
                break;
            }
        }
        if (allAttachmentsFetched) {
            downloadAllButton.setVisibility(View.INVISIBLE);
        }
    }

    static final void saveAttachmentBytes(Activity activity, long accountId, String fileName, File attachmentFile, byte[] attachmentBytes) {
        // The destination comes from the account's email and the file name. The write runs in
        // SaveFileTask, which is also given the cached file.
        File directory = MMApp.getAttachmentFile(MMApp.instance.getAccount(accountId).getEmail(), fileName);
        new SaveFileTask(directory, attachmentBytes, attachmentFile, activity).execute(new Void[0]);
    }

    // Points "cid:" references in the body at the cached attachment file; true if the body changed
    boolean replaceContentIdWithFile(Attachment attachment, File attachmentFile) {
        if (attachment.getContentId() == null || TextUtils.isEmpty(this.htmlBody)) {
            return false;
        }
        String contentId = attachment.getContentId();
        // Pattern.quote makes any regex characters in the content id match literally. A content id
        // of "img1" turns every "cid:img1" into the file URI of the cached copy.
        String replacedBody = this.htmlBody.replaceAll(Pattern.quote(new StringBuilder().append("cid:").append(contentId).toString()), Uri.fromFile(attachmentFile).toString());
        // A body with no occurrence is left unchanged and false is returned, so the caller keeps a
        // card for that attachment.
        if (!TextUtils.isEmpty(replacedBody) && !replacedBody.equals(this.htmlBody)) {
            this.htmlBody = replacedBody;
            return true;
        }
        return false;
    }

    /**
     * Switches every card to its loading animation and asks the service to fetch each attachment
     * of the message. Cards are rebound later through bindAttachmentView, not here.
     */
    public static final void downloadAllAttachments(Activity logActivity, LinearLayout attachmentContainer, Button downloadAllButton, long messageId) {
        for (int i = 1; i < attachmentContainer.getChildCount(); i++) {
            View attachmentView = attachmentContainer.getChildAt(i);
            final DotsTextView loadingView = (DotsTextView) attachmentView.findViewById(R.id.attachment_loading);
            ((FrameLayout) attachmentView.findViewById(R.id.image_holder)).setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.showAndPlay();
        }
        AttachmentDao attachmentTable = MMApp.instance.getService(AttachmentDao.class);
        List<Attachment> attachments = attachmentTable.getAttachmentsForMessage(messageId);
        for (Attachment a : attachments) {
            MessagingService.fetchAttachment(a.getTypedId());
        }
        Toast.makeText(logActivity, R.string.attachment_download_all, Toast.LENGTH_SHORT).show();
    }

    // Returns null for image types that get a real thumbnail instead of an icon
    private static final Drawable getAttachmentIcon(Context context, int primaryTextColor, Attachment attachment) {
        String attachmentName = attachment.getName();
        Drawable attachmentIcon;
        // A name without a dot gets the generic file icon, even for calendar or contact content
        // types. Those content-type checks are only reached when the name has an extension that
        // matches nothing earlier.
        if (TextUtils.isEmpty(attachmentName) || attachmentName.indexOf('.') == -1) {
            attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_o).color(primaryTextColor).sizePx(60);
        } else {
            try {
                int extensionIndex = attachmentName.lastIndexOf('.');
                // The text after the last dot is lowercased, so "photo.JPG" gives "jpg", which
                // returns null and leads to a thumbnail.
                String extension = attachmentName.substring(extensionIndex + 1, attachmentName.length()).toLowerCase(Locale.getDefault());
                if ("doc".equals(extension) || "docx".equals(extension)) {
                    attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_word_o).color(primaryTextColor).sizePx(60);
                } else if ("xls".equals(extension) || "xlsx".equals(extension)) {
                    attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_excel_o).color(primaryTextColor).sizePx(60);
                } else if ("ppt".equals(extension) || "pptx".equals(extension)) {
                    attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_powerpoint_o).color(primaryTextColor).sizePx(60);
                } else if ("pdf".equals(extension)) {
                    attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_pdf_o).color(primaryTextColor).sizePx(60);
                } else if ("jpg".equals(extension) || "jpeg".equals(extension) || "jpe".equals(extension)
                        || "png".equals(extension) || "bmp".equals(extension)) {
                    attachmentIcon = null;
                } else if ("gif".equals(extension) || "x-icon".equals(extension) || "svg".equals(extension)
                        || "tiff".equals(extension)) {
                    attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_image_o).color(primaryTextColor).sizePx(60);
                } else if (videoExtensions.contains(extension)) {
                    attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_video_o).color(primaryTextColor).sizePx(60);
                } else if (audioExtensions.contains(extension)) {
                    attachmentIcon = (new IconicsDrawable(context, FontAwesome.Icon.faw_file_audio_o)).color(primaryTextColor).sizePx(60);
                } else if ("zip".equals(extension) || "tar".equals(extension) || "gz".equals(extension)) {
                    attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_archive_o).color(primaryTextColor).sizePx(60);
                } else if ("vcf".equals(extension) || "text/x-vcard".equals(attachment.getContentType())
                        || "text/directory".equals(attachment.getContentType())) {
                    attachmentIcon = new IconicsDrawable(context, GoogleMaterial.Icon.gmd_contact_phone).color(primaryTextColor).sizePx(60);
                } else if ("ics".equals(extension) || "text/calendar".equals(attachment.getContentType())) {
                    attachmentIcon = (new IconicsDrawable(context, FontAwesome.Icon.faw_calendar_check_o)).color(primaryTextColor).sizePx(60);
                } else {
                    attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_o).color(primaryTextColor).sizePx(60);
                }
            } catch (Exception ignored) {
                attachmentIcon = new IconicsDrawable(context, FontAwesome.Icon.faw_file_o).color(primaryTextColor).sizePx(60);
            }
        }
        return attachmentIcon;
    }

    private static final void loadThumbnailAsync(Activity activity, int primaryColor, ImageView attachmentThumb, TextView attachmentInfo, TextView attachmentSize, Attachment attachment, File attachmentFile) {
        // Uses the thread-pool executor so several cards can decode their thumbnails in parallel.
        ThumbnailTask loadTask = new ThumbnailTask(attachment, attachmentFile, attachmentThumb, attachmentInfo, attachmentSize, activity, primaryColor);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a cached or freshly decoded bitmap, or null on a failed decode or out-of-memory. The
     * cache key is only the attachment id, so the small and large sizes share one entry, and
     * whichever size is decoded first is returned for both.
     */
    public static Bitmap loadThumbnail(Attachment attachment, File attachmentFile, boolean small) {
        Bitmap bitmap = null;
        String cacheKey = String.valueOf(attachment.getTypedId());
        bitmap = (Bitmap) MMApp.getThumbnailCache().get(cacheKey);
        if (bitmap == null) {
            int targetWidth = small ? 240 : 480;

            try {
                int targetHeight = small ? 360 : 720;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image size, which the sample-size choice below
                // needs.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(attachmentFile.getAbsolutePath(), options);
                options.inJustDecodeBounds = false;
                // An image smaller than the target in both dimensions is decoded at full size and
                // not cropped.
                if (targetWidth > options.outWidth && targetHeight > options.outHeight) {
                    bitmap = BitmapFactory.decodeFile(attachmentFile.getAbsolutePath(), options);
                } else {
                    // For a 4000x3000 image at the small size (240x360), the ratios round to 17
                    // and 8. The smaller, 8, decodes a 500x375 bitmap, which extractThumbnail then
                    // centre-crops and scales to exactly 240x360.
                    options.inSampleSize = calculateSampleSize(options, targetWidth, targetHeight);
                    bitmap = BitmapFactory.decodeFile(attachmentFile.getAbsolutePath(), options);
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight);
                }
                if (bitmap != null) {
                    MMApp.getThumbnailCache().put(cacheKey, bitmap);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmap = null;
            }
        }
        return bitmap;
    }

    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Takes the rounded ratio of image size to requested size on each axis and keeps the
        // smaller one. The decoded bitmap then stays close to or above the requested size on that
        // axis.
        int imgHeight = options.outHeight;
        int imgWidth = options.outWidth;
        int inSampleSize = 1;

        if (imgHeight > reqHeight || imgWidth > reqWidth) {
            int halfHeight = Math.round((float) imgHeight / (float) reqHeight);
            int halfWidth = Math.round((float) imgWidth / (float) reqWidth);
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }
        return inSampleSize;
    }

    @Override
    public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo) {
        super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
        WebView.HitTestResult hitTestResult = ((WebView) paramView).getHitTestResult();
        if (hitTestResult != null) {
            final String url = hitTestResult.getExtra();
            // Type 2 is a phone number and type 4 an email address; for both, the hit's extra text
            // is the header.
            if (hitTestResult.getType() == 2) {
                PhoneMenuItemListener listener = new PhoneMenuItemListener(this, url);
                paramContextMenu.setHeaderTitle(url);
                paramContextMenu.add(0, 1, 0, this.activity.getString(R.string.webview_contextmenu_phone_call_action)).setOnMenuItemClickListener(listener);
                paramContextMenu.add(0, 2, 1, this.activity.getString(R.string.webview_contextmenu_phone_save_action)).setOnMenuItemClickListener(listener);
                paramContextMenu.add(0, 3, 2, this.activity.getString(R.string.webview_contextmenu_phone_copy_action)).setOnMenuItemClickListener(listener);
            } else if (hitTestResult.getType() == 4) {
                EmailMenuItemListener listener = new EmailMenuItemListener(this, url);
                paramContextMenu.setHeaderTitle(url);
                paramContextMenu.add(0, 1, 0, this.activity.getString(R.string.webview_contextmenu_email_send_action)).setOnMenuItemClickListener(listener);
                paramContextMenu.add(0, 2, 1, this.activity.getString(R.string.webview_contextmenu_email_save_action)).setOnMenuItemClickListener(listener);
                paramContextMenu.add(0, 3, 2, this.activity.getString(R.string.webview_contextmenu_email_copy_action)).setOnMenuItemClickListener(listener);
            } else if (hitTestResult.getType() == 5 || hitTestResult.getType() == 8) {
                final boolean remoteImage = url.startsWith("http");
                boolean b = url.startsWith("data:image/");
                ImageMenuListener listener = new ImageMenuListener(this, remoteImage, url, b);
                paramContextMenu.setHeaderTitle(remoteImage ? url : this.activity.getString(R.string.webview_contextmenu_image_title));
                paramContextMenu.add(0, 1, 0, this.activity.getString(R.string.webview_contextmenu_image_view_action)).setOnMenuItemClickListener(listener);
                paramContextMenu.add(0, 2, 1, remoteImage ? this.activity.getString(R.string.webview_contextmenu_image_download_action) : this.activity
                        .getString(R.string.webview_contextmenu_image_save_action)).setOnMenuItemClickListener(listener);
                if (remoteImage)
                    paramContextMenu.add(0, 3, 2, this.activity.getString(R.string.webview_contextmenu_image_copy_action)).setOnMenuItemClickListener(listener);
            } else if (hitTestResult.getType() == 7) {
                LinkMenuListener listener = new LinkMenuListener(this, url);
                paramContextMenu.setHeaderTitle(url);
                paramContextMenu.add(0, 1, 0, this.activity.getString(R.string.webview_contextmenu_link_view_action)).setOnMenuItemClickListener(listener);
                paramContextMenu.add(0, 2, 1, this.activity.getString(R.string.webview_contextmenu_link_share_action)).setOnMenuItemClickListener(listener);
                paramContextMenu.add(0, 3, 2, this.activity.getString(R.string.webview_contextmenu_link_copy_action)).setOnMenuItemClickListener(listener);
            }
        }
    }

    /**
     * Returns the extension with its leading dot, lowercased, or null if there is no dot. The
     * query string is cut first, then anything from a '%' or '/'. "photos/cat.JPG?size=2" gives
     * ".jpg", and "a.b/c" gives ".b".
     */
    String getFileExtension(String paramString) {
        if (paramString.indexOf("?") > -1)
            paramString = paramString.substring(0, paramString.indexOf("?"));
        String ext;
        if (paramString.lastIndexOf(".") == -1) {
            ext = null;
        } else {
            ext = paramString.substring(paramString.lastIndexOf("."));
            if (ext.indexOf("%") > -1)
                ext = ext.substring(0, ext.indexOf("%"));
            if (ext.indexOf("/") > -1)
                ext = ext.substring(0, ext.indexOf("/"));
            ext = ext.toLowerCase(Locale.getDefault());
        }
        return ext;
    }

    /**
     * Shows a long toast instead of crashing when no installed app can handle the intent.
     */
    static final void startActivitySafely(Context paramContext, Intent paramIntent) {
        try {
            paramContext.startActivity(paramIntent);
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            Toast.makeText(paramContext, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @TargetApi(21)
    public static void printMessage(Activity paramActivity, MailMessage paramMessage, String htmlBody) {
        // Reloads the message by id so the print title uses the stored subject. The title is the
        // app name, plus " - subject" when a subject exists.
        MessageDao msgStorage = MMApp.instance.getService(MessageDao.class);
        final MailMessage replacedMessage = msgStorage.findById(paramMessage.getTypedId());

        final String printSubject = paramActivity.getString(R.string.app_name) + (replacedMessage.getSubject() == null ? "" : " - " + replacedMessage.getSubject());
        Log.d("Brasarex", "Printing: " + printSubject);

        try {
            StringBuilder paramBuilder = new StringBuilder();
            paramBuilder.append("<html><head>");
            paramBuilder.append("<meta name=\"viewport\" content=\"width=device-width\"/>");
            paramBuilder.append(EmailStyle.getCss());
            paramBuilder.append("</head>");
            paramBuilder.append("<body>");
            // With no prepared body, it rebuilds one and applies the same "cid:" rewrite that
            // refreshViews applies, but only for attachments that are already cached.
            if (htmlBody == null) {
                htmlBody = getBodyText(paramActivity, replacedMessage);
                if (!TextUtils.isEmpty(htmlBody)) {
                    AttachmentDao attachmentDao = MMApp.instance.getService(AttachmentDao.class);
                    for (Attachment attachment : attachmentDao.getAttachmentsForMessage(replacedMessage.getTypedId())) {
                        if (attachment.getContentId() != null) {
                            File attachmentFile = MMApp.getAttachmentCacheFile(attachment.getTypedId());
                            if (attachmentFile.exists()) {
                                String replacedHtmlBody = htmlBody.replaceAll(Pattern.quote(new StringBuilder().append("cid:").append(attachment.getContentId()).toString()), Uri.fromFile(attachmentFile).toString());
                                if (!(TextUtils.isEmpty(replacedHtmlBody) || replacedHtmlBody.equals(htmlBody))) {
                                    htmlBody = replacedHtmlBody;
                                }
                            }
                        }
                    }
                }
            }

            paramBuilder.append(htmlBody);
            paramBuilder.append("</body></html>");
            WebView view = new WebView(paramActivity);
            view.setWebViewClient(new PrintWebViewClient(paramActivity, view, printSubject));
            view.loadDataWithBaseURL("http://", paramBuilder.toString(), "text/html", "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void scanMediaFile(Activity activity, String paramURL) {
        // Asks the media scanner to index the path. With null MIME types, the type is inferred
        // from the file extension.
        MediaScannerConnection.scanFile(activity, new String[]{paramURL}, null, new MediaScanCallback());
    }

    /**
     * Reads from the activity field, so this is only valid after onActivityCreated has set it.
     */
    final int getPrimaryColor() {
        return this.activity.getPrimaryColor();
    }

    /**
     * Lists To, then Cc, then Bcc in one string that always starts with "To: ". The separator
     * stays empty until the first name is written, so no leading comma appears. A display name is
     * preferred over the bare address, and with no recipients the result is just "To: ".
     */
    private static String buildRecipientsText(MailMessage message) {
        StringBuilder address = new StringBuilder("To: ");
        String separator = "";
        if (message.getTo() != null) {
            for (EmailAddress emailAddress : message.getTo()) {
                if (!TextUtils.isEmpty(emailAddress.getName()))
                    address.append(separator).append(emailAddress.getName());
                else {
                    address.append(separator).append(emailAddress.getAddress());
                }
                separator = ", ";
            }
        }
        if (message.getCc() != null) {
            for (EmailAddress emailAddress : message.getCc()) {
                if (!TextUtils.isEmpty(emailAddress.getName()))
                    address.append(separator).append(emailAddress.getName());
                else {
                    address.append(separator).append(emailAddress.getAddress());
                }
                separator = ", ";
            }
        }
        if (message.getBcc() != null) {
            for (EmailAddress emailAddress : message.getBcc()) {
                if (!TextUtils.isEmpty(emailAddress.getName()))
                    address.append(separator).append(emailAddress.getName());
                else {
                    address.append(separator).append(emailAddress.getAddress());
                }
                separator = ", ";
            }
        }
        return address.toString();
    }
}
