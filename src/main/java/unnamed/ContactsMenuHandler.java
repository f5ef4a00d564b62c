/*
 * Handles clicks on the contacts drawer's items. Two fixed identifiers open the settings and about
 * screens. Any other item is passed to ContactsActivity.selectDrawerItemFor, whose answer becomes
 * the listener's return value.
 */
package unnamed;

import android.view.View;

import com.brasarex.activity.AboutActivity;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.activity.SettingsActivity;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class ContactsMenuHandler implements Drawer.OnDrawerItemClickListener {
    final ContactsActivity activity;

    public ContactsMenuHandler(ContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemClick(View view, int i, IDrawerItem selectionEvent) {

        // Stays true for the settings and about items.
        boolean result = true;

        //handle setting or about if this was a custom item
        if (selectionEvent.getIdentifier() == 12) {

            ActivityLauncher.startActivity(activity, SettingsActivity.class);

            // These items open another screen rather than showing a list, so they are deselected,
            // and the drawer doesn't mark them as the current item.
            selectionEvent.withSetSelected(false);
        }
        else if (selectionEvent.getIdentifier() == 13) {

            ActivityLauncher.startActivity(activity, AboutActivity.class);

            selectionEvent.withSetSelected(false);
        }
        //not setting or about
        else
        {
            result = ContactsActivity.selectDrawerItemFor(activity, selectionEvent.getIdentifier());
        }

        return result;
    }
}
