package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Reads the device owner's display names from the profile, to prefill the sender name.
 */
class IdentityLoader {

    /**
     * Returns null when the activity is gone or the profile cannot be read (no permission).
     */
    static IdentityList load(Activity activity) {
        if (activity == null) {
            return null;
        }
        IdentityList identities = new IdentityList();
        try {
            Cursor cursor = activity.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[] { ContactsContract.Profile.DISPLAY_NAME }, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        identities.getAddresses().add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return identities;
    }
}
