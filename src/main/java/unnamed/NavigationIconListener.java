/*
 * Swaps the compose menu's icon to match its state, showing composeIcon once opened and addIcon
 * once closed.
 */
package unnamed;

class NavigationIconListener
        implements com.github.clans.fab.FloatingActionMenu.OnMenuToggleListener
{
    final ContactListFragment owner;

    NavigationIconListener(ContactListFragment contactlistfragment)
    {
        owner = contactlistfragment;
    }

    @Override
    public void onMenuToggle(boolean flag)
    {
        // The flag is true when the menu has just opened.
        if(flag)
            owner.composeMenu.getMenuIconView().setImageDrawable(owner.composeIcon);
        else
            owner.composeMenu.getMenuIconView().setImageDrawable(owner.addIcon);
    }
}
