/*
 * Watches the quick-compose text and, after each edit is applied, has the fragment update the send
 * icon and recipient row; the other two callbacks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

class QuickComposeTextWatcher implements TextWatcher {

    final MessageListFragment fragment;

    QuickComposeTextWatcher(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    /**
     * Using afterTextChanged means the icon logic sees the final text, for example after a paste
     * or a full deletion.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        fragment.updateSendIcon(editable);
    }

}
