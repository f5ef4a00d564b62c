/*
 * Drives the contextual action mode for the adapter's message selection. updateMenu stores the
 * menu items and sets their icons and how they show in the bar. updateActionMode then shows or
 * hides them depending on how many messages are selected. onMenuItemClicked sends each action to
 * the adapter's MessageActions. setActionModeActive clears the stored items, so updateMenu must
 * run before updateActionMode. The drawer is locked when the action mode starts and unlocked on
 * every change of its active state.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.view.MenuItemCompat;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.FolderChooserActivity;

import java.util.ArrayList;
import java.util.List;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

class SelectionCallbackImpl implements SelectionHost<MailMessage> {
    final MessagesAdapter owner;

    // is all selected
    private boolean allSelected;

    private MenuItem replyItem, replyAllItem, replyForwardItem, infoItem, printItem, shareItem, readItem, markSpamItem, selectAllItem;

    SelectionCallbackImpl(MessagesAdapter owner) {
        this.owner = owner;
        allSelected = false;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The drawer is locked and treated as opened while the action mode takes over the toolbar.
        owner.activity.lockDrawer();
        owner.activity.onDrawerOpened();

        return owner.activity.getToolbar().startActionMode(callback);
    }

    @Override
    public void setActionModeActive(boolean active) {
        // Only activation rebinds the rows. The drawer is unlocked and the stored menu items are
        // dropped in both cases.
        if (active) owner.notifyDataSetChanged();
        owner.activity.unlockDrawer();
        owner.activity.onDrawerClosed();
        replyItem = replyAllItem = replyForwardItem = infoItem = printItem = shareItem = readItem = markSpamItem = selectAllItem = null;
        allSelected = false;
    }

    @Override
    public void updateActionMode(ActionMode actionMode, List<MailMessage> selection) {
        int selectionSize = selection.size();
        boolean landscape = owner.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Reply, forward, info, print and share act on one message, so they appear only when
        // exactly one message is selected. Select-all appears only for multiple selections.
        if (selectionSize == 1) {
            replyItem.setVisible(true);
            replyAllItem.setVisible(true);
            replyForwardItem.setVisible(true);
            infoItem.setVisible(true);
            printItem.setVisible(true);
            shareItem.setVisible(true);
            selectAllItem.setVisible(false);

            // In landscape the read and spam items are always in the bar; in portrait they appear
            // only if there is room.
            if (landscape) {
                readItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                markSpamItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            } else {
                readItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                markSpamItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            }
        } else {
            replyItem.setVisible(false);
            replyAllItem.setVisible(false);
            replyForwardItem.setVisible(false);
            infoItem.setVisible(false);
            printItem.setVisible(false);
            shareItem.setVisible(false);
            selectAllItem.setVisible(true);

            // With several messages selected, read and spam are always shown in the bar, whatever
            // the orientation.
            readItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            markSpamItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean updateMenu(Menu menu, int position) {
        boolean landscape = owner.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        selectAllItem = menu.findItem(R.id.action_select_all);
        replyItem = menu.findItem(R.id.action_reply);
        replyAllItem = menu.findItem(R.id.action_reply_all);
        replyForwardItem = menu.findItem(R.id.action_reply_forward);
        infoItem = menu.findItem(R.id.action_info);
        printItem = menu.findItem(R.id.action_print);
        shareItem = menu.findItem(R.id.action_share);
        readItem = menu.findItem(R.id.action_read);
        markSpamItem = menu.findItem(R.id.action_mark_spam);

        selectAllItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        selectAllItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_select_all).sizeDp(20).color(Color.WHITE));

        replyItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        replyItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_reply).sizeDp(20).color(Color.WHITE));

        replyAllItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        // The reply-all icon is 24dp, while all the other icons here are 20dp.
        replyAllItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_reply_all).sizeDp(24).color(Color.WHITE));

        replyForwardItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        replyForwardItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_forward).sizeDp(20).color(Color.WHITE));

        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        deleteItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        deleteItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_delete).sizeDp(20).color(Color.WHITE));

        MenuItem flagItem = menu.findItem(R.id.action_flag);
        flagItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        flagItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_flag).sizeDp(20).color(Color.WHITE));

        // The read and spam items get only an icon here, because updateActionMode sets their
        // show-as-action according to the selection size.
        readItem.setIcon(new IconicsDrawable(owner.activity, FontAwesome.Icon.faw_envelope_open).sizeDp(20).color(Color.WHITE));

        markSpamItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_warning).sizeDp(20).color(Color.WHITE));

        infoItem.setShowAsAction(landscape ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        infoItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_info).sizeDp(20).color(Color.WHITE));

        printItem.setShowAsAction(landscape ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        printItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_print).sizeDp(20).color(Color.WHITE));

        shareItem.setShowAsAction(landscape ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        shareItem.setIcon(new IconicsDrawable(owner.activity, GoogleMaterial.Icon.gmd_share).sizeDp(20).color(Color.WHITE));

        return true;
    }

    @Override
    public int getMenuResource() {
        return R.menu.messages_action_mode_menu;
    }

    @Override
    public boolean onMenuItemClicked(List<MailMessage> selection, MenuItem menuItem) {
        MailMessage message;
        switch (menuItem.getItemId()) {
            case R.id.action_select_all:
                if (!allSelected) {
                    List<MailMessage> l = new ArrayList<>();
                    // Rows without a message or without a message id, such as the load-more
                    // placeholder, are left out of select-all.
                    for (ListItem item : owner.items) {
                        if (item.getMessage() != null && item.getMessage().getId() != null) {
                            l.add(item.getMessage());
                        }
                    }
                    owner.selection.setItems(l);
                    allSelected = true;
                    owner.notifyDataSetChanged();
                    // Selecting all returns false, while clearing returns true, like every other
                    // handled item.
                    return false;
                } else {
                    owner.selection.clearSelection();
                    allSelected = false;
                    owner.notifyDataSetChanged();
                    return true;
                }
            case R.id.action_reply:
                // The single-message actions use the first selected message; they are visible only
                // when exactly one is selected.
                message = selection.get(0);
                owner.actions.onReply(message);
                break;
            case R.id.action_reply_all:
                message = selection.get(0);
                owner.actions.onReplyAll(message);
                break;
            case R.id.action_reply_forward:
                message = selection.get(0);
                owner.actions.onForward(message);
                break;
            case R.id.action_info:
                message = selection.get(0);
                owner.actions.onShowInfo(message);
                break;
            case R.id.action_print:
                MessageDetailFragment.printMessage(owner.activity, selection.get(0), null);
                break;
            case R.id.action_share:
                message = selection.get(0);
                owner.actions.onShare(message);
                break;
            case R.id.action_delete:
                owner.actions.onDeleteAll(selection);
                break;
            case R.id.action_flag:
                owner.actions.onFlagAll(selection);
                break;
            case R.id.action_mark_spam:
                // Without a spam folder the user picks one in FolderChooserActivity (type 6,
                // request code 10); the selected messages are marked once it is chosen.
                Account2 account = MMApp.instance.getAccount(owner.currentContact.getAccountId());
                if (!account.hasSpamFolder()) {
                    // A copy of the selection is kept so that later changes to the selection list
                    // do not alter the pending spam set.
                    owner.pendingSpam = new ArrayList<>(selection);
                    Intent folderChooser = new Intent();
                    folderChooser.setClass(owner.activity, FolderChooserActivity.class);
                    folderChooser.putExtra("folderChooserAccountId", account.getTypedId());
                    folderChooser.putExtra("folderChooserFolderType", 6);
                    owner.activity.startActivityForResult(folderChooser, 10);
                } else {
                    // With a spam folder already set, each message is passed to onMarkSpam on its
                    // own, unlike delete, flag and read, which take the whole list.
                    for (MailMessage msg : selection) {
                        owner.actions.onMarkSpam(msg);
                    }
                }
                break;
            case R.id.action_read:
                owner.actions.onMarkAllRead(selection);
                break;
        }
        // Every item other than select-all returns true, including ids that match no case.
        return true;
    }
}
