/*
 * Handles the delete dialog's negative button: it dismisses the dialog, then finishes the hosting
 * activity, and no messages are deleted.
 */
package unnamed;

import android.content.DialogInterface;

class CancelDeleteListener
    implements DialogInterface.OnClickListener
{

    final DeleteConfirmDialog dialog;

    CancelDeleteListener(DeleteConfirmDialog deleteConfirmDialog)
    {
        dialog = deleteConfirmDialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialog.dismiss();
        dialog.activity.finish();
    }
}
