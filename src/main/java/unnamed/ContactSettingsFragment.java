/*
 * Edits per-contact settings. It copies the contact's mute, vibrate, default view, show-images,
 * favourite and block state into preference widgets, and writes each change straight to ContactDao
 * keyed by the contact's typed id. setContact must have been called before onCreate, unless a
 * saved id restores the contact, because onCreate dereferences contact without a null check. Every
 * change returns true, so each widget also keeps its new value.
 */
package unnamed;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.SettingsActivity;

public class ContactSettingsFragment extends PreferenceFragment
  implements android.preference.Preference.OnPreferenceChangeListener {
    /**
     * The fragment's only state. It is package-private so the click listeners and
     * ContactColourCallback can read it.
     */
    ContactSummary contact;

    public ContactSettingsFragment() {
    }

    public void setContact(ContactSummary contactsummary) {
        contact = contactsummary;
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the id is saved. onCreate reloads the full contact from ContactDao when the
        // restored id is positive.
        bundle.putLong("settingsContactId", contact.getTypedId().longValue());
    }

    public void onCreate(Bundle bundle) {
        boolean flag = true;
        super.onCreate(bundle);
        if(bundle != null)
        {
            long l = bundle.getLong("settingsContactId");
            // A bundle without this key yields 0, which keeps whatever contact setContact
            // supplied.
            if(l > 0L)
                contact = MMApp.instance.getService(ContactDao.class).findById(Long.valueOf(l));
        }
        addPreferencesFromResource(R.xml.preference_contact);
        SwitchPreference switchpreference = (SwitchPreference)findPreference("pref_notifications");
        boolean flag1;
        int i;
        SwitchPreference switchpreference1;
        ListPreference listpreference;
        Preference preference;
        // The notifications switch is the inverse of muted. The vibrate switch below is likewise
        // the inverse of the no-vibrate flag, with flag starting true and cleared only when
        // vibration is off.
        if(!contact.isMuted())
            flag1 = true;
        else
            flag1 = false;
        switchpreference.setChecked(flag1);
        findPreference("pref_notifications").setOnPreferenceChangeListener(this);
        switchpreference1 = (SwitchPreference)findPreference("pref_vibrate");
        if(contact.isPrefNoVibrate())
            flag = false;
        switchpreference1.setChecked(flag);
        findPreference("pref_vibrate").setOnPreferenceChangeListener(this);
        listpreference = (ListPreference)findPreference("pref_contact_view");
        // The stored default view is one-based, with 0 treated as unset. For example, stored 3
        // selects index 2, while 0 and 1 both select index 0. onPreferenceChange writes the value
        // back as index plus one.
        if(contact.getPrefDefaultView() != 0)
            i = contact.getPrefDefaultView() - 1;
        else
            i = 0;
        listpreference.setValueIndex(i);
        // The summary shows the label of the entry just selected.
        listpreference.setSummary(listpreference.getEntry());
        listpreference.setOnPreferenceChangeListener(this);
        ((SwitchPreference)findPreference("pref_show_images")).setChecked(contact.isShowPictures());
        findPreference("pref_show_images").setOnPreferenceChangeListener(this);
        ((SwitchPreference)findPreference("pref_favourite")).setChecked(contact.isFavourite());
        findPreference("pref_favourite").setOnPreferenceChangeListener(this);
        ((SwitchPreference)findPreference("pref_block")).setChecked(contact.isBlocked());
        findPreference("pref_block").setOnPreferenceChangeListener(this);
        preference = findPreference("pref_contact_name");
        preference.setTitle(contact.getEmail());
        // The title is the email. The summary offers to open the linked address book entry when an
        // id exists, or to add one otherwise, matching the two branches of
        // OpenContactClickListener.
        if(contact.getAddressBookId() > 0L)
            preference.setSummary(getString(R.string.pref_contact_open_contact));
        else
            preference.setSummary(getString(R.string.pref_contact_add_to_contacts));
        preference.setOnPreferenceClickListener(new OpenContactClickListener(this));
        findPreference("pref_contact_theme").setOnPreferenceClickListener(new ChooseThemeClickListener(this));
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        ((RingtonePreference)findPreference("pref_ringtone")).setDefaultValue(contact.getPrefRingtone());
        SettingsActivity.updateRingtoneSummary(getActivity(), (RingtonePreference)findPreference("pref_ringtone"), contact.getPrefRingtone());
        findPreference("pref_ringtone").setOnPreferenceChangeListener(this);
    }

    public boolean onPreferenceChange(Preference preference, Object obj) {
        // i stays 0 unless the chosen view is found in the array below, so a null or unmatched
        // value stores view 1.
        int i = 0;
        String key = preference.getKey();
        if("pref_ringtone".equals(key))
        {
            RingtonePreference ringtonepreference = (RingtonePreference)findPreference("pref_ringtone");
            SettingsActivity.updateRingtoneSummary(getActivity(), ringtonepreference, (String)obj);
            // A null ringtone is stored as the empty string, which NotificationService reads as silent.
            MMApp.instance.getService(ContactDao.class).setPrefRingtone(contact.getTypedId().longValue(), obj != null ? (String)obj : "");
        }
        // Each key is tested in its own if, and a preference has one key, so only one branch acts
        // per call.
        if("pref_notifications".equals(key))
        {
            // Anything other than Boolean.TRUE, including null, counts as off. The ringtone and
            // vibrate rows are enabled only while notifications are on.
            if(Boolean.TRUE.equals(obj))
            {
                findPreference("pref_ringtone").setEnabled(true);
                findPreference("pref_vibrate").setEnabled(true);
                // The in-memory flag is set first, so isMuted() passes the new value to
                // setContactFlag.
                contact.setMuted(false);
                MMApp.instance.getService(ContactDao.class).setContactFlag(contact.getTypedId().longValue(), SenderAction.MUTE, contact.isMuted());
            } else
            {
                findPreference("pref_ringtone").setEnabled(false);
                findPreference("pref_vibrate").setEnabled(false);
                contact.setMuted(true);
                MMApp.instance.getService(ContactDao.class).setContactFlag(contact.getTypedId().longValue(), SenderAction.MUTE, contact.isMuted());
            }
        }
        if("pref_block".equals(key))
        {
            if(Boolean.TRUE.equals(obj))
            {
                // Same pattern as mute: the in-memory blocked flag is updated, then persisted
                // under SenderAction.BLOCK.
                contact.setBlocked(true);
                MMApp.instance.getService(ContactDao.class).setContactFlag(contact.getTypedId().longValue(), SenderAction.BLOCK, contact.isBlocked());
            } else
            {
                contact.setBlocked(false);
                MMApp.instance.getService(ContactDao.class).setContactFlag(contact.getTypedId().longValue(), SenderAction.BLOCK, contact.isBlocked());
            }
        }
        if("pref_vibrate".equals(key))
            MMApp.instance.getService(ContactDao.class).setPrefNoVibrate(contact.getTypedId().longValue(), !Boolean.TRUE.equals(obj));
        if("pref_favourite".equals(key))
            MMApp.instance.getService(ContactDao.class).setFavourite(contact.getTypedId().longValue(), Boolean.TRUE.equals(obj));
        if("pref_show_images".equals(key))
            MMApp.instance.getService(ContactDao.class).setShowPictures(contact.getTypedId().longValue(), Boolean.TRUE.equals(obj));
        if("pref_contact_view".equals(key))
        {
            ((ListPreference)findPreference("pref_contact_view")).setSummary((String)obj);
            // The value is matched against message_drawer_preferences by position. For example, a
            // value equal to the array's third string gives i = 2, and 3 is stored.
            if(obj != null)
            {
                String as[] = getResources().getStringArray(R.array.message_drawer_preferences);
                for(int j = 0; j < as.length; j++)
                {
                    if(!as[j].equals((String)obj))
                        continue;
                    i = j;
                    break;
                }

            }
            // Stored one-based, matching the minus-one read in onCreate.
            MMApp.instance.getService(ContactDao.class).setPrefDefaultView(contact.getTypedId().longValue(), i + 1);
        }
        return true;
    }
}
