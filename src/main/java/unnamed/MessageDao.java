/*
 * Stores mail messages in an SQLite message table and queries them for listing, threading, sync
 * bookkeeping, full-text search and per-sender counts. Before a write, the pack and onUpdate hooks
 * pass the entity to packMessage, which flattens its address, flag, header-key and reference
 * collections into strings. After a read, unpack passes it to unpackMessage, which parses those
 * strings back and marks the message partially loaded when the query fetched a different column
 * set; checkUpdate then refuses to save such a message. A full-text table mirrors the address,
 * subject and body columns through triggers, and searchInIds matches against it. Inserts, updates
 * and deletions notify ContactsService, and deletions also remove related header, attachment,
 * address and thread rows and record the folder and uid in a static cache.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.service.ContactsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Routes the EntityDao hooks for MailMessage to the message-specific packing, update checks,
 * related-row cleanup and ContactsService notifications defined below.
 */
public class MessageDao extends EntityDao<MailMessage> {

    /**
     * In-memory record, per folder id, of the uids of messages deleted through deleteRelated.
     * Entries are only ever added, since nothing in this class removes them. Being static, it is
     * shared by every instance and is not stored in the database; isUidCached reads it.
     */
    private static final LongKeyMap<Set<Long>> folderUidCache = new LongKeyMap<>();

    /**
     * Reduced column set for list queries. unpackMessage marks entities loaded with these eleven
     * columns as partially loaded, so they must be reloaded with findById before they can be
     * updated.
     */
    private static final String[] MESSAGE_LIST_COLUMNS = new String[]{
            "_id", "uid", "messageId", "flagList", "internalDate", "size", "accountId", "folderId",
            "syncPendingSendStatus", "syncPendingSave", "localDraft"
            };

    private static final String[] SYNC_STATE_COLUMNS = new String[]{"_id", "deleted", "syncPendingDelete", "flagList", "senderContactId", "threadId"};

    private static final String[] FULL_COLUMNS = new String[]{
            "_id", "accountId", "answered", "attachmentArchive", "attachmentAudio",
            "attachmentCount", "attachmentExcel", "attachmentImages", "attachmentPdf", "attachmentPowerpoint",
            "attachmentVideo", "attachmentWord", "date", "deleted", "draft", "flagList", "flagged", "folderId",
            "forwarded", "fromList", "headerKeysList", "important", "inReplyTo", "internalDate", "mailer", "messageId",
            "preview", "priority", "localDraft", "read", "receivedDomain", "receivedIp", "referencesList",
            "replyToList", "senderContactId", "sent", "size", "spamFlag", "spamScore", "subject", "syncPendingDelete",
            "syncPendingFlags", "syncPendingMoveToFolder", "syncPendingSave", "syncPendingSendStatus", "threadId",
            "toList", "ccList", "bccList", "toMe", "ccMe", "bccMe", "uid", "replyType"
            };

    /**
     * IF NOT EXISTS lets each statement run again without failing. The (accountId,
     * senderContactId, X, deleted) indices match the filters of countUnread, countFlagged,
     * countUnanswered and countWithAttachments. msg_acc_fol_uid and msg_folder_uid fit findByUid
     * and findByUidsInFolder, and msg_thread_id fits the thread lookups.
     */
    private static final String[] INDEX_STATEMENTS = {
            "CREATE INDEX IF NOT EXISTS msg_empty ON message (deleted)",
            "CREATE INDEX IF NOT EXISTS msg_read ON message (accountId, senderContactId, read, deleted)",
            "CREATE INDEX IF NOT EXISTS msg_flagged ON message (accountId, senderContactId, flagged, deleted)",
            "CREATE INDEX IF NOT EXISTS msg_draft ON message (accountId, senderContactId, draft, deleted)",
            "CREATE INDEX IF NOT EXISTS msg_answered ON message (accountId, senderContactId, answered, deleted)",
            "CREATE INDEX IF NOT EXISTS msg_attachment ON message (accountId, senderContactId, attachmentCount, deleted)",
            "CREATE INDEX IF NOT EXISTS msg_acc_folder_id ON message (accountId, folderId)",
            "CREATE INDEX IF NOT EXISTS msg_acc_fol_uid ON message (accountId, folderId, uid)",
            "CREATE INDEX IF NOT EXISTS msg_message_id ON message (messageId)",
            "CREATE INDEX IF NOT EXISTS msg_folder_uid ON message (folderId, uid)",
            "CREATE INDEX IF NOT EXISTS msg_flag_list ON message (flagList)",
            "CREATE INDEX IF NOT EXISTS msg_thread_id ON message (threadId)"

    };

