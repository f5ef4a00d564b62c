package unnamed;

import android.view.View;

import com.brasarex.activity.MessagesActivity;

/**
 * Selects a drawer item by the position the event carries, not the clicked view's index.
 */
public class ItemSelectListener implements ItemClickListener2 {

    final MessagesActivity activity;

    public ItemSelectListener(final MessagesActivity messagesActivity) { 
        activity = messagesActivity;
    }

    @Override
    public boolean onItemClick(final View view, final int n, final DrawerItemEvent<?> drawerItemEvent) {
        return MessagesActivity.selectDrawerItem(activity, drawerItemEvent.getPosition());
    }
}
