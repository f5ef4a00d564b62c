/*
 * Background task that works out badge counts for the message drawer of a MessagesActivity and
 * writes them onto the drawer items. The constructor takes a snapshot of the item count, account
 * id and the contact's typed id (threadId) on the creating thread. doInBackground fills one count
 * per drawer position using MessageDao queries. onPostExecute, on the main thread, then sets a
 * badge on every item. Array positions must line up with the order of the activity's drawer items.
 */
package unnamed;

import android.os.AsyncTask;

import com.brasarex.activity.MessagesActivity;

import java.util.Arrays;

public class FolderCountsTask extends AsyncTask<Void, Void, int[]> {

    final MessagesActivity activity;

    final int itemCount;
    final long accountId;
    final long threadId;

    public FolderCountsTask(final MessagesActivity messagesActivity) { 
        activity = messagesActivity;
        itemCount = MessagesActivity.getDrawerItems(messagesActivity).length;
        accountId = MessagesActivity.getContactOf(messagesActivity).getAccountId();
        threadId = MessagesActivity.getContactOf(messagesActivity).getTypedId();
    }

    /**
     * Position 2 counts drafts addressed to the contact's email, read from the activity at run
     * time. Every other query filters by accountId and threadId.
     */
    protected int[] loadCounts(final Void... array) {
        Thread.currentThread().setName("MDCTask");
        final int[] array2 = new int[itemCount];
        Arrays.fill(array2, 0);
        final MessageDao messageDao = activity.getService(MessageDao.class);
        // drawer positions without a case show no count
        for (int i = 0; i < itemCount; ++i) {
            switch (i) {
                case 2: {
                    // Each long count is narrowed to int by the cast.
                    array2[i] = (int)messageDao.countDraftsTo(accountId,  MessagesActivity.getContactOf(activity).getEmail());
                    break;
                }
                case 3: {
                    array2[i] = (int)messageDao.countFlagged(accountId,  threadId);
                    break;
                }
                case 4: {
                    array2[i] = (int)messageDao.countUnread(accountId,  threadId);
                    break;
                }
                case 8: {
                    array2[i] = (int)messageDao.countToMe(accountId, threadId);
                    break;
                }
                case 9: {
                    array2[i] = (int)messageDao.countCcMe(accountId, threadId);
                    break;
                }
                case 12: {
                    array2[i] = (int)messageDao.countWithAttachments(accountId, threadId);
                    break;
                }
                case 13: {
                    array2[i] = (int)messageDao.countAttachmentWord(accountId, threadId);
                    break;
                }
                case 14: {
                    array2[i] = (int)messageDao.countAttachmentExcel(accountId, threadId);
                    break;
                }
                case 15: {
                    array2[i] = (int)messageDao.countAttachmentPowerpoint(accountId, threadId);
                    break;
                }
                case 16: {
                    array2[i] = (int)messageDao.countAttachmentPdf(accountId, threadId);
                    break;
                }
                case 17: {
                    array2[i] = (int)messageDao.countAttachmentImages(accountId, threadId);
                    break;
                }
                case 18: {
                    array2[i] = (int)messageDao.countAttachmentVideo(accountId, threadId);
                    break;
                }
                case 19: {
                    array2[i] = (int)messageDao.countAttachmentAudio(accountId, threadId);
                    break;
                }
                case 20: {
                    array2[i] = (int)messageDao.countAttachmentArchive(accountId, threadId);
                    break;
                }
            }
        }
        return array2;
    }

    /**
     * Every position is rewritten, so a count that drops to 0 clears its old badge. A null result
     * changes nothing.
     */
    protected void showCounts(final int[] array) {
        if (array != null) {
            for (int i = 0; i < itemCount; ++i) {
                // Example: a count of 7 shows the badge "7", while 0 shows an empty badge.
                if (array[i] > 0) {
                    MessagesActivity.getDrawer(activity).updateItem(MessagesActivity.getDrawerItems(activity)[i].withBadge(String.valueOf(array[i])));
                }
                else {
                    MessagesActivity.getDrawer(activity).updateItem(MessagesActivity.getDrawerItems(activity)[i].withBadge(""));
                }
            }
        }
    }

    @Override
    protected void onPostExecute(final int[] o) {
        // Runs on the main thread, where the drawer updates are made.
        this.showCounts(o);
    }

    @Override
    protected int[] doInBackground(final Void... array) {
        // Runs on a worker thread, so the database queries do not block the UI.
        return this.loadCounts(array);
    }
}
