/*
 * When the dialog is cancelled, discards the given message and closes the thread activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.brasarex.activity.MessageThreadActivity;

public class DiscardMessageCancelListener implements DialogInterface.OnCancelListener {

   final MessageThreadActivity activity;
    private final MailMessage message;

    public DiscardMessageCancelListener(final MessageThreadActivity messageThreadActivity, final MailMessage mailMessage) { 
        activity = messageThreadActivity;
        message = mailMessage;
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        // With no message, cancelling just closes the dialog and the activity stays open.
        if (message != null) {
            MessageThreadActivity.discardMessageAndFinish(activity, message);
        }
    }
}
