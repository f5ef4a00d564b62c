/*
 * Dialog button handler that calls the owning account fragment's setAccountPrimaryAsync with that
 * fragment's contactId and false. It ignores which dialog and button fired it.
 */
package unnamed;

import android.content.DialogInterface;

class AccountUnlinkListener implements DialogInterface.OnClickListener {
  final ResyncPreferenceClickListener clickListener;

  AccountUnlinkListener(ResyncPreferenceClickListener resyncpreferenceclicklistener) {
    clickListener = resyncpreferenceclicklistener;
  }

  public void onClick(DialogInterface dialoginterface, int i) {
    clickListener.fragment.setAccountPrimaryAsync(clickListener.fragment.contactId, false);
  }
}