    /**
     * message_fts is an external-content FTS4 table over message, keyed by a docid equal to the
     * message rowid, which is _id because _id is the INTEGER PRIMARY KEY. External-content tables
     * do not update themselves, so the triggers drop the old entry before each update or delete
     * and add the new row's values after each update or insert. searchInIds depends on this to
     * find current text. The porter tokenizer stems English words, so a search for sending also
     * matches send.
     */
    private static final String[] FTS_STATEMENTS = {
            "CREATE VIRTUAL TABLE message_fts USING fts4 (content='message', fromList, toList, ccList, bccList, subject, textContent, htmlContent, tokenize=porter);"
            ,"CREATE TRIGGER message_bu BEFORE UPDATE ON message BEGIN DELETE FROM message_fts WHERE docid=old.rowid; END;"
            ,"CREATE TRIGGER message_bd BEFORE DELETE ON message BEGIN DELETE FROM message_fts WHERE docid=old.rowid; END;"
            ,"CREATE TRIGGER message_au AFTER UPDATE ON message BEGIN INSERT INTO message_fts(docid, fromList, toList, ccList, bccList, subject, textContent, htmlContent) VALUES(new.rowid, new.fromList, new.toList, new.ccList, new.bccList, new.subject, new.textContent, new.htmlContent); END;"
            ,"CREATE TRIGGER message_ai AFTER INSERT ON message BEGIN INSERT INTO message_fts(docid, fromList, toList, ccList, bccList, subject, textContent, htmlContent) VALUES(new.rowid, new.fromList, new.toList, new.ccList, new.bccList, new.subject, new.textContent, new.htmlContent); END;"
    };


    public MessageDao(MMApp context) {
        super(context, "mm", "message", 1, MailMessage.class);
    }

    @Override
    protected String getCreateSql() {
        // Columns declared without a type (toMe, ccMe, bccMe, important and the attachment-kind
        // columns) keep whatever value is written; the count queries compare them with 1. COLLATE
        // NOCASE makes equality tests and ordering on those text columns ignore ASCII case.
        return "CREATE TABLE message(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " accountId INTEGER," +
                " senderContactId INTEGER, " +
                " headerKeysList TEXT," +
                " flagList TEXT COLLATE NOCASE," +
                " attachmentCount INTEGER, " +
                " folderId INTEGER," +
                " uid INTEGER," +
                " fromList TEXT COLLATE NOCASE," +
                " toList TEXT COLLATE NOCASE," +
                " ccList TEXT COLLATE NOCASE," +
                " bccList TEXT COLLATE NOCASE," +
                " replyToList TEXT COLLATE NOCASE," +
                " inReplyTo TEXT COLLATE NOCASE," +
                " date INTEGER," +
                " internalDate INTEGER," +
                " subject TEXT COLLATE NOCASE," +
                " messageId TEXT," +
                " receivedIp TEXT," +
                " receivedDomain TEXT COLLATE NOCASE," +
                " referencesList TEXT COLLATE NOCASE, " +
                " contentType TEXT COLLATE NOCASE," +
                " contentBoundary TEXT COLLATE NOCASE," +
                " contentTransferEncoding TEXT COLLATE NOCASE," +
                " contentDescription TEXT COLLATE NOCASE," +
                " priority TEXT COLLATE NOCASE," +
                " mailer TEXT COLLATE NOCASE," +
                " spamFlag TEXT COLLATE NOCASE," +
                " spamScore TEXT COLLATE NOCASE," +
                " apparentlyFrom TEXT COLLATE NOCASE," +
                " sent INTEGER," +
                " threadId INTEGER," +
                " size INTEGER," +
                " preview TEXT COLLATE NOCASE," +
                " textContent TEXT COLLATE NOCASE," +
                " htmlContent TEXT COLLATE NOCASE," +
                " deleted INTEGER," +
                " read INTEGER," +
                " flagged INTEGER," +
                " answered INTEGER," +
                " forwarded INTEGER," +
                " draft INTEGER," +
                " parentMessageText TEXT," +
                " parentMessageHtml HTML, " +
                " syncPendingMoveToFolder TEXT," +
                " syncPendingFlags INTEGER," +
                " syncPendingSendStatus INTEGER," +
                " syncPendingDelete INTEGER," +
                " syncPendingSave INTEGER, " +
                " toMe, ccMe, bccMe, important," +
                " localDraft INTEGER, replyType TEXT, parentMessageId INTEGER, " +
                " attachmentWord, attachmentExcel, attachmentPowerpoint, attachmentPdf, " +
                "attachmentImages, attachmentVideo, attachmentAudio, attachmentArchive " +
                ");";
    }

    @Override
    protected void create(SQLiteDatabase database) {
        // The index and trigger statements below refer to the message table and its columns, so
        // they run only after super.create.
        super.create(database);

        // create indices
        Log.d("Brasarex", "Creating index for table: message");
        for(String sql: INDEX_STATEMENTS) {
            database.execSQL(sql);
        }

        // create fts
        Log.d("Brasarex", "Creating fts table for: message");
        // The virtual table comes first in FTS_STATEMENTS, ahead of the triggers that write into
        // it.
        for(String sql: FTS_STATEMENTS) {
            database.execSQL(sql);
        }
    }

    @Override
    protected void unpack(MailMessage entity, String[] columns) {
        unpackMessage((MailMessage)entity, columns);
    }

