/*
 * Persists an account's sending identities in the identity table and loads them back onto the
 * account. The insert, update and delete methods walk the identities already attached to the
 * Account2 object. loadIdentities hands the account the rows stored under its id.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brasarex.MMApp;

import java.util.List;

public class IdentityDao extends BaseDao<Identity> {

    private static final String[] indexSql = {
            "CREATE INDEX IF NOT EXISTS identity_acc_id ON identity (accountId)"
    };

    public IdentityDao(MMApp app) {
        super(app, "mm", "identity", 1, Identity.class);
    }

    @Override
    protected String getCreateSql() {
        return "CREATE TABLE identity("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "accountId INTEGER, "
                + " friendlyName TEXT, "
                + "outgoingName TEXT NOT NULL, "
                + "email TEXT COLLATE NOCASE, "
                + "signature TEXT, "
                + "replyTo TEXT, "
                + " signatureUse INTEGER, "
                + "primaryIdentity INTEGER"
                + ");";
    }

    @Override
    protected void create(SQLiteDatabase db) {
        super.create(db);

        Log.d("Brasarex", "Creating index for table: identity");
        for (String sql : indexSql) {
            db.execSQL(sql);
        }
    }

    public void insertIdentities(Account2 account) {
        for (Identity identity : account.getIdentities()) {
            // Stamping the account id before each write ties the row to the account so
            // loadIdentities later finds it. The update and delete loops do the same.
            identity.setAccountId(account.getTypedId());
            insert(identity);
        }
    }

    public void updateIdentities(Account2 account) {
        for (Identity identity : account.getIdentities()) {
            identity.setAccountId(account.getTypedId());
            save(identity);
        }
    }

    public void deleteIdentities(Account2 account) {
        for (Identity identity : account.getIdentities()) {
            identity.setAccountId(account.getTypedId());
            delete(identity);
        }
    }

    public void loadIdentities(Account2 account) {
        // Filters only by account id, so every identity row of the account is returned.
        List<Identity> dbIdentities = queryFiltered(true, "accountId=?", new String[]{String.valueOf(account.getTypedId())}, null, null, null);
        account.setIdentities(dbIdentities);
    }
}
