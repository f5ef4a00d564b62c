package unnamed;

import android.support.v4.view.OnApplyWindowInsetsListener;
import android.view.View;

/**
 * Used to bind a window insets listener to {@link View} instances.
 */
public interface ViewBinder {
    /**
     * Binds the values of the given item to a supplied view.
     *
     * @param view to bind in
     * @param item from which to provide the values
     */
    void bindView(View view, OnApplyWindowInsetsListener item);
}
