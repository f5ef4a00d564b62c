/*
 * When the server preference is clicked, opens AccountSetupActivity in settings-editing mode for
 * the fragment's account.
 */
package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.brasarex.activity.AccountSetupActivity;

class ServerPreferenceClickListener
    implements android.preference.Preference.OnPreferenceClickListener
{

    final AccountSettingsFragment fragment;

    ServerPreferenceClickListener(AccountSettingsFragment accountsettingsfragment)
    {
        fragment = accountsettingsfragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), AccountSetupActivity.class);
        // Passes the account id from the fragment's contactId, together with the editSettings flag
        // set to true.
        intent.putExtra("com.mailmeld.AccountSetup.account.id", fragment.contactId);
        intent.putExtra("com.mailmeld.AccountSetup.account.editSettings", true);
        // Started without a request code, so the fragment's onActivityResult is not called when it
        // returns.
        fragment.startActivity(intent);
        return true;
    }
}
