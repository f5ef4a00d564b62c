/*
 * Asks the user to confirm deleting a set of messages and ends the host activity whatever the
 * outcome. The constructor keeps the activity, a notification id and the message ids, which the
 * two button listeners read, and the builder words its message by the id count. Both dismissal and
 * cancel also finish the activity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brasarex.R;
import com.brasarex.activity.DeleteConfirmActivity;

public class DeleteConfirmDialog extends DialogFragment
{

    DeleteConfirmActivity activity;
    long notificationId;
    long messageIds[];

    public DeleteConfirmDialog(DeleteConfirmActivity deleteConfirmActivity, long notificationId, long... messageIds)
    {
        activity = deleteConfirmActivity;
        this.notificationId = notificationId;
        this.messageIds = messageIds;
    }

    @Override
    public void onAttach(Activity a)
    {
        super.onAttach(a);
        // A re-attached activity of the right type replaces the one from the constructor, so
        // finish() targets the live screen.
        if(a instanceof DeleteConfirmActivity)
            activity = (DeleteConfirmActivity)a;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message of a retained dialog keeps the view teardown from
        // dismissing it, so it survives a configuration change.
        if(getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.notification_dialog_confirm_delete_title);
        // Example: three ids select the plural string with 3 formatted in; one id selects the
        // singular string.
        int i = messageIds.length;
        if(i == 1)
            builder.setMessage(getString(R.string.notification_dialog_confirm_delete_messages_one, new Object[] {
                                       Integer.valueOf(i)
                               }));
        else
            builder.setMessage(getString(R.string.notification_dialog_confirm_delete_messages_many, new Object[] {
                                       Integer.valueOf(i)
                               }));
        builder.setPositiveButton(R.string.notification_dialog_confirm_delete_confirm_button, new ConfirmDeleteListener(this));
        builder.setNegativeButton(R.string.notification_dialog_confirm_delete_cancel_button, new CancelDeleteListener(this));
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
        super.onCancel(dialoginterface);
        // Cancel ends the activity as well as dismissal does.
        activity.finish();
    }

    @Override
    public void onDismiss(DialogInterface dialoginterface)
    {
        super.onDismiss(dialoginterface);
        activity.finish();
    }

}
