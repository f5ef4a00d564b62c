/*
 * Starts an address book sync when contacts change, at most once every six hours, and keeps the
 * last sync time as a string preference.
 */
package unnamed;

import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.service.ContactsService;

public class ContactsObserver  extends ContentObserver {

    public ContactsObserver() {
        super(null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.d("Brasarex", "Contacts changed, running sync...");
        String lastContacync = PreferencesHelper.getPreference(MMApp.instance, ContactsObserver.class.getSimpleName(), "LAST_CONTACT_SYNC");
        // A missing or empty value counts as never synced, so the first change always syncs; a
        // non-numeric value makes parseLong throw.
        long lastSync = TextUtils.isEmpty(lastContacync) ? 0 : Long.parseLong(lastContacync);
        if(System.currentTimeMillis() - lastSync > DateUtils.HOUR_IN_MILLIS*6) {
            PreferencesHelper.putPreference(MMApp.instance, ContactsObserver.class.getSimpleName(), "LAST_CONTACT_SYNC",
                    String.valueOf(System.currentTimeMillis()));
            ContactsService.syncAddressBook();
        }
    }
}
