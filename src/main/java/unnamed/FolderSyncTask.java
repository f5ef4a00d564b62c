package unnamed;

import android.util.Log;

import com.brasarex.service.ContactsService;
import com.brasarex.service.MessagingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A job to update the message list from a remote server for a particular mail
 * folder.
 * <p>
 * This job compares the sets of {@link MailMessage#getUid() message UIDs} that the local
 * {@link MessageDao local store} and the remote server believe exist in the specified
 * mail folder. Local messages newer than the cutoff date that don't exist on the server
 * are deleted from the local store, and any that exist on the server that the local
 * store doesn't know about are downloaded.
 * </p>
 */
public class FolderSyncTask implements Callable {

    private final Folder folder;
    private final Account2 account;
    private final RemoteStore remoteStore;
    private final MessageDao localStore;
    private final Date cutoffDate;

    final MessagingService service;

    /**
     * Creates a new job to sync the given mail folder.
     *
     * @param controller  Provides some state of this class without this class taking control of
     *                    it.
     * @param folder      The folder to be synced.
     * @param account     The {@link Account2} to which the folder belongs.
     * @param remoteStore The client that can connect to this job's {@link Account2}'s
     *                    server.
     * @param localStore  The local repository of {@link Account2}'s mail contents.
     * @param cutoffDate  The earliest date to start synchronizing.
     */
    public FolderSyncTask(
            final MessagingService controller,
            final Folder folder,
            final Account2 account,
            final RemoteStore remoteStore,
            final MessageDao localStore,
            final Date cutoffDate) {
        this.service = controller;
        this.folder = folder;
        this.account = account;
        this.remoteStore = remoteStore;
        this.localStore = localStore;
        this.cutoffDate = cutoffDate;
    }

    @Override
    public Object call() throws RemoteStoreException {
        return syncFolder();
    }

    /**
     * Synchronizes the remote {@link Folder} with the local folder on the device.
     *
     * @return The number of messages changed locally during the sync, or {@code null} for
     * the outbox and error folders.
     */
    public Long syncFolder() throws RemoteStoreException {

        final long start = System.currentTimeMillis();
        final AtomicLong changedMessages = new AtomicLong(0L);
        final String folderName = folder.getName();

        Log.i("Quillbox", "Syncing folder: " + folderName);

        // The outbox and error folders are skipped before any remote call, and null rather than
        // zero is returned so callers can tell a skipped folder from one with no changes.
        if (folderName.equals(account.getOutboxFolderName()) ||
                folderName.equals(account.getErrorFolderName())) {
            // don't sync our "special" folders
            return null;
        }

        if (AppConfig.debug) {
            Log.i("Quillbox", "Synchronizing remote folder " + account.getEmail() + ":" + folderName);
        }

        final RemoteFolder remoteFolder = remoteStore.getFolder(folderName);

        if (AppConfig.debug) {
            Log.v("Quillbox", "SYNC: About to lock remote folder " + remoteFolder);
        }

        // The monitor of this RemoteFolder instance is held from open to close, so other tasks
        // that lock the same instance, as the push tasks do, cannot interleave their own open and
        // close with this sync.
        synchronized (remoteFolder) {

            try {

                if (AppConfig.debug) {
                    Log.v("Quillbox", "SYNC: About to open remote folder " + remoteFolder);
                }

                // Opened inside the try so the finally below closes the folder even when open
                // itself throws.
                remoteFolder.open(0);

                // Expunge on poll if the account asks for it
                final String expungePolicy = account.getExpungePolicy();
                // The constant goes first so a null policy simply skips the expunge.
                if ("EXPUNGE_ON_POLL".equals(expungePolicy)) {
                    if (AppConfig.debug) {
                        Log.d("Quillbox", "SYNC: Expunging folder " + account.getFriendlyName() + ":" + remoteFolder.getName());
                    }
                    remoteFolder.expunge();
                }

                // Read remote folder info.
                final long remoteUidValidity = remoteFolder.getUidValidity();
                final long remoteUidNext = remoteFolder.getUidNext();
                final long remoteHighestModSeq = remoteFolder.getHighestModSeq();
                // These server values are only written back to the folder at the end, after every
                // local change has succeeded; if anything throws first, the folder keeps its old
                // values and the next run repeats the comparison.
                final int remoteMessageCount = remoteFolder.getMessageCount();

                if (AppConfig.debug) {
                    Log.d("Quillbox", "Local UIDNext: " + folder.getUidNext() + ", remote UIDNext: " + remoteUidNext);
                    Log.d("Quillbox", "Last Sync message count: " + folder.getMessageCount() + ", remote message count: " + remoteMessageCount);
                }

                //Create empty maps for messages to handle still to be fetch, removed and which headers to download
                final List<RemoteMessage> messageHeaderDownloadList = new ArrayList<>();
                final LongKeyMap<RemoteMessage> oldestRemoteMessages = new LongKeyMap<>();
                final LongKeyMap<RemoteMessage> newestRemoteMessages = new LongKeyMap<>();

                //Invalid message set - delete all messages and repopulate with info from the server
                if (folder.getUidValidity() > 0 && folder.getUidValidity() != remoteUidValidity) {
                    if (AppConfig.debug) {
                        Log.v("Quillbox", "SYNC: UID Validity has changed!! Folder:" + remoteFolder.getName());
                    }

                    // A stored UID validity of zero means none was ever recorded, so a first sync
                    // never wipes. When it differs from the server's, local UIDs no longer
                    // identify server messages, so every local message in the folder is marked
                    // deleted, with contacts told first.
                    final List<MailMessage> destroyMessages = localStore.listByFolder(account.getTypedId(), folder.getTypedId());
                    for (final MailMessage message : destroyMessages) {
                        ContactsService.queueMessageContact(message);
                    }
                    localStore.markEachDeleted(destroyMessages);
                }

                // Both queries share the cutoff and size limit and differ only in the boolean; a
                // message returned by both is held once in remoteUids because the map is keyed by
                // UID.
                final RemoteMessage[] oldestRemoteMessagesArray =
                        remoteFolder.getMessagesSince(
                                cutoffDate, account.getMaximumAutoDownloadMessageSize(), true, null);
                final RemoteMessage[] newestRemoteMessagesArray =
                        remoteFolder.getMessagesSince(
                                cutoffDate, account.getMaximumAutoDownloadMessageSize(), false, null);

                // Index the remote messages by UID
                final LongKeyMap<RemoteMessage> remoteUids = new LongKeyMap<>();
                final LongKeyMap<MailMessage> localUIDMap = new LongKeyMap<>();

                for (final RemoteMessage message : oldestRemoteMessagesArray) {
                    // Long.parseLong throws NumberFormatException on a non-numeric UID, which ends
                    // the sync without saving folder state.
                    final long uid = Long.parseLong(message.getUid());
                    remoteUids.put(uid, message);
                }

                for (final RemoteMessage message : newestRemoteMessagesArray) {
                    final long uid = Long.parseLong(message.getUid());
                    remoteUids.put(uid, message);
                }

                // Has this folder been synced before?
                if (folder.getUidNext() != 0) {

                    // A stored UID next of zero means the folder was never synced; the else branch
                    // then treats every remote message as new.
                    final List<MailMessage> messagesToRemove = new ArrayList<>();
                    final List<MailMessage> localUidsList = localStore.listFolderDistinct(account.getTypedId(), folder.getTypedId());

                    //Remove local messages newer than the cutoff that are gone from the server,
                    //unless they have pending local changes or are local drafts
                    for (final MailMessage localMessage : localUidsList) {
                        // A local message is removed only if the server no longer lists it, it is
                        // newer than the cutoff (older ones fall outside both queries, so their
                        // absence proves nothing), it has no pending send or save, and it is not a
                        // local draft. Everything else is kept in localUIDMap so it is not
                        // downloaded again.
                        if (remoteUids.get(localMessage.getUid()) == null && localMessage.getInternalDate() > cutoffDate.getTime() && localMessage.getSyncPendingSendStatus() == 0 && !localMessage.isSyncPendingSave() && !localMessage.isLocalDraft()) {
                            messagesToRemove.add(localStore.findById(localMessage.getTypedId()));
                        } else {
                            localUIDMap.put(localMessage.getUid(), localMessage);
                        }
                    }

                    //Construct Maps to fetch only messages that don't already exists locally
                    for (final RemoteMessage message : oldestRemoteMessagesArray) {
                        if (localUIDMap.get(Long.parseLong(message.getUid())) == null) {
                            messageHeaderDownloadList.add(message);
                            oldestRemoteMessages.put(Long.parseLong(message.getUid()), message);
                        }
                    }

                    for (final RemoteMessage message : newestRemoteMessagesArray) {
                        if (localUIDMap.get(Long.parseLong(message.getUid())) == null) {
                            messageHeaderDownloadList.add(message);
                            newestRemoteMessages.put(Long.parseLong(message.getUid()), message);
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

                        changedMessages.getAndAdd(messagesToRemove.size());
                        messagesToRemove.clear();
                    }
                }
                else {
                    // This is the first time we've synced this folder, so download
                    // all remote messages.
                    for (final RemoteMessage message : oldestRemoteMessagesArray) {
                        messageHeaderDownloadList.add(message);
                        oldestRemoteMessages.put(Long.parseLong(message.getUid()), message);
                    }

                    for (final RemoteMessage message : newestRemoteMessagesArray) {
                        messageHeaderDownloadList.add(message);
                        newestRemoteMessages.put(Long.parseLong(message.getUid()), message);
                    }
                }

                // Counts removals plus every queued download before storing, so a message for
                // which storeRemoteMessage returns null is still counted.
                changedMessages.getAndAdd(messageHeaderDownloadList.size());

                //Fetch the flags of the new messages and store them locally
                if (!messageHeaderDownloadList.isEmpty()) {
                    if (AppConfig.debug) {
                        Log.d("Quillbox", "About to download flags for " + messageHeaderDownloadList.size() + " new messages from folder: " + folderName);
                    }

                    // Flags for all queued messages are fetched in one call before any message is
                    // stored.
                    MessagingService.fetchFlags(remoteFolder, messageHeaderDownloadList);

                    for (final RemoteMessage remoteMessage : messageHeaderDownloadList) {
                        MessagingService.updatePushState(folder, remoteMessage);

                        // Each stored message goes into localUIDMap, so a UID that appears in the
                        // list again is passed its stored copy instead of null.
                        final MailMessage localMessage =
                                MessagingService.storeRemoteMessage(
                                        account, folder, remoteMessage, localUIDMap.get(Long.parseLong(remoteMessage.getUid())), null, null, true, false);

                        if (localMessage != null) {
                            localUIDMap.put(localMessage.getUid(), localMessage);
                        }
                    }
                    messageHeaderDownloadList.clear();
                }

                //Update folder for next time
                folder.setUidNext(remoteUidNext);
                folder.setUidValidity(remoteUidValidity);
                folder.setHighestModSeq(remoteHighestModSeq);
                folder.setMessageCount(remoteMessageCount);

                final FolderDao folderDao =
                        MessagingService.getRepository(FolderDao.class);

                folderDao.update(folder);

                Log.i("Quillbox", "Finished Syncing "+  changedMessages.get() + " messages from folder: " + folderName +" in " + (System.currentTimeMillis() - start) + "ms");

                return changedMessages.get();

            } finally {
                // Runs on every exit, including exceptions, while the monitor is still held.
                remoteFolder.close();
            }
        }
    }
}
