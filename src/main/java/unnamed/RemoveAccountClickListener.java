/*
 * Asks for confirmation before removing an account. The positive button, labelled like the title,
 * hands off to ConfirmRemoveAccountListener. Cancel passes a null listener, so it only dismisses
 * the dialog. The tap itself removes nothing.
 */
package unnamed;

import android.app.AlertDialog;
import android.preference.Preference;

import com.brasarex.R;

class RemoveAccountClickListener implements Preference.OnPreferenceClickListener {
  final AccountSettingsFragment fragment;

  RemoveAccountClickListener(AccountSettingsFragment accountsettingsfragment) {
    fragment = accountsettingsfragment;
  }

  public boolean onPreferenceClick(Preference preference) {
    (new AlertDialog.Builder(fragment.getActivity())).setTitle(R.string.pref_account_remove).setMessage(R.string.pref_account_remove_message).setPositiveButton(R.string.pref_account_remove, new ConfirmRemoveAccountListener(this)).setNegativeButton(android.R.string.cancel, null).show();
    return true;
  }
}
