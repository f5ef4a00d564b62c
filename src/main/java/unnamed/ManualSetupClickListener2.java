/*
 * Opens manual incoming-server setup from the password screen. Any typed password is first copied
 * into the account as both the IMAP and SMTP password.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;

class ManualSetupClickListener2 implements View.OnClickListener {

    final AccountSetupPasswordFragment fragment;

    ManualSetupClickListener2(AccountSetupPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // An empty field is skipped, so it never clears a password already stored.
        if (!TextUtils.isEmpty(fragment.passwordField.getText())) {
            Account2 account = fragment.host.getAccount();
            account.setImapPassword(fragment.passwordField.getText().toString());
            account.setSmtpPassword(fragment.passwordField.getText().toString());
        }
        fragment.host.replaceFragment(new AccountSetupIncomingFragment());
    }

}
