/*
 * Feeds search text to the owner. A non-empty query turns the adapter's search mode on and an
 * empty one turns it off, and the text is passed to the activity. Submitting is handled as a text
 * change, and true marks each event as handled.
 */
package unnamed;

import android.support.v7.widget.SearchView;
import android.text.TextUtils;

class SearchQueryListener implements SearchView.OnQueryTextListener
{
    final ContactListFragment owner;

    SearchQueryListener(final ContactListFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onQueryTextSubmit(final String s) {
        return this.onQueryTextChange(s);
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        if (this.owner.adapter != null) {
            this.owner.adapter.setSearching(!TextUtils.isEmpty(s));
        }
        if (this.owner.activity != null) {
            this.owner.activity.setSearchQuery(s);
        }
        return true;
    }
}
