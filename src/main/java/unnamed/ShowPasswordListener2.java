/*
 * Masks or unmasks the password field as the show-password box changes, passing the checked state
 * straight to setPasswordVisible.
 */
package unnamed;

import android.widget.CompoundButton;

class ShowPasswordListener2 implements CompoundButton.OnCheckedChangeListener {

    final AccountSetupPasswordFragment fragment;

    ShowPasswordListener2(AccountSetupPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        fragment.setPasswordVisible(isChecked);
    }

}
