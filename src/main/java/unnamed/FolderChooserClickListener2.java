/*
 * Starts FolderChooserActivity for one folder type of the account being edited. It passes the
 * fragment's contactId as the account id, plus the folder type fixed at construction. The activity
 * is started from the fragment with request code 1, so the result is delivered back to that
 * fragment.
 */
package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.brasarex.activity.FolderChooserActivity;

class FolderChooserClickListener2 implements Preference.OnPreferenceClickListener {
  final AccountSettingsFragment fragment;
  private final int folderType;

  FolderChooserClickListener2(AccountSettingsFragment accountsettingsfragment, int i) {
    fragment = accountsettingsfragment;
    folderType = i;
  }

  public boolean onPreferenceClick(Preference preference) {
    Intent intent = new Intent();
    intent.setClass(fragment.getActivity(), FolderChooserActivity.class);
    intent.putExtra("folderChooserAccountId", fragment.contactId);
    intent.putExtra("folderChooserFolderType", folderType);
    fragment.startActivityForResult(intent, 1);
    return true;
  }
}
