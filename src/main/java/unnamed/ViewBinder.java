package unnamed;

import android.view.View;

/**
 * Used to bind the values of a {@link ListItem} to {@link View} instances.
 */
public interface ViewBinder {
    /**
     * Binds the values of the given item to a supplied view.
     *
     * @param view to bind in
     * @param item from which to provide the values
     */
    void bindView(View view, ListItem item);
}
