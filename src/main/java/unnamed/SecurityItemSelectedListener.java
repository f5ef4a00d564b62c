/*
 * On each connection-security selection, resets the incoming port to that type's default and
 * limits the auth choices. It then re-evaluates Next itself, because the port's text watcher is
 * detached while the port is rewritten.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class SecurityItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final AccountSetupIncomingFragment fragment;

    SecurityItemSelectedListener(AccountSetupIncomingFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.updatePortForSecurity();

        fragment.updateNextButton();
    }
}
