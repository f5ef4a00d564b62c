/*
 * Shows a read-only dialog of a mail message's headers and metadata. The message comes from the
 * two-argument constructor or, when the fragment is recreated with only its arguments, is fetched
 * again from MessageDao by the stored id in onCreateDialog. onCreateDialog puts one TextView in a
 * padded vertical LinearLayout inside a ScrollView, so a long header list can scroll. The text
 * comes from buildInfoText, which builds HTML and turns it into styled text. Optional fields are
 * left out when empty, and internal ids appear only in debug builds.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brasarex.MMApp;
import com.brasarex.R;

import org.apache.commons.io.FileUtils;

public class MessageInfoDialogFragment extends DialogFragment {

    /**
     * Set by the two-argument constructor. It is null after the system recreates the fragment
     * through the empty constructor, and onCreateDialog checks for that case.
     */
    private MailMessage message;

    /**
     * Used to build the views and format the date. It is reloaded from getActivity() together with
     * the message.
     */
    private Context context;

    /**
     * The framework needs this constructor to recreate the fragment. It leaves both fields null,
     * so onCreateDialog must rebuild them from the arguments.
     */
    public MessageInfoDialogFragment() {
    }

    public MessageInfoDialogFragment(MailMessage message, Context context) {
        this.message = message;

        this.context = context;
        // The id lets a dialog that the system recreates load its message again.
        Bundle arguments = new Bundle();
        arguments.putLong("messageId", message.getTypedId());
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null message means the fragment was recreated. The id saved in the arguments fetches
        // it again, and the context field, empty too, is taken from the host activity.
        if (message == null) {
            message = MMApp.instance.getService(MessageDao.class).findById(getArguments().getLong("messageId"));
            context = getActivity();
        }
        ScrollView root = new ScrollView(this.context);

        LinearLayout llView = new LinearLayout(this.context);
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llView.setOrientation(LinearLayout.VERTICAL);
        llView.setLayoutParams(llLayoutParams);
        llView.setGravity(Gravity.CLIP_VERTICAL);
        // 16 dp converted to pixels for the screen density and applied to all four sides.
        int padding = ViewUtils.dpToPx(getResources(), 16);
        llView.setPadding(padding, padding, padding, padding);

        final TextView tvInfo = new TextView(this.context);
        // The text is built once here, so the dialog does not change if the message changes while
        // it is open.
        tvInfo.setText(buildInfoText());
        llView.addView(tvInfo);

        root.addView(llView);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.message_info_dialog_title).setView(root);
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    /**
     * Builds the info as HTML, one bold label and value per line ended by <br />, with blank lines
     * between groups: date and subject, then addresses, then technical headers. Header values pass
     * through Html.escapeHtml, so a character such as < in an address shows as text and is not
     * parsed as markup.
     */
    private CharSequence buildInfoText() {
        StringBuilder builder = new StringBuilder();

        // Formats the stored internal date in the device locale with weekday, date, year and time.
        CharSequence date = DateUtils.formatDateTime(this.context, this.message.getInternalDate(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_WEEKDAY);
        builder.append("<b>Date: </b>").append(date).append("<br />");

        if (!TextUtils.isEmpty(this.message.getSubject()))
            builder.append("<b>Subject: </b>").append(Html.escapeHtml(this.message.getSubject())).append("<br />");
        // Priority is shown only when a priority value is set.
        if (!TextUtils.isEmpty(this.message.getPriority()))
            builder.append("<b>Priority: </b>").append(Html.escapeHtml(this.message.getPriority())).append("<br />");

        builder.append("<br />");

        if (!TextUtils.isEmpty(this.message.getApparentlyFrom()))
            builder.append("<b>Apparently From: </b>").append(Html.escapeHtml(this.message.getApparentlyFrom())).append("<br />");
        // Each address array is skipped when null or empty. Otherwise EmailAddress.join makes one
        // line of it before escaping.
        if (this.message.getFrom() != null && this.message.getFrom().length > 0)
            builder.append("<b>From: </b>").append(Html.escapeHtml(EmailAddress.join(this.message.getFrom()))).append("<br />");
        if (this.message.getTo() != null && this.message.getTo().length > 0)
            builder.append("<b>To: </b>").append(Html.escapeHtml(EmailAddress.join(this.message.getTo()))).append("<br />");
        if (this.message.getCc() != null && this.message.getCc().length > 0)
            builder.append("<b>Cc: </b>").append(Html.escapeHtml(EmailAddress.join(this.message.getCc()))).append("<br />");
        if (this.message.getBcc() != null && this.message.getBcc().length > 0)
            builder.append("<b>Bcc: </b>").append(Html.escapeHtml(EmailAddress.join(this.message.getBcc()))).append("<br />");

        // Shown only for a positive count, so zero and negative values are left out.
        if (this.message.getTotalRecipients() > 0)
            builder.append("<b>Total Recepients: </b>").append(String.valueOf(this.message.getTotalRecipients())).append("<br />");

        builder.append("<br />");

        // Size always appears, shown by Commons IO in whole units. For example, 2,500,000 bytes
        // divided by 1,048,576 rounds down to 2 and shows as "2 MB".
        builder.append("<b>Size: </b>").append(FileUtils.byteCountToDisplaySize(this.message.getSize())).append("<br />");

        // Unlike the optional headers, the Message ID line is added every time.
        builder.append("<b>Message ID: </b>").append(Html.escapeHtml(this.message.getMessageId())).append("<br />");
        if (!TextUtils.isEmpty(this.message.getInReplyTo()))
            builder.append("<b>In Reply To: </b>").append(Html.escapeHtml(this.message.getInReplyTo())).append("<br />");

        if (!TextUtils.isEmpty(this.message.getReceivedIp()))
            builder.append("<b>Sender IP: </b>").append(Html.escapeHtml(this.message.getReceivedIp())).append("<br />");
        if (!TextUtils.isEmpty(this.message.getReceivedDomain()))
            builder.append("<b>Sender Domain: </b>").append(Html.escapeHtml(this.message.getReceivedDomain())).append("<br />");

        if (!TextUtils.isEmpty(this.message.getSpamScore()))
            builder.append("<b>Spam Score: </b>").append(Html.escapeHtml(this.message.getSpamScore())).append("<br />");
        if (!TextUtils.isEmpty(this.message.getSpamFlag()))
            builder.append("<b>Spam Flag: </b>").append(Html.escapeHtml(this.message.getSpamFlag())).append("<br />");

        if (!TextUtils.isEmpty(this.message.getMailer()))
            builder.append("<b>Mailer: </b>").append(Html.escapeHtml(this.message.getMailer())).append("<br />");

        // These values are appended directly, without escaping.
        if (AppConfig.DEBUG) {
            builder.append("<br />");
            builder.append("<b>Message UID: </b>").append(this.message.getUid()).append("<br />");
            builder.append("<b>Internal ID: </b>").append(this.message.getTypedId()).append("<br />");

            builder.append("<b>Folder ID: </b>").append(this.message.getFolderId()).append("<br />");
            builder.append("<b>Thread ID: </b>").append(this.message.getThreadId()).append("<br />");

            builder.append("<b>Sender Contact ID: </b>").append(this.message.getSenderContactId()).append("<br />");

            builder.append("<b>Sent: </b>").append(this.message.isSent()).append("<br />");
        }

        // Html.fromHtml turns the markup into spans, so the labels show in bold in the TextView.
        return Html.fromHtml(builder.toString());
    }
}
