// Stand-in for the device address book (the contacts provider, authority com.android.contacts), which Robolectric lacks.
// It holds a few people with e-mail addresses in one in-memory table whose columns carry the ContactsContract names, so
// the app's own queries (by e-mail, by contact id, its photo, the owner's profile) run as written. The host registers it.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.List;

public class AddressBookProvider extends ContentProvider {

    private static final Object[][] PEOPLE = {
            // id, name, e-mail, starred, times contacted
            {1, "Alice Archer", "alice@example.com", 1, 12},
            {2, "Bob Baker", "bob@example.com", 0, 3},
            {3, "Carol Cooper", "carol@example.org", 0, 0},
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, name_raw_contact_id INTEGER,"
                + " display_name TEXT, display_name_alt TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT, data15 BLOB, mimetype TEXT,"
                + " starred INTEGER, times_contacted INTEGER, last_time_contacted INTEGER, lookup TEXT, is_primary INTEGER,"
                + " is_super_primary INTEGER, photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT, has_phone_number INTEGER,"
                + " in_visible_group INTEGER, is_user_profile INTEGER)");
        for (Object[] p : PEOPLE) {
            db.execSQL("INSERT INTO data (_id, contact_id, raw_contact_id, name_raw_contact_id, display_name, display_name_alt,"
                    + " data1, data2, data4, mimetype, starred, times_contacted, last_time_contacted, lookup, is_primary, is_super_primary,"
                    + " has_phone_number, in_visible_group, is_user_profile) VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, 0, ?, 1, 1, 0, 1, 0)",
                    new Object[] {p[0], p[0], p[0], p[0], p[1], p[1], p[2], p[1], ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            p[3], p[4], "lookup" + p[0]});
        }
        return true;
    }

    /**
     * Every view reads the same table: an e-mail in the path (lookup or filter uri) or a contact id narrows it, the owner's
     * profile has no rows, and the caller's selection and order apply as given.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String where = path.contains("profile") ? "is_user_profile = 1" : "1";
        String arg = null;
        if (path.size() >= 3 && ("lookup".equals(path.get(path.size() - 2)) || "filter".equals(path.get(path.size() - 2)))) {
            where += " AND data1 = ? COLLATE NOCASE";
            arg = uri.getLastPathSegment();
        } else if (path.size() >= 2 && "contacts".equals(path.get(0)) && path.get(1).matches("\\d+")) {
            where += " AND contact_id = ?";
            arg = path.get(1);
        }
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        if (arg != null) {
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = arg;
        }
        if (selection != null) where = "(" + selection + ") AND " + where;
        return db.query("data", projection, where, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
