/*
 * Handles a new auth method choice on the outgoing screen by rechecking the Next button and moving
 * focus to the password field for entry.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class AuthSpinnerListener implements AdapterView.OnItemSelectedListener {

    final AccountSetupOutgoingFragment fragment;

    AuthSpinnerListener(AccountSetupOutgoingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.validateInputs();
        fragment.passwordField.requestFocus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

}