    /**
     * Rebuilds the typed collections of an entity just read, from the flattened strings that
     * packMessage wrote. An empty address string becomes EmailAddress.EMPTY. An empty flag,
     * header-key or reference string leaves the entity's existing collection untouched.
     * loadedColumns is the column set the query actually fetched.
     */
    protected void unpackMessage(MailMessage entity, String[] loadedColumns) {
        // entity.new creates the inner MessageListFields instance tied to this entity.
        // requireNonNull raises NullPointerException for a null entity before any parsing starts.
        MailMessage.MessageListFields extra = Objects.requireNonNull(entity).new MessageListFields();

        if(!TextUtils.isEmpty(extra.getFromList())) {
            entity.setFrom(EmailAddress.parseList(extra.getFromList()));
        } else {
            entity.setFrom(EmailAddress.EMPTY);
        }
        if(!TextUtils.isEmpty(extra.getToList())) {
            entity.setTo(EmailAddress.parseList(extra.getToList()));
        } else {
            entity.setTo(EmailAddress.EMPTY);
        }
        if(!TextUtils.isEmpty(extra.getCcList())) {
            entity.setCc(EmailAddress.parseList(extra.getCcList()));
        } else {
            entity.setCc(EmailAddress.EMPTY);
        }
        if(!TextUtils.isEmpty(extra.getBccList())) {
            entity.setBcc(EmailAddress.parseList(extra.getBccList()));
        } else {
            entity.setBcc(EmailAddress.EMPTY);
        }
        if(!TextUtils.isEmpty(extra.getReplyToList())) {
            entity.setReplyTo(EmailAddress.parseList(extra.getReplyToList()));
        } else {
            entity.setReplyTo(EmailAddress.EMPTY);
        }
        // Flags are stored as enum names joined by commas, and empty tokens are skipped. A value
        // of ",DELETED", which markAllDeleted produces from an empty flag list, therefore yields
        // just DELETED. MessageFlag.valueOf is case-sensitive and throws IllegalArgumentException
        // on an unknown name, so the stored names must match the constants exactly.
        if(!TextUtils.isEmpty(extra.getFlagList())) {
            Set<MessageFlag> flags = new HashSet<>();
            String[] mff = extra.getFlagList().split(",");
            for(String flag : mff) {
                if(!TextUtils.isEmpty(flag)) {
                    flags.add(MessageFlag.valueOf(flag));
                }
            }
            entity.setFlags(flags);
        }
        // Header keys and references keep every split token, including empty ones between adjacent
        // commas, because String.split drops only trailing empty strings. Both come back
        // uppercased because packMessage uppercased them.
        if(!TextUtils.isEmpty(extra.getHeaderKeysList())) {
            Set<String> hks = new HashSet<>();
            String[] mhk = extra.getHeaderKeysList().split(",");
            for(String hk : mhk) {
                hks.add(hk);
            }
            entity.setHeaderKeys(hks);
        }
        if(!TextUtils.isEmpty(extra.getReferencesList())) {
            List<String> refs = new ArrayList<>();
            String[] mrf = extra.getReferencesList().split(",");
            for(String ref : mrf) {
                refs.add(ref);
            }
            entity.setReferences(refs);
        }

        // Any query with a column count that differs from columns, such as the eleven
        // MESSAGE_LIST_COLUMNS, marks the entity partially loaded, and checkUpdate then rejects
        // it.
        if(loadedColumns.length != columns.length) {
            extra.setPartiallyLoadedFromDb(true);
        }
    }

    @Override
    protected void pack(MailMessage entity) {
        packMessage((MailMessage)entity);
    }

    /**
     * Flattens the entity's collections into string columns before a write. Address lists go
     * through EmailAddress.formatList. Flags, header keys and references are joined with commas by
     * MessageIds.join and uppercased with Locale.US, so the result does not depend on the device
     * locale. A null collection becomes an empty array before joining.
     */
    protected void packMessage(MailMessage entity) {
        MailMessage.MessageListFields extra = Objects.requireNonNull(entity).new MessageListFields();
        extra.setFromList(EmailAddress.formatList(entity.getFrom()));
        extra.setToList(EmailAddress.formatList(entity.getTo()));
        extra.setCcList(EmailAddress.formatList(entity.getCc()));
        extra.setBccList(EmailAddress.formatList(entity.getBcc()));
        extra.setReplyToList(EmailAddress.formatList(entity.getReplyTo()));

        // Set iteration order decides the order within the stored string; unpackMessage rebuilds a
        // set, so that order is lost again on the way back.
        MessageFlag[] mfa = entity.getFlags() == null ? new MessageFlag[0] : entity.getFlags().toArray(new MessageFlag[entity.getFlags().size()]);
        extra.setFlagList(MessageIds.join(mfa, ',').toUpperCase(Locale.US));

        String[] mhk = entity.getHeaderKeys() == null ? new String[0] : entity.getHeaderKeys().toArray(new String[entity.getHeaderKeys().size()]);
        extra.setHeaderKeysList(MessageIds.join(mhk, ',').toUpperCase(Locale.US));

        String[] mrf = entity.getReferences() == null ? new String[0] : entity.getReferences().toArray(new String[entity.getReferences().size()]);
        extra.setReferencesList(MessageIds.join(mrf, ',').toUpperCase(Locale.US));
    }

    @Override
    protected void onDelete(MailMessage entity) {
        deleteRelated((MailMessage)entity);
    }

