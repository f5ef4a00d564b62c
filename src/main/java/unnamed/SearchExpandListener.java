/*
 * Switches the screen between thread mode and search mode as the search action expands and
 * collapses. Expanding hides the compose box behind a spacer and shows the adapter's loading
 * state, and collapsing reverses both. Each direction sets the fragment's searchExpanded flag and
 * calls search with null, and returning true lets the item expand or collapse.
 */
package unnamed;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {

    final MessageListFragment fragment;

    SearchExpandListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        fragment.searchExpanded = true;
        fragment.quickComposeContainer.setVisibility(View.GONE);
        fragment.quickComposeSpacer.setVisibility(View.VISIBLE);
        fragment.adapter.showLoading();
        fragment.presenter.search(null);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        fragment.searchExpanded = false;
        fragment.quickComposeContainer.setVisibility(View.VISIBLE);
        fragment.quickComposeSpacer.setVisibility(View.GONE);
        fragment.adapter.hideLoading();
        fragment.presenter.search(null);
        return true;
    }

}
