/*
 * Tapping the address-book sync row asks ContactsService to sync the address book, then shows a
 * toast whose duration 0 is Toast.LENGTH_SHORT. The click is reported as handled.
 */
package unnamed;

import android.preference.Preference;
import android.widget.Toast;

import com.brasarex.R;
import com.brasarex.service.ContactsService;

class SyncContactsClickListener implements Preference.OnPreferenceClickListener {
  final GeneralSettingsFragment fragment;

  SyncContactsClickListener(GeneralSettingsFragment generalsettingsfragment) {
    fragment = generalsettingsfragment;
  }

  public boolean onPreferenceClick(Preference preference) {
    ContactsService.syncAddressBook();
    Toast.makeText(fragment.getActivity(), fragment.getString(R.string.pref_sync_with_addr_book_message), 0).show();
    return true;
  }
}
