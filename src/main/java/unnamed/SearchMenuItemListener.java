/*
 * Switches the contact list in and out of search mode as the search menu item expands and
 * collapses. Expanding hides the compose menu and the account switch item and puts the adapter
 * into search mode; collapsing reverses all three. Every owner field is null-checked before use.
 */
package unnamed;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

class SearchMenuItemListener
        implements MenuItemCompat.OnActionExpandListener
{
    final ContactListFragment owner;

    SearchMenuItemListener(ContactListFragment contactlistfragment)
    {
        owner = contactlistfragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuitem)
    {
        if(owner.composeMenu != null)
            owner.composeMenu.hideMenu(false);
        if(owner.adapter != null)
            owner.adapter.setSearching(true);
        if(owner.accountSwitchItem != null)
            owner.accountSwitchItem.setVisible(false);
        // Returning true lets the item expand; the collapse handler likewise returns true to allow
        // collapsing.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuitem)
    {
        if(owner.composeMenu != null)
            owner.composeMenu.showMenu(false);
        // The activity's query is cleared only when the adapter was still in search mode.
        if(owner.adapter != null && owner.adapter.isSearching())
        {
            owner.adapter.setSearching(false);
            if(owner.activity != null)
                owner.activity.setSearchQuery((String)null);
        }
        if(owner.accountSwitchItem != null)
            owner.accountSwitchItem.setVisible(true);
        return true;
    }
}
