/*
 * Reacts to a new security choice on the outgoing screen by applying its defaults.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class SecuritySpinnerListener implements AdapterView.OnItemSelectedListener {

    final AccountSetupOutgoingFragment fragment;

        SecuritySpinnerListener(AccountSetupOutgoingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Port and auth defaults go first, then the Next check. The port change in
            // onSecurityChanged bypasses the text watcher.
            fragment.onSecurityChanged();
            fragment.validateInputs();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

}
