/*
 * Tapping the manage-accounts row asks the hosting activity, cast to SettingsActivity, to show a
 * new AccountListFragment. The click is reported as handled.
 */
package unnamed;

import android.preference.Preference;

import com.brasarex.activity.SettingsActivity;

class ManageAccountsClickListener implements Preference.OnPreferenceClickListener {
  final GeneralSettingsFragment fragment;

  ManageAccountsClickListener(GeneralSettingsFragment generalsettingsfragment) {
    fragment = generalsettingsfragment;
  }

  public boolean onPreferenceClick(Preference preference) {
    ((SettingsActivity)fragment.getActivity()).showFragment(new AccountListFragment());
    return true;
  }
}
