/*
 * Records each address of a message as its own row, holding the address's role (type), folder,
 * date and whether the message was direct. This lets messages be found by who sent or received
 * them. The get methods query an account and address and collapse the rows to distinct message
 * ids, since one message can match through several rows. deleteAddressesForMessage removes a
 * message's rows.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brasarex.MMApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MessageAddressDao extends BaseDao<MessageRecipient> {

    private static final String[] indexSql = {
            "CREATE INDEX IF NOT EXISTS lma_acct_type_addr ON message_address (accountId, type, address)",
            "CREATE INDEX IF NOT EXISTS lma_acct_type_addr_direct ON message_address (accountId, type, address, directMessage)",
            "CREATE INDEX IF NOT EXISTS lma_acct_fldr_type_addr ON message_address (accountId, folderId, type, address)"
    };

    public MessageAddressDao(MMApp app) {
        super(app, "mm", "message_address", 1, MessageRecipient.class);
    }

    @Override
    protected String getCreateSql() {
        return "CREATE TABLE message_address("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "messageId INTEGER NOT NULL, "
                + " accountId INTEGER NOT NULL, "
                + "folderId INTEGER NOT NULL, "
                + "type TEXT NOT NULL COLLATE NOCASE, "
                + " address TEXT NOT NULL COLLATE NOCASE, "
                + "date INTEGER NOT NULL, "
                + "directMessage INTEGER NOT NULL"
                + ");";
    }

    @Override
    protected void create(SQLiteDatabase db) {
        super.create(db);

        Log.d("Brasarex", "Creating index for table: message_address");
        for (String sql : indexSql) {
            db.execSQL(sql);
        }
    }

    public List<Long> getSenderMessageIds(long accountId, String sender) {
        // A HashSet removes duplicates but keeps no order, and this query has no sort, so the ids
        // come back in no set order.
        Set<Long> messageIds = new HashSet<Long>();
        List<MessageRecipient> dbAddresses = queryFiltered(true, "accountId=? and type=? and address=?", new String[]{String.valueOf(accountId), AddressType.From.name(), sender}, null, null);
        for (MessageRecipient l : dbAddresses) {
            messageIds.add(l.getMessageId());
        }
        return new ArrayList<Long>(messageIds);
    }

    public List<Long> getReplyToMessageIds(long accountId, String contactEmail) {
        // LinkedHashSet keeps the first occurrence of each id in date DESC order, so the newest
        // come first. For example, rows for messages 5, 9 and 5 yield [5, 9].
        Set<Long> messageIds = new LinkedHashSet<Long>();
        // type <> ReplyTo matches every other address role. Both type and address compare without
        // case.
        List<MessageRecipient> dbAddresses = queryFiltered(true, "accountId=? and type <>? and address=?", new String[]{String.valueOf(accountId), AddressType.ReplyTo.name(), contactEmail}, null, null, "date DESC", null);
        for (MessageRecipient l : dbAddresses) {
            messageIds.add(l.getMessageId());
        }
        return new ArrayList<Long>(messageIds);
    }

    public List<Long> getConversationMessageIds(long accountId, String contactEmail) {
        Set<Long> messageIds = new LinkedHashSet<Long>();
        // A message counts when the contact is a direct recipient under any role but From, or when
        // the contact sent it.
        List<MessageRecipient> dbAddresses = queryFiltered(true, "accountId=? and ((type<>? and directMessage=1 and address=?) or (type=? and address=?))", new String[]{String.valueOf(accountId), AddressType.From.name(), contactEmail, AddressType.From.name(), contactEmail}, null, null, "date DESC", null);
        for (MessageRecipient l : dbAddresses) {
            messageIds.add(l.getMessageId());
        }
        return new ArrayList<Long>(messageIds);
    }

    public List<Long> getNonDirectSenderMessageIds(long accountId, String sender) {
        Set<Long> messageIds = new LinkedHashSet<Long>();
        // Like getSenderMessageIds, but only non-direct messages, and ordered newest first.
        List<MessageRecipient> dbAddresses = queryFiltered(true, "accountId=? and type=? and directMessage=0 and address=?", new String[]{String.valueOf(accountId), AddressType.From.name(), sender}, null, null, "date DESC", null);
        for (MessageRecipient l : dbAddresses) {
            messageIds.add(l.getMessageId());
        }
        return new ArrayList<Long>(messageIds);
    }

    public List<Long> getFolderReplyToMessageIds(long accountId, long folderId, String contactEmail) {
        Set<Long> messageIds = new LinkedHashSet<Long>();
        // Same as getReplyToMessageIds limited to one folder, matching the lma_acct_fldr_type_addr
        // index.
        List<MessageRecipient> dbAddresses = queryFiltered(true, "accountId=? and folderId=? and type <>? and address=?", new String[]{String.valueOf(accountId), String.valueOf(folderId), AddressType.ReplyTo.name(), contactEmail}, null, null, "date DESC", null);
        for (MessageRecipient l : dbAddresses) {
            messageIds.add(l.getMessageId());
        }
        return new ArrayList<Long>(messageIds);
    }

    public void deleteAddressesForMessage(long messageId) {
        // Rows are deleted one by one; a message with no rows does nothing.
        for (MessageRecipient messageAddress : queryFiltered(false, "messageId=?", new String[]{String.valueOf(messageId)}, null, null, null)) {
            delete(messageAddress);
        }
    }
}
