/*
 * Stores each message's header label/value pairs in the header table, looked up and removed by
 * message id. COLLATE NOCASE on label makes label comparisons ignore case.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brasarex.MMApp;

import java.util.List;

public class HeaderDao extends BaseDao<Header> {

    private static final String[] indexSql = {
            "CREATE INDEX IF NOT EXISTS header_msg_id ON header (messageId)",
            "CREATE INDEX IF NOT EXISTS header_label ON header (label)",
            "CREATE INDEX IF NOT EXISTS header_value ON header (value)"
    };

    public HeaderDao(MMApp app) {
        super(app, "mm", "header", 1, Header.class);
    }

    @Override
    protected String getCreateSql() {
        return "CREATE TABLE header("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "messageId INTEGER, "
                + " label TEXT COLLATE NOCASE, "
                + "value TEXT"
                + ");";
    }

    @Override
    protected void create(SQLiteDatabase db) {
        super.create(db);

        Log.d("Brasarex", "Creating index for table: header");
        for (String sql : indexSql) {
            db.execSQL(sql);
        }
    }

    public List<Header> getHeadersByMessageId(long messageId) {
        // Served by the header_msg_id index.
        return queryFiltered(false, "messageId=?", new String[]{String.valueOf(messageId)}, null, null, null);
    }

    public void deleteHeadersForMessage(long messageId) {
        // Loads the message's rows first, then deletes them one at a time through the entity-based
        // delete. A message with no headers does nothing.
        for (Header h : getHeadersByMessageId(messageId)) {
            delete(h);
        }
    }
}
