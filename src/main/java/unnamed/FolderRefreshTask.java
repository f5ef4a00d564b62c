package unnamed;

import android.util.Log;

import com.brasarex.service.ContactsService;
import com.brasarex.service.MessagingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A job to update the message list from a remote server for a particular mail
 * folder.
 * <p>
 * This job compares the sets of {@link MailMessage#getUid() message UIDs} that the local
 * {@link MessageDao local store} and the remote server believe exist in the specified
 * mail folder. Local messages newer than the cutoff date that don't exist on the server
 * are deleted from the local store, and the flags of the remote messages are downloaded.
 * </p>
 * <p>
 * After a first pass for the identity's messages, it waits for the other jobs sharing the
 * latch and then syncs the referenced messages.
 * </p>
 */
public class FolderRefreshTask implements Callable {

    final private Folder folder;
    private final Account2 account;
    private final CountDownLatch countDownLatch;
    private final RemoteStore remoteStore;
    private final Set<Long> referencedMessages;
    private final MessageDao localStore;
    private final Date cutoffDate;
    private final ContactSummary identity;
    private final Set<Long> pendingUids;
    /**
     * Accumulates removed and queued messages over both passes; it is read only after the second
     * pass has returned.
     */
    long totalChanged;

    final MessagingService service;

    /**
     * Creates a new job to refresh the given mail folder.
     *
     * @param controller  Provides some state of this class without this class taking control of
     *                    it.
     * @param folder      The folder to be synced.
     * @param account     The {@link Account2} to which the folder belongs.
     * @param remoteStore The client that can connect to this job's {@link Account2}'s
     *                    server.
     * @param localStore  The local repository of {@link Account2}'s mail contents.
     * @param referencedMessages The UIDs of the referenced messages to sync in the second pass.
     */
    public FolderRefreshTask(
            final MessagingService controller,
            final Folder folder,
            final Account2 account,
            final CountDownLatch countDownLatch,
            final RemoteStore remoteStore,
            final Set<Long> referencedMessages,
            final MessageDao localStore,
            final Date cutoffDate,
            final ContactSummary identity,
            final Set<Long> pendingUids) {
        this.service = controller;
        this.folder = folder;
        this.account = account;
        this.countDownLatch = countDownLatch;
        this.remoteStore = remoteStore;
        this.referencedMessages = referencedMessages;
        this.localStore = localStore;
        this.cutoffDate = cutoffDate;
        this.identity = identity;
        this.pendingUids = pendingUids;
        totalChanged = 0L;
    }

    @Override
    public Object call() throws InterruptedException, RemoteStoreException {
        return syncFolder();
    }

    /**
     * Synchronizes the remote {@link Folder} with the local folder on the device.
     *
     * @return The number of messages changed locally during the sync, or {@code null} for
     * the outbox and error folders.
     */
    public Long syncFolder() throws InterruptedException, RemoteStoreException {

        final long start = System.currentTimeMillis();
        final String folderName = folder.getName();

        Log.i("Quillbox", "Syncing folder: " + folderName);

        // The latch is counted down before the early return so tasks waiting on it in their second
        // pass are not held until their timeout.
        if (folderName.equals(account.getOutboxFolderName()) ||
                folderName.equals(account.getErrorFolderName())) {
            // don't sync our "special" folders
            countDownLatch.countDown();
            return null;
        }

        if (AppConfig.debug) {
            Log.i("Quillbox", "Synchronizing remote folder " + account.getEmail() + ":" + folderName);
        }

        boolean latchPending = true;
        try {
        final RemoteFolder remoteFolder = remoteStore.getFolder(folderName);

        if (AppConfig.debug) {
            Log.v("Quillbox", "SYNC: About to lock remote folder " + remoteFolder);
        }

        synchronized (remoteFolder) {

            try {

                if (AppConfig.debug) {
                    Log.v("Quillbox", "SYNC: About to open remote folder " + remoteFolder);
                }

                remoteFolder.open(0);

                // Expunge on poll if the account asks for it
                final String expungePolicy = account.getExpungePolicy();
                if ("EXPUNGE_ON_POLL".equals(expungePolicy)) {
                    if (AppConfig.debug) {
                        Log.d("Quillbox", "SYNC: Expunging folder " + account.getFriendlyName() + ":" + remoteFolder.getName());
                    }
                    remoteFolder.expunge();
                }

                // Runs the first pass; the second pass starts from that pass's finally block, so
                // it also runs under this monitor with the folder still open, including the wait
                // on the latch. The new list collects the first pass's UIDs for the second pass.
                latchPending = false;
                syncMessages(true, remoteFolder, new ArrayList<Long>());

            } finally {
                remoteFolder.close();
            }
        }
        } finally {
            // The first pass counts down itself; this covers failures before it starts.
            if (latchPending) {
                countDownLatch.countDown();
            }
        }

        Log.i("Quillbox", "Finished Syncing "+  totalChanged + " messages from folder: "
            + folder.getName() +" in " + (System.currentTimeMillis() - start) + "ms");

        return totalChanged;
    }

    private void syncMessages(
            boolean firstPass, final RemoteFolder remoteFolder, final List<Long> uids)
            throws InterruptedException, RemoteStoreException {

        final String folderName = remoteFolder.getName();

        // The second pass waits for the other tasks sharing the latch, up to one minute for the
        // drafts folder and three for any other. On timeout it only logs and carries on with
        // whatever referencedMessages holds then.
        if (!firstPass) {
            Log.d("Quillbox",
                    String.format("Waiting on %d other threads to complete.", countDownLatch.getCount()));
            if (!countDownLatch.await(
                    !folderName.equals(account.getDraftsFolderName()) ? 3 : 1, TimeUnit.MINUTES)) {
                Log.w("Quillbox", "Initial sync did not complete for folder: " + folderName);
            }

            Log.i("Quillbox", "Syncing " + referencedMessages.size() +
                    " referenced messages from folder: " + folder.getName());

        }

        try {

            // Read remote folder info.
            final long remoteUidValidity = remoteFolder.getUidValidity();
            final long remoteUidNext = remoteFolder.getUidNext();
            final int remoteMessageCount = remoteFolder.getMessageCount();

            if (AppConfig.debug) {
                Log.d("Quillbox", "Local UIDNext: " + folder.getUidNext() +
                        ", remote UIDNext: " + remoteUidNext);
                Log.d("Quillbox", "Last Sync message count: " + folder.getMessageCount() +
                        ", remote message count: " + remoteMessageCount);
            }

            //Invalid message set - delete all messages and repopulate with info from the server
            if (folder.getUidValidity() > 0 && folder.getUidValidity() != remoteUidValidity) {
                if (AppConfig.debug) {
                    Log.v("Quillbox", "SYNC: UID Validity has changed!! Folder:" + remoteFolder.getName());
                }

                // Same UID validity rule as a plain folder sync: zero means never recorded, a
                // change marks every local message in the folder deleted. The new validity is
                // stored at once, so the second pass and later syncs keep what they store.
                final List<MailMessage> destroyMessages = localStore.listByFolder(account.getTypedId(), folder.getTypedId());
                for (final MailMessage message : destroyMessages) {
                    ContactsService.queueMessageContact(message);
                }
                localStore.markEachDeleted(destroyMessages);
                folder.setUidValidity(remoteUidValidity);
                MessagingService.getRepository(FolderDao.class).update(folder);
            }

            final RemoteMessage[] newestRemoteMessagesArray;

            // The first pass lists only the identity's messages since the cutoff; the second lists
            // the referenced UIDs, passing the first pass's UIDs along. referencedMessages is
            // copied at this call, so later additions to the set are not seen.
            if (firstPass) {
                newestRemoteMessagesArray =
                        remoteFolder.getMessagesSinceForEmail(
                                cutoffDate,
                                account.getMaximumAutoDownloadMessageSize(),
                                true, identity.getEmail(),
                                null);
            }
            else {
                newestRemoteMessagesArray =
                        remoteFolder.getMessagesByUids(
                                new ArrayList<Long>(referencedMessages),
                                account.getMaximumAutoDownloadMessageSize(),
                                true,
                                uids,
                                null);
            }

            final RemoteMessage[] oldestRemoteMessagesArray;

            if (firstPass) {
                oldestRemoteMessagesArray =
                        remoteFolder.getMessagesSinceForEmail(
                                cutoffDate,
                                account.getMaximumAutoDownloadMessageSize(),
                                false, identity.getEmail(),
                                null);
            }
            else {
                oldestRemoteMessagesArray =
                        remoteFolder.getMessagesByUids(
                                new ArrayList<Long>(referencedMessages),
                                account.getMaximumAutoDownloadMessageSize(),
                                false,
                                uids,
                                null);
            }

            final List<RemoteMessage> messageHeaderDownloadList = new ArrayList<>();
            final Set<Long> remoteUids = new HashSet<>();
            final LongKeyMap<MailMessage> localUIDMap = new LongKeyMap<>();

            // Every remote message is queued, not only unknown ones, so flags of known messages
            // are refreshed too. remoteUids is a set, but the queue holds a UID once per array
            // that returned it.
            for (final RemoteMessage message : newestRemoteMessagesArray) {
                final long uid = Long.parseLong(message.getUid());
                remoteUids.add(uid);
                messageHeaderDownloadList.add(message);
                // Only the first pass records UIDs; the second pass receives this same list.
                if (firstPass) {
                    uids.add(uid);
                }
            }

            for (final RemoteMessage message : oldestRemoteMessagesArray) {
                final long uid = Long.parseLong(message.getUid());
                remoteUids.add(uid);
                messageHeaderDownloadList.add(message);
                if (firstPass) {
                    uids.add(uid);
                }
            }

            // The first pass compares against the identity's local messages; the second against
            // findThreadMessagesExcluding, given the pending UIDs and the first pass's UIDs.
            final List<MailMessage> localMessages =
                    firstPass ?
                        MessagingService.findMessages(
                                service,
                                account.getTypedId(),
                                folder.getTypedId(),
                                identity.getEmail(),
                                folderName.equals(account.getDraftsFolderName())) :
                        localStore.findThreadMessagesExcluding(
                                account.getTypedId(),
                                folder.getTypedId(),
                                new ArrayList<Long>(pendingUids),
                                uids);

            // Clear this list off so it doesn't get reused later.
            if (!firstPass) {
                // This is the list created in syncFolder; it is cleared only after the second pass
                // has used it.
                uids.clear();
            }

            final List<MailMessage> messagesToRemove = new ArrayList<>();

            //Remove local messages newer than the cutoff that are gone from the server,
            //unless they have pending local changes or are local drafts
            for (final MailMessage message : localMessages) {
                // Same removal rule as a plain folder sync; messages not removed are kept in
                // localUIDMap for flag updates.
                if (!remoteUids.contains(message.getUid()) &&
                        message.getInternalDate() > cutoffDate.getTime() &&
                        message.getSyncPendingSendStatus() == 0 &&
                        !message.isSyncPendingSave() &&
                        !message.isLocalDraft()) {
                    messagesToRemove.add(localStore.findById(message.getTypedId()));
                } else {
                    localUIDMap.put(message.getUid(), message);
                }
            }

            //Get rid of local messages that no longer exist on server.
            if (!messagesToRemove.isEmpty()) {
                Log.v("Quillbox", "SYNC: Destroying " + messagesToRemove.size()
                        + " local messages from folder: "
                        + folder.getName() + " that are no longer in the remote folder.");

                for (final MailMessage message : messagesToRemove) {
                    ContactsService.queueMessageContact(message);
                }
                localStore.markEachDeleted(messagesToRemove);

                totalChanged += messagesToRemove.size();
                messagesToRemove.clear();
            }

            //Fetch the flags of the remote messages, store new ones and update known ones
            if (!messageHeaderDownloadList.isEmpty()) {
                if (AppConfig.debug) {
                    Log.d("Quillbox", "About to download flags for " +
                            messageHeaderDownloadList.size() + " new messages from folder: " + folderName);
                }

                MessagingService.fetchFlags(remoteFolder, messageHeaderDownloadList);

                for (final RemoteMessage remoteMessage : messageHeaderDownloadList) {
                    MessagingService.updatePushState(folder, remoteMessage);

                    final MailMessage localMailMessage =
                            localUIDMap.get(Long.parseLong(remoteMessage.getUid()));

                    // With no kept local copy the message is stored as new; otherwise only its
                    // flags are applied.
                    if (localMailMessage == null) {
                        MessagingService.storeRemoteMessage(
                                account, folder, remoteMessage, null, null, null, true, false);
                    } else {

                        // When applying the flags reports a change, the message is read again by
                        // its id, the flags are applied to that copy, and the copy is saved.
                        if (MessagingService.applyRemoteFlags(localMailMessage, remoteMessage)) {
                            final MailMessage finalMessages =
                                    localStore.findById(localMailMessage.getTypedId());

                            MessagingService.applyRemoteFlags(finalMessages, remoteMessage);

                            localStore.updateMessage(finalMessages);
                        }


                    }
                }

                // Counts every queued remote message, changed or not.
                totalChanged += messageHeaderDownloadList.size();
                messageHeaderDownloadList.clear();
            }

        } finally {
            // Runs even when the first pass threw, so this task counts down once before its second
            // pass; the second pass does not count down again. An exception from the second pass
            // replaces any from the first.
            if (firstPass) {
                // Count down once, then sync the referenced messages.
                countDownLatch.countDown();

                syncMessages(false, remoteFolder, uids);
            }
        }

    }
}
