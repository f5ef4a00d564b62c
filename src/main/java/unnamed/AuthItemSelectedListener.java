/*
 * Reacts to a change of the incoming fragment's auth spinner by re-evaluating the Next button and
 * moving focus to the password field, ready for the credential of the chosen method.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class AuthItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final AccountSetupIncomingFragment fragment;

    AuthItemSelectedListener(AccountSetupIncomingFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.updateNextButton();
        fragment.passwordField.requestFocus();
    }
}
