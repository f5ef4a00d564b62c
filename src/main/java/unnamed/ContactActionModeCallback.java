/*
 * Drives the contextual action bar for selected contacts on behalf of the selection manager.
 * startActionMode locks the drawer and hides the fragment options before starting the mode on the
 * content view. updateMenu then styles the menu items and caches the six toggle items.
 * updateActionMode shows, hides and places those cached items from the flags of the current
 * selection, so updateMenu must run first. A tapped item hands a copy of the selection to the
 * adapter's performAction, and setActionModeActive drops the cached items and restores the menu
 * and drawer.
 */
package unnamed;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import com.brasarex.R;

import java.util.ArrayList;
import java.util.List;

class ContactActionModeCallback implements SelectionHost<ContactSummary> {

    final ContactListAdapter adapter;

    /**
     * Cached by updateMenu and set to null by setActionModeActive; updateActionMode dereferences
     * them with no null check, so updateMenu must have run since the last reset.
     */
    private MenuItem blockNotificationsItem;
    private MenuItem unblockNotificationsItem;
    private MenuItem flagItem;
    private MenuItem unflagItem;
    private MenuItem readItem;
    private MenuItem unreadItem;

    ContactActionModeCallback(ContactListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public android.view.ActionMode startActionMode(ActionMode.Callback callback) {
        adapter.activity.lockDrawer();
        adapter.activity.hideFragmentOptions();
        return adapter.activity.findViewById(android.R.id.content).startActionMode(callback);
    }

    @Override
    public int getMenuResource() {
        return R.menu.contacts_action_mode_menu;
    }

    /**
     * Rebinds all rows only when the mode turns on. The reset of the cached items and the
     * restoring of the menu and drawer below run on both transitions.
     */
    @Override
    public void setActionModeActive(boolean isActive) {
        if (isActive) {
            adapter.notifyDataSetChanged();
        }

        blockNotificationsItem = null;
        unblockNotificationsItem = null;
        flagItem = null;
        unflagItem = null;
        readItem = null;
        unreadItem = null;

        adapter.activity.showFragmentMenu();
        adapter.activity.unlockDrawer();
    }

    /**
     * Each styled item gets a 20dp white icon from an icon font. Read and flag are pinned to the
     * bar here, while the placement of their counterparts is decided later in updateActionMode.
     */
    @Override
    public boolean updateMenu(Menu menu, int numSelected) {
        blockNotificationsItem = menu.findItem(R.id.action_block_notification);
        blockNotificationsItem.setIcon(new IconicsDrawable(adapter.activity, GoogleMaterial.Icon.gmd_notifications_off).sizeDp(20).color(Color.WHITE));
        blockNotificationsItem.setTitle(R.string.contact_block_notifications);

        unblockNotificationsItem = menu.findItem(R.id.action_unblock_notification);
        unblockNotificationsItem.setIcon(new IconicsDrawable(adapter.activity, GoogleMaterial.Icon.gmd_notifications_active).sizeDp(20).color(Color.WHITE));

        readItem = menu.findItem(R.id.action_read);
        readItem.setIcon(new IconicsDrawable(adapter.activity, FontAwesome.Icon.faw_envelope_open).sizeDp(20).color(Color.WHITE));
        readItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        unreadItem = menu.findItem(R.id.action_unread);
        unreadItem.setIcon(new IconicsDrawable(adapter.activity, FontAwesome.Icon.faw_envelope).sizeDp(20).color(Color.WHITE));

        flagItem = menu.findItem(R.id.action_flag);
        flagItem.setIcon(new IconicsDrawable(adapter.activity, CommunityMaterial.Icon.cmd_flag).sizeDp(20).color(Color.WHITE));
        flagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        unflagItem = menu.findItem(R.id.action_unflag);
        unflagItem.setIcon(new IconicsDrawable(adapter.activity, CommunityMaterial.Icon.cmd_flag_outline).sizeDp(20).color(Color.WHITE));

        // The archive item's label and icon follow the current filter, so inside ARCHIVED the same
        // item reads as unarchive; getActionMessage picks its text by the same test.
        MenuItem menuItem = menu.findItem(R.id.action_archive);
        if (MailboxFilter.ARCHIVED.equals(adapter.activity.getCurrentFilter())) {
            menuItem.setIcon(new IconicsDrawable(adapter.activity, GoogleMaterial.Icon.gmd_unarchive).sizeDp(20).color(Color.WHITE));
            menuItem.setTitle(R.string.contact_unarchive);
        } else {
            menuItem.setIcon(new IconicsDrawable(adapter.activity, GoogleMaterial.Icon.gmd_archive).sizeDp(20).color(Color.WHITE));
            menuItem.setTitle(R.string.contact_archive);
        }

        // Only the title changes for the BLOCKED view; the icon is the same in both cases.
        menuItem = menu.findItem(R.id.action_block);
        menuItem.setIcon(new IconicsDrawable(adapter.activity, GoogleMaterial.Icon.gmd_block).sizeDp(20).color(Color.WHITE));
        if (MailboxFilter.BLOCKED.equals(adapter.activity.getCurrentFilter())) {
            menuItem.setTitle(R.string.contact_unblock);
        } else {
            menuItem.setTitle(R.string.contact_block);
        }

        menu.findItem(R.id.action_archive).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_delete).setIcon(new IconicsDrawable(adapter.activity, GoogleMaterial.Icon.gmd_delete).sizeDp(20).color(Color.WHITE));
        menu.findItem(R.id.action_block_notification).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // In landscape the block, spam and delete-all items are pinned to the bar; in portrait
        // they go to the bar only if there is room.
        boolean isLandscape = adapter.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        menu.findItem(R.id.action_block).setShowAsAction(isLandscape
                ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.action_mark_spam).setShowAsAction(isLandscape
                ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.action_mark_spam).setIcon(new IconicsDrawable(adapter.activity, GoogleMaterial.Icon.gmd_warning).sizeDp(20).color(Color.WHITE));
        menu.findItem(R.id.action_delete_all).setShowAsAction(isLandscape
                ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.action_delete_all).setIcon(new IconicsDrawable(adapter.activity, GoogleMaterial.Icon.gmd_delete_sweep).sizeDp(20).color(Color.WHITE));

        return true;
    }

