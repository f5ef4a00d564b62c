/*
 * Wraps a Context for address-book work. lookupByEmail returns a cursor whose columns follow
 * EMAIL_PROJECTION, and the cursor getters read those columns by position. getPhoto decodes a
 * contact photo, and the add methods open the contacts app's insert-or-edit screen.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;

import java.io.InputStream;

/**
 * Address-book look-ups through ContactsContract: e-mail rows with their contact's id, name,
 * times contacted, star and lookup key; contact photos; and "add to contacts" screens.
 */
public class ContactManager {

    /**
     * The getters below rely on this column order, from index 0 (contact id) to index 4 (lookup
     * key); reordering it breaks them.
     */
    private static final String[] EMAIL_PROJECTION = {Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
            Email.TIMES_CONTACTED, Email.STARRED, Email.LOOKUP_KEY};

    private final Context context;

    public ContactManager(Context context) {
        this.context = context;
    }

    /**
     * The address-book e-mail rows for the address (null when the provider is missing).
     */
    public Cursor lookupByEmail(String email) {
        // The address is URI-encoded into the lookup path. The caller positions and closes the
        // returned cursor.
        return context.getContentResolver().query(Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(email)),
                EMAIL_PROJECTION, null, null, null);
    }

    /**
     * Like the other getters, this reads the current row, so the cursor must already be
     * positioned.
     */
    public long getContactId(Cursor cursor) {
        return cursor.getLong(0);
    }

    public String getDisplayName(Cursor cursor) {
        return cursor.getString(1);
    }

    public int getTimesContacted(Cursor cursor) {
        return cursor.getInt(2);
    }

    public boolean isStarred(Cursor cursor) {
        return cursor.getInt(3) != 0;
    }

    public String getLookupKey(Cursor cursor) {
        return cursor.getString(4);
    }

    /**
     * The contact's photo, or null when it has none.
     */
    public Bitmap getPhoto(long contactId) {
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        // decodeStream may still return null when the photo data cannot be decoded.
        return in == null ? null : BitmapFactory.decodeStream(in);
    }

    public void addPhoneToContacts(String phone) {
        addToContacts(ContactsContract.Intents.Insert.PHONE, phone, null);
    }

    public void addEmailToContacts(EmailAddress address) {
        addToContacts(ContactsContract.Intents.Insert.EMAIL, address.getAddress(), address.getName());
    }

    private void addToContacts(String key, String value, String name) {
        // INSERT_OR_EDIT lets the user add the value to an existing or a new contact. NEW_TASK is
        // needed when the context is not an activity.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                .putExtra(key, value).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (name != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        // When no app handles the intent, the request is only logged and nothing is shown.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("Brasarex", "No contacts app to add " + value, e);
        }
    }
}
