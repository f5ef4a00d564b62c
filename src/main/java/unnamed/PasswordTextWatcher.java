/*
 * Recomputes the password screen's Next button after every edit. The other two callbacks stay
 * empty because only the final text matters.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

class PasswordTextWatcher implements TextWatcher {

    final AccountSetupPasswordFragment fragment;

    PasswordTextWatcher(AccountSetupPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.updateNextButton();
    }

}
