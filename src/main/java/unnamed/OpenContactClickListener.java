/*
 * Opens the contact behind the settings screen. With a positive address book id, it views that
 * entry, with the id appended as the last path segment of the ContactsContract Contacts URI.
 * Otherwise it asks the contacts app to show or create a contact for a mailto: URI of the
 * contact's email. The click is reported as handled in both cases.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.provider.ContactsContract;

class OpenContactClickListener implements Preference.OnPreferenceClickListener {
  final ContactSettingsFragment fragment;

  OpenContactClickListener(ContactSettingsFragment contactsettingsfragment) {
    fragment = contactsettingsfragment;
  }

  public boolean onPreferenceClick(Preference preference) {
    if (fragment.contact.getAddressBookId() > 0L) {
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(fragment.contact.getAddressBookId())));
      fragment.startActivity(intent);
    } else {
      Intent intent1 = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse((new StringBuilder()).append("mailto:").append(fragment.contact.getEmail()).toString()));
      fragment.startActivity(intent1);
    }
    return true;
  }
}