    /**
     * Scans the selection to learn which states are present, then shows each toggle item only if
     * at least one selected conversation can change state through it.
     */
    @Override
    public void updateActionMode(ActionMode actionMode, List<ContactSummary> selection) {
        boolean unread = false;
        boolean read = false;
        boolean unflagged = false;
        boolean flagged = false;
        boolean unmuted = false;
        boolean muted = false;

        // Read and flag state count only for conversations whose last message was received, so a
        // selection made only of sent last messages hides all four read and flag items. Mute state
        // counts for every conversation.
        for (ContactSummary conversation : selection) {
            if (!conversation.isLastMessageSent()) {
                if (conversation.isLastMessageRead()) {
                    read = true;
                } else {
                    unread = true;
                }
                if (conversation.isLastMessageFlagged()) {
                    flagged = true;
                } else {
                    unflagged = true;
                }
            }
            if (conversation.isMuted()) {
                muted = true;
            } else {
                unmuted = true;
            }

            // Once all six states have been seen, the remaining conversations can't change the
            // result.
            if (unmuted && muted && unread && read && unflagged && flagged) {
                break;
            }
        }

        // Flag, read and mute are pinned to the bar whenever they are visible. The three
        // counterparts share whatever is left of three bar slots, and the rest go to the overflow.
        int visibleItems = 0;

        if (unflagged) {
            flagItem.setVisible(true);
            visibleItems = 1;
        } else {
            flagItem.setVisible(false);
        }
        if (unread) {
            readItem.setVisible(true);
            visibleItems++;
        } else {
            readItem.setVisible(false);
        }
        if (unmuted) {
            blockNotificationsItem.setVisible(true);
            visibleItems++;
        } else {
            blockNotificationsItem.setVisible(false);
        }
        // Example: unflagged, unread and unmuted conversations fill all three slots, so a flagged
        // one sends unflag to the overflow. With only flagged, read conversations, unflag and
        // unread take slots one and two.
        if (flagged) {
            unflagItem.setVisible(true);
            if (visibleItems < 3) {
                visibleItems++;
                unflagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                unflagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } else {
            unflagItem.setVisible(false);
        }
        if (read) {
            unreadItem.setVisible(true);
            if (visibleItems < 3) {
                visibleItems++;
                unreadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                unreadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } else {
            unreadItem.setVisible(false);
        }
        if (muted) {
            unblockNotificationsItem.setVisible(true);
            if (visibleItems < 3) {
                visibleItems++;
                unblockNotificationsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                unblockNotificationsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } else {
            unblockNotificationsItem.setVisible(false);
        }
    }

    @Override
    public boolean onMenuItemClicked(List<ContactSummary> selection, MenuItem menuItem) {
        // Copied because performAction removes entries from it while filtering, and the same list
        // is then handed to the snackbar's undo and dismiss callbacks.
        final List<ContactSummary> selectedConversations = new ArrayList<>(selection);

        adapter.performAction(menuItem.getItemId(), selectedConversations);

        return true;
    }
}
