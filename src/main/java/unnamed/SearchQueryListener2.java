/*
 * Sends every change of the search text to the presenter's search and treats submit the same way,
 * so results follow each keystroke; returning true marks the event handled.
 */
package unnamed;

import android.support.v7.widget.SearchView;

class SearchQueryListener2 implements SearchView.OnQueryTextListener {

    final MessageListFragment fragment;

    SearchQueryListener2(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        fragment.presenter.search(query);
        return true;
    }

}
