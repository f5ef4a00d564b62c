/*
 * Focuses the quick-compose box and asks the input method service to show the soft keyboard for
 * it. Any exception, for example from a fragment that no longer has a context, is caught and
 * ignored.
 */
package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {

    final MessageListFragment fragment;

    ShowKeyboardRunnable(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            fragment.composeText.requestFocus();
            ((InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(fragment.composeText, 0);
        } catch (Exception e) {
        }
    }

}
