/*
 * Opens the full thread composer through the presenter when the compose toolbar's expand button is
 * tapped, passing false where the attach item passes true.
 */
package unnamed;

import android.view.View;

class NavigationClickListener implements View.OnClickListener {

    final MessageListFragment fragment;

    NavigationClickListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.presenter.openThread(false);
    }

}
