/*
 * Records that the snackbar's undo action was clicked; UndoSnackbarCallback reads actionPending
 * and resets it when the snackbar is dismissed.
 */
package unnamed;

import android.view.View;

class UndoClickListener
        implements View.OnClickListener
{
    final ContactListFragment owner;

    UndoClickListener(ContactListFragment contactlistfragment)
    {
        owner = contactlistfragment;
    }

    @Override
    public void onClick(View view)
    {
        owner.actionPending = true;
    }
}
