/*
 * Hosts one of three preference screens, chosen by intent extras: contact settings when
 * "settingsContactId" is present, the account list when "settingsManageAccounts" is present, and
 * general settings otherwise. A contact's theme is applied before super.onCreate so the screen
 * inflates with it. showFragment adds a back-stack entry only for fragments other than those two
 * roots, and only when the intent lacks the accounts flag; onBackPressed pops an entry before
 * leaving. Static helpers set a ringtone preference's summary and build the set of notification
 * action labels.
 */
package com.brasarex.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.MenuItem;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import unnamed.ToolbarActivity;
import unnamed.AccountListFragment;
import unnamed.ContactSettingsFragment;
import unnamed.GeneralSettingsFragment;
import unnamed.ContactDao;
import unnamed.ContactSummary;
import unnamed.BillingHelper;

public class SettingsActivity extends ToolbarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final ContactSummary contact;
        // The contact id extra takes priority over the accounts flag, and the theme must be set
        // before super.onCreate inflates the layout.
        if (getIntent() != null && getIntent().hasExtra("settingsContactId")) {
            contact = MMApp.instance.getService(ContactDao.class).findById(getIntent().getLongExtra("settingsContactId", 0L));
            setTheme(contact.getContactTheme());
        } else {
            contact = null;
        }

        boolean isAccountsList = getIntent() != null && getIntent().hasExtra("settingsManageAccounts");

        super.onCreate(savedInstanceState);

        if (contact != null) {
            ContactSettingsFragment fragment = new ContactSettingsFragment();
            fragment.setContact(contact);
            showFragment(fragment);
        } else if (isAccountsList) {
            showFragment(new AccountListFragment());
        } else {
            showFragment(new GeneralSettingsFragment());
        }

        getSupportActionBar().setTitle(R.string.action_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Defaults are loaded only for the general screen; with readAgain false, they are written
        // only the first time and never overwrite the user's choices.
        if (contact == null && !isAccountsList) {
            PreferenceManager.setDefaultValues(this, R.xml.preference_general, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow behaves like back, so it also pops a fragment pushed through
            // showFragment before leaving.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void showFragment(PreferenceFragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_frame, fragment);
        // The starting screens are not pushed onto the back stack, so back from them leaves the
        // activity; a fragment opened later from the general screen is pushed and can be popped.
        if (!(fragment instanceof GeneralSettingsFragment) && !(fragment instanceof ContactSettingsFragment) && (getIntent() == null || !getIntent().hasExtra("settingsManageAccounts")))
            transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // One press pops one entry; the activity closes only when the stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This request code goes to BillingHelper alone and skips the default handling.
        if (requestCode == 6908265) {
            BillingHelper.onActivityResult(this, requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Updates the summary for a ringtone preference
     *
     * @param context     A context
     * @param preference  The preference to update
     * @param ringtoneUri The ringtone URI to show
     */
    public static void updateRingtoneSummary(Context context, RingtonePreference preference, String ringtoneUri) {
        // Public entry point that delegates to the private helper.
        setRingtoneSummary(context, preference, ringtoneUri);
    }

    private static void setRingtoneSummary(Context context, RingtonePreference preference, String ringtoneUri) {
        // A null context leaves the summary unchanged.
        if (context != null) {
            if (ringtoneUri == null) {
                // A null URI means the system default notification sound, shown as the summary
                // label followed by that sound's title in parentheses.
                Ringtone ringtone = RingtoneManager.getRingtone(context, Settings.System.getUriFor(Settings.System.NOTIFICATION_SOUND));
                if (ringtone == null) {
                    // When the sound can't be resolved, the "none" summary is shown instead.
                    preference.setSummary(context.getString(R.string.pref_notification_sound_summ_none));
                } else {
                    preference.setSummary(context.getString(R.string.pref_notification_sound_summ) + " (" + ringtone.getTitle(context) + ")");
                }
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
                if (ringtone == null) {
                    preference.setSummary(context.getString(R.string.pref_notification_sound_summ_none));
                } else {
                    // A chosen sound shows only its own title, without the label prefix.
                    preference.setSummary(ringtone.getTitle(context));
                }
            }
        }
    }

    public static final Set<String> getNotificationActions(Context context) {
        // A null context gives an empty, immutable set.
        if (context == null) return Collections.emptySet();
        // The TreeSet sorts the three labels by their localized text, not in the order listed, and
        // merges any two labels that are identical.
        return new TreeSet<>(Arrays.asList(
                context.getString(R.string.notification_action_reply),
                context.getString(R.string.notification_action_mark_read),
                context.getString(R.string.notification_action_delete)
        ));
    }

}
