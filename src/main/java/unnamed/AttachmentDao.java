/*
 * Keeps attachment rows in the "attachment" table of the "mm" database, tied to a message by
 * messageId and to a MIME part by partId. Creating the table also builds an index on each of those
 * two columns, which the per-message and per-part lookups filter on. Deleting a message's
 * attachments removes each row and then its cached file on disk.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brasarex.MMApp;

import java.io.File;
import java.util.List;

public class AttachmentDao extends BaseDao<Attachment>
{

    /**
     * Both statements use IF NOT EXISTS, so running them again against an existing index does
     * nothing.
     */
    private static final String[] indexStatements = 
    {
        "CREATE INDEX IF NOT EXISTS att_msg_id ON attachment (messageId)",
        "CREATE INDEX IF NOT EXISTS att_part ON attachment (partId)"
    };

    public AttachmentDao(MMApp app)
    {
        super(app, "mm", "attachment", 1, Attachment.class);
    }

    @Override
    protected String getCreateSql()
    {
        return "CREATE TABLE attachment(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, messageId INTEGER, name TEXT, " +
        " contentType TEXT, contentDisposition TEXT, contentId TEXT, downloading INTEGER, " +
        " size INTEGER, " +
        " partId TEXT, charset TEXT, encoding TEXT, parentAttachmentId INTEGER);";
    }

    @Override
    protected void create(SQLiteDatabase database)
    {
        // The table must exist before the indexes that reference it can be created.
        super.create(database);
        Log.d("Brasarex", "Creating index for table: attachment");
        for (String sql : indexStatements)
        {
            database.execSQL(sql);
        }
    }
    
    public List<Attachment> getAttachmentsForMessage(long messageId)
    {
        // Returns every attachment row of the message, or an empty list when it has none.
        return queryFiltered(false, "messageId=?", new String[] { String.valueOf(messageId) }, null, null, null);
    }
    
    public void deleteForMessage(MailMessage message)
    {
        List<Attachment> attachments = getAttachmentsForMessage(message.getTypedId());
        // Each row is deleted before its cache file, and a failure while finding or removing the
        // file is printed without stopping the loop over the remaining attachments.
        for (Attachment attach : attachments)
        {
            delete(attach);
            try
            {
                File file = MMApp.getAttachmentCacheFile(attach.getTypedId());
                if (file.exists())
                {
                    file.delete();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public Attachment getAttachmentByPart(long messageId, String partId)
    {
        List<Attachment> list = queryFiltered(true, "messageId=? and partId=?",
            new String[] { String.valueOf(messageId), partId }, null, null, null);
        // If several rows share the message and part, only the first returned is used; null means
        // no match.
        return list.isEmpty() ? null : list.get(0);
    }
}
