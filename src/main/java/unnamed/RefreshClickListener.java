/*
 * Starts a user-requested sync of the fragment's account on each click, so the fragment shows a
 * result toast when that sync finishes.
 */
package unnamed;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final ContactListFragment fragment;

    RefreshClickListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Full sync by user request
        this.fragment.startSync(true);
    }
}
