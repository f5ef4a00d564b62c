/*
 * Forwards the show-password checkbox state to the incoming fragment, which switches the password
 * field between masked and visible text input types.
 */
package unnamed;

import android.widget.CompoundButton;

class ShowPasswordListener implements CompoundButton.OnCheckedChangeListener {

    final AccountSetupIncomingFragment fragment;

    ShowPasswordListener(AccountSetupIncomingFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.setPasswordVisible(isChecked);
    }
}
