/*
 * Opens the settings screen for one account when its row is tapped. It builds an
 * AccountSettingsFragment, passes the account's typed id through setContactId, and asks the
 * hosting SettingsActivity to show it. It returns true so the click counts as handled.
 */
package unnamed;

import android.preference.Preference;

import com.brasarex.activity.SettingsActivity;

class AccountClickListener implements Preference.OnPreferenceClickListener {
  final AccountListFragment fragment;
  private final Account2 account;

  AccountClickListener(AccountListFragment accountlistfragment, Account2 Account2) {
    fragment = accountlistfragment;
    account = Account2;
  }

  public boolean onPreferenceClick(Preference preference) {
    AccountSettingsFragment accountsettingsfragment = new AccountSettingsFragment();
    accountsettingsfragment.setContactId(account.getTypedId().longValue());
    ((SettingsActivity)fragment.getActivity()).showFragment(accountsettingsfragment);
    return true;
  }
}
