/*
 * Top-level settings screen. It wires the add-account, manage-accounts and address-book-sync rows
 * to their click listeners. It keeps the ringtone summary, the notification-actions summary, the
 * default-view summary and the enabled state of the ringtone and vibrate rows in step with shared
 * preferences. The change listener is registered in onActivityCreated and removed in
 * onDestroyView, so it reacts only while the view exists.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;

import com.brasarex.R;
import com.brasarex.activity.SettingsActivity;

import java.util.Iterator;

public class GeneralSettingsFragment extends PreferenceFragment
  implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

  public GeneralSettingsFragment() {
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    addPreferencesFromResource(R.xml.preference_general);
  }

  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    // Each listener holds this fragment, to reach its activity when clicked.
    findPreference("pref_accounts_add").setOnPreferenceClickListener(new AddAccountClickListener(this));
    findPreference("pref_accounts_manage").setOnPreferenceClickListener(new ManageAccountsClickListener(this));
    findPreference("pref_sync_with_addr_book").setOnPreferenceClickListener(new SyncContactsClickListener(this));
    // Calls the handler directly to fill both summaries and apply the notifications state before listening for changes.
    onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(getActivity()), "pref_notifications");
    onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(getActivity()), "pref_ringtone");
    onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(getActivity()), "pref_notification_actions");
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  public void onDestroyView() {
    // The listener is removed before super.onDestroyView, while the preference screen is still
    // reachable.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroyView();
  }

  /**
   * Keys other than the four tested below are ignored.
   */
  public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String s) {
    if ("pref_ringtone".equals(s)) {
      RingtonePreference ringtonepreference = (RingtonePreference) findPreference(s);
      // When no ringtone is stored, the summary uses the system notification sound URI as the
      // default.
      SettingsActivity.updateRingtoneSummary(getActivity(), ringtonepreference, sharedpreferences.getString("pref_ringtone", Settings.System.getUriFor("notification_sound").toString()));
    }
    if ("pref_notifications".equals(s)) {
      // Notifications count as on when unset. Turning them off disables the ringtone and vibrate
      // rows but leaves their stored values alone.
      if (!sharedpreferences.getBoolean("pref_notifications", true)) {
        findPreference("pref_ringtone").setEnabled(false);
        findPreference("pref_vibrate").setEnabled(false);
      } else {
        findPreference("pref_ringtone").setEnabled(true);
        findPreference("pref_vibrate").setEnabled(true);
      }
    }
    if ("pref_notification_actions".equals(s)) {
      MultiSelectListPreference multiselectlistpreference = (MultiSelectListPreference) findPreference("pref_notification_actions");
      // Skipped without an activity, because the default action set is read through it.
      if (getActivity() != null) {
        // summary lists at most the first three selected actions
        Iterator iterator = sharedpreferences.getStringSet("pref_notification_actions", SettingsActivity.getNotificationActions(getActivity())).iterator();
        String s1 = "";
        String s2 = "";
        int i = 0;
        do {
          if (!iterator.hasNext()) break;
          // s1 is empty only before the first item. For example, selections A, B, C, D in
          // iteration order give "A, B, C". An empty set leaves the summary as "".
          s2 = (new StringBuilder()).append(s2).append(s1).append((String) iterator.next()).toString();
          s1 = ", ";
          i++;
        } while (i < 3);
        multiselectlistpreference.setSummary(s2);
      }
    }
    // isAdded guards getResources on a detached fragment. The stored value is a zero-based index
    // string defaulting to "0". For example, "2" shows the third label of
    // message_drawer_preferences. This key is not primed in onActivityCreated.
    if ("pref_contact_view_general".equals(s) && isAdded()) {
      String as[] = getResources().getStringArray(R.array.message_drawer_preferences);
      findPreference(s).setSummary(as[Integer.parseInt(sharedpreferences.getString(s, "0"))]);
    }
  }
}
