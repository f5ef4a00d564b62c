/*
 * Re-checks the options fragment's three folder spinners whenever a selection changes or is
 * cleared, which enables or disables Next; a single instance serves the inbox, sent and drafts
 * spinners.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class FolderSelectedListener implements AdapterView.OnItemSelectedListener {

    final AccountSetupOptionsFragment fragment;

    FolderSelectedListener(AccountSetupOptionsFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.validateFolderSelection();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        fragment.validateFolderSelection();
    }
}
