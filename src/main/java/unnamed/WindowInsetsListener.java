/*
 * Forwards each window-insets callback to CoordinatorLayout.a together with the layout given at
 * construction and returns whatever that call returns; the view argument is not passed on.
 */
package unnamed;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

public class WindowInsetsListener implements ListItem {

    final CoordinatorLayout layout;

    private WindowInsetsListener(CoordinatorLayout layout) {
        this.layout = layout;
    }

    public WindowInsetsListener(CoordinatorLayout layout, AccessMarker marker) {
        this(layout);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        return CoordinatorLayout.a(layout, windowInsetsCompat);
    }
}
