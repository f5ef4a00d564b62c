/*
 * Routes drawer item clicks to the selection logic of the messages activity.
 */
package unnamed;

import android.view.View;

import com.brasarex.activity.MessagesActivity;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class ItemSelectListener implements Drawer.OnDrawerItemClickListener {

    final MessagesActivity activity;

    public ItemSelectListener(final MessagesActivity messagesActivity) { 
        activity = messagesActivity;
    }

    @Override
    public boolean onItemClick(final View view, final int n, final IDrawerItem drawerItemEvent) {
        // Passes the item's identifier, not its position n. The activity's answer goes back to the
        // drawer library as whether the click was handled.
        return MessagesActivity.selectDrawerItem(activity, drawerItemEvent.getIdentifier());
    }
}
