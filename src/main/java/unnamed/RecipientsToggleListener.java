/*
 * Forwards each click to ComposeFragment.toggleRecipientsVisibility, which shows or hides the cc
 * and bcc rows.
 */
package unnamed;

import android.view.View;

class RecipientsToggleListener implements View.OnClickListener {
    
    final ComposeFragment fragment;
    
    RecipientsToggleListener(ComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(View v) {
        fragment.toggleRecipientsVisibility();
    }
}
