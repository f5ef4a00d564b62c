/*
 * Opens EditSignatureActivity for the fragment's account. The fragment attaches this listener only
 * when a paid license is present.
 */
package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.brasarex.activity.EditSignatureActivity;

class SignaturePreferenceClickListener
    implements android.preference.Preference.OnPreferenceClickListener
{

    final AccountSettingsFragment fragment;

    SignaturePreferenceClickListener(AccountSettingsFragment accountsettingsfragment)
    {
        fragment = accountsettingsfragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), EditSignatureActivity.class);
        // The account id comes from the fragment's contactId at click time.
        intent.putExtra("com.appsropos.brasarex.EditSignatureActivity.account.id", fragment.contactId);
        // Started without a request code, so no result comes back to the fragment.
        fragment.startActivity(intent);
        return true;
    }
}
