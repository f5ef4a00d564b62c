/*
 * Keeps each account's mail folders in the folder table, keyed by account and server name.
 * getFolderByName returns the first row matching a name. Each getOrCreate method settles a special
 * folder's name, looks it up, and inserts a new row only when none exists, returning either the
 * stored folder or the new object.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.brasarex.MMApp;

import java.util.List;

public class FolderDao extends BaseDao<Folder> {

    /**
     * The index is not unique, so duplicate account and name pairs can exist; getFolderByName then
     * returns whichever row comes first.
     */
    private static final String[] indexSql = {
            "CREATE INDEX IF NOT EXISTS folder_acc_name ON folder (accountId, name)"
    };

    public FolderDao(MMApp app) {
        super(app, "mm", "folder", 1, Folder.class);
    }

    @Override
    protected String getCreateSql() {
        return "CREATE TABLE folder("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "accountId INTEGER, "
                + "synced INTEGER, "
                + " name TEXT, "
                + "displayName TEXT, "
                + "uidNext INTEGER, "
                + "uidValidity INTEGER, "
                + " highestModSeq INTEGER, "
                + "permanentFlags TEXT, "
                + "messageCount INTEGER"
                + ");";
    }

    @Override
    protected void create(SQLiteDatabase db) {
        // The table must exist before its index statement runs, hence the base call first.
        super.create(db);

        Log.d("Brasarex", "Creating index for table: folder");
        for (String sql : indexSql) {
            db.execSQL(sql);
        }
    }

    public List<Folder> getAllFolders(long accountId) {
        return queryFiltered(false, "accountId=?", new String[]{String.valueOf(accountId)}, null, null, null);
    }

    public List<Folder> getSyncedFolders(long accountId) {
        return queryFiltered(true, "accountId=? and synced=1", new String[]{String.valueOf(accountId)}, null, null, null);
    }

    public Folder getFolderByName(long accountId, String folderName) {
        // String.valueOf turns a null name into the text "null", so a null name looks up that
        // literal name.
        List<Folder> dbFolders = queryFiltered(false, "accountId=? and name=?", new String[]{String.valueOf(accountId), String.valueOf(folderName)}, null, null, null);
        // Returns null, not an empty value, when nothing matches.
        return !dbFolders.isEmpty() ? dbFolders.get(0) : null;
    }

    public Folder getOrCreateDrafts(long accountId, String folderName) {
        // A blank name or -NONE- in any case falls back to Drafts. For example, "-none-" becomes
        // Drafts, while "INBOX.Drafts" is used as given.
        if (TextUtils.isEmpty(folderName) || "-NONE-".equalsIgnoreCase(folderName)) {
            folderName = "Drafts";
        }
        Folder f = getFolderByName(accountId, folderName);
        if (f == null) {
            f = new Folder();
            f.setAccountId(accountId);
            f.setDisplayName(folderName);
            f.setName(folderName);
            // Only the Drafts variant is created as synced; the Junk, Trash, Sent and Archive
            // variants start unsynced.
            f.setSynced(true);
            insert(f);
        }
        return f;
    }

    public Folder getOrCreateJunk(long accountId, String folderName) {
        // Same lookup-or-insert steps as getOrCreateDrafts, with Junk as the fallback name.
        if (TextUtils.isEmpty(folderName) || "-NONE-".equalsIgnoreCase(folderName)) {
            folderName = "Junk";
        }
        Folder f = getFolderByName(accountId, folderName);
        if (f == null) {
            f = new Folder();
            f.setAccountId(accountId);
            f.setDisplayName(folderName);
            f.setName(folderName);
            f.setSynced(false);
            insert(f);
        }
        return f;
    }

    public Folder getOrCreateTrash(long accountId, String folderName) {
        if (TextUtils.isEmpty(folderName) || "-NONE-".equalsIgnoreCase(folderName)) {
            folderName = "Trash";
        }
        Folder f = getFolderByName(accountId, folderName);
        if (f == null) {
            f = new Folder();
            f.setAccountId(accountId);
            f.setDisplayName(folderName);
            f.setName(folderName);
            f.setSynced(false);
            insert(f);
        }
        return f;
    }

    public Folder getOrCreateSent(long accountId, String folderName) {
        if (TextUtils.isEmpty(folderName) || "-NONE-".equalsIgnoreCase(folderName)) {
            folderName = "Sent";
        }
        Folder f = getFolderByName(accountId, folderName);
        if (f == null) {
            f = new Folder();
            f.setAccountId(accountId);
            f.setDisplayName(folderName);
            f.setName(folderName);
            f.setSynced(false);
            insert(f);
        }
        return f;
    }

    public Folder getOrCreateArchive(long accountId, String folderName) {
        if (TextUtils.isEmpty(folderName) || "-NONE-".equalsIgnoreCase(folderName)) {
            // The fallback is an internal name. The display name is always Archive, even when the
            // caller passes a server folder name.
            folderName = "$MM_ARCHIVE";
        }
        Folder f = getFolderByName(accountId, folderName);
        if (f == null) {
            f = new Folder();
            f.setAccountId(accountId);
            f.setDisplayName("Archive");
            f.setName(folderName);
            f.setSynced(false);
            insert(f);
        }
        return f;
    }
}