    @Override
    protected void onUpdate(MailMessage entity) {
        checkUpdate((MailMessage)entity);
    }

    /**
     * Keeps callers that go through the EntityDao insert on the path through insertMessage and its
     * ContactsService notification.
     */
    @Override
    public long insert(MailMessage entity) {
        return insertMessage((MailMessage)entity);
    }

    @Override
    public boolean update(MailMessage entity) {
        return updateMessage((MailMessage)entity);
    }

    /**
     * Runs before a row update. A message read with a reduced column set lacks values for the
     * other columns, so it is refused with IllegalArgumentException. Otherwise the collections are
     * flattened again so the string columns reflect the entity's current state.
     */
    protected void checkUpdate(MailMessage entity) {
        if(entity.isPartiallyLoadedFromDb()) {
            throw new IllegalArgumentException("Cannot update a partially loaded message.");
        }
        if(AppConfig.DEBUG && entity.getSyncPendingSendStatus() > 0) {
            Log.d("Brasarex", "Updating status: "+entity.getSyncPendingSendStatus()+" for message: "+entity.getTypedId());
        }
        packMessage(entity);
    }

    /**
     * When a message is deleted, removes its headers, attachments and address rows by message id.
     * It also removes its thread by account and remote Message-ID when one is set. A message with
     * both a positive folderId and a positive uid is then recorded in folderUidCache, so
     * isUidCached reports it; a message with uid 0 is never recorded.
     */
    protected void deleteRelated(MailMessage entity) {
        if(AppConfig.DEBUG) Log.d("Brasarex", "Deleting message: "+entity.getTypedId()+" and uid: "+entity.getUid());
        MMApp.instance.getService(HeaderDao.class).deleteHeadersForMessage(entity.getTypedId());
        MMApp.instance.getService(AttachmentDao.class).deleteForMessage(entity);
        MMApp.instance.getService(MessageAddressDao.class).deleteAddressesForMessage(entity.getTypedId());

        // thread
        if(!TextUtils.isEmpty(entity.getMessageId())) {
            MMApp.instance.getService(ThreadDao.class).deleteThreadByRemoteMessageId(entity.getAccountId(), entity.getMessageId());
        }

        // track deleted
        if(entity.getFolderId() > 0 && entity.getUid() > 0) {
            // Creates the folder's set on first use; later deletions in the same folder add to
            // that set.
            Set<Long> uids = folderUidCache.get(entity.getFolderId());
            if(uids == null) {
                uids = new HashSet<>();
                folderUidCache.put(entity.getFolderId(), uids);
            }
            uids.add(entity.getUid());
        }
    }

    @Override
    protected String getSortColumn() {
        // Used as the ORDER BY in many of the lookups below, which therefore return rows oldest
        // first.
        return "internalDate";
    }

    /**
     * Returns the stored message for an account, folder and uid, or a new unsaved MailMessage when
     * there is none. When has is given, its id is reloaded instead and the uid arguments are
     * ignored; that path returns whatever findById returns for the id.
     */
    public MailMessage findOrNew(long accountId, long folderId, long uid, MailMessage has) {
        MailMessage entity;
        if(has == null) {
            entity = findByUid(accountId, folderId, uid);
            if(entity == null) {
                entity = new MailMessage();
            }
        } else {
            entity = findById(has.getTypedId());
        }
        return entity;
    }

    public MailMessage findByUid(long accountId, long folderId, long uid) {
        // Distinct query ordered by internalDate, so if several rows share the same account,
        // folder and uid, first takes the oldest from the front of the list.
        List<MailMessage> messages = queryFiltered(true,"accountId=? and folderId=? and uid=?",
                new String[]{String.valueOf(accountId), String.valueOf(folderId), String.valueOf(uid)}, null, null,
                getSortColumn(), null);
        return first(messages);
    }

    public MailMessage findByMessageId(long accountId, String messageId) {
        // messageId is the remote Message-ID string. Copies in different folders all match, and
        // the oldest by internalDate comes first.
        List<MailMessage> messages = queryFiltered(true,"accountId=? and messageId=?",
                new String[]{String.valueOf(accountId), messageId}, null, null,
                getSortColumn(), null);
        return first(messages);
    }

    public List<MailMessage> findByIds(Long[] ids) {
        // Loads only MESSAGE_LIST_COLUMNS, so the results are partially loaded and cannot be
        // passed to update directly.
        return queryByIds(ids, MESSAGE_LIST_COLUMNS);
    }

    public MailMessage findById(long messageId) {
        // Loads with columns, the set unpackMessage compares against, so the result is not marked
        // partially loaded.
        return queryOne(messageId, columns);
    }

    /**
     * Whole messages of a contact's conversation: those the account contact sent, or for another
     * contact every message that names its address.
     */
    public List<MailMessage> queryMessages(long accountId, String email, boolean accountContact) {
        MessageAddressDao addresses = MMApp.instance.getService(MessageAddressDao.class);
        List<Long> ids = accountContact ? addresses.getSenderMessageIds(accountId, email)
                : addresses.getReplyToMessageIds(accountId, email);
        // The sender or reply-to id lists from MessageAddressDao are loaded with the full column
        // set, so these messages can be updated.
        return queryByIds(ids.toArray(new Long[ids.size()]), columns);
    }

