/*
 * Positive-button handler of the remove-account confirmation dialog. It calls the account
 * fragment's setAccountPrimaryAsync with the fragment's contactId and true, ignoring the dialog
 * and button arguments.
 */
package unnamed;

import android.content.DialogInterface;

class ConfirmRemoveAccountListener implements DialogInterface.OnClickListener {
  final RemoveAccountClickListener clickListener;

  ConfirmRemoveAccountListener(RemoveAccountClickListener removeaccountclicklistener) {
    clickListener = removeaccountclicklistener;
  }

  public void onClick(DialogInterface dialoginterface, int i) {
    clickListener.fragment.setAccountPrimaryAsync(clickListener.fragment.contactId, true);
  }
}
