/*
 * Relays focus changes of the quick-compose text box to the fragment, which shows the recipient
 * preview while the box has focus and hides it when focus leaves.
 */
package unnamed;

import android.view.View;

class ComposeFocusChangeListener implements View.OnFocusChangeListener {

    final MessageListFragment fragment;

    ComposeFocusChangeListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        fragment.updateRecipientsVisibility(hasFocus);
    }

}
