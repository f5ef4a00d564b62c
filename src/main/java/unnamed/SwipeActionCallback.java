/*
 * Lets contact rows be swiped right to archive (or to unarchive in the archived view) and left to
 * delete, drawing a background and icon under the row as it moves. Only the row's foreground view
 * moves, so the archive or delete background behind it shows through. When the account lacks the
 * needed folder, the row is redrawn in place and a folder chooser starts with request code 1,
 * which the fragment handles in onActivityResult. Otherwise the fragment's showUndoSnackbar
 * applies the action. While a swipe is active, the activity's pull-to-refresh is turned off.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.brasarex.activity.FolderChooserActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {
    final ContactListFragment fragment;

    SwipeActionCallback(ContactListFragment fragment, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.fragment = fragment;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Rows cannot be swiped while the adapter's selection is active.
        return !this.fragment.adapter.getSelectionTracker().isActive();
    }

    @Override
    public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return super.getDragDirs(recyclerView, viewHolder);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only contact rows can be swiped, in any horizontal direction; other view holders get no
        // movement at all.
        if (viewHolder instanceof ContactViewHolder) {
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                    | ItemTouchHelper.START | ItemTouchHelper.END);
        }
        return 0;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Resets only the foreground view, which is the part onChildDraw moves. The cast relies on
        // contact rows being the only ones given movement flags.
        getDefaultUIUtil().clearView(((ContactViewHolder) viewHolder).getForegroundView());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes null when the swipe ends, so only a newly selected row is handed
        // on.
        if (viewHolder != null) {
            getDefaultUIUtil().onSelected(((ContactViewHolder) viewHolder).getForegroundView());
        }
    }

    @SuppressLint("WrongCall")
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (isCurrentlyActive) {
            // As soon as the user starts swiping we do no longer allow
            // the parent swipe container to swipe as well
            this.fragment.activity.getSwipeContainer().setEnabled(false);
        } else {
            // Once the swipe operation has finished the swipe container
            // will only be enabled if the contacts list is on top of the list
            this.fragment.activity.getSwipeContainer().setEnabled(
                    this.fragment.layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
        }

        // A positive dX means the row moves right, to the archive side; zero or negative shows the
        // delete background.
        if (dX > 0) {
            ((ContactViewHolder) viewHolder).getDeleteBackground().setVisibility(View.GONE);
            ((ContactViewHolder) viewHolder).getArchiveBackground().setVisibility(View.VISIBLE);
            // Set up the archive icon
            if (MailboxFilter.ARCHIVED.equals(this.fragment.activity.getCurrentFilter())) {
                ((ContactViewHolder) viewHolder).getArchiveLabel().setCompoundDrawables(
                        new IconicsDrawable(this.fragment.activity, GoogleMaterial.Icon.gmd_unarchive)
                                .sizeDp(24)
                                .color(Color.WHITE),
                        null, null, null);
            } else {
                ((ContactViewHolder) viewHolder).getArchiveLabel().setCompoundDrawables(
                        new IconicsDrawable(this.fragment.activity, GoogleMaterial.Icon.gmd_archive)
                                .sizeDp(24)
                                .color(Color.WHITE),
                        null, null, null);
            }
        } else {
            ((ContactViewHolder) viewHolder).getDeleteBackground().setVisibility(View.VISIBLE);
            ((ContactViewHolder) viewHolder).getArchiveBackground().setVisibility(View.GONE);
            // Set up the trash icon
            ((ContactViewHolder) viewHolder).getDeleteLabel().setCompoundDrawables(null, null,
                    new IconicsDrawable(this.fragment.activity, GoogleMaterial.Icon.gmd_delete)
                            .sizeDp(24)
                            .color(Color.WHITE),
                    null);
        }
        // Moves only the foreground view by dX, leaving the background in place.
        getDefaultUIUtil().onDraw(canvas, recyclerView, ((ContactViewHolder)viewHolder).getForegroundView(), dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        getDefaultUIUtil().onDrawOver(canvas, recyclerView, ((ContactViewHolder)viewHolder).getForegroundView(), dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder2) {
        // Drag is not enabled, so a move never happens.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // LEFT or START leads to delete; every other direction leads to archive.
        if (direction != ItemTouchHelper.LEFT && direction != ItemTouchHelper.START) {
            if (!this.fragment.account.hasArchiveFolder()) {
                // Let the user choose an archive folder first
                this.fragment.adapter.notifyItemChanged(position);
                // notifyItemChanged above redraws the row in place so it does not stay swiped
                // away. Folder type 4 asks for the archive folder.
                Intent intent = new Intent();
                intent.setClass(this.fragment.activity, FolderChooserActivity.class);
                intent.putExtra("folderChooserAccountId",
                        this.fragment.account.getTypedId());
                intent.putExtra("folderChooserFolderType", 4);
                // Request code 1 brings the result to the fragment's onActivityResult, which
                // reloads the account so the new folder is seen.
                this.fragment.startActivityForResult(intent, 1);
            } else {
                // Get the archived contact
                ContactSummary contact = this.fragment.adapter.getItem(position).getConversation();
                // Action code 1 lets getSwipeActionText choose between archive and unarchive text.
                this.fragment.showUndoSnackbar(this.fragment.getSwipeActionText(1),
                        1, contact, position);
            }
        } else if (!this.fragment.account.hasTrashFolder()) {
            // Let the user choose a trash folder first
            this.fragment.adapter.notifyItemChanged(position);
            Intent intent = new Intent();
            intent.setClass(this.fragment.activity, FolderChooserActivity.class);
            intent.putExtra("folderChooserAccountId",
                    this.fragment.account.getTypedId());
            // Folder type 5 asks for the trash folder; the result comes back the same way as for
            // archive.
            intent.putExtra("folderChooserFolderType", 5);
            this.fragment.startActivityForResult(intent, 1);
        } else {
            // Get the trashed contact
            ContactSummary contact = this.fragment.adapter.getItem(position).getConversation();
            // Action code 5 marks the message deleted locally at once; the server delete follows
            // only if the snackbar is dismissed without undo.
            this.fragment.showUndoSnackbar(this.fragment.getSwipeActionText(5),
                    5, contact, position);
        }
    }
}