    public List<MailMessage> findByIdsInFolder(Long [] ids, long folderId) {
        // Builds one placeholder per id and binds folderId first, to match the placeholder order
        // in the SQL. Example: ids {7, 9} in folder 3 give "folderId=? and _id in (?,?)" with the
        // arguments ["3", "7", "9"].
        String[] question = new String[ids.length];
        Arrays.fill(question, "?");
        String[] selectionArgs = new String[ids.length + 1];
        selectionArgs[0] = String.valueOf(folderId);
        for (int i = 1; i < ids.length+1; i++) {
            selectionArgs[i] = String.valueOf(ids[i-1]);
        }
        return queryCursor(MESSAGE_LIST_COLUMNS, false,
                "folderId=? and "+getIdColumn()+" in ("+TextUtils.join(",", question)+")",
                selectionArgs, null, null, getSortColumn(), null);
    }

    public List<MailMessage> findByUidsInFolder(List<Long> uids, long folderId) {
        // Same argument layout as findByIdsInFolder, but it matches uids and loads columns, so the
        // results are fully loaded.
        String[] question = new String[uids.size()];
        Arrays.fill(question, "?");
        String[] selectionArgs = new String[uids.size() + 1];
        selectionArgs[0] = String.valueOf(folderId);
        for (int i = 1; i < uids.size()+1; i++) {
            selectionArgs[i] = String.valueOf(uids.get(i-1));
        }
        return queryCursor(columns, false,
                "folderId=? and uid in ("+TextUtils.join(",", question)+")",
                selectionArgs, null, null, getSortColumn(), null);
    }

    public List<MailMessage> listFolderDistinct(long accountId, long folderId) {
        // Distinct list-column rows of one folder of an account; the results are partially loaded.
        return queryCursor(MESSAGE_LIST_COLUMNS, true, "accountId=? and folderId=?",
                new String[]{String.valueOf(accountId), String.valueOf(folderId)},
                null, null, getSortColumn(), null);
    }

    public List<MailMessage> listByAccount(long accountId) {
        // Every message of an account, deleted ones included, with list columns only.
        return queryCursor(MESSAGE_LIST_COLUMNS, true, "accountId=?",
                new String[]{String.valueOf(accountId)}, null, null, getSortColumn(), null);
    }

    public List<MailMessage> listByFolder(long accountId, long folderId) {
        return queryWhere("accountId=? and folderId=?",
                new String[]{String.valueOf(accountId), String.valueOf(folderId)});
    }

    /**
     * Returns the _id values of one thread in an account, oldest first by internalDate, as a
     * primitive array. A thread with no rows gives an empty array. The cursor is closed in finally
     * even when reading fails.
     */
    public long [] threadMessageIds(long accountId, long threadId) {
        List<Long> ids = new ArrayList<>();
        String q = "SELECT _id FROM message WHERE accountId=? and threadId=? order by internalDate";
        Cursor rows = database.rawQuery(q, new String[]{String.valueOf(accountId), String.valueOf(threadId)});
        try {
            int sz = rows.getCount();
            if(sz > 0) {
                ids = new ArrayList<>(sz);
                // fill data
                rows.moveToFirst();
                for (int p = 0; p < sz; p++) {
                    ids.add(rows.getLong(0));
                    rows.moveToNext();
                }
            }
        } finally {
            if(rows != null) {
                if(!rows.isClosed()) {
                    rows.close();
                }
            }
        }
        long [] aids = new long[ids.size()];
        int i = 0;
        for (Long id: ids) {
            aids[i] = id;
            i++;
        }
        return aids;
    }


