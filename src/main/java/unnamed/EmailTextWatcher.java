/*
 * Revalidates the email field after every edit through validateEmailInput; the fragment adds it in
 * onStart and removes it in onStop.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

class EmailTextWatcher implements TextWatcher {
    final AccountSetupEmailFragment fragment;

    EmailTextWatcher(AccountSetupEmailFragment accountSetupEmailFragment) {
        fragment = accountSetupEmailFragment;
    }

    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public void afterTextChanged(Editable editable) {
        fragment.validateEmailInput();
    }
}
