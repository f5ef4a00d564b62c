package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import java.util.Locale;

class ManualSetupClickListener implements View.OnClickListener {
    final AccountSetupEmailFragment fragment;

    ManualSetupClickListener(AccountSetupEmailFragment accountSetupEmailFragment) {
        fragment = accountSetupEmailFragment;
    }

    /**
     * Re-checks the address itself and stores it with an empty password.
     */
    public void onClick(View view) {
        Editable emailText = fragment.emailInput.getText();
        if (!TextUtils.isEmpty(emailText)) {
            String email = emailText.toString().toLowerCase(Locale.ROOT);
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                fragment.saveAccountCredentials(email, "");
                // A domain containing "gmail" or "google", e.g. "googlemail.com", preselects
                // Google settings before the incoming-server step.
                if (AccountUtils.splitAddress(email)[1].contains("gmail") || AccountUtils.splitAddress(email)[1].contains("google")) {
                    fragment.navigator.navigateTo(ConnectionSettings.googleProvider());
                }
                fragment.navigator.replaceFragment(new AccountSetupIncomingFragment());
            }
        }
    }
}
