/*
 * Fills the account-management category with one non-persisted row per account in the app-wide
 * account list. Each row is wired to an AccountClickListener that opens that account's settings.
 * The XML layout is loaded in onCreate. The rows are built in onActivityCreated, where
 * getActivity() supplies each new Preference's context.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.util.Iterator;

public class AccountListFragment extends PreferenceFragment {

  public AccountListFragment() {
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    addPreferencesFromResource(R.xml.preference_account_list);
  }

  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    PreferenceCategory preferencecategory = (PreferenceCategory)findPreference("pref_accounts_manage_cat");
    // Clearing first means that if onActivityCreated runs again, the rows are rebuilt rather than
    // appended a second time.
    preferencecategory.removeAll();
    Iterator Accounts = MMApp.instance.getAccountList().iterator();
    do {
      if (!Accounts.hasNext()) break;
      Account2 account = (Account2) Accounts.next();
      Preference preference = new Preference(getActivity());
      // The rows only navigate, so they must not write any value to shared preferences.
      preference.setPersistent(false);
      // The title falls back to the outgoing name when no friendly name is set. The summary is the
      // email in both cases.
      if (TextUtils.isEmpty(account.getFriendlyName())) {
        preference.setTitle(account.getOutgoingName());
        preference.setSummary(account.getEmail());
      } else {
        preference.setTitle(account.getFriendlyName());
        preference.setSummary(account.getEmail());
      }
      preference.setOnPreferenceClickListener(new AccountClickListener(this, account));
      preferencecategory.addPreference(preference);
    } while(true);
  }
}