    /**
     * Finds the other messages that share a thread with any of the given ids, newest first,
     * leaving out the given ids themselves. A first distinct query collects the threadIds of the
     * given messages. A second query selects every _id in those threads that is not in the input.
     * If none of the ids exist, the second query is skipped and an empty list is returned.
     */
    public List<Long> findThreadMates(long accountId, List<Long> ids) {
        String [] question = new String[ids.size()];
        Arrays.fill(question, "?");

        List<Long> messageIds = null;

        String[] args = new String[ids.size()];
        for(int i = 0; i < ids.size(); ++i) {
            args[i] = String.valueOf(ids.get(i));
        }

        Cursor cursor = null;
        int sz = 0;
        try {
            cursor = database.query(true, "message", new String[]{"threadId"},

                    "_id in (" + TextUtils.join(",", question) + ")",
                    args, null, null, null, null);
            sz = cursor.getCount();
            if(sz > 0) {
                // args is rebuilt to hold the sz thread ids first and the original ids after them,
                // matching the placeholder order of the second query. Example: ids [5, 6], both in
                // thread 2, give sz 1 and args ["2", "5", "6"] for "threadId in (?) and _id not in
                // (?,?)".
                args = new String[ids.size()+sz];
                // fill thread ids
                cursor.moveToFirst();
                for(int p = 0; p < sz; ++p) {
                    args[p] = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null) {
                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if(sz > 0) {
            // slap both threadId values and messageId values
            for(int i = 0; i < ids.size(); ++i) {
                args[sz+i] = String.valueOf(ids.get(i));
            }

            try {
                String[] question2 = new String[sz];
                Arrays.fill(question2, "?");

                cursor = database.query(true, "message", new String[]{"_id"},
                        "threadId in (" + TextUtils.join(",", question2) + ")" +
                                " and _id not in (" + TextUtils.join(",", question) + ")",
                        args, null, null, "internalDate DESC", null);
                int count = cursor.getCount();
                messageIds = new ArrayList<>(count);
                if(count > 0) {
                    // fill data
                    cursor.moveToFirst();
                    for (int p = 0; p < count; ++p) {
                        messageIds.add(p, cursor.getLong(0));
                        cursor.moveToNext();
                    }
                }
            } finally {
                if(cursor != null) {
                    if(!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
        // Collections.emptyList is immutable, unlike the list built above, so callers must not add
        // to the result.
        return messageIds == null ? Collections.<Long>emptyList() : messageIds;
    }

    /**
     * Finds the messages of the given threads in one folder whose uid is not in uids, with list
     * columns only. Arguments follow placeholder order: accountId, folderId, then the thread ids,
     * then the uids. Example: account 1, folder 2, threads [4] and uids [10, 11] give ["1", "2",
     * "4", "10", "11"].
     */
    public List<MailMessage> findThreadMessagesExcluding(long accountId, long folderId, List<Long> threadIds, List<Long> uids) {
        String [] threadIdsArgs = new String[threadIds.size()];
        Arrays.fill(threadIdsArgs, "?");

        String [] uidList = new String[uids.size()];
        Arrays.fill(uidList, "?");

        // fill in arguments for selection
        String [] selectionArgs = new String[threadIds.size()+uids.size()+2];
        selectionArgs[0] = String.valueOf(accountId);
        selectionArgs[1] = String.valueOf(folderId);

        int selA = 2;
        for(int i = 0; i < threadIds.size(); ++i) {
            selectionArgs[selA+i] = String.valueOf(threadIds.get(i));
        }
        for(int i = 0; i < uids.size(); ++i) {
            selectionArgs[selA+threadIds.size()+i] = String.valueOf(uids.get(i));
        }

        return queryCursor(MessageDao.MESSAGE_LIST_COLUMNS, false, "accountId=? and folderId=? and " +
                "threadId in (" + TextUtils.join(",", threadIdsArgs) + ") and uid not in ("+
                        TextUtils.join(",", uidList)+")", selectionArgs, null, null, getSortColumn(), null);
    }


    /**
     * Writes only the uid column of one row and leaves the entity objects and ContactsService
     * alone; the FTS update triggers still fire. The debug log tells a matching row apart from no
     * row.
     */
    public void updateUid(long messageId, long uid) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        int sz = database.update("message", values, "_id=?", new String[]{String.valueOf(messageId)});
        if(AppConfig.DEBUG) {
            if(sz > 0) {
                Log.d("Brasarex", "Updated uid for "+messageId+" to "+uid);
            } else {
                Log.d("Brasarex", "Update uid failed for: "+messageId);
            }
        }
    }

    /**
     * Returns local drafts of an account that have send status 0 and are not deleted, whose from
     * or to list contains query anywhere, newest first. query is wrapped in % wildcards, so any %
     * or _ inside it also acts as a LIKE wildcard. LIKE ignores ASCII case.
     */
    public List<MailMessage> searchDrafts(long accountId, String query, boolean queryFrom) {
        return queryFiltered(true,
                "accountId = ? and draft=1 and localDraft=1 and syncPendingSendStatus=0 and "+
                        "deleted=0 and (" + (queryFrom ? "fromList" : "toList") +" like ?)",
                new String[]{String.valueOf(accountId), "%" + query + "%"},
                "internalDate DESC",
                null
        );
    }

    /**
     * Returns the ids of an account's drafts, deleted ones included, whose to, cc or bcc list
     * contains message anywhere, oldest first.
     */
    public List<Long> draftIdsMatching(long accountId, long parentId, String message) {
        List<MailMessage> messages =
                queryFiltered(true,
                        "accountId = ? and draft=1 and ("+
                                "toList like ? or ccList like ? or bccList like ?)",
                        new String[]{String.valueOf(accountId), "%"+message+"%", "%"+message+"%", "%"+message+"%"},
                        "internalDate",
                        null
                );
        List<Long> ids = new ArrayList<>();
        for(MailMessage mm : messages) {
            ids.add(mm.getTypedId());
        }
        return ids;
    }

    public List<MailMessage> findPendingFlagSyncs() {
        // The cast types the null argument as String[], since this filter has no placeholders.
        return queryWhere("syncPendingFlags=1", (String[])null);
    }

    public void clearPendingFlags(List<MailMessage> messages) {
        // An empty list would produce "in ()", so the method returns without touching the
        // database.
        if(!messages.isEmpty()) {
            clearSyncFlag(messages, "syncPendingFlags");
        }
    }

    public List<MailMessage> findPendingMoves() {
        // A move is pending while the target column is non-null; clearPendingMove sets it back to
        // NULL.
        return queryWhere("syncPendingMoveToFolder IS NOT NULL", (String[]) null);
    }

    public void clearPendingMove(MailMessage message) {
        if(message != null) {
            clearSyncFlag(Arrays.asList(message), "syncPendingMoveToFolder");
        }
    }

    public List<MailMessage> findPendingSend() {
        // Selects rows whose send status is positive and not 3, 10 or 11. clearPendingSend resets
        // the status to 0, which drops the row from this list.
        return queryWhere("syncPendingSendStatus>0 and syncPendingSendStatus<> 3 and "+
                "syncPendingSendStatus <> 10 and syncPendingSendStatus <> 11", (String[])null);
    }

    public void clearPendingSend(MailMessage message) {
        if(message != null) {
            clearSyncFlag(Arrays.asList(message), "syncPendingSendStatus");
        }
    }

    /**
     * Resets one sync column on the given rows in a single UPDATE. The value written matches how
     * each find method tests its column: NULL for syncPendingMoveToFolder (IS NOT NULL) and 0 for
     * syncPendingSendStatus (>0). Other columns, such as syncPendingFlags (=1), get false, which
     * SQLite stores as 0. Only the rows change; the MailMessage objects keep their old values.
     */
    private void clearSyncFlag(List<MailMessage> messages, String column) {
        String [] question = new String[messages.size()];
        Arrays.fill(question, "?");

        String[] selectionArgs = new String[messages.size()];
        int s = 0;
        for(MailMessage m: messages) {
            selectionArgs[s] = m.getTypedId().toString();
            s++;
        }
        ContentValues values = new ContentValues();
        if("syncPendingMoveToFolder".equals(column)) {
            values.put(column, (String) null);
        } else if("syncPendingSendStatus".equals(column)) {
            values.put(column, 0);
        } else {
            values.put(column, false);
        }
        int sz = database.update("message", values, getIdColumn()+" in ("+
                TextUtils.join(",", question)+")", selectionArgs);
        Log.d("Brasarex", "Cleared: "+sz+" sync flags.");
    }

    public long insertMessage(MailMessage entity) {
        // super.insert runs first, so ContactsService is given the entity's id as it stands after
        // the insert.
        long id = super.insert(entity);
        ContactsService.queueSavedMessage(entity.getTypedId());
        return id;
    }

    public boolean updateMessage(MailMessage entity) {
        boolean re = super.update(entity);
        ContactsService.queueUpdatedMessage(entity.getTypedId());
        return re;
    }

    public void deleteRow(MailMessage message) {
        super.update(message);
    }

    public void updateAll(List<MailMessage> messages) {
        // Each message goes through updateMessage, so each one is written and queued to
        // ContactsService separately.
        for(MailMessage mailMessage: messages) {
            updateMessage(mailMessage);
        }
    }

    public boolean markDeleted(MailMessage entity) {
        // A partially loaded message would be rejected by checkUpdate, so it is first reloaded in
        // full by id. In that case only the reloaded copy is marked deleted, not the caller's
        // object.
        MailMessage mm = entity.isPartiallyLoadedFromDb() ? findById(entity.getTypedId()) : entity;
        mm.setDeleted(true);
        boolean re = super.update(mm);
        // Uses super.update instead of updateMessage, so ContactsService receives
        // queueMessageContact rather than queueUpdatedMessage.
        ContactsService.queueMessageContact(mm);
        return re;
    }

    public void markAllDeleted(List<MailMessage> messages) {
        String [] question = new String[messages.size()];
        Arrays.fill(question, "?");
        // Marks all the messages in one UPDATE: it sets deleted=1 and appends ",DELETED" to
        // flagList. For example, "A" becomes "A,DELETED", and an empty list becomes ",DELETED",
        // which unpackMessage reads as just DELETED. This skips packMessage, checkUpdate and
        // deleteRelated and leaves the in-memory messages unchanged, but the FTS triggers still
        // fire for each row. The arguments must line up with the placeholders, one id per message.
        database.execSQL("update message set deleted=1" +
                ", flagList=flagList||'," + MessageFlag.DELETED.name() + "'"+
                " where _id in ("+TextUtils.join(",", question)+")",
                MessageIds.toIdArgs(messages));

        for(MailMessage mm: messages) {
            ContactsService.queueMessageContact(mm);
        }
    }

    public boolean unmarkDeleted(MailMessage entity) {
        // Reloads partial messages the same way markDeleted does, then queues the message with
        // ContactsService both as saved and as updated.
        MailMessage mm = entity.isPartiallyLoadedFromDb() ? findById(entity.getTypedId()) : entity;
        mm.setDeleted(false);
        boolean re = super.update(mm);
        ContactsService.queueSavedMessage(mm.getTypedId());
        ContactsService.queueUpdatedMessage(mm.getTypedId());
        return re;
    }

    public void markEachDeleted(List<MailMessage> messages) {
        // Per-message alternative to markAllDeleted: each message gets markDeleted's reload, full
        // update and contact queueing instead of one SQL statement.
        for(MailMessage m : messages) {
            markDeleted(m);
        }
    }

    /**
     * Writes the status both to the object and to its single column, without packMessage,
     * checkUpdate or ContactsService, so it also works on partially loaded messages.
     */
    public void setSendStatus(MailMessage message, int status) {
        if(AppConfig.DEBUG) Log.d("Brasarex", "Updating status: "+status+" for message: "+message.getTypedId());
        message.setSyncPendingSendStatus(status);
        ContentValues values = new ContentValues();
        values.put("syncPendingSendStatus", status);
        database.update("message", values, "_id=?", new String[]{String.valueOf(message.getTypedId())});
    }

    /**
     * Same single-column pattern for syncPendingSave; the boolean is stored as 1 or 0.
     */
    public void setSyncPendingSave(MailMessage message, boolean state) {
        message.setSyncPendingSave(state);
        ContentValues values = new ContentValues();
        values.put("syncPendingSave", state);
        database.update("message", values, "_id=?", new String[]{String.valueOf(message.getTypedId())});
    }

    /**
     * Returns which of messageIds have indexed text matching query, in whatever order SQLite
     * yields, since there is no ORDER BY. An empty query or id list returns an empty list without
     * querying. The first argument is the FTS expression from toFtsQuery, and the rest are ids
     * bound to the docid placeholders. docid is the message _id, because the triggers insert
     * new.rowid.
     */
    public List<Long> searchInIds(String query, List<Long> messageIds) {
        if(TextUtils.isEmpty(query) || messageIds == null || messageIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>();
        String[] question = new String[messageIds.size()];
        Arrays.fill(question, "?");

        String [] selectionArgs = new String[messageIds.size()+1];
        selectionArgs[0] = toFtsQuery(query);
        int p = 1;
        for(Long id : messageIds) {
            selectionArgs[p] = String.valueOf(id);
            p++;
        }

        String q = "SELECT docid FROM message_fts WHERE message_fts MATCH ? and docid in ("+
                TextUtils.join(",", question)+")";

        Cursor rows = null;
        try {
            rows = database.rawQuery(q, selectionArgs);
            int sz = rows.getCount();
            if(sz > 0) {
                rows.moveToFirst();
                for (int i = 0; i < sz; i++) {
                    ids.add(rows.getLong(0));
                    rows.moveToNext();
                }
            }
        } finally {
            if(rows != null && !rows.isClosed()) {
                rows.close();
            }
        }

        return ids;
    }

    // turns every word into a prefix match for the fts query
    private String toFtsQuery(String query) {
        String fts = query;
        if(!TextUtils.isEmpty(query)) {
            StringBuilder sb = new StringBuilder();
            // Example: "jo inv" becomes "jo* inv*". FTS4 requires every space-separated term to
            // match, so both prefixes must be found.
            String [] qs = TextUtils.split(query, " ");
            for(String q: qs) {
                sb.append(q).append("*").append(" ");
            }
            fts = sb.toString().trim();
        }
        return fts;
    }

    public long countByAccount(long accountId) {
        // Counts every row of the account, deleted ones included.
        String q = "select count(_id) from message where accountId=?";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId)});
    }

    /**
     * The per-sender counts from here on share one shape: rows of the account from one
     * senderContactId with a given column condition and deleted=0. Each is served by a matching
     * index where INDEX_STATEMENTS has one.
     */
    public long countFlagged(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and senderContactId=? and flagged=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countUnread(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and read=0 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countUnanswered(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and answered=0 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countDraftsTo(long accountId, String to) {
        String q = "select count(_id) from message where accountId=? and " +
                "toList like ? and draft=1 and deleted=0";
        // Prefix match: to + "%" counts drafts whose toList starts with to, unlike
        // draftIdsMatching, which matches anywhere. Deleted drafts are excluded.
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), to+"%"});
    }

    public long countToMe(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and toMe=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countCcMe(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and ccMe=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    /**
     * Tests attachmentCount>0 rather than a flag, so any message with at least one attachment
     * counts.
     */
    public long countWithAttachments(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and attachmentCount>0 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    /**
     * The attachment-kind columns are untyped, so a row counts only when its stored value compares
     * equal to 1.
     */
    public long countAttachmentWord(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and attachmentWord=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countAttachmentExcel(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and attachmentExcel=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countAttachmentPowerpoint(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and attachmentPowerpoint=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countAttachmentPdf(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and attachmentPdf=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countAttachmentImages(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and attachmentImages=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countAttachmentVideo(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and attachmentVideo=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countAttachmentAudio(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and attachmentAudio=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    public long countAttachmentArchive(long accountId, long senderContactId) {
        String q = "select count(_id) from message where accountId=? and " +
                "senderContactId=? and attachmentArchive=1 and deleted=0";
        return DatabaseUtils.longForQuery(database, q, new String[]{String.valueOf(accountId), String.valueOf(senderContactId)});
    }

    /**
     * Reports whether deleteRelated has recorded this folder and uid since the class was loaded;
     * an unknown folder gives false. Example: deleting a message with folderId 3 and uid 42 makes
     * isUidCached(3, 42) true, while isUidCached(3, 43) stays false.
     */
    public static boolean isUidCached(long folderId, long uid) {
        boolean cached = false;
        Set<Long> uids = folderUidCache.get(folderId);
        if (uids != null) {
            cached = uids.contains(uid);
        }
        return cached;
    }
}
