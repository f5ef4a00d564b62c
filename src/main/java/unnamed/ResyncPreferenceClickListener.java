/*
 * Preference click handler that asks for confirmation before resyncing the account. The confirm
 * button is handled by an AccountUnlinkListener that is given this listener, and cancel just
 * closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.preference.Preference;

import com.brasarex.R;

class ResyncPreferenceClickListener
    implements android.preference.Preference.OnPreferenceClickListener
{

    final AccountSettingsFragment fragment;

    ResyncPreferenceClickListener(AccountSettingsFragment accountsettingsfragment)
    {
        fragment = accountsettingsfragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        (new AlertDialog.Builder(fragment.getActivity())).setTitle(R.string.pref_accounts_resync).setMessage(R.string.pref_account_resync_message).setPositiveButton(R.string.pref_accounts_resync, new AccountUnlinkListener(this)).setNegativeButton(android.R.string.cancel, null).show();
        // Returning true marks the click as handled.
        return true;
    }
}
