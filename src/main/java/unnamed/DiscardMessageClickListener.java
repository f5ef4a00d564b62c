/*
 * Dialog button handler that discards the given message and closes the thread activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.brasarex.activity.MessageThreadActivity;

public class DiscardMessageClickListener implements DialogInterface.OnClickListener {

    final MessageThreadActivity activity;
    private final MailMessage message;

    public DiscardMessageClickListener(final MessageThreadActivity messageThreadActivity, final MailMessage mailMessage) { 
        activity = messageThreadActivity;
        message = mailMessage;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        // The button index n is ignored.
        MessageThreadActivity.discardMessageAndFinish(activity, message);
    }
}
