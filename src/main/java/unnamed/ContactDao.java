/*
 * Stores contact summaries per account in the contact table and answers the lookups, ranked lists
 * and counts built on it. create adds the indexes after the base create has run. Nearly every
 * query filters by accountId, and many also drop rows flagged as account contacts or deleted. The
 * single-column setters each write one flag or preference by _id, while updateContact writes only
 * the groups of columns the caller selects. getIdentityAddresses builds the placeholder list that
 * keeps the account's own addresses out of the top-contacted lists.
 */
package unnamed;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.brasarex.MMApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactDao extends BaseDao<ContactSummary> {

    private static final String[] indexSql = {
            "CREATE UNIQUE INDEX IF NOT EXISTS contact_acct_email ON contact (accountId, email)",
            "CREATE INDEX IF NOT EXISTS contact_address_id ON contact (addressBookId)",
            "CREATE INDEX IF NOT EXISTS contact_time ON contact (lastMessageTime DESC)",
            "CREATE INDEX IF NOT EXISTS contact_last_message_id ON contact (lastMessageId DESC)",
            "CREATE INDEX IF NOT EXISTS contact_times_contacted ON contact (timesContacted DESC)",
            "CREATE INDEX IF NOT EXISTS contact_times_contacted_adr ON contact (timesContactedAddressbook DESC)"
    };

    public ContactDao(MMApp app) {
        super(app, "mm", "contact", 1, ContactSummary.class);
    }

    @Override
    protected String getCreateSql() {
        return "CREATE TABLE contact("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "accountId INTEGER, "
                + " addressBookId INTEGER, "
                + "email TEXT NOT NULL COLLATE NOCASE, "
                + "contactPicture BLOB, "
                + "lastMessageId INTEGER, "
                + " lastMessageSize INTEGER, "
                + "lastMessageTime INTEGER, "
                + "lastMessageSubject TEXT, "
                + "lastMessagePreview TEXT, "
                + "contactName TEXT COLLATE NOCASE, "
                + "lastMessageRead INTEGER, "
                + "lastMessageDraft INTEGER, "
                + "lastMessageSent INTEGER, "
                + "lastMessageRecipientCount INTEGER, "
                + " lastMessageFlagged INTEGER, "
                + "flaggedMessageCount INTEGER, "
                + "lastMessageAttachmentCount INTEGER, "
                + "syncMarkerDate INTEGER, "
                + "lastMessageDownloaded INTEGER, "
                + " unreadMessageCount INTEGER, "
                + "showPictures INTEGER, "
                + "timesContacted INTEGER, "
                + "timesContactedAddressbook INTEGER, "
                + "lastMessageNotifiedTime INTEGER, "
                + " unrepliedMessageCount INTEGER, "
                + "draftMessageCount INTEGER, "
                + "attachmentMessageCount INTEGER, "
                + "accountContact INTEGER, "
                + "primaryAccountContact INTEGER, "
                + " muted INTEGER, "
                + "blocked INTEGER, "
                + "favourite INTEGER, "
                + "starred INTEGER, "
                + "archived INTEGER, "
                + "deleted INTEGER, "
                + " theme INTEGER, "
                + "prefNoVibrate INTEGER, "
                + "prefRingtone TEXT, "
                + "prefDefaultView INTEGER"
                + ");";
    }

    @Override
    protected void create(SQLiteDatabase db) {
        // The base call must come first, because each index statement names the contact table and
        // needs it to exist. IF NOT EXISTS lets the statements run again without error.
        super.create(db);

        Log.d("Brasarex", "Creating index for table: contact");
        for (String sql : indexSql) {
            db.execSQL(sql);
        }
    }

    @Override
    protected String getSortColumn() {
        // Newest last message first; the contact_time index is built on the same descending
        // column.
        return "lastMessageTime DESC";
    }

    public ContactSummary getByAccountAndEmail(long accountId, String email) {
        // email is bound as an argument and compared under the column's NOCASE collation, so case
        // is ignored. The unique index allows at most one match, and first takes the head of the
        // list.
        List<ContactSummary> dbResult = queryFiltered(true, "accountId=? and email=?", new String[]{String.valueOf(accountId), email}, null, null, null);
        return first(dbResult);
    }

    public List<ContactSummary> getContactsForAccount(long accountId) {
        // Keeps ordinary contacts and, of the account's own rows, only the primary one. deleted=0
        // is not true for NULL, so rows with NULL in deleted are left out too.
        return queryFiltered(true, "accountId=? and deleted=0 and (accountContact=0 or primaryAccountContact=1)", new String[]{String.valueOf(accountId)}, null, null, null);
    }

    public List<ContactSummary> getAllContactsForAccount(long accountId) {
        // No flag filter here: deleted rows and every account contact row are included.
        return queryFiltered(true, "accountId=?", new String[]{String.valueOf(accountId)}, null, null, null);
    }

    public List<ContactSummary> getTopContacted(long accountId) {
        // identityFilter[0] holds one ? per own address, and identityFilter[1] holds the bound
        // values with accountId first, in the order of the ? marks. Example: identities a@x and
        // b@x give email not in (?,?) with arguments [id, a@x, b@x]. The five most contacted
        // remaining contacts come back.
        String[][] identityFilter = getIdentityAddresses(accountId);
        return queryFiltered(true, "accountId=? and accountContact=0 and deleted=0 and email not in (" + TextUtils.join(",", identityFilter[0]) + ")", identityFilter[1], null, null, "timesContacted DESC", "5");
    }

    public List<ContactSummary> findImportantContacts(long accountId) {
        // Favourite or starred contacts, most contacted first, at most five.
        return queryFiltered(true, "accountId=? and accountContact=0 and deleted=0 and (favourite=1 or starred=1)", new String[]{String.valueOf(accountId)}, null, null, "timesContacted DESC", "5");
    }

    public List<ContactSummary> getTopContactedAddressbook(long accountId) {
        // Same exclusions as getTopContacted, but ranked by timesContactedAddressbook, with
        // addressBookId passed after the arguments, and capped at ten rows.
        String[][] identityFilter = getIdentityAddresses(accountId);
        return queryFiltered(true, "accountId=? and accountContact=0 and deleted=0 and email not in (" + TextUtils.join(",", identityFilter[0]) + ")", identityFilter[1], "addressBookId", null, "timesContactedAddressbook DESC", "10");
    }

    public List<ContactSummary> getContactsByIds(String... ids) {
        // The ids are joined into the IN list as text, not bound, so each must be a numeric id
        // string. For example, ("3","9") yields _id in (3,9), and no ids gives an empty list that
        // matches nothing.
        return queryCursor(columns, false, "_id in (" + TextUtils.join(",", ids) + ")", null, null, null, "lastMessageTime DESC", null);
    }

    public void setContactFlag(long contactId, SenderAction action, boolean state) {
        // MUTE and any action other than BLOCK or ARCHIVE write the muted column.
        String column;
        switch (action) {
            case BLOCK:
                column = "blocked";
                break;
            case ARCHIVE:
                column = "archived";
                break;
            case MUTE:
            default:
                column = "muted";
        }
        // Only the id is bound; the column name and the 0/1 value are spliced into the text.
        // Example: (7, BLOCK, true) runs update contact set blocked=1 where _id=? with "7".
        database.execSQL("update contact set " + column + "=" + (state ? 1 : 0) + " where _id=?", new String[]{String.valueOf(contactId)});
    }

    public void setLastMessageNotifiedTime(long contactId, long time) {
        database.execSQL("update contact set lastMessageNotifiedTime=? where _id=?", new String[]{String.valueOf(time), String.valueOf(contactId)});
    }

    public void setSyncMarkerDate(long contactId, long time) {
        database.execSQL("update contact set syncMarkerDate=? where _id=?", new String[]{String.valueOf(time), String.valueOf(contactId)});
    }

    public void setPrefRingtone(long contactId, String ringtone) {
        // Object[] rather than String[], so the ringtone value is bound as given, including null.
        database.execSQL("update contact set prefRingtone=? where _id=?", new Object[]{ringtone, String.valueOf(contactId)});
    }

    public void setPrefNoVibrate(long contactId, boolean noVibrate) {
        // Booleans are written as literal 1 or 0, the values the flag queries compare against.
        database.execSQL("update contact set prefNoVibrate=" + (noVibrate ? 1 : 0) + " where _id=?", new String[]{String.valueOf(contactId)});
    }

    public void setShowPictures(long contactId, boolean showPictures) {
        database.execSQL("update contact set showPictures=" + (showPictures ? 1 : 0) + " where _id=?", new String[]{String.valueOf(contactId)});
    }

    public void setFavourite(long contactId, boolean favourite) {
        database.execSQL("update contact set favourite=" + (favourite ? 1 : 0) + " where _id=?", new String[]{String.valueOf(contactId)});
    }

    public void setPrefDefaultView(long id, int view) {
        database.execSQL("update contact set prefDefaultView=? where _id=?", new String[]{String.valueOf(view), String.valueOf(id)});
    }

    public void setTheme(long id, int theme, byte[] picture) {
        // Without a picture only theme changes and any stored contactPicture is kept. With a
        // picture, both columns go in one update.
        if (picture == null) {
            database.execSQL("update contact set theme=? where _id=?", new String[]{String.valueOf(theme), String.valueOf(id)});
        } else {
            ContentValues cv = new ContentValues();
            cv.put("theme", theme);
            cv.put("contactPicture", picture);
            database.update("contact", cv, getIdColumn() + " = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Each flag selects a group of columns to copy from contact onto the row matched by
     * getTypedId. A name update also rewrites theme.
     */
    public void updateContact(ContactSummary contact, boolean updateAddressBook, boolean updateContactName, boolean updateTimesContactedAddressbook, boolean updateStarred, boolean updateContactPicture) {
        ContentValues cv = new ContentValues();
        if (updateAddressBook) {
            cv.put("addressBookId", contact.getAddressBookId());
        }
        if (updateContactName) {
            cv.put("contactName", contact.getContactName());
            cv.put("theme", contact.getThemeId());
        }
        if (updateTimesContactedAddressbook) {
            cv.put("timesContactedAddressbook", contact.getTimesContactedAddressbook());
        }
        if (updateStarred) {
            // The Boolean is bound as 1 or 0, which is what the favourite or starred filters test.
            cv.put("starred", contact.isStarred());
        }
        if (updateContactPicture) {
            cv.put("contactPicture", contact.getContactPicture());
        }
        // SQLiteDatabase rejects an update with empty values, so nothing is sent when every flag
        // is false.
        if (cv.size() > 0) {
            database.update("contact", cv, getIdColumn() + " = ?", new String[]{String.valueOf(contact.getTypedId())});
        }
    }

    public long countContacts(long accountId) {
        // Unlike the counts below, this one includes deleted and account contact rows.
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=?", new String[]{String.valueOf(accountId)});
    }

    public long countVisible(long accountId) {
        // Visible means not blocked, not archived, not an account row and not deleted. The other
        // counts keep the last two exclusions and add one condition each.
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=? and blocked=0 and archived=0 and accountContact=0 and deleted=0", new String[]{String.valueOf(accountId)});
    }

    public long countArchived(long accountId) {
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=? and archived=1 and accountContact=0 and deleted=0", new String[]{String.valueOf(accountId)});
    }

    public long countBlocked(long accountId) {
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=? and blocked=1 and accountContact=0 and deleted=0", new String[]{String.valueOf(accountId)});
    }

    public long countMuted(long accountId) {
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=? and muted=1 and accountContact=0 and deleted=0", new String[]{String.valueOf(accountId)});
    }

    public long countFavourite(long accountId) {
        // Uses the same test as findImportantContacts, so it can exceed the five rows that method
        // returns.
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=? and (favourite=1 or starred=1) and accountContact=0 and deleted=0", new String[]{String.valueOf(accountId)});
    }

    public long countUnread(long accountId) {
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=? and unreadMessageCount>0 and accountContact=0 and deleted=0", new String[]{String.valueOf(accountId)});
    }

    public long countDrafts(long accountId) {
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=? and lastMessageDraft=1 and accountContact=0 and deleted=0", new String[]{String.valueOf(accountId)});
    }

    public long countFlagged(long accountId) {
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=? and flaggedMessageCount>0 and accountContact=0 and deleted=0", new String[]{String.valueOf(accountId)});
    }

    public long countWithAttachments(long accountId) {
        return DatabaseUtils.longForQuery(database, "select count(_id) from contact where accountId=? and lastMessageAttachmentCount>0 and accountContact=0 and deleted=0", new String[]{String.valueOf(accountId)});
    }

    // Returns the "?" placeholders for the account's own addresses and the query arguments (account id first).
    private String[][] getIdentityAddresses(long accountId) {
        Account2 account = MMApp.instance.getAccount(accountId);
        String[][] identities;
        // With zero or several identities, each identity email gets a placeholder. With exactly
        // one, the account's own email is used instead. With none, email not in () excludes
        // nothing.
        if (account.getIdentities().size() != 1) {
            List<String> identityAddresses = new ArrayList<String>();
            // accountId goes first so it binds to accountId=?, which is why there is one
            // placeholder fewer than values. For example, three identities give four values and
            // three ? marks.
            identityAddresses.add(String.valueOf(accountId));
            for (Identity identity : account.getIdentities()) {
                identityAddresses.add(identity.getEmail());
            }
            String[] placeHolders = new String[identityAddresses.size() - 1];
            Arrays.fill(placeHolders, "?");
            identities = new String[][]{
                    placeHolders,
                    identityAddresses.toArray(new String[identityAddresses.size()])
            };
        } else {
            identities = new String[][]{
                    new String[]{"?"},
                    new String[]{String.valueOf(accountId), account.getEmail()}
            };
        }
        return identities;
    }

    public void addAccountContact(Account2 account) {
        // The account itself becomes a contact flagged as both account and primary account
        // contact. getContactsForAccount includes it, while the top lists and most counts skip it.
        // A second call for the same account and email hits the unique index.
        ContactSummary accountContact = new ContactSummary(account.getTypedId(), account.getEmail());
        accountContact.setAccountContact(true);
        accountContact.setPrimaryAccountContact(true);
        accountContact.setContactName(account.getOutgoingName());
        insert(accountContact);
    }
}
