/*
 * Handles the delete dialog's positive button: it asks the messaging service to delete the
 * dialog's message ids, dismisses the dialog, cancels the account notification by its stored id,
 * then finishes the activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.brasarex.service.MessagingService;
import com.brasarex.service.NotificationService;

class ConfirmDeleteListener
    implements DialogInterface.OnClickListener
{

    final DeleteConfirmDialog dialog;

    ConfirmDeleteListener(DeleteConfirmDialog deleteConfirmDialog)
    {
        dialog = deleteConfirmDialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        MessagingService.deleteMessages(dialog.messageIds);
        dialog.dismiss();
        NotificationService.cancelAccountNotifications(dialog.notificationId);
        dialog.activity.finish();
    }
}
