/*
 * Moves from the welcome screen to the email step, through the fragment's host, when the start
 * button is clicked.
 */
package unnamed;

import android.view.View;

class GetStartedClickListener implements View.OnClickListener {

    final AccountSetupWelcomeFragment fragment;

    GetStartedClickListener(AccountSetupWelcomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.host.replaceFragment(new AccountSetupEmailFragment());
    }

}
