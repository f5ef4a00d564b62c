/*
 * Mirrors one account's remote folders into the local message store in response to push callbacks.
 * Only the account id is kept, and the account object is looked up again through the application
 * in the callbacks that need it. syncFolder does a date-bounded reconciliation: it advances the
 * sync marker, marks local messages missing on the server as deleted, and hands unseen UIDs to
 * addMessages. The arrival, flag and removal callbacks turn their messages into UID strings and go
 * through addMessages, updateFlags and removeMessages, which index local rows with
 * loadLocalMessages while holding the sync lock from MessagingService. onPushError falls back from
 * push to scheduled polling when the server lacks IDLE support.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.receiver.SyncAlarmReceiver;
import com.brasarex.service.ContactsService;
import com.brasarex.service.MessagingService;
import com.brasarex.service.SleepService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AccountSyncListener implements SyncListener {
    /**
     * The only account state held here; each callback resolves the current account object from
     * this id.
     */
    private long accountId;
    /**
     * Folder names reported active through setPushActive, kept in a synchronized set so concurrent
     * add and remove calls do not corrupt it.
     */
    private Set<String> activeFolders = Collections.synchronizedSet(new HashSet<String>());

    public AccountSyncListener(Account2 account) {
        accountId = account.getTypedId();
    }

    @Override
    public Context getContext() {
        return MMApp.instance;
    }

    @Override
    public void syncFolder(RemoteFolder folder) {

        String folderName = folder.getName();
        if (AppConfig.debug) Log.v("Brasarex", "syncFolder(" + folderName + ")");

        try {
            // Read fresh on every sync, so settings such as the expunge policy and the download
            // size limit are current.
            Account2 account = MMApp.instance.getAccount(accountId);
            FolderDao folderDao = MessagingService.getRepository(FolderDao.class);
            Folder localFolder = folderDao.getFolderByName(accountId, folderName);
            // A folder with no local record is skipped before any remote call is made.
            if (localFolder == null) {
                return;
            }

            long startTime = System.currentTimeMillis();

            // The same cutoff bounds both the remote listing and the local deletion test further
            // down.
            Date syncDate = MessagingService.getSyncDate(account.getSyncMarkerDate(), false);
            if (AppConfig.debug) Log.d("Brasarex", "Syncing messages up to " + new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(syncDate) + " for account: " + account.getEmail() + " and folder: " + localFolder.getName());
            // The marker is set in memory and persisted before any remote work, so it stays
            // advanced even if a RemoteStoreException ends this sync early.
            account.setSyncMarkerDate(syncDate.getTime());

            AccountTable accountTable = MessagingService.getRepository(AccountTable.class);
            accountTable.setSyncMarkerDate(accountId, syncDate.getTime());

            MessageDao messageDao = MessagingService.getRepository(MessageDao.class);

            if (AppConfig.debug) Log.i("Brasarex", "Synchronizing remote folder for push: " + account.getEmail() + ":" + folderName);

            if (AppConfig.debug) Log.v("Brasarex", "SYNC: About to open remote folder " + folder);

            // Expunge on poll if set
            if ("EXPUNGE_ON_POLL".equals(account.getExpungePolicy())) {
                if (AppConfig.debug) Log.d("Brasarex", "SYNC: Expunging folder " + account.getFriendlyName() + ":" + folder.getName());
                // Expunging comes before the UID and count values are read, so those values
                // reflect the folder after the expunge.
                folder.expunge();
            }
            // These values are written to the local folder only after new messages are added. On a
            // RemoteStoreException the folder keeps its old values and the next sync compares
            // against those.
            long uidValidity = folder.getUidValidity();
            long uidNext = folder.getUidNext();
            long highModSeq = folder.getHighestModSeq();
            int remoteMessageCount = folder.getMessageCount();

            if (AppConfig.debug) {
                Log.d("Brasarex", "Local UIDNext: " + localFolder.getUidNext() + ", remote UIDNext: " + uidNext);
                Log.d("Brasarex", "Last Sync message count: " + localFolder.getMessageCount() + ", remote message count: " + remoteMessageCount);
            }

            //fix for uid validity change
            // we just delete stuff we already have synced and start sync over
            if (localFolder.getUidValidity() > 0 && localFolder.getUidValidity() != uidValidity) {
                if (AppConfig.debug) Log.v("Brasarex", "SYNC: UID Validity has changed!! Folder:" + folder.getName());

                // A stored validity of 0 skips this branch, so a folder that has never been synced
                // is not cleared. Otherwise every local message is queued for contact processing
                // and then marked deleted, since its UID no longer identifies the same server
                // message.
                List<MailMessage> msgs = messageDao.listByFolder(account.getTypedId(), localFolder.getTypedId());
                for (MailMessage m: msgs) {
                    ContactsService.queueMessageContact(m);
                }
                messageDao.markEachDeleted(msgs);
            }

            // fetch remote messages since sync date
            RemoteMessage[] remoteMessages = folder.listMessagesSince(syncDate, null);

            // fetch flags, with the debug listener only in debug builds
            ItemChangeListener listener = null;
            // The listener stays null outside debug builds, and the flag fetch still runs.
            if (AppConfig.debug) {
                Log.d("Brasarex", "SYNC: Fetching flags for messages from folder " + folder.getName());
                listener = MessagingService.getDebugListener();
            }
            FetchProfile flagsProfile = new FetchProfile();
            flagsProfile.add(FetchItem.FLAGS);
            // One call fetches flags for every listed message, before any of them is compared with
            // the local copy.
            folder.fetch(remoteMessages, flagsProfile, listener);

            // build hashmap of all remote messages indexed by uid
            LongKeyMap<RemoteMessage> remoteMessageMap = new LongKeyMap<>();
            for (RemoteMessage remoteMessage : remoteMessages) {
              // UIDs are parsed as long. A non-numeric UID throws NumberFormatException, which the
              // RemoteStoreException handler does not catch.
              remoteMessageMap.put(Long.parseLong(remoteMessage.getUid()), remoteMessage);
              // Each listed remote message also updates the folder's push state.
              MessagingService.updatePushState(localFolder, remoteMessage);
            }

            // build a hashmap of all local mails indexed by uid (and delete if needed)
            LongKeyMap<MailMessage> localMessageMap = new LongKeyMap<>();
            List<MailMessage> deletedMessages = new ArrayList<>();

            List<MailMessage> localMessages = messageDao.listFolderDistinct(account.getTypedId(), localFolder.getTypedId());
            for (MailMessage localMsg : localMessages) {
                // Lookup is by numeric UID, so local and remote UIDs must parse to the same long.
                RemoteMessage remoteMsg = remoteMessageMap.get(localMsg.getUid());

                // if it's not on remote, lies within the synced date range, and not still pending save... then it was deleted on remote
                if (remoteMsg == null && localMsg.getInternalDate() > syncDate.getTime() 
                    && localMsg.getSyncPendingSendStatus() == 0 && !localMsg.isSyncPendingSave() && !localMsg.isLocalDraft()) {
                    //add to list of deleted messages on next pass
                    deletedMessages.add(messageDao.findById(localMsg.getTypedId()));
                } else {
                    // Kept messages are those still on the server, dated at or before the cutoff,
                    // waiting to be sent or saved, or local drafts. For example, with a cutoff of
                    // 1000, a message dated 900 that is absent remotely is kept, while one dated
                    // 1200 with no pending state is deleted.
                    localMessageMap.put(localMsg.getUid(), localMsg);
                }
            }

            // we have a list of deleted messages, loop through and delete locally
            for(MailMessage deletedMessage: deletedMessages) {
                // Each message is reloaded by id before it is collected, then queued for contact
                // processing before it is marked deleted.
                ContactsService.queueMessageContact(deletedMessage);
                messageDao.markDeleted(deletedMessage);
            }

            List<String> toBeFetched = new ArrayList<>();

            // populate list of remote uids that are not present locally
            for (RemoteMessage remoteMessage : remoteMessages) {
                // Every remote UID without a kept local entry is fetched. Locally deleted or
                // pending messages still count as present here, so they are not fetched again.
                MailMessage localMessage = localMessageMap.get(Long.parseLong(remoteMessage.getUid()));
                if (localMessage == null) {
                    toBeFetched.add(remoteMessage.getUid());
                }
            }

            // addMessages does its own folder lookup and takes the sync lock; an empty list skips
            // it entirely.
            if (!toBeFetched.isEmpty()) {
                if (AppConfig.debug) Log.d("Brasarex", "Got " + toBeFetched.size() + " new messages on folder sync.");
                addMessages(account, folder, toBeFetched.toArray(new String[toBeFetched.size()]));
            }

            // save updated values
            localFolder.setUidNext(uidNext);
            localFolder.setUidValidity(uidValidity);
            localFolder.setHighestModSeq(highModSeq);
            localFolder.setMessageCount(remoteMessageCount);
            // addMessages catches all of its own exceptions, so these values are persisted even
            // when adding messages fails.
            folderDao.update(localFolder);
            
            Log.i("Brasarex", "Total Messages synced from all folders: " + 0L);

            if (AppConfig.debug) {
                long fulltime = System.currentTimeMillis() - startTime;
                Log.v("Brasarex", "Total time to sync folder " + folderName + " for account: " + account.getEmail() + " : " + fulltime + "ms");
            }
        } catch (RemoteStoreException e) {
            // The exception is only printed. Because the folder values are not saved, the next
            // sync compares against the old ones, while the sync marker has already moved.
            e.printStackTrace();
        }
    }

    /**
     * Pushed arrivals bypass the date-bounded reconciliation and go straight to addMessages with
     * the messages' UIDs.
     */
    @Override
    public void onMessagesArrived(RemoteFolder folder, List<RemoteMessage> messages) {
        if (AppConfig.debug) {
            Log.v("Brasarex", messages.size() + " messages arrived for account: " + accountId + " in folder: " + folder.getName());
        }

        Account2 account = MMApp.instance.getAccount(accountId);
        addMessages(account, folder, toUids(messages));
    }

    /**
     * Flag changes go to updateFlags, which can also store a message that is not yet held locally.
     */
    @Override
    public void onFlagsChanged(RemoteFolder folder, List<RemoteMessage> messages) {
        if (AppConfig.debug) {
            Log.v("Brasarex", messages.size() + " message flags changed for account: " + accountId + " in folder: " + folder.getName());
        }

        Account2 account = MMApp.instance.getAccount(accountId);
        updateFlags(account, folder, toUids(messages));
    }

    /**
     * Removals are handled from the UIDs alone in removeMessages, without another server call.
     */
    @Override
    public void onMessagesRemoved(RemoteFolder folder, List<RemoteMessage> messages) {
        if (AppConfig.debug) {
            Log.v("Brasarex", messages.size() + " messages removed for account: " + accountId + " in folder: " + folder.getName());
        }

        Account2 account = MMApp.instance.getAccount(accountId);
        removeMessages(account, folder, toUids(messages));
    }

    /**
     * Returns the stored UIDNext as text, for example "uidNext=4521", or null when the folder is
     * not known locally.
     */
    @Override
    public String getPushState(String folderName) {
        FolderDao folderDao = MessagingService.getRepository(FolderDao.class);
        Folder localFolder = folderDao.getFolderByName(accountId, folderName);
        if (localFolder != null) {
            return "uidNext=" + localFolder.getUidNext();
        }
        return null;
    }

    /**
     * The fallback is triggered only when the folder name argument starts with the IDLE message
     * text; any other error is only logged.
     */
    @Override
    public void onPushError(String folderName, Exception e) {
        Log.e("Brasarex", "Push error for account: " + accountId + ", " + folderName, e);

        Account2 account = MMApp.instance.getAccount(accountId);

        if (!TextUtils.isEmpty(folderName) && folderName.startsWith("IMAP server is not IDLE capable")) {
            // Locking on the account and checking isPushEnabled means repeated error reports
            // disable push and schedule a poll only once.
            synchronized(account) {
                if (account.isPushEnabled()) {
                    account.setPushEnabled(false);
                    if (AppConfig.debug) {
                        Log.d("Brasarex", "Account: " + accountId + " is not idle capable. Disabling push and enabling poll.");
                        MessagingService.logPush("Scheduling poll alarm for account: " + account.getEmail() + " at " + account.getAutomaticCheckIntervalMinutes() + " minutes.");
                    }

                    // Schedule poll now
                    long interval = account.getAutomaticCheckIntervalMinutes() * 60 * 1000;
                    // The first poll falls one check interval from now; for example, 15 minutes
                    // gives 15 * 60 * 1000 = 900000 ms.
                    long startTime = System.currentTimeMillis() + interval;
                    SyncAlarmReceiver.scheduleSync(startTime, accountId);

                    // stop push
                    PushConnection pushConnection = MMApp.getSessionMap().get(accountId);
                    // The session map is keyed by account id; closing the connection and removing
                    // its entry ends push for this account.
                    if (pushConnection != null) {
                        pushConnection.close();
                        MMApp.getSessionMap().remove(accountId);
                    }

                    AccountTable accountDao = MessagingService.getRepository(AccountTable.class);
                    // Persists the disabled push flag so the poll fallback is stored with the
                    // account.
                    accountDao.update(account);
                }
            }
        }

    }

    /**
     * Duplicate activations and removals of unknown names have no effect, because a set is used.
     */
    @Override
    public void setPushActive(String folderName, boolean active) {
        if (AppConfig.debug) {
            Log.v("Brasarex", "Setting push " + (active ? "active" : "inactive") + " for account: " + accountId + " in folder: " + folderName);
        }

        if (active) {
            activeFolders.add(folderName);
        } else {
            activeFolders.remove(folderName);
        }
    }

    /**
     * Delegates to SleepService with the application context, the requested time and the callback,
     * plus a fixed value of 60000L.
     */
    @Override
    public void scheduleSleep(AsyncResult callback, long timeToSleep) {
        SleepService.schedule(MMApp.instance, timeToSleep, callback, 60000L);
    }

    /**
     * Create messages from the given RemoteMessages, bulk download the message structures and save all for later download
     * @param account
     * @param remoteFolder
     * @param uids
     */
    private void addMessages(Account2 account, RemoteFolder remoteFolder, String[] uids) {
        // The outer catch takes any exception, so push callbacks that reach this method never see
        // one.
        try {
            long startTime = System.currentTimeMillis();

            FolderDao folderDao = MessagingService.getRepository(FolderDao.class);
            Folder localFolder = folderDao.getFolderByName(accountId, remoteFolder.getName());
            if (localFolder == null) {
                Log.w("Brasarex", "Local folder: " + remoteFolder.getName() + " not found!");
                return;
            }

            try {
                // Bulk download all the overviews
                ItemChangeListener listener = MessagingService.getDebugListener();

                // Messages are fetched by UID, then their flags are fetched in a second call
                // before the size and sender checks read them.
                RemoteMessage[] remoteMessages = remoteFolder.fetchUids(uids, listener);
                MessagingService.fetchFlags(remoteFolder, Arrays.asList(remoteMessages));

                List<RemoteMessage> fetchSmall = new ArrayList<RemoteMessage>();
                List<RemoteMessage> fetchLarge = new ArrayList<RemoteMessage>();

                for (RemoteMessage remoteMessage : remoteMessages) {
                    MessagingService.updatePushState(localFolder, remoteMessage);
                    // A UID that MessageDao reports as cached is skipped without further checks.
                    if (MessageDao.isUidCached(localFolder.getTypedId(), Long.parseLong(remoteMessage.getUid()))) {
                        //if already cached then process the next message
                        continue;
                    }
                    // Messages with size 0 or no sender are skipped, and so is any message whose
                    // size or sender cannot be read.
                    try {
                        // check if message is empty - if yes, skip (for now!)
                        if (remoteMessage.getSize() == 0 || remoteMessage.getFrom() == null || remoteMessage.getFrom().length == 0) {
                            if (AppConfig.debug) Log.d("Brasarex", "Skipping message with no from address: " + remoteMessage.getUid());
                            continue;
                        }
                    } catch(Exception e) {
                        continue;
                    }


                    // Strictly greater than the limit counts as large. For example, with a limit
                    // of 100000, a 250000-byte message is large and a 100000-byte message is
                    // small.
                    if (remoteMessage.getSize() > account.getMaximumAutoDownloadMessageSize()) {
                        fetchLarge.add(remoteMessage);
                    } else {
                        fetchSmall.add(remoteMessage);
                    }
                }

                // Downloads and stores run under the lock shared with updateFlags and
                // removeMessages, so the local map stays valid while rows are written.
                synchronized (MessagingService.getSyncLock()) {
                    // add local messages to a map - saves itterating collections directly checking if there's a match
                    LongKeyMap<MailMessage> messagesMap = loadLocalMessages(localFolder, uids);

                    // Small messages are fetched with fetchLargeMessages and stored with the last
                    // argument true, in line with the note that attachments are fetched.
                    if (!fetchSmall.isEmpty()) {
                        MessagingService.fetchLargeMessages(remoteFolder, localFolder.getName(), fetchSmall, account.getMaximumAutoDownloadMessageSize());
                        for (RemoteMessage remoteMessage : fetchSmall) {
                            MailMessage localMessage = messagesMap.get(Long.parseLong(remoteMessage.getUid()));
                            // A locally deleted or pending-delete copy is not overwritten by the
                            // pushed message.
                            if (localMessage != null && (localMessage.isDeleted() || localMessage.isSyncPendingDelete())) {
                                //Skip locally deleted messages
                                continue;
                            }
                            //fetch attachments if small
                            MessagingService.storeRemoteMessage(account, localFolder, remoteMessage, localMessage, null, null, false, true);
                        }
                    }

                    // Large messages go through fetchLargeMessagesAll and are stored with the last
                    // argument false.
                    if (!fetchLarge.isEmpty()) {
                        // fetch bodies
                        MessagingService.fetchLargeMessagesAll(remoteFolder, localFolder.getName(), fetchLarge, account.getMaximumAutoDownloadMessageSize());
                        for (RemoteMessage remoteMessage : fetchLarge) {
                            MailMessage localMessage = messagesMap.get(Long.parseLong(remoteMessage.getUid()));
                            if (localMessage != null && (localMessage.isDeleted() || localMessage.isSyncPendingDelete())) {
                                //Skip locally deleted messages
                                continue;
                            }
                            //skip attachments
                            MessagingService.storeRemoteMessage(account, localFolder, remoteMessage, localMessage, null, null, false, false);
                        }
                    }


                }
            } catch (RemoteStoreException e) {
                // A RemoteStoreException is printed here, so the timing log below still runs;
                // other exceptions end in the outer catch.
                e.printStackTrace();
            }

            if (AppConfig.debug) {
                long fulltime = System.currentTimeMillis() - startTime;
                Log.v("Brasarex", "Time to handle " + uids.length + " messages added for account: " + account.getEmail() + " : " + fulltime + "ms");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same lookup, fetch and lock pattern as addMessages, but applies flags to
     * existing rows instead of splitting messages by size.
     */
    private void updateFlags(Account2 account, RemoteFolder remoteFolder, String[] uids) {
        try {
            long startTime = System.currentTimeMillis();

            FolderDao folderDao = MessagingService.getRepository(FolderDao.class);
            Folder localFolder = folderDao.getFolderByName(accountId, remoteFolder.getName());
            if (localFolder == null) {
                Log.w("Brasarex", "Local folder: " + remoteFolder.getName() + " not found!");
                return;
            }

            try {
                // Bulk download all the overviews
                RemoteMessage[] remoteMessages = remoteFolder.fetchUids(uids, MessagingService.getDebugListener());
                MessagingService.fetchFlags(remoteFolder, Arrays.asList(remoteMessages));

                synchronized (MessagingService.getSyncLock()) {
                    // add local messages to a map - saves itterating collections directly checking if there's a match
                    LongKeyMap<MailMessage> messagesMap = loadLocalMessages(localFolder, uids);

                    for (RemoteMessage remoteMessage : remoteMessages) {
                        MessagingService.updatePushState(localFolder, remoteMessage);
                        // Cached UIDs are skipped before the local map is consulted.
                        if (MessageDao.isUidCached(localFolder.getTypedId(), Long.parseLong(remoteMessage.getUid()))) {
                            //if already cached then process the next message
                            continue;
                        }
                        MailMessage localMessage = messagesMap.get(Long.parseLong(remoteMessage.getUid()));
                        if (localMessage == null || localMessage.isDeleted() || localMessage.isSyncPendingDelete()) {
                            //Details are not yet local, or has been deleted locally, so store a copy (resurrection if needed)
                            MessagingService.storeRemoteMessage(account, localFolder, remoteMessage, messagesMap.get(Long.parseLong(remoteMessage.getUid())), null, null, true, false);
                        } else {
                            // Update the local flags
                            boolean updated = MessagingService.applyRemoteFlags(localMessage, remoteMessage);
                            // The row is written only when applyRemoteFlags reports a change, so
                            // unchanged flags cost no database update.
                            if (updated) {
                                MessageDao messageDao = MessagingService.getRepository(MessageDao.class);
                                messageDao.updateMessage(localMessage);
                            }
                        }
                    }
                }

            } catch (RemoteStoreException e) {
                e.printStackTrace();
            }
            if (AppConfig.debug) {
                long fulltime = System.currentTimeMillis() - startTime;
                Log.v("Brasarex", "Time to handle " + uids.length + " message flags changed for account: " + account.getEmail() + " : " + fulltime + "ms");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs no server access; it works from the UIDs alone under the same sync lock.
     */
    public void removeMessages(Account2 account, RemoteFolder remoteFolder, String[] uids) {
        try {
            long startTime = System.currentTimeMillis();

            FolderDao folderDao = MessagingService.getRepository(FolderDao.class);
            Folder localFolder = folderDao.getFolderByName(accountId, remoteFolder.getName());
            if (localFolder == null) {
                Log.w("Brasarex", "Local folder: " + remoteFolder.getName() + " not found!");
                return;
            }

            synchronized (MessagingService.getSyncLock()) {
                // add local messages to a map - saves itterating collections directly checking if there's a match
                LongKeyMap<MailMessage> messagesMap = loadLocalMessages(localFolder, uids);

                for (String uid : uids) {
                    if (MessageDao.isUidCached(localFolder.getTypedId(), Long.parseLong(uid))) {
                        //if already cached then process the next message
                        continue;
                    }
                    MailMessage localMessage = messagesMap.get(Long.parseLong(uid));
                    // UIDs with no local row are ignored, and each match is queued for contact
                    // processing before it is marked deleted.
                    if (localMessage != null) {
                        ContactsService.queueMessageContact(localMessage);

                        //always request a deletion - a local message may have a pending delete that needs to be synced
                        MessageDao messageDao = MessagingService.getRepository(MessageDao.class);
                        messageDao.markDeleted(localMessage);
                    }
                }
            }

            if (AppConfig.debug) {
                long fulltime = System.currentTimeMillis() - startTime;
                Log.v("Brasarex", "Time to handle " + uids.length + " messages removed for account: " + account.getEmail() + " : " + fulltime + "ms");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the list order; an empty list gives an empty array.
     */
    private String[] toUids(List<RemoteMessage> messages) {
        String[] uids = new String[messages.size()];
        int index = 0;
        for (RemoteMessage message : messages) {
            uids[index] = message.getUid();
            index++;
        }
        return uids;
    }

    /**
     * Parses every UID to a long and fetches all matches in one query. A UID with no local row
     * gets no entry, so callers receive null from get, and an unparseable UID throws
     * NumberFormatException.
     */
    private LongKeyMap<MailMessage> loadLocalMessages(Folder localFolder, String[] uids) {
        LongKeyMap<MailMessage> messagesMap = new LongKeyMap<MailMessage>();

        List<Long> longUids = new ArrayList<Long>();
        for (String uid: uids)
            longUids.add(Long.parseLong(uid));

        MessageDao messageDao = MessagingService.getRepository(MessageDao.class);

        //fetch messages currently held in local store
        List<MailMessage> localMessages = messageDao.findByUidsInFolder(longUids, localFolder.getTypedId());

        //index in map
        for (MailMessage message : localMessages) {
            // If the query returns two rows with the same UID, the later one replaces the earlier
            // one.
            messagesMap.put(message.getUid(), message);
        }
        return messagesMap;
    }

}
