/*
 * Maps each remote message id to a thread id per account in the thread table, so messages that
 * share a threadId form one conversation. Rows are looked up by remote message id, by threadIndex
 * or by threadId. Deletion looks the row up first.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brasarex.MMApp;

import java.util.List;

public class ThreadDao extends BaseDao<ThreadMessage> {

    /**
     * The unique index allows at most one row per remote message per account, so a remote id
     * lookup has at most one match.
     */
    private static final String[] indexSql = {
            "CREATE INDEX IF NOT EXISTS thread_acc_id ON thread (accountId)",
            "CREATE INDEX IF NOT EXISTS thread_rem_msg_id ON thread (remoteMessageId)",
            "CREATE UNIQUE INDEX IF NOT EXISTS thread_acc_rem_msg ON thread (accountId, remoteMessageId)",
            "CREATE INDEX IF NOT EXISTS thread_id_acc ON thread (accountId, threadId)",
            "CREATE INDEX IF NOT EXISTS thread_msg_date ON thread (messageDate)",
            "CREATE INDEX IF NOT EXISTS thread_thread_idx ON thread (threadIndex)"
    };

    public ThreadDao(MMApp app) {
        super(app, "mm", "thread", 1, ThreadMessage.class);
    }

    @Override
    protected String getCreateSql() {
        return "CREATE TABLE thread("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "accountId INTEGER NOT NULL, "
                + "threadId INTEGER NOT NULL, "
                + "remoteMessageId TEXT NOT NULL, "
                + "messageDate INTEGER NOT NULL, "
                + "threadIndex TEXT"
                + ");";
    }

    @Override
    protected void create(SQLiteDatabase db) {
        super.create(db);

        Log.d("Brasarex", "Creating index for table: thread");
        for (String sql : indexSql) {
            db.execSQL(sql);
        }
    }

    public ThreadMessage getThreadByRemoteMessageId(long accountId, String remoteMessageId) {
        return first(queryFiltered(true, "accountId=? and remoteMessageId=?", new String[]{String.valueOf(accountId), remoteMessageId}, null, null, null));
    }

    public ThreadMessage getThreadByIndex(long accountId, String threadIndex) {
        // Several rows can share a threadIndex; first takes the head of the returned list.
        return first(queryFiltered(true, "accountId=? and threadIndex=?", new String[]{String.valueOf(accountId), threadIndex}, null, null, "1"));
    }

    public List<ThreadMessage> getThreadsByThreadId(long accountId, long threadId) {
        // Returns every row of the thread within the account, matching the thread_id_acc index.
        return queryFiltered(true, "accountId=? and threadId=?", new String[]{String.valueOf(accountId), String.valueOf(threadId)}, null, null, null);
    }

    public void deleteThreadByRemoteMessageId(long accountId, String remoteMessageId) {
        // An unknown remote id finds no row, and nothing is deleted.
        ThreadMessage threadMessage = getThreadByRemoteMessageId(accountId, remoteMessageId);
        if (threadMessage != null) {
            delete(threadMessage);
        }
    }
}
