/*
 * Sends each finished edit to the outgoing settings fragment so that it checks its inputs again.
 * The two earlier callbacks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-evaluates Next on the outgoing settings screen after every edit.
 */
class OutgoingTextWatcher implements TextWatcher {

    final AccountSetupOutgoingFragment fragment;

    OutgoingTextWatcher(AccountSetupOutgoingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.validateInputs();
    }
}
