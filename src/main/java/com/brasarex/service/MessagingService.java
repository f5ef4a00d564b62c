package com.brasarex.service;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.receiver.SyncAlarmReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.EncoderUtil;

import unnamed.AppConfig;
import unnamed.ItemChangeListener;
import unnamed.AccountTable;
import unnamed.AttachmentDao;
import unnamed.ContactDao;
import unnamed.FolderDao;
import unnamed.HeaderDao;
import unnamed.MessageAddressDao;
import unnamed.MessageDao;
import unnamed.ThreadDao;
import unnamed.BaseDao;
import unnamed.Account2;
import unnamed.Identity;
import unnamed.EmailStyle;
import unnamed.MessageIds;
import unnamed.EmailAddress;
import unnamed.AuthException;
import unnamed.ContentSource;
import unnamed.CertException;
import unnamed.FetchProfile;
import unnamed.FetchItem;
import unnamed.MessageFlag;
import unnamed.RemoteFolder;
import unnamed.FolderAttribute;
import unnamed.RemoteMessage;
import unnamed.RecipientType;
import unnamed.RemoteStoreException;
import unnamed.RemotePart;
import unnamed.PushConnection;
import unnamed.RemoteStore;
import unnamed.MessageSender;
import unnamed.MimePart;
import unnamed.MimeMessage;
import unnamed.MimeMultipart;
import unnamed.MimeTypes;
import unnamed.BodyParts;
import unnamed.TextBody;
import unnamed.Attachment;
import unnamed.ContactSummary;
import unnamed.Folder;
import unnamed.Header;
import unnamed.MailMessage;
import unnamed.ReplyType;
import unnamed.ContentTransferEncoding;
import unnamed.MessageRecipient;
import unnamed.AddressType;
import unnamed.ThreadMessage;
import unnamed.SyncThreadFactory;
import unnamed.SyncTimer;
import unnamed.MessageThreadingTask;
import unnamed.FolderSyncTask;
import unnamed.FolderRefreshTask;
import unnamed.MessageFlagsPushTask;
import unnamed.SingleFlagPushTask;
import unnamed.AccountSyncListener;
import unnamed.FileBodySource;
import unnamed.WakeLockTaskService;
import unnamed.MimeTypeSets;
import unnamed.NetworkUtils;
import unnamed.InternetChecker;
import unnamed.LongKeyMap;

/**
 * The static starters run on the caller's thread and the network work runs in onHandleIntent.
 * Every starter that returns an int builds its intent with createIntent, starts the service and
 * returns the int that createIntent stored in the intent under the wake lock id key, or -1 when
 * none was stored. The second createIntent argument differs per action and is passed through
 * unchanged.
 */
public class MessagingService extends WakeLockTaskService {


    /**
     * Flags tracked on local messages.
     */
    private static final MessageFlag[] flagValues = new MessageFlag[] {
        MessageFlag.ANSWERED,
        MessageFlag.DELETED,
        MessageFlag.DRAFT,
        MessageFlag.FLAGGED,
        MessageFlag.FORWARDED,
        MessageFlag.SEEN,
    };

    /**
     * Flags copied from remote messages onto local messages.
     */
    private static final MessageFlag[] remoteFlagSet = new MessageFlag[] {
        MessageFlag.SEEN,
        MessageFlag.FLAGGED,
        MessageFlag.ANSWERED,
        MessageFlag.FORWARDED,
    };


    /**
     * Non-null only when AppConfig.debug is set at class load. fetchEnvelopes and
     * fetchMessageFlags hand it to the remote fetch calls in debug builds, so anything receiving
     * it must accept null.
     */
    private static final ItemChangeListener debugListener =
            AppConfig.debug ? new SyncTimer() : null;

    /**
     * Class-wide monitor held around remote writes: single and batch flag pushes, trash, archive
     * and junk moves, draft appends and deletes, and the sent-folder stage of sendDraft.
     * moveMessageToFolder, moveMessagesToFolder and deleteContactMessagesRemote take it again
     * themselves, which works because Java monitors are reentrant. Inside it they lock the remote
     * folder objects.
     */
    private static final Object syncLock = new Object();

    /**
     * Core size of the shared worker pool as read from MMApp in onCreate. syncContactFolders puts
     * the pool back to this value after enlarging it for a contact sync.
     */
    private int corePoolSize;

    /**
     * Maximum size of the shared worker pool as read in onCreate. It is restored together with
     * corePoolSize after syncContactFolders.
     */
    private int maxPoolSize;

    /**
     * One thread for all message threading. storeRemoteMessage submits a MessageThreadingTask here
     * for each new message and blocks on its Future, so two messages are never threaded at once,
     * even while several folder tasks store messages in parallel.
     */
    private static ExecutorService messageExecutor = Executors
            .newSingleThreadExecutor(new SyncThreadFactory());

    /**
     * Unbounded queue of local message ids waiting for a body fetch. downloadMessage and
     * fetchMessages offer to it on the caller's thread. The ACTION_FETCH_MESSAGES branch drains
     * all of it into a set, so an id queued twice is fetched once. Ids queued while an account
     * sync runs stay here until a later fetch intent drains them.
     */
    private static final LinkedBlockingQueue<Long> pendingFetchIds = new LinkedBlockingQueue<>();

    /**
     * Accounts with a message sync in progress.
     */
    private static final LongKeyMap<Boolean> accountSyncing = new LongKeyMap<>(1);

    /**
     * Executor handed over by MMApp in onCreate. Folder syncs, contact folder refreshes and
     * per-folder flag pushes are submitted here. syncContactFolders casts it to ThreadPoolExecutor
     * to resize it, so MMApp must supply that type.
     */
    private ExecutorService workerPool;



    /**
     * Returns the static array itself rather than a copy, so a caller that writes into it changes
     * it for every other caller.
     */
    public static MessageFlag[] getFlagValues() {
        return flagValues;
    }

    /**
     * Returns the SyncTimer built at class load, or null in non-debug builds.
     */
    public static ItemChangeListener getDebugListener() {
        return debugListener;
    }

    /**
     * Exposes syncLock so code outside this class can run its remote writes one at a time with the
     * writes made here.
     */
    public static Object getSyncLock() {
        return syncLock;
    }

    /**
     * Copies the pool settings from the application once per service instance. The cast requires
     * the application class to be MMApp; until onCreate runs, the pool field is null and the sizes
     * are zero.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MMApp application = (MMApp) getApplication();
        workerPool = application.getExecutor();
        corePoolSize = application.getCorePoolSize();
        maxPoolSize = application.getMaxPoolSize();
    }

    /**
     * Verifies the connection to the remote store of an account.
     * @param account the account to connect to
     * @throws RemoteStoreException
     */
    public static final void checkIncoming(Account2 account) throws RemoteStoreException {
        // Builds the store for the account and asks it to verify the connection. Any failure
        // reaches the caller as RemoteStoreException, and nothing local is changed.
        RemoteStore remote = RemoteStore.forAccount(account);
        remote.verifyConnection();
    }

    /**
     * Drops the account's store and its connections, so the next use connects with the saved settings.
     */
    public static final void closeIncoming(Account2 account) {
        RemoteStore.resetStore(account);
    }


    /**
     * Cycles the account's outgoing sender: it closes any open connection, opens a new one with
     * the current settings and closes it again, so a bad setting surfaces here as
     * RemoteStoreException from open. If open throws, the final close is not reached.
     */
    public static final void resetStore(Account2 account) throws RemoteStoreException {
        MessageSender sender = MessageSender.forAccount(account);
        sender.close();
        sender.open();
        sender.close();
    }

    /**
     * Synchronizes the local folder list with the folders on the server.
     * @param account the account to sync
     * @throws RemoteStoreException
     */
    public static final void fetchFolders(Account2 account) throws RemoteStoreException {
        // Lists the server folders and hands them to syncFolderList, which inserts local rows for
        // new server folders and deletes local rows whose name is gone from the server. The list
        // it returns is dropped here.
        RemoteStore remoteStore = RemoteStore.forAccount(account);
        List<? extends RemoteFolder> serverFolders = remoteStore.listFolders(true);
        syncFolderList(account, serverFolders);
    }


    /**
     * Synchronously retrieves conversation messages for the given contact
     *
     * @param contactId the local database id of the contact to load messages for
     * @return list of retrieved messages, or null if the contact is not found
     */
    public static final List<MailMessage> getContactMessages(final long contactId) {
        // Returns null when the contact row is missing. Otherwise the messages come from
        // MessageDao.queryMessages, given the contact's account, its email and whether the contact
        // is the account itself.
        ContactDao contactDao = (ContactDao) lookupRepository(ContactDao.class);
        ContactSummary contact = contactDao.findById(contactId);
        if (contact == null) {
            return null;
        }

        MessageDao messageDao = (MessageDao) lookupRepository(MessageDao.class);
        return messageDao.queryMessages(contact.getAccountId(), contact.getEmail(),
                contact.isAccountContact());
    }


    /**
     * Creates a draft message from the specified contact and parent
     * message (if applicable).
     *
     * @param accountId account id of the draft
     * @param contactId contact id of the recipient (for new messages)
     * @param parentId parent message id (if applicable)
     * @param replyType reply type to use (REPLY, REPLY ALL, or FORWARD)
     * @return draft message
     */
    public static final MailMessage createComposeDraft(long accountId, long contactId,
                                                    long parentId, ReplyType replyType) {
        // Builds a draft in memory for a reply, reply-all, forward or new message. Reply and
        // forward need both parentId > 0 and a non-null replyType; every other case, including a
        // parentId without a reply type, takes the new-message branch. prepareDraft then fills
        // account, folder, sender, thread and flags. The draft is stored here only in the
        // forward-with-attachments case; otherwise the caller must pass it to saveDraft, although
        // the thread rows are already inserted.
        MailMessage message;

        // The account must exist, because getIdentities, getAddress and prepareDraft all
        // dereference it.
        Account2 account = MMApp.instance.getAccount(accountId);

        message = new MailMessage();
        message.setLocalDraft(true);
        // The message id is a random uppercase UUID between angle brackets. prepareDraft only
        // creates an id when this one is empty, so the thread rows and the remote copy use this
        // id.
        message.setMessageId("<" + UUID.randomUUID().toString().toUpperCase(Locale.US)
                + "@android.client.example>");

        MailMessage parentMessage = null;
        // Looked up before the parentId check, so with parentId 0 this holds whatever findById
        // returns for 0. The forward-attachment step at the end tests the same variable.
        parentMessage = ((MessageDao)lookupRepository(MessageDao.class)).findById(parentId);


        // With a reply type but no stored parent message, only the reply type is set. Recipients
        // stay null until prepareDraft replaces them with empty arrays, no subject is set and no
        // thread link to the parent is made.
        if (parentId > 0 && replyType != null) {
            message.setReplyType(replyType);
            if (parentMessage != null) {
                // A reply's subject is "Re: " plus the parent subject after
                // MessageIds.cleanSubject; an empty parent subject gives just "Re: ". Forwards
                // follow the same pattern with "Fwd: ".
                if (ReplyType.Reply.equals(replyType) || ReplyType.ReplyAll.equals(replyType)) {
                    // Replying to a message sent from this account reuses its To, Cc and Bcc lists
                    // instead of addressing the account itself.
                    if (parentMessage.isSent()) {
                        message.setTo(parentMessage.getTo());
                        message.setCc(parentMessage.getCc());
                        message.setBcc(parentMessage.getBcc());
                    }
                    else {
                        // Reply-all to a received message. To starts with every Reply-To address,
                        // or with the first From address when there is no Reply-To, followed by
                        // the parent's To recipients minus this account's identities. Cc and Bcc
                        // are filtered the same way. Example: identity A, parent To = A and B
                        // gives To = sender, B.
                        if (ReplyType.ReplyAll.equals(replyType)) {
                            // construct address list
                            List<EmailAddress> addressList = new ArrayList<>();

                            // check the reply-to header for the preferred reply to address
                            if (parentMessage.getReplyTo() != null && parentMessage.getReplyTo().length > 0) {
                                for (EmailAddress replyToAddress : parentMessage.getReplyTo()) {
                                    addressList.add(replyToAddress);
                                }
                            } else {
                                // Uses only the first From address, so it relies on the parent
                                // having at least one, which storeRemoteMessage requires before it
                                // saves a message.
                                addressList.add(parentMessage.getFrom()[0]); // only add the first from address
                            }

                            // Identity addresses are lowercased with the default locale, and the
                            // recipients below are lowercased the same way, so the match ignores
                            // case. Only identities count; the account's own address is excluded
                            // only if it is also listed as an identity.
                            List<String> accountEmails = new ArrayList<>();
                            for (Identity identity : account.getIdentities()) {
                                accountEmails.add(identity.getEmail().toLowerCase(Locale.getDefault()));
                            }

                            // add to recipients other than this account
                            if (parentMessage.getTo() != null && parentMessage.getTo().length > 0) {
                                for (EmailAddress recipient : parentMessage.getTo()) {
                                    if (!accountEmails.contains(recipient.getAddress()
                                            .toLowerCase(Locale.getDefault()))) {
                                        addressList.add(recipient);
                                    }
                                }
                            }
                            // addressList is reused for Cc and Bcc, so it is cleared after each
                            // copy into an array. An empty list yields an empty array, not null.
                            message.setTo(addressList.toArray(new EmailAddress[addressList.size()]));
                            addressList.clear();

                            // add cc recipients other than this account
                            if (parentMessage.getCc() != null && parentMessage.getCc().length > 0) {
                                for (EmailAddress recipient : parentMessage.getCc()) {
                                    if (!accountEmails.contains(recipient.getAddress()
                                            .toLowerCase(Locale.getDefault()))) {
                                        addressList.add(recipient);
                                    }
                                }
                            }
                            message.setCc(addressList.toArray(new EmailAddress[addressList.size()]));
                            addressList.clear();

                            // add bcc recipients other than this account
                            if (parentMessage.getBcc() != null && parentMessage.getBcc().length > 0) {
                                for (EmailAddress recipient : parentMessage.getBcc()) {
                                    if (!accountEmails.contains(recipient.getAddress()
                                            .toLowerCase(Locale.getDefault()))) {
                                        addressList.add(recipient);
                                    }
                                }
                            }
                            message.setBcc(addressList
                                    .toArray(new EmailAddress[addressList.size()]));
                        } else {
                            // Plain reply to a received message goes to one recipient: the first
                            // Reply-To address, or else the first From address. A new EmailAddress
                            // is made from the address string alone, so the display name of the
                            // parent's sender is not carried over.
                            if (parentMessage.getReplyTo() != null
                                    && parentMessage.getReplyTo().length > 0) {
                                message.addTo(new EmailAddress(parentMessage.getReplyTo()[0].getAddress()));
                            } else {
                                message.addTo(new EmailAddress(parentMessage.getFrom()[0].getAddress()));
                            }
                            message.setCc(EmailAddress.EMPTY);
                            message.setBcc(EmailAddress.EMPTY);
                        }
                    }
                    // set the subject
                    message.setSubject("Re: "
                            + (TextUtils.isEmpty(parentMessage.getSubject()) ? ""
                            : MessageIds.cleanSubject(parentMessage.getSubject())));
                } else if (ReplyType.Forward.equals(replyType)) {
                    message.setSubject("Fwd: "
                            + (TextUtils.isEmpty(parentMessage.getSubject()) ? ""
                            : MessageIds.cleanSubject(parentMessage.getSubject())));
                    // Only forwards get the quoted header block and parent body; a reply's quoted
                    // content is not built here. The forward's recipient lists are then emptied
                    // for the user to fill.
                    setQuotedContent(message, parentMessage);
                    // blank email lists
                    message.setTo(EmailAddress.EMPTY);
                    message.setCc(EmailAddress.EMPTY);
                    message.setBcc(EmailAddress.EMPTY);
                }
                // set message ids for threading
                message.setInReplyTo(parentMessage.getMessageId());
                // In-Reply-To, set just above, holds the parent's id, and References are copied
                // unchanged. buildOutgoingMessage later joins References and In-Reply-To into the
                // outgoing References header.
                message.setReferences(parentMessage.getReferences());
                // add to the parent thread id
                message.setThreadId(parentMessage.getThreadId());
                // add a thread entry for the draft in the parent's thread
                ThreadDao threadDao = ((ThreadDao)lookupRepository(ThreadDao.class));
                // A thread row for the draft is inserted now, in the parent's thread. It carries
                // the parent's thread index when the parent's own row has a non-empty one, and
                // null otherwise. prepareDraft later looks the draft up by its message id, finds
                // this row and reuses its thread id instead of starting a new thread.
                ThreadMessage threadMessage = threadDao
                        .getThreadByRemoteMessageId(accountId, parentMessage.getMessageId());
                String contactThreadIndex = null;
                if (threadMessage != null && !TextUtils.isEmpty(
                        threadMessage.getThreadIndex())) {
                    contactThreadIndex = threadMessage.getThreadIndex();
                }
                ThreadMessage replyThread = new ThreadMessage(accountId,
                        parentMessage.getThreadId(), message.getMessageId(),
                        System.currentTimeMillis(), contactThreadIndex);
                threadDao.insert(replyThread);
            }

        } else {
            // building new message
            if (contactId > 0) {
                // New message. A positive contactId that resolves to a contact makes that
                // contact's email the sole To address; a missing contact leaves To empty. The
                // sender contact and the default subject then come from the account owner's
                // contact: its name, or the part of its email before @ when the name is empty,
                // plus today's date in medium format.
                ContactDao contactDao = ((ContactDao)lookupRepository(ContactDao.class));
                ContactSummary contact = contactDao.findById(contactId);
                if (contact != null) {
                    message.setTo(new EmailAddress[] { new EmailAddress(contact.getEmail()) });
                }
            }

            // lookup the contact of the account owner
            ContactSummary userContact = ContactsService.findOrCreateContact(accountId, account.getAddress());
            // set sender id on the message
            message.setSenderContactId(userContact.getTypedId());
            // set default subject
            message.setSubject(MMApp.instance.getString(
                    R.string.message_subject_default,
                    TextUtils.isEmpty(userContact.getContactName()) ? userContact.getEmail().split("@")[0]
                            : userContact.getContactName(),
                    SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
                            .format(new Date(System.currentTimeMillis()))
            ));
        }

        // Fills the account, drafts folder, sender, thread and draft flags. It does not write the
        // message row.
        prepareDraft(account, message);

        // copy the attachments of a forwarded message
        if (ReplyType.Forward.equals(replyType) && parentMessage != null
                && parentMessage.getAttachmentCount() > 0) {
            // Forward of a parent that has attachments. The attachment category flags are copied,
            // the draft is stored so it gets a database id, and each parent attachment row is
            // copied with its message id pointed at the draft. Only rows are copied here;
            // attachAllFiles runs copyParentAttachment for each attachment when the outgoing
            // message is built.
            message.setAttachmentArchive(parentMessage.isAttachmentArchive());
            message.setAttachmentAudio(parentMessage.isAttachmentAudio());
            message.setAttachmentExcel(parentMessage.isAttachmentExcel());
            message.setAttachmentImages(parentMessage.isAttachmentImages());
            message.setAttachmentPdf(parentMessage.isAttachmentPdf());
            message.setAttachmentPowerpoint(parentMessage.isAttachmentPowerpoint());
            message.setAttachmentVideo(parentMessage.isAttachmentVideo());
            message.setAttachmentWord(parentMessage.isAttachmentWord());
            // save draft
            saveDraft(message, false);
            AttachmentDao attachmentDao = (AttachmentDao) lookupRepository(
                    AttachmentDao.class);
            List<Attachment> attachments
                    = attachmentDao.getAttachmentsForMessage(parentMessage.getTypedId().longValue());
            for (Attachment attachment : attachments) {
                // The copy is re-pointed at the draft, and the insert gives it its own id and so
                // its own cache file name.
                Attachment copyAttachment = attachment.copy();
                copyAttachment.setMessageId(message.getTypedId());
                attachmentDao.insert(copyAttachment);
            }
        }

        return message;
    }

    /**
     * Saves the draft modifications locally and optionally triggers a service call to save
     * the draft on the server.
     *
     * @param message draft message
     * @param fullSave specify true to also save the draft on the remote server
     */
    public static final void saveDraft(MailMessage message, boolean fullSave) {
        // Does nothing for messages that are not drafts or are already deleted. storeDraft writes
        // the row synchronously on the caller's thread; the remote save runs later in the
        // ACTION_SAVE_DRAFT branch.
        if (message.isDraft() && !message.isDeleted()) {
            storeDraft(message);
            if (fullSave) {
                // save draft remotely
                Intent intent = createIntent(MessagingService.class,
                        "com.appsropos.brasarex.service.MessagingService.ACTION_SAVE_DRAFT", 12);
                // From here the fullSaveDraft extra is always true, so saveDraftToRemote appends
                // the draft even when it is larger than the account's auto-download limit.
                intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageId",
                        message.getTypedId());
                intent.putExtra("com.appsropos.brasarex.service.MessagingService.fullSaveDraft", true);
                MMApp.instance.startService(intent);
            }
        }
    }

    /**
     * Deletes the given draft message locally and remotely.
     * @param messageId database id of the draft message to delete
     */
    public static final void deleteDraft(long messageId) {
        // Deletes a stored draft locally and, when it also has a remote copy, asks the service to
        // remove that copy. Messages that are missing or are not drafts are left alone.
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        MailMessage message = messageDao.findById(messageId);
        if (message != null && message.isDraft()) {
            long[] messageDeleteInfo;
            // The remote step is queued only when the local delete reports success and the draft
            // has a positive remote UID. The array then holds the account id and the UID;
            // otherwise it is empty.
            if (messageDao.delete(message) && message.getUid() > 0) {
                messageDeleteInfo = new long[] {
                        message.getAccountId(),
                        message.getUid()
                };
            } else {
                messageDeleteInfo = new long[0];
            }

            // With both values present, the account id, UID and local id go to
            // ACTION_DELETE_DRAFT. That branch marks the server copy DELETED and deletes the local
            // row by id again.
            if (messageDeleteInfo != null && messageDeleteInfo.length > 1) {
                Intent intent = createIntent(MessagingService.class,
                        "com.appsropos.brasarex.service.MessagingService.ACTION_DELETE_DRAFT", 12);
                intent.putExtra("com.appsropos.brasarex.service.MessagingService.accountId",
                        messageDeleteInfo[0]);
                intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageUID",
                        messageDeleteInfo[1]);
                intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageId", messageId);
                MMApp.instance.startService(intent);
            } else {
                messageDao = ((MessageDao)lookupRepository(MessageDao.class));
                messageDao.delete(message);
            }
        }
    }

    /**
     * Starts a message sync for the given account.
     * @param accountId the account id to sync
     * @return wake lock id of the request
     */
    public static final int startAccountSync(long accountId, boolean getMoreMessages) {
        // The account sync branch first starts ACTION_RUN_PENDING_SYNCS and then runs
        // acquireWakeLock with this intent, which reads both extras set here.
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_SYNC_ACCOUNT_MESSAGES", 10);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.accountId", accountId);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.loadEarlierMessages",
                getMoreMessages);
        MMApp.instance.startService(intent);
        return intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);
    }

    /**
     * True only while acquireWakeLock is between registering the account and its finally block.
     * ACTION_FETCH_MESSAGES checks the same map and holds back while any account is syncing.
     */
    public static final boolean isAccountSyncing(long accountId) {
        return accountSyncing.get(accountId) != null;
    }


    /**
     * Starts a message sync for the given contact.
     * @param contactId the contact id to sync
     * @param getMoreMessages true to load earlier messages
     * @return wake lock id of the request
     */
    public static final int startContactSync(long contactId, final boolean getMoreMessages) {
        // The handler computes the sync date from the contact's marker and this flag. For an
        // account whose isOutlook returns true it syncs the whole account instead.
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_SYNC_CONTACT_MESSAGES", 8);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.contactId", contactId);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.loadEarlierMessages",
                getMoreMessages);
        MMApp.instance.startService(intent);
        return intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);
    }


    /**
     * Fetches an attachment for the given attachment id.
     *
     * @param attachmentId the attachment id to fetch
     */
    public static final int fetchAttachment(long attachmentId) {
        // The handler skips the download when the attachment's cache file already exists, and does
        // nothing if the attachment row is gone.
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_FETCH_ATTACHMENT", 3);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.attachmentId", attachmentId);
        MMApp.instance.startService(intent);
        return intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);
    }



    /**
     * Asynchronously fetches the message with the given id.
     *
     * @param messageId id of message to fetch
     * @return wake lock id of the fetch request
     */
    public static final int downloadMessage(long messageId) {
        // The id is queued before the service is started, so the handler that drains the queue
        // sees it. One fetch intent drains everything queued so far, so later intents from a burst
        // of calls can find the queue empty.
        pendingFetchIds.offer(messageId);
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_FETCH_MESSAGES", 2);
        MMApp.instance.startService(intent);
        return intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);
    }


    /**
     * Asynchronously fetches the messages for the given message ids.
     *
     * @param messageIds message ids to fetch
     * @return wake lock id of the fetch request
     */
    public static final int fetchMessages(long[] messageIds) {
        // Each long is boxed into the queue. An empty array still starts a fetch intent, which
        // then drains whatever earlier calls left.
        for (Long id : messageIds) {
            pendingFetchIds.offer(id);
        }
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_FETCH_MESSAGES", 2);
        MMApp.instance.startService(intent);
        return intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);
    }


    /**
     * Toggles a flag for a message and triggers a job to sync the remote flag.
     *
     * @param messageId id of the message to update
     * @param flag type of message flag to toggle
     * @return request id for flag change request
     */
    public static final int toggleMessageFlag(long messageId, MessageFlag flag) {
        // Flips one flag on one message. The flag set and, for SEEN, ANSWERED, FLAGGED and
        // FORWARDED, the matching boolean column change together; DELETED and DRAFT change only in
        // the flag set. The row is updated before the intent is sent, so the local state shows the
        // change at once, and the push happens in ACTION_SYNC_MESSAGE_FLAG.
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        final MailMessage message = messageDao.findById(messageId);

        // Returns -1 without starting any service when the message is missing.
        if (message == null) {
            return -1;
        } else {
            // Example: a read message toggled with SEEN loses SEEN and gets read = false; toggled
            // again, both come back.
            if (message.isSet(flag)) {
                message.setFlag(flag, false);
                switch (flag) {
                    case SEEN:
                        message.setRead(false);
                        break;
                    case ANSWERED:
                        message.setAnswered(false);
                        break;
                    case FLAGGED:
                        message.setFlagged(false);
                        break;
                    case FORWARDED:
                        message.setForwarded(false);
                        break;
                }
            } else {
                message.setFlag(flag, true);
                switch (flag) {
                    case SEEN:
                        message.setRead(true);
                        break;
                    case ANSWERED:
                        message.setAnswered(true);
                        break;
                    case FLAGGED:
                        message.setFlagged(true);
                        break;
                    case FORWARDED:
                        message.setForwarded(true);
                        break;
                }
            }
            messageDao.update(message);


            Intent intent = createIntent(MessagingService.class,
                    "com.appsropos.brasarex.service.MessagingService.ACTION_SYNC_MESSAGE_FLAG", 1);
            intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageId", messageId);
            // The enum travels as a Serializable extra and is read back with getSerializableExtra.
            intent.putExtra("com.appsropos.brasarex.service.MessagingService.flag", flag);
            MMApp.instance.startService(intent);
            return  intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);

        }
    }


    /**
     * Toggles a message flag for multiple messages
     *
     * @param flag flag to toggle
     * @param messageId id(s) of messages to update
     * @return request id for the flag change request
     */
    public static final int toggleMessagesFlag(final MessageFlag flag, long... messageId) {
        // Each message is flipped on its own current state, not set to one common value. Example:
        // selecting one read and one unread message and toggling SEEN makes the first unread and
        // the second read. Every found message is marked with pending flags before the push; in
        // this class that mark is cleared by the pending-sync run.
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        // The boxed ids serve both findByIds and the intent extra, where they are put as one
        // Serializable array.
        Serializable[] serializableIds = new Serializable[messageId.length];
        for (int i = 0; i < messageId.length; i ++) {
            serializableIds[i] = messageId[i];
        }
        // findByIds may return fewer messages than ids were given; null entries are skipped below.
        List<MailMessage> messages = messageDao.findByIds(serializableIds);
        for (MailMessage message : messages) {
            if (message != null) {
                if (message.isSet(flag)) {
                    message.setFlag(flag, false);
                    switch (flag) {
                        case SEEN:
                            message.setRead(false);
                            break;
                        case ANSWERED:
                            message.setAnswered(false);
                            break;
                        case FLAGGED:
                            message.setFlagged(false);
                            break;
                        case FORWARDED:
                            message.setForwarded(false);
                            break;
                    }
                } else {
                    message.setFlag(flag, true);
                    switch (flag) {
                        case SEEN:
                            message.setRead(true);
                            break;
                        case ANSWERED:
                            message.setAnswered(true);
                            break;
                        case FLAGGED:
                            message.setFlagged(true);
                            break;
                        case FORWARDED:
                            message.setForwarded(true);
                            break;
                    }
                }
                message.setSyncPendingFlags(true);
            }
        }

        // write out the changes
        messageDao.updateAll(messages);

        // The requested ids are sent, not only the ones found; the handler looks them up again.
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_SYNC_MESSAGE_FLAGS", 1);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageIds", serializableIds);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.flag", flag);
        MMApp.instance.startService(intent);
        return  intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);

    }

    /**
     * Local delete only. No remote request is made, and a missing id is only logged in debug
     * builds.
     */
    public static final void deleteMessage(long messageId) {
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        MailMessage message = messageDao.findById(messageId);
        if (message == null) {
            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Not deleting, message: " + messageId + " not found.");
            }
        } else {
            messageDao.delete(message);
        }
    }

    /**
     * Reverses a local deleted mark through unmarkDeleted; nothing is sent to the server.
     */
    public static final void unmarkMessageDeleted(long messageId) {
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        MailMessage message = messageDao.findById(messageId);
        if (message == null) {
            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Not undeleting, message: " + messageId + " not found.");
            }
        } else {
            messageDao.unmarkDeleted(message);
        }
    }

    /**
     * Deletes the message locally, then starts the background task that
     * deletes it on the server.
     */
    public static final int markMessageDeleted(long messageId) {
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        MailMessage message = messageDao.findById(messageId);
        if (message == null) {
            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Not deleting, message: " + messageId + " not found.");
            }
            return -1;
        } else {
            // mark the message as deleted
            messageDao.markDeleted(message);

            // trigger the remote deletion
            Intent intent = createIntent(MessagingService.class,
                    "com.appsropos.brasarex.service.MessagingService.ACTION_DELETE_MESSAGE", 1);
            // ACTION_DELETE_MESSAGE moves the message to the account's trash folder and deletes
            // the local row. If the move fails, it records a pending move to the trash name
            // instead.
            intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageId", messageId);
            MMApp.instance.startService(intent);
            return  intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);
        }
    }

    /**
     * Deletes the messages locally, then starts the background task that
     * deletes them on the server.
     */
    public static final int deleteMessages(long... messageIds) {
        // A null array, or ids with no stored messages, return -1 and start nothing.
        if (messageIds != null) {
            MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
            Serializable[] ids = new Serializable[messageIds.length];
            for (int i = 0; i < messageIds.length; i++) {
                ids[i] = messageIds[i];
            }
            List<MailMessage> messages = messageDao.findByIds(ids);
            if (messages.isEmpty()) {
                if (AppConfig.debug) {
                    Log.d("Brasarex",
                            "Not deleting, no messages found.");
                }

            } else {
                messageDao.markAllDeleted(messages);

                // trigger the remote deletion
                Intent intent = createIntent(MessagingService.class,
                        "com.appsropos.brasarex.service.MessagingService.ACTION_DELETE_MESSAGES", 1);
                // All requested ids go into the intent. The handler re-reads them and uses the
                // trash folder of the first found message's account for all of them.
                intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageIds", ids);
                MMApp.instance.startService(intent);
                return  intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);
            }
        }

        return -1;
    }


    /**
     * Deletes all messages from a specific contact.
     * @param contactId the database id of the contact to delete messages for
     * @return wake lock id of the delete request
     */
    public static final int deleteContactMessages(long contactId) {
        // Returns -1 for a missing contact. Otherwise the contact's local messages as sender are
        // removed through deleteMessages, whose wake lock id is dropped, and a second intent
        // searches the server inbox for the contact's address and moves the matches to trash. The
        // returned id belongs to that second intent.
        ContactDao contactDao = ((ContactDao)lookupRepository(ContactDao.class));
        ContactSummary contact = contactDao.findById(contactId);
        if (contact == null) {
            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Not deleting, contact not found.");
            }
            return -1;
        }

        // check if we have any existing messages
        MessageAddressDao messageAddressDao = ((MessageAddressDao)lookupRepository(MessageAddressDao.class));
        // Raw list of message ids for this sender address within the contact's account.
        List existingMessages = messageAddressDao.getSenderMessageIds(
                contact.getAccountId(), contact.getEmail());
        if (!existingMessages.isEmpty()) {
            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Deleting " + existingMessages.size()
                                + " existing messages from contact: " + contact.getEmail());
            }
            deleteMessages(MessageIds.toLongArray(existingMessages));
        }

        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_DELETE_CONTACT_MESSAGES", 15);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.contactId", contactId);
        MMApp.instance.startService(intent);
        return  intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);
    }



    /**
     * Archives inbox messages by moving them to the account archive folder.
     * @param messageIds the database ids of the messages to archive
     * @return wake lock id of the archive request
     */
    public static final int archiveMessages(long... messageIds) {
        // Keeps only messages that are not deleted and sit in the inbox of their account, where
        // both the account and its local inbox row can be found. Example: A unread in the inbox, B
        // read in the inbox and C in the sent folder: C is dropped, A is toggled to read, and A
        // and B are archived. Returns -1 when nothing is left.
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        FolderDao folderDao = ((FolderDao)lookupRepository(FolderDao.class));

        Serializable[] ids = new Serializable[messageIds.length];
        for (int i = 0; i < messageIds.length; i++) {
            ids[i] = messageIds[i];
        }

        List<MailMessage> unreadMessages = new ArrayList<>();
        List<MailMessage> messages = messageDao.findByIds(ids);
        // inbox folder id per account
        LongKeyMap<Long> inboxIds = new LongKeyMap<>();
        Iterator<MailMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            MailMessage message = iterator.next();

            // Inbox folder ids are cached per account id, so the account and folder lookups run
            // once per account in the batch.
            Long inboxId = inboxIds.get(message.getAccountId());
            if (inboxId == null) {
                Account2 account = MMApp.instance.getAccount(message.getAccountId());
                // Messages of an unknown account, or of an account without a local inbox row, are
                // removed from the batch through the iterator.
                if (account == null) {
                    // remove this message (account not found)
                    iterator.remove();
                    continue;
                }

                Folder inbox = folderDao.getFolderByName(message.getAccountId(),
                        account.getInboxFolderName());
                if (inbox == null) {
                    iterator.remove();
                    continue;
                }

                // cache the folder id
                inboxId = inbox.getTypedId();
                inboxIds.put(message.getAccountId(), inboxId);
            }

            // keep undeleted inbox messages only
            if (!message.isDeleted() && inboxId.equals(message.getFolderId())) {
                // Unread inbox messages are collected for the SEEN toggle; since they lack SEEN,
                // the toggle sets it.
                if (!message.isRead()) {

                    unreadMessages.add(message);
                }
            }
            else {
                iterator.remove();
            }
        }

        if (messages.isEmpty()) {
            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Not archiving, no unsent / undeleted messages found.");
            }
            return -1;
        }

        // mark archived messages as read
        if (!unreadMessages.isEmpty()) {
            // This starts a separate SEEN flag intent whose wake lock id is not returned; only the
            // archive intent's id is.
            toggleMessagesFlag(MessageFlag.SEEN,
                    MessageIds.toIdArray(unreadMessages));
        }

        // trigger the archive action
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_ARCHIVE_MESSAGES", 1);
        // Only the ids of the messages left after filtering are sent.
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageIds",
                MessageIds.toIdSerializables(messages));
        MMApp.instance.startService(intent);
        return  intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);
    }

    /**
     * Marks the found messages deleted locally, then ACTION_MARK_AS_SPAM moves them to the junk
     * folder of the first message's account. Returns -1 when no message is found.
     */
    public static final int markMessagesAsSpam(long... messageIds) {
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        Serializable[] ids = new Serializable[messageIds.length];
        for (int i = 0; i < messageIds.length; i++) {
            ids[i] = messageIds[i];
        }
        List<MailMessage> spamMessages = messageDao.findByIds(ids);
        if (spamMessages.isEmpty()) {
            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Not archiving, no messages found.");
            }
            return -1;
        }

        // trigger the local deletion
        messageDao.markAllDeleted(spamMessages);

        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_MARK_AS_SPAM", 1);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageIds", ids);
        MMApp.instance.startService(intent);
        return  intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1);

    }

    /**
     * Stores the draft and starts sending it. A partially loaded draft is reloaded
     * from the database first.
     */
    public static final void sendMessage(MailMessage message) {
        // A draft that was only partly loaded may be sent only when a send is already pending, and
        // it is then replaced by a full copy from the database. Any other partial draft throws
        // RuntimeException before anything is stored.
        if (message.isPartiallyLoadedFromDb()) {
            if (message.getSyncPendingSendStatus() > 0) {
                MessageDao messageDao = ((MessageDao)MMApp.instance.getService(MessageDao.class));
                message = messageDao.findById(message.getTypedId());
            } else {
                throw new RuntimeException("Got partially loaded draft for sending!");
            }
        }
        // Send status 2 is written through storeDraft before the intent. storeDraft keeps a higher
        // status already in the database, and sendDraft only sends while the status is between 1
        // and 9.
        message.setSyncPendingSendStatus(2);
        storeDraft(message);

        // trigger the send
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_SEND_MESSAGE", 0);
        // ACTION_SEND_MESSAGE sends only if the row is still a draft and is not marked as sending.
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.messageId", message.getTypedId());
        MMApp.instance.startService(intent);
    }


    /**
     * Starts the replay of pending flags, moves and sends; the handler does nothing when no
     * network is available.
     */
    public static final void runPendingSyncs() {
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_RUN_PENDING_SYNCS", 15);
        MMApp.instance.startService(intent);
    }


    /**
     * The handler checks each push connection for a due refresh or a timeout, then schedules the
     * next refresh alarm.
     */
    public static final void refreshPushers() {
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_REFRESH_PUSHERS", 17);
        MMApp.instance.startService(intent);
    }


    /**
     * The handler schedules the next poll alarm for the account and then starts an account sync.
     */
    public static final void refreshPoll(long accountId) {
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_REFRESH_POLL", 17);
        intent.putExtra("com.appsropos.brasarex.service.MessagingService.accountId", accountId);
        MMApp.instance.startService(intent);
    }


    /**
     * The handler stops the push service and all pushers, starts the pushers again, schedules the
     * next refresh and restarts the push service.
     */
    public static final void restartPushers() {
        Intent intent = createIntent(MessagingService.class,
                "com.appsropos.brasarex.service.MessagingService.ACTION_RESTART_PUSHERS", 17);
        MMApp.instance.startService(intent);
    }


    /**
     * Compares the intent action with the full action strings used by the starters and runs one
     * branch. Most branches catch and print their exceptions, and on a remote failure they record
     * pending state on the affected rows instead of retrying.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Re-reads the remote flags for the given message ids of one account, grouped by folder.
        // Deleted messages are skipped, and fetchMessageFlags deletes locally any message the
        // server no longer returns.
        if ("com.appsropos.brasarex.service.MessagingService.ACTION_REFRESH_MESSAGE_FLAGS".equals(intent.getAction())) {
            long accountId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.accountId", -1);
            Account2 account = MMApp.instance.getAccount(accountId);
            if (account == null) {
                return;
            }
            long[] messageIds = intent.getLongArrayExtra("com.appsropos.brasarex.service.MessagingService.messageIds");
            if (messageIds.length == 0) {
                return;
            }
            Serializable[] serializableIds = new Serializable[messageIds.length];
            for (int i = 0; i < messageIds.length; i++) {
                serializableIds[i] = messageIds[i];
            }
            List<MailMessage> messages = ((MessageDao)lookupRepository(MessageDao.class))
                    .findByIds(serializableIds);
            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Syncing flags for " + messages.size() + " messages.");
            }

            // group the messages by folder
            LongKeyMap<List<MailMessage>> folderListMap = new LongKeyMap<>();
            // Messages are grouped by folder id, so each remote folder is opened once for all its
            // messages.
            Iterator<MailMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                MailMessage message = iterator.next();
                if (message.isDeleted()) {
                    Log.d("Brasarex", "Skpped deleted message: " + message.getTypedId());
                    iterator.remove();
                } else {
                    List<MailMessage> messageSubList = folderListMap.get(message.getFolderId());
                    if (messageSubList == null) {
                        messageSubList = new ArrayList<>();
                        folderListMap.put(message.getFolderId(), messageSubList);
                    }

                    messageSubList.add(message);
                }
            }

            // for each folder, fetch the flags
            if (folderListMap.size() > 0) {
                // A failure in one folder is printed and the loop goes on with the next folder.
                for (int i = 0; i < folderListMap.size(); i++) {
                    FolderDao folderDao = ((FolderDao) lookupRepository(FolderDao.class));
                    // The folder row is read per group key; fetchMessageFlags opens the server
                    // folder by that row's name.
                    Folder folder = folderDao.findById(Long.valueOf(folderListMap.keyAt(i)));
                    List<MailMessage> msgList = folderListMap.valueAt(i);
                    try {
                        fetchMessageFlags(account, folder, msgList);
                    } catch (RemoteStoreException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_SYNC_ACCOUNT_MESSAGES".equals(intent.getAction())) {
            // offline work (flags, moves, sends) is replayed with every account sync
            runPendingSyncs();
            // runPendingSyncs only starts another intent, so the replay runs when that intent is
            // handled, not inline here. acquireWakeLock then does the folder-by-folder sync for
            // the accountId extra.
            acquireWakeLock(intent);
        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_SYNC_CONTACT_MESSAGES".equals(intent.getAction())) {
            // Contact sync. The contact must exist, and its sync date comes from its own marker
            // and the load-earlier flag.
            long contactId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.contactId", -1);
            ContactDao contactDao = ((ContactDao)lookupRepository(ContactDao.class));
            ContactSummary contact = contactDao.findById(contactId);
            if (contact == null) {
                return;
            }


            ContactsService.queueContactSync(contactId);
            Date syncDate = computeSyncDate(contact.getSyncMarkerDate(),
                    intent.getBooleanExtra("com.appsropos.brasarex.service.MessagingService.loadEarlierMessages", false));

            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Syncing messages up to "
                                + new SimpleDateFormat("dd-MMM-yyyy",
                                Locale.getDefault()).format(syncDate)
                                + " for contact: " + contact.getEmail());
            }

            long msgCount = 0L;
            Account2 account = MMApp.instance.getAccount(contact.getAccountId());
            // Accounts for which isOutlook is false refresh their folder list and then sync every
            // synced folder for this contact in parallel.
            if(!account.isOutlook()) {
                try {
                    // prepare the remote store
                    RemoteStore remote = RemoteStore.forAccount(account);
                    syncFolderList(account, remote.listFolders(true));
                    msgCount = syncContactFolders(remote, account,
                            contact, syncDate);
                    Log.i("Brasarex", "Total Messages synced from all folders: "
                            + msgCount);

                    // update the in memory contact and the sync date in the database
                    contact.setSyncMarkerDate(syncDate.getTime());
                    // The contact marker moves to the sync date only after the folder sync
                    // returned. A RemoteStoreException leaves the old marker, so the next sync
                    // starts from the same date.
                    contactDao.setSyncMarkerDate(contactId, syncDate.getTime());
                } catch (RemoteStoreException e) {
                    e.printStackTrace();
                }
            } else {
                // sync the whole account instead
                intent.setAction("com.appsropos.brasarex.service.MessagingService.ACTION_SYNC_ACCOUNT_MESSAGES");
                // Accounts for which isOutlook is true reuse this intent as an account sync: the
                // action and account id are rewritten, the loadEarlierMessages extra from
                // startContactSync is kept, and the count becomes the whole account's total.
                intent.putExtra("com.appsropos.brasarex.service.MessagingService.accountId", contact.getAccountId());
                msgCount = acquireWakeLock(intent);
            }
            // The count is 0 when the contact sync hit a RemoteStoreException.
            ContactsService.queueContactCount(contactId, msgCount);

        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_FETCH_ATTACHMENT".equals(intent.getAction())) {
            long attachmentId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.attachmentId", -1);
            AttachmentDao attachmentDao = ((AttachmentDao)lookupRepository(AttachmentDao.class));
            Attachment attachment = attachmentDao.findById(attachmentId);
            if (attachment == null) {
                return;
            }

            // The cache file is named by the attachment id, so its existence means the body was
            // fetched earlier.
            File attachmentFile = MMApp.getAttachmentCacheFile(
                    attachment.getTypedId().longValue());
            if (!attachmentFile.exists()) {
                MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
                MailMessage message = messageDao.findById(Long.valueOf(attachment.getMessageId()));
                if (message != null) {
                    // loadAttachment returns null on a remote store failure; only a successful
                    // load is queued with ContactsService.
                    Attachment newAtt = loadAttachment(message, attachment);
                    if (newAtt != null) {
                        ContactsService.queueAttachment(newAtt.getTypedId().longValue());
                    }
                }
            } else {
                if (AppConfig.debug) {
                    Log.d("Brasarex",
                            "Not fetching attachment: " + attachment.getTypedId()
                                    + ", cached file exists.");
                }
            }
        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_FETCH_MESSAGES".equals(intent.getAction())) {
            // While any account sync runs, nothing is drained and no retry is scheduled here. The
            // queued ids stay in pendingFetchIds and are picked up by the next fetch intent.
            if (accountSyncing.size() > 0) {
                if (AppConfig.debug) {
                    Log.d("Brasarex", "Delaying fetching messages, " +
                            "account sync still running...");
                }

            } else {

                // allow 500 ms for any new pending messages to come in
                try {
                    // The short wait lets ids from calls made right after this intent was started
                    // join the same batch.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // ignore
                }

                // drainTo moves everything queued so far into a set, which removes duplicate ids.
                Set<Long> pendingFetchIdSet = new HashSet<>();
                pendingFetchIds.drainTo(pendingFetchIdSet);
                if (!pendingFetchIdSet.isEmpty()) {
                    Long[] ids = pendingFetchIdSet
                            .toArray(new Long[pendingFetchIdSet.size()]);

                    if (ids != null) {
                        List<MailMessage> messages = ((MessageDao)lookupRepository(MessageDao.class)).findByIds(ids);
                        Log.d("Brasarex", "Fetching " + messages.size() + " messages.");

                        // group the messages per account and per folder
                        // [account id][folder id][list of messages]
                        LongKeyMap<LongKeyMap<List<MailMessage>>> accountFolderMap = new LongKeyMap<>();
                        Iterator<MailMessage> iterator = messages.iterator();
                        while (iterator.hasNext()) {
                            MailMessage message = iterator.next();
                            // Skips deleted rows, rows waiting for a remote delete, and rows
                            // already stored with a body. storeRemoteMessage sets
                            // X_DOWNLOADED_PARTIAL when it saves content, and prepareDraft sets it
                            // on each draft it prepares.
                            if (message.isDeleted() || message.isSyncPendingDelete()
                                    || message.isSet(MessageFlag.X_DOWNLOADED_PARTIAL)) {
                                Log.d("Brasarex", "Skipped fetching message: "
                                        + message.getTypedId()
                                        + ", already fetched or deleted.");
                                iterator.remove();
                            } else {
                                // Groups as account id → folder id → messages, so each remote
                                // folder is opened once per batch.
                                LongKeyMap<List<MailMessage>> message2Map = accountFolderMap.get(message.getAccountId());
                                if (message2Map == null) {
                                    message2Map = new LongKeyMap<>();
                                    accountFolderMap.put(message.getAccountId(), message2Map);
                                }

                                List<MailMessage> messageSubList = message2Map.get(message.getFolderId());
                                if (messageSubList == null) {
                                    messageSubList = new ArrayList<>();
                                    message2Map.put(message.getFolderId(), messageSubList);
                                }

                                messageSubList.add(message);
                            }
                        }

                        // for each account, fetch the messages from their respective folders
                        if (accountFolderMap.size() > 0) {
                            for (int i = 0; i < accountFolderMap.size(); i++) {
                                // The account is read per group key, and all folders in that group
                                // share it.
                                Account2 account = MMApp.instance.getAccount(accountFolderMap.keyAt(i));

                                LongKeyMap<List<MailMessage>> accountFolders = accountFolderMap.valueAt(i);

                                // loop through the folders
                                if (accountFolders.size() > 0) {
                                    for (int j = 0; j < accountFolders.size(); j++) {
                                        FolderDao folderDao = ((FolderDao) lookupRepository(FolderDao.class));
                                        Folder folder = folderDao.findById(Long.valueOf(accountFolders.keyAt(j)));
                                        List<MailMessage> folderMessages = accountFolders.valueAt(j);
                                        try {
                                            // Each folder is fetched on its own; a failure is
                                            // printed and the next folder is tried.
                                            fetchMessageBodies(account, folder, folderMessages);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else if ("com.appsropos.brasarex.service.MessagingService.ACTION_SYNC_MESSAGE_FLAG".equals(intent.getAction())) {
            long messageId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.messageId", -1);
            MessageFlag flag = (MessageFlag)intent.getSerializableExtra("com.appsropos.brasarex.service.MessagingService.flag");

            MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
            MailMessage message = messageDao.findById(messageId);
            // syncLock keeps this push from overlapping other remote writes. On any failure the
            // message is marked with pending flags and saved, so the pending-sync run pushes its
            // flags later.
            if (message != null) {
                try {
                    synchronized (syncLock) {
                        syncRemoteFlag(message, flag);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message.setSyncPendingFlags(true);
                    messageDao.save(message);
                }
            }
        }
        else if ("com.appsropos.brasarex.service.MessagingService.ACTION_SYNC_MESSAGE_FLAGS".equals(intent.getAction())) {
            // NOTE - can only sync a single flag across multiple messages
            Serializable[] serializableIds = (Serializable[])
                    intent.getSerializableExtra("com.appsropos.brasarex.service.MessagingService.messageIds");

            // All messages share the one flag in the extra. syncFlagsByFolder drops the failures
            // of its folder tasks, so this catch sees only errors raised before the tasks run.
            // toggleMessagesFlag already marked these messages pending in either case.
            if (serializableIds != null) {
                List<MailMessage> messages = ((MessageDao)lookupRepository(MessageDao.class)).findByIds(serializableIds);

                if (!messages.isEmpty()) {
                    MessageFlag flag = (MessageFlag)intent.getSerializableExtra("com.appsropos.brasarex.service.MessagingService.flag");

                    MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
                    try {
                        synchronized (syncLock) {
                            syncFlagsByFolder(messages, flag);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        for (MailMessage message : messages) {
                            message.setSyncPendingFlags(true);
                            messageDao.save(message);
                        }
                    }
                }
            }

        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_DELETE_MESSAGE".equals(intent.getAction())) {
            MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
            long messageId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.messageId", -1);
            MailMessage message = messageDao.findById(messageId);

            if (message != null) {
                // move the message to the trash
                Account2 account = MMApp.instance.getAccount(message.getAccountId());
                // The account's trash folder row is created if it is missing; its name is the move
                // target on the server.
                Folder trash = ((FolderDao)lookupRepository(FolderDao.class)).getOrCreateTrash(message.getAccountId(),
                        account.getTrashFolderName());

                try {
                    // Under syncLock the message is moved on the server, and the local row is
                    // deleted only if that move returns normally. A failure records a pending move
                    // to the trash name; the pending-sync run moves it later and deletes the row,
                    // because the target matches the trash folder name.
                    synchronized (syncLock) {
                        moveMessageToFolder(message, trash.getName(), false);
                        messageDao.delete(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message.setSyncPendingMoveToFolder(trash.getName());
                    messageDao.save(message);
                }
            }



        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_DELETE_MESSAGES".equals(intent.getAction())) {
            // All messages go to the trash of the first found message's account; an empty lookup
            // does nothing.
            MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));

            Serializable[] serializableIds = (Serializable[])intent.getSerializableExtra("com.appsropos.brasarex.service.MessagingService.messageIds");
            List<MailMessage> messages = null;
            messages = messageDao.findByIds(serializableIds);

            // move the messages to the trash
            if (!messages.isEmpty()) {

                // get trash folder
                Account2 account = MMApp.instance.getAccount(messages.get(0).getAccountId());
                Folder trash = ((FolderDao)lookupRepository(FolderDao.class))
                        .getOrCreateTrash(messages.get(0).getAccountId(),
                                account.getTrashFolderName());

                try {
                    synchronized (syncLock) {
                        moveMessagesToFolder(messages, trash.getName(), false);
                        // markEachDeleted runs only after the move has returned; on failure each
                        // message gets a pending move to the trash name instead.
                        messageDao.markEachDeleted(messages);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // mark the messages pending
                    for (MailMessage message : messages) {
                        message.setSyncPendingMoveToFolder(trash.getName());
                        messageDao.save(message);
                    }

                }

            }
        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_DELETE_CONTACT_MESSAGES".equals(intent.getAction())) {
            ContactDao contactDao = ((ContactDao)lookupRepository(ContactDao.class));
            ContactSummary contact = contactDao.findById(intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.contactId", -1));

            if (contact == null) {
                if (AppConfig.debug) {
                    Log.d("Brasarex", "Not deleting messages, contact not found.");
                }
            } else {
                try {
                    // Searches the server inbox for the contact's address and moves the matches to
                    // trash; local rows are not touched here.
                    deleteContactMessagesRemote(contact.getAccountId(), contact.getEmail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_ARCHIVE_MESSAGES".equals(intent.getAction())) {
            MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));

            Serializable[] serializableIds = (Serializable[])intent.getSerializableExtra("com.appsropos.brasarex.service.MessagingService.messageIds");
            List<MailMessage> messages = messageDao.findByIds(serializableIds);

            if (!messages.isEmpty()) {
                // get archive folder
                Account2 account = MMApp.instance.getAccount(messages.get(0).getAccountId());
                // The archive folder comes from the first message's account and is created locally
                // if it is missing.
                Folder archive = ((FolderDao)lookupRepository(FolderDao.class))
                        .getOrCreateArchive(messages.get(0).getAccountId(),
                                account.getArchiveFolderName());

                // When the archive folder is named $MM_ARCHIVE, nothing is moved on the server and
                // no pending move is recorded.
                if (archive.getName().equals("$MM_ARCHIVE")) {
                    Log.d("Brasarex", "Not archiving messages, archive folder set to local folder.");
                } else {
                    try {
                        synchronized (syncLock) {
                            // Archived messages keep their local rows, and the move also sets SEEN
                            // on the server copies.
                            moveMessagesToFolder(messages, archive.getName(), false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // mark the messages pending
                        for (MailMessage message : messages) {
                            message.setSyncPendingMoveToFolder(archive.getName());
                            messageDao.save(message);
                        }
                    }
                }
            }

        } else if("com.appsropos.brasarex.service.MessagingService.ACTION_MARK_AS_SPAM".equals(intent.getAction())) {
            MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));

            Serializable[] serializableIds = (Serializable[])intent.getSerializableExtra("com.appsropos.brasarex.service.MessagingService.messageIds");
            List<MailMessage> messages = messageDao.findByIds(serializableIds);

            if (!messages.isEmpty()) {
                // get the spam folder
                Account2 account = MMApp.instance.getAccount(messages.get(0).getAccountId());
                // Junk folder of the first message's account, created locally if it is missing.
                // The local rows are marked deleted only after the move returns; otherwise a
                // pending move to the junk name is stored.
                Folder spam = ((FolderDao)lookupRepository(FolderDao.class))
                        .getOrCreateJunk(messages.get(0).getAccountId(),
                                account.getSpamFolderName());

                try {
                    synchronized (syncLock) {
                        moveMessagesToFolder(messages, spam.getName(), false);
                        messageDao.markEachDeleted(messages);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // mark the messages pending
                    for (MailMessage message : messages) {
                        message.setSyncPendingMoveToFolder(spam.getName());
                        messageDao.save(message);
                    }
                }
            }
        }
        else if ("com.appsropos.brasarex.service.MessagingService.ACTION_SAVE_DRAFT".equals(intent.getAction())) {
            // fullSaveDraft defaults to false when the extra is missing, which lets appendDraft
            // skip drafts larger than the auto-download limit.
            saveDraftToRemote(
                    intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.messageId", -1),
                    intent.getBooleanExtra("com.appsropos.brasarex.service.MessagingService.fullSaveDraft", false)
            );
        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_DELETE_DRAFT".equals(intent.getAction())) {
            long messageUID = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.messageUID", -1);
            long accountId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.accountId", -1);
            long localMessageId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.messageId", -1);

            // Runs only with a positive UID and account id. deleteDraftRemote flags the server
            // copy DELETED under syncLock, then the local row is deleted by id.
            if (messageUID > 0 && accountId > 0) {
                Account2 account = MMApp.instance.getAccount(accountId);
                try {
                    synchronized (syncLock) {
                        deleteDraftRemote(account, String.valueOf(messageUID));
                    }
                    if (localMessageId > 0) {
                        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
                        messageDao.deleteById(Long.valueOf(localMessageId));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
                    // On failure the local row, if it still exists, is marked pending delete. A
                    // row already removed by deleteDraft is not found, and then nothing is
                    // recorded.
                    MailMessage message = messageDao.findById(Long.valueOf(localMessageId));
                    if (message != null) {
                        message.setSyncPendingDelete(true);
                        messageDao.save(message);
                    }
                }
            }
        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_SEND_MESSAGE".equals(intent.getAction())) {
            long messageId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.messageId", -1);
            MessageDao messageDao = ((MessageDao) lookupRepository(MessageDao.class));
            MailMessage message = messageDao.findById(messageId);

            // Skips rows that are no longer drafts or are already sending, so a second send intent
            // for the same message does nothing once sendDraft has cleared the draft flag.
            if (message != null && message.isDraft() && !message.isSending()) {
                sendDraft(message);
            }
        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_RUN_PENDING_SYNCS".equals(intent.getAction())) {
            // Replays offline work in three separate stages: flags, moves and sends. A failure in
            // one stage does not stop the next one.
            if (!InternetChecker.isNetworkAvailable(MMApp.instance)) {
                // we're not connected
                Log.i("Brasarex", "Not running pending syncs, network unavailable.");
            } else {

                try {
                    // find all pending flag syncs
                    Log.d("Brasarex",
                            "Running pending flag syncs...");
                    List<MailMessage> messages = ((MessageDao) lookupRepository(MessageDao.class))
                            .findPendingFlagSyncs();
                    if (!messages.isEmpty()) {
                        // syncMessagesByFolder throws when any folder task fails, which skips
                        // clearPendingFlags for the whole batch, so all of them are tried again on
                        // the next run.
                        syncMessagesByFolder(messages);
                        lookupRepository(MessageDao.class).clearPendingFlags(messages);
                        Log.d("Brasarex",
                                "Pending flag syncs completed successfully.");
                    } else {
                        Log.d("Brasarex",
                                "No pending flag sync messages.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // run pending moves
                Log.d("Brasarex",
                        "Running pending move syncs...");
                List<MailMessage> messages = ((MessageDao) lookupRepository(MessageDao.class))
                        .findPendingMoves();
                if (!messages.isEmpty()) {
                    // Each pending move is tried on its own, and a failing message keeps its
                    // pending move.
                    for (MailMessage message : messages) {
                        try {
                            // move message to pending folder
                            moveMessageToFolder(message, message.getSyncPendingMoveToFolder(), false);
                            // A move whose target equals the account's trash folder name finishes
                            // a delete, so the local row is removed; any other target only clears
                            // the pending move.
                            if (MMApp.instance.getAccount(message.getAccountId())
                                    .getTrashFolderName().equals(message.getSyncPendingMoveToFolder())) {
                                lookupRepository(MessageDao.class).delete(message);
                            } else {
                                lookupRepository(MessageDao.class).clearPendingMove(message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("Brasarex",
                            "Pending move syncs completed successfully.");
                } else {
                    Log.d("Brasarex",
                            "No pending move or copy messages.");
                }

                // run pending message sends
                Log.d("Brasarex", "Running pending send messages...");
                // Pending sends are handed back to sendDraft, which acts only on rows still
                // flagged as drafts and continues from their stored send status.
                messages = ((MessageDao) lookupRepository(MessageDao.class)).findPendingSend();
                if (!messages.isEmpty()) {
                    for (MailMessage message : messages) {
                        try {
                            sendDraft(message);
                            // a failed send flags the message a draft again and stays pending
                            if (!message.isDraft()) {
                                lookupRepository(MessageDao.class).clearPendingSend(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("Brasarex",
                            "Pending send messages completed successfully.");
                } else {
                    Log.d("Brasarex", "No pending messages to send.");
                }
            }

        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_REFRESH_POLL".equals(intent.getAction())) {
            long accountId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.accountId", -1);
            Account2 account = MMApp.instance.getAccount(accountId);
            if (account != null) {
                long nowTime = System.currentTimeMillis();
                // Example: a 15-minute interval schedules the next poll 900000 ms from now. The
                // alarm is scheduled before the sync starts, so the chain of poll alarms goes on
                // whatever the sync does.
                long nextRefresh = account.getAutomaticCheckIntervalMinutes() * 60 * 1000 + nowTime;
                if (AppConfig.debug) {
                    Log.d("Brasarex", "Received poll alarm for account: " +
                            account.getEmail());
                    logPushImpl("Polling: " + account.getEmail() + " at "
                            + new Date(nowTime) + ", next "
                            + new Date(nextRefresh));
                }

                // An interval of 0 or less (the default -1) means never: no next alarm.
                if (account.getAutomaticCheckIntervalMinutes() > 0 && !SyncAlarmReceiver.scheduleSync(nextRefresh, accountId)) {
                    if (AppConfig.debug) {
                        logPushImpl("Poll schedule failed.");
                    }
                }

                // Starts a separate account sync intent rather than syncing inline.
                startAccountSync(accountId, false);
            }

        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_REFRESH_PUSHERS".equals(intent.getAction())) {
            // Checks the push connections for timeouts and due refreshes, then schedules the next
            // refresh alarm from the shortest interval.
            checkPusherRefresh();
            scheduleNextPusherRefresh();
        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_RESTART_PUSHERS".equals(intent.getAction())) {
            // The push service is stopped first and started again last, so it is not running while
            // the connections are torn down and rebuilt. stopPushers also cancels poll alarms,
            // which startPushers schedules again for accounts without push.
            PushService.stop(MMApp.instance);
            stopPushers();
            startPushers();
            scheduleNextPusherRefresh();
            PushService.start(MMApp.instance);
        } else if ("com.appsropos.brasarex.service.MessagingService.ACTION_TEST_SERVICE".equals(intent.getAction())) {
            try {
                Thread.sleep((new Random().nextInt(10))*1000);
                Log.d("Brasarex", "Completed task: " + intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1));
                cancelTask(Integer.valueOf(new Random().nextInt(100)));
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Public access to the same DAO lookup used throughout this class.
     */
    public static <E extends BaseDao<?>> E getRepository(Class<E> serviceClass) {
        return lookupRepository(serviceClass);
    }

    /**
     * Looks up the repository of the given class.
     * @param serviceClass class of repository to search for
     * @param <E> type of repository
     * @return the repository
     */
    private static final <E extends BaseDao<?>> E lookupRepository(Class<E> serviceClass) {
        // Returns the DAO registered in MMApp for the class; the generic return type makes the
        // casts at the call sites redundant.
        return MMApp.instance.getService(serviceClass);
    }

    /**
     * Public function to generate a sync date
     * @param currentMarkerDate current sync marker (-1 for no date)
     * @param syncAll specify true to load earlier messages
     * @return the sync date
     */
    public static Date getSyncDate(long currentMarkerDate, boolean syncAll) {
        // Public wrapper around computeSyncDate.
        return computeSyncDate(currentMarkerDate, syncAll);
    }


    /**
     * Calculates the date from which messages are synced: the start of the day of the
     * sync marker (or of today), moved by the configured number of days when loading
     * earlier messages or when there is no marker yet.
     *
     * @param currentMarkerDate  the date this contact/account was last sync'd
     * @param syncAll true to load earlier messages
     */
    private static Date computeSyncDate(long currentMarkerDate, boolean syncAll) {
        // Example: a marker at 14:30 on day D with syncAll false gives midnight at the start of
        // day D. With syncAll true, or with no marker (0 or less, so the day is today), that
        // midnight is moved by the number of days NetworkUtils.getNetworkType returns; a result of
        // 3 gives midnight of day D + 3.
        boolean plusNdays = false;
        if (syncAll || currentMarkerDate <= 0) {
            plusNdays = true;
        }

        Date setStartDate;
        if (currentMarkerDate > 0) {
            setStartDate = new Date(currentMarkerDate);
        } else {
            setStartDate = new Date(System.currentTimeMillis());
        }

        // Calendar.getInstance uses the default time zone and locale, so the midnight is local
        // midnight.
        Calendar days = Calendar.getInstance();
        days.setTime(setStartDate);
        days.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
        days.set(Calendar.MINUTE, 0);
        days.set(Calendar.SECOND, 0);
        days.set(Calendar.MILLISECOND, 0);
        if (plusNdays) {
            days.add(Calendar.DAY_OF_MONTH,
                    NetworkUtils.getNetworkType(MMApp.instance));
        }
        Date syncTargetDate = days.getTime();
        Log.i("Brasarex", "Loading messages up to: " + syncTargetDate);
        return syncTargetDate;
    }

    /**
     * Syncs the messages of the account given in the intent and returns the
     * number of synced messages.
     */
    private long acquireWakeLock(Intent intent) {
        // Runs a full account sync for the accountId extra, so the account must exist. The account
        // stays registered in accountSyncing for the duration, which makes fetch intents wait, and
        // the registration is removed in finally even if the sync throws.
        long nowTime = System.currentTimeMillis();
        long accountId = intent.getLongExtra("com.appsropos.brasarex.service.MessagingService.accountId", -1);
        Account2 account = MMApp.instance.getAccount(accountId);

        ContactsService.queueAccountSync(accountId);
        accountSyncing.put(accountId, Boolean.TRUE);
        // A negative marker before this sync means the account has never synced. startPushers
        // skips such accounts, so the pushers are restarted after the first sync has set a marker.
        boolean needsPushing = account.getSyncMarkerDate() < 0;

        long syncCount;
        try {
            Date accountSyncDate =
                    computeSyncDate(account.getSyncMarkerDate(),
                            intent.getBooleanExtra("com.appsropos.brasarex.service.MessagingService.loadEarlierMessages", false));

            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "Syncing messages up to "
                                + new SimpleDateFormat("dd-MMM-yyyy",
                                Locale.getDefault()).format(accountSyncDate)
                                + " for account: " + account.getEmail());
            }

            // update account sync marker
            account.setSyncMarkerDate(accountSyncDate.getTime());
            // The marker is stored before the folders sync, so it advances even when
            // syncFoldersSince hits errors, which that method catches and counts as 0.
            AccountTable accountDao = ((AccountTable) lookupRepository(AccountTable.class));
            accountDao.setSyncMarkerDate(accountId, accountSyncDate.getTime());

            // run folder by folder sync
            syncCount = syncFoldersSince(account, accountSyncDate);
            Log.i("Brasarex", "Total Messages synced from all folders: "
                    + syncCount);

        } finally {
            accountSyncing.remove(accountId);
        }
        // Reached only when no exception escaped the try; the count is then reported to
        // ContactsService.
        ContactsService.queueAccountSyncCount(accountId, syncCount);
        if (needsPushing) {
            // first sync for this account, start pushers
            Log.i("Brasarex", "First sync, starting pushers for account: "
                    + account.getEmail());
            restartPushers();
        }


        if (AppConfig.debug) {
            long time = System.currentTimeMillis() - nowTime;
            Log.v("Brasarex", "Total time to sync account " + account.getEmail() + " : " + time + "ms");
        }

        return syncCount;
    }

    /*
     * Synchronizes the remote folder list with the local store
     */
    private static List<Folder> syncFolderList(Account2 account,
                                           List<? extends RemoteFolder> serverFolders) {
        // Matches local and server folders by exact, case-sensitive name. Example: local INBOX and
        // Old, server INBOX and Work/Reports with delimiter /: Work/Reports is inserted with
        // display name Reports, Old is deleted, and a fresh list with INBOX and Work/Reports is
        // returned.
        FolderDao folderDao = (FolderDao) lookupRepository(FolderDao.class);

        List<Folder> insertList = new ArrayList<Folder>();
        List<Folder> existingLocalFolders = folderDao.getAllFolders(account.getTypedId().longValue());
        // Names seen on the server, used after the inserts to find the local folders to delete.
        Set<String> success = new HashSet<String>();
        Set<String> successLocal = new HashSet<String>();
        for (Folder folder : existingLocalFolders) {
            successLocal.add(folder.getName());
        }

        if (AppConfig.debug) {
            Log.d("Brasarex",
                    "" + existingLocalFolders.size() + " existing local folders.");
            Log.d("Brasarex",
                    "" + serverFolders.size() + " server folders.");
        }

        for (RemoteFolder remoteFolder : serverFolders) {
            success.add(remoteFolder.getName());

            // check for existing local folder
            if (!successLocal.contains(remoteFolder.getName())) {
                Folder folder = new Folder();
                folder.setAccountId(account.getTypedId());
                // With no delimiter, or a name that does not contain it, no display name is set
                // here.
                if (!TextUtils.isEmpty(account.getImapPathDelimiter())) {
                    if (remoteFolder.getName().contains(account.getImapPathDelimiter())) {
                        // The display name is the last path segment, e.g. "Work/Reports" with
                        // delimiter "/" gives "Reports". The delimiter is quoted, so "." splits too.
                        String[] folderParts = remoteFolder.getName().split(Pattern.quote(account.getImapPathDelimiter()));
                        folder.setDisplayName(folderParts[folderParts.length - 1]);
                    }
                }
                folder.setName(remoteFolder.getName());
                if (AppConfig.debug) {
                    Log.d("Brasarex",
                            "Persisting new local folder: " + folder.getName());
                }
                insertList.add(folder);
            }
        }

        // New rows are saved in one batch before any deletion.
        folderDao.saveAll(insertList);

        // delete local folders that are no longer on the server
        for (Folder folder : existingLocalFolders) {
            if (!success.contains(folder.getName())) {
                if (AppConfig.debug) {
                    Log.d("Brasarex", "Deleting existing local folder: "
                            + folder.getName());
                }

                folderDao.delete(folder);
            }
        }

        // Read again, so the result includes the ids of the rows just inserted and leaves out the
        // deleted ones.
        List<Folder> storedFolders = folderDao.getAllFolders(account.getTypedId().longValue());

        return storedFolders;
    }

    /**
     * Builds the quoted block for a forward in two forms stored on the draft: an HTML header
     * inside a styled div with a rule, and a plain-text header after a separator line. Each header
     * line is written only when its value exists: From when the joined addresses are non-empty, To
     * and Cc when the arrays are non-empty, Subject when it is not null, even if empty.
     * buildOutgoingMessage appends these blocks after the body and signature.
     */
    private final static void setQuotedContent(MailMessage message, MailMessage parentMessage) {
        // send date
        String sendDate = DateUtils.formatDateTime(MMApp.instance,
                parentMessage.getDate(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

        // A missing parent HTML body becomes an empty string, so the header is followed by nothing
        // rather than by the text null.
        String parentMessageHtml = TextUtils.isEmpty(parentMessage.getHtmlContent())
                ? "" : parentMessage.getHtmlContent();
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<br />" +
                "<div style='font-size:10.0pt;font-family:\"Tahoma\",\"sans-serif\";padding:3.0pt 0in 0in 0in'>\r\n");
        htmlBuilder.append(
                "<hr style='border:none;border-top:solid #E1E1E1 1.0pt'>");
        // from
        if (parentMessage.getFrom() != null && EmailAddress.join(parentMessage.getFrom()).length() != 0) {
            // Values are escaped with EmailStyle.escape only in the HTML form; the plain-text form
            // below writes them raw.
            htmlBuilder.append("<b>")
                    .append(MMApp.instance.getString(R.string.message_compose_quote_header_from))
                    .append("</b> ")
                    .append(EmailStyle.escape(EmailAddress.join(parentMessage.getFrom())))
                    .append("<br/>");
        }
        // send date
        if (sendDate.length() != 0) {
            htmlBuilder.append("<b>")
                    .append(MMApp.instance.getString(R.string.message_compose_quote_header_send_date))
                    .append("</b> ")
                    .append(sendDate)
                    .append("<br/>");
        }
        // to
        if (parentMessage.getTo() != null && parentMessage.getTo().length != 0) {
            htmlBuilder.append("<b>")
                    .append(MMApp.instance.getString(R.string.message_compose_quote_header_to))
                    .append("</b> ")
                    .append(EmailStyle.escape(EmailAddress.join(parentMessage.getTo())))
                    .append("<br/>");
        }
        // cc
        if (parentMessage.getCc() != null && parentMessage.getCc().length != 0) {
            htmlBuilder.append("<b>")
                    .append(MMApp.instance.getString(R.string.message_compose_quote_header_cc))
                    .append("</b> ")
                    .append(EmailStyle.escape(EmailAddress.join(parentMessage.getCc())))
                    .append("<br/>");
        }
        // subject
        if (parentMessage.getSubject() != null) {
            htmlBuilder.append("<b>")
                    .append(MMApp.instance.getString(R.string.message_compose_quote_header_subject))
                    .append("</b> ")
                    .append(EmailStyle.escape(parentMessage.getSubject()))
                    .append("<br/>");
        }
        htmlBuilder.append("</div>\r\n");
        htmlBuilder.append("<br/>");
        htmlBuilder.append(parentMessageHtml);
        message.setParentMessageHtml(htmlBuilder.toString());

        String parentMessageText = TextUtils.isEmpty(parentMessage.getTextContent())
                ? "" : parentMessage.getTextContent();
        // Sized for the parent text plus room for the header lines.
        StringBuilder textBuilder = new StringBuilder(parentMessageText.length() + 512);
        textBuilder.append("\r\n\r\n");
        textBuilder.append(MMApp.instance.getString(R.string.message_compose_quote_header_separator)
        ).append("\r\n");
        // from
        if (parentMessage.getFrom() != null && EmailAddress.join(parentMessage.getFrom()).length() != 0) {
            textBuilder.append(MMApp.instance.getString(R.string.message_compose_quote_header_from))
                    .append(" ")
                    .append(EmailAddress.join(parentMessage.getFrom()))
                    .append("\r\n");
        }
        // send date
        if (sendDate.length() != 0) {
            textBuilder.append(MMApp.instance.getString(R.string.message_compose_quote_header_send_date))
                    .append(" ")
                    .append(sendDate)
                    .append("\r\n");
        }
        // to
        if (parentMessage.getTo() != null && parentMessage.getTo().length != 0) {
            textBuilder.append(MMApp.instance.getString(R.string.message_compose_quote_header_to))
                    .append(" ")
                    .append(EmailAddress.join(parentMessage.getTo()))
                    .append("\r\n");
        }
        // cc
        if (parentMessage.getCc() != null && parentMessage.getCc().length != 0) {
            textBuilder.append(MMApp.instance.getString(R.string.message_compose_quote_header_cc))
                    .append(" ")
                    .append(EmailAddress.join(parentMessage.getCc()))
                    .append("\r\n");
        }
        // subject
        if (parentMessage.getSubject() != null) {
            textBuilder.append(MMApp.instance.getString(R.string.message_compose_quote_header_subject))
                    .append(" ")
                    .append(parentMessage.getSubject())
                    .append("\r\n");
        }
        textBuilder.append("\r\n");
        textBuilder.append(parentMessageText);
        message.setParentMessageText(textBuilder.toString());
    }

    /**
     * Prepares a draft message with standard settings and header info
     *
     * @param account the account to save this message against
     * @param message the message ready for saving
     */
    private static final void prepareDraft(Account2 account, MailMessage message) {
        // Sets the fields every stored draft needs without writing the row: account, drafts folder
        // (created if missing), sender, message id, non-null recipient arrays, thread, flags and
        // sender contact. It runs when a draft is created and again on every storeDraft, so each
        // step only fills what is missing or sets fixed values.
        long accountId = account.getTypedId();

        // set the account id
        message.setAccountId(accountId);

        // set the folder id to drafts
        String draftsFolder = account.getDraftsFolderName();
        message.setFolderId(
                ((FolderDao)lookupRepository(FolderDao.class))
                        .getOrCreateDrafts(accountId, draftsFolder)
                        .getTypedId());

        // From is filled only when it is empty, so a sender already chosen is kept.
        EmailAddress senderAddress = account.getAddress();

        // check for empty sender list
        if (message.getFrom() == null || message.getFrom().length == 0) {
            // set the sender address
            message.addFrom(senderAddress);
        }

        // generate a message id that will stick
        if (TextUtils.isEmpty(message.getMessageId())) {
            message.setMessageId("<"
                    + UUID.randomUUID().toString().toUpperCase(Locale.US)
                    + "@android.client.example>");
        }

        // set empty recipient lists
        if (message.getTo() == null) {
            message.setTo(EmailAddress.EMPTY);
        }
        if (message.getCc() == null) {
            message.setCc(EmailAddress.EMPTY);
        }
        if (message.getBcc() == null) {
            message.setBcc(EmailAddress.EMPTY);
        }

        // check for a thread
        ThreadDao threadDao = ((ThreadDao)lookupRepository(ThreadDao.class));
        // A thread row already keyed by this message id decides the thread. Otherwise a draft with
        // In-Reply-To joins the thread of the message it replies to, with the same thread index,
        // if that message has a row. Failing that, a new thread id is taken from the current time
        // in milliseconds, and the same value becomes the row's message date.
        ThreadMessage threadMessage = threadDao
                .getThreadByRemoteMessageId(message.getAccountId(), message.getMessageId());
        if (threadMessage == null) {
            // see if we have an appropriate thread

            ThreadMessage pendingThread = null;
            boolean threadFound = false;
            if (!TextUtils.isEmpty(message.getInReplyTo())) {
                Log.e("Brasarex", "Received draft with invalid thread: " + message.getMessageId());
                pendingThread = threadDao
                        .getThreadByRemoteMessageId(message.getAccountId(),
                                message.getInReplyTo());
                if (pendingThread != null) {
                    threadMessage = new ThreadMessage(
                            message.getAccountId(),
                            pendingThread.getThreadId(),
                            message.getMessageId(),
                            System.currentTimeMillis(),
                            pendingThread.getThreadIndex());
                    threadDao.insert(threadMessage);
                    message.setThreadId(pendingThread.getThreadId());
                    threadFound = true;
                }
            }
            if (!threadFound) {
                // create new message thread
                long newThreadId = System.currentTimeMillis();
                threadMessage = new ThreadMessage(
                        message.getAccountId(), newThreadId, message.getMessageId(),
                        newThreadId, null);
                threadDao.insert(threadMessage);
                message.setThreadId(newThreadId);
            }
        } else {
            message.setThreadId(threadMessage.getThreadId());
        }

        // set the draft flag (true)
        message.setDraft(true);

        // mark draft as sent
        message.setSent(true);

        // mark draft as read
        message.setRead(true);

        // set downloaded flags (no need to bother with drafts)
        message.setFlag(MessageFlag.X_DOWNLOADED_PARTIAL, true);
        // Drafts are stored as sent and read, with both downloaded flags set, so
        // ACTION_FETCH_MESSAGES, which skips rows with X_DOWNLOADED_PARTIAL, never fetches a body
        // for them.
        message.setFlag(MessageFlag.X_DOWNLOADED_FULL, true);

        // set the sender id if it hasn't been set
        if (message.getSenderContactId() <= 0) {
            // fetch from / create sender contact as necessary
            ContactSummary sender = ContactsService.findOrCreateContact(accountId, senderAddress);
            // The sender contact is created from the account address when the draft has no
            // positive sender id.
            message.setSenderContactId(sender.getTypedId());
        }

    }

    /**
     * Synchronously stores the draft message and updates message content.
     */
    private static void storeDraft(MailMessage draftMessage) {
        // Writes a draft row synchronously; invalid or deleted drafts and drafts of unknown
        // accounts are only logged. The date and internal date become now, prepareDraft runs,
        // remote state from the stored row is merged in, the thread row date is refreshed, the
        // preview is rebuilt, the row is inserted if new, and the recipient rows are replaced.
        if (draftMessage == null || !draftMessage.isDraft() || draftMessage.isDeleted()) {
            Log.e("Brasarex","Invalid draft received for saving.");
        } else {
            // validate account
            Account2 account = MMApp.instance.getAccount(draftMessage.getAccountId());
            if (account == null) {
                Log.e("Brasarex","Draft for saving - account not found: "
                        + draftMessage.getAccountId());
            } else {
                MessageDao messageDao = (MessageDao) lookupRepository(MessageDao.class);
                long currentDate = System.currentTimeMillis();
                draftMessage.setDate(currentDate);
                draftMessage.setInternalDate(currentDate);

                // set default saved properties
                prepareDraft(account, draftMessage);

                if (draftMessage.getId() != null) {
                    MailMessage existing = messageDao.findById(draftMessage.getTypedId());
                    // The stored row wins for the remote UID and size, so an in-memory copy
                    // without them does not lose track of the server copy.
                    if (existing != null && existing.getUid() > 0) {
                        // copy across UID tracker, so we don't lose the existing version
                        draftMessage.setUid(existing.getUid());
                        draftMessage.setSize(existing.getSize());
                        // copy across send pending status, so we don't resend a sent message
                        if (existing.getSyncPendingSendStatus() > draftMessage.getSyncPendingSendStatus()) {
                            // The send status only moves up. Example: stored 11 and 2 in memory:
                            // 11 is kept, so sendDraft skips the send stage, which needs a value
                            // below 10, and goes straight to the sent-folder stage.
                            draftMessage.setSyncPendingSendStatus(existing.getSyncPendingSendStatus());
                        }
                    }
                }

                // refresh the thread message date
                ThreadDao threadDao = ((ThreadDao) lookupRepository(ThreadDao.class));
                // prepareDraft has just made sure a thread row keyed by this message id exists, so
                // the lookup finds one.
                ThreadMessage threadMessage = threadDao
                        .getThreadByRemoteMessageId(
                                draftMessage.getAccountId(), draftMessage.getMessageId());
                threadMessage.setMessageDate(currentDate);
                threadDao.update(threadMessage);

                draftMessage.setPreview(RemoteMessage.buildPreview(
                        draftMessage.getTextContent(), null));

                // store the message locally
                if (draftMessage.getId() == null) {
                    // A new row is inserted before the recipients are written, because they need
                    // its id. The final update then saves fields such as the to-me flags set by
                    // storeRecipients.
                    messageDao.insert(draftMessage);
                }

                // store the message recipients
                lookupRepository(MessageAddressDao.class).
                        deleteAddressesForMessage(draftMessage.getTypedId().longValue());
                // With no remote message, storeRecipients reads the draft's own From, To, Cc, Bcc
                // and Reply-To and writes no header rows.
                MessagingService.storeRecipients(MMApp.instance.getAccount(account.getTypedId().longValue()),
                        draftMessage.getInternalDate(), draftMessage, null);

                // update message locally
                messageDao.update(draftMessage);
                if (AppConfig.debug) {
                    Log.d("Brasarex",
                            "Updated draft: " + draftMessage.getTypedId());
                }
            }
        }

    }

    /**
     * Saves the draft on the server
     * @param messageId message database identifier to save
     * @return true if the draft was appended to the server
     */
    private boolean saveDraftToRemote(long messageId, boolean fullSave) {
        // Returns false for missing, non-draft, deleted or pending-delete rows, and also when an
        // earlier append is still marked in progress. Otherwise the in-progress mark is stored,
        // the draft is appended under syncLock, the row is read again so edits made in the
        // meantime survive, the new UID and size are saved, the old server copy is flagged
        // deleted, and the mark is cleared in finally.
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        MailMessage draft = messageDao.findById(messageId);
        if (draft == null || !draft.isDraft() || draft.isDeleted() || draft.isSyncPendingDelete()) {
            return false;
        } else if (draft.isSyncPendingSave()){
            Log.d("Brasarex",
                    "Last append still running, skipping.");
        } else {
            messageDao.setSyncPendingSave(draft, true);
            Account2 account = MMApp.instance.getAccount(draft.getAccountId());
            synchronized (syncLock) {

                // UID of the server copy being replaced, captured before the append changes it.
                long oldUID = draft.getUid();
                long[] results = null;

                try {
                    results = appendDraft(account, draft, fullSave);

                    // get a more current version of the last saved draft
                    draft = messageDao.findById(draft.getTypedId());
                    // Null results mean appendDraft skipped the draft or the folder could not be
                    // used; the re-read row is then saved unchanged.
                    if (results != null) {
                        Log.d("Brasarex",
                                "Updating draft " + draft.getTypedId()
                                        + " with old remote UID: " + draft.getUid()
                                        + " to remote UID: " + results[0] + " and size: "
                                        + results[1]);
                        draft.setUid(results[0]);
                        draft.setSize((int) results[1]);
                    }
                    messageDao.save(draft);

                    // delete the old draft from the server as necessary
                    if (oldUID > 0) {
                        // With a positive old UID, the old server copy is flagged deleted after
                        // the row has been saved. A failure here is printed, and that copy stays
                        // on the server.
                        try {
                            deleteDraftRemote(account, String.valueOf(oldUID));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    messageDao.setSyncPendingSave(draft, false);
                }

                // true only when appendDraft returned a UID and size; an exception leaves results
                // null.
                return results != null;
            }
        }

        return false;
    }

    /**
     * Sends the specified draft message and marks it as a sent message
     * @param draftMessage draft message to send
     */
    private void sendDraft(MailMessage draftMessage) {

        // Sends in two stages keyed by the stored send status. From 1 to 9 it sends through the
        // account's sender, stores 10, moves the row to the local sent folder and stores 11. From
        // 10 to 19 it appends a copy to the server's sent folder (20 on success, 12 and a pending
        // move on failure), removes the old draft copy from the server and marks the parent
        // answered. A failure in the send stage restores the draft flag, stores 4, 5, 6 or 7 and
        // returns.
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
        if (draftMessage != null && draftMessage.isDraft()) {
            RemoteMessage remoteMessage = null;

            Account2 account = MMApp.instance.getAccount(draftMessage.getAccountId());

            Log.d("Brasarex",
                    "Sending draft: " + draftMessage.getTypedId());

            // clear the draft flag
            draftMessage.setDraft(false);

            // The draft flag is cleared and saved before any network call, so ACTION_SEND_MESSAGE
            // skips this row while it is being sent.
            messageDao.save(draftMessage);


            // send the message
            if (draftMessage.getSyncPendingSendStatus() > 0
                    && draftMessage.getSyncPendingSendStatus() < 10) {

                try {
                    // Status 3 is stored before the send starts.
                    messageDao.setSendStatus(draftMessage, 3);
                    // The built message is kept, so the sent-folder stage below can append it
                    // without building it again.
                    remoteMessage = uploadMessage(account, buildOutgoingMessage(draftMessage));
                    if (AppConfig.debug) {
                        Log.d("Brasarex",
                                "SMTP send successful for message: " + draftMessage.getMessageId());
                    }
                    // mark send complete
                    messageDao.setSendStatus(draftMessage, 10);
                    // update the local sent folder
                    Folder sentFolder = ((FolderDao) lookupRepository(FolderDao.class))
                            .getOrCreateSent(draftMessage
                                    .getAccountId(), account.getSentFolderName());

                    draftMessage.setFolderId(sentFolder.getTypedId());
                    if (AppConfig.debug) {
                        Log.d("Brasarex",
                                "Moved sent message to folder: " + sentFolder.getName());
                    }

                    // update dates to match remote message
                    draftMessage.setDate(remoteMessage.getSentDate() == null ?
                            System.currentTimeMillis() : remoteMessage.getSentDate().getTime());
                    draftMessage.setInternalDate(remoteMessage.getInternalDate() == null ?
                            System.currentTimeMillis() : remoteMessage.getInternalDate().getTime());

                    // mark next stage as pending
                    draftMessage.setSyncPendingSendStatus(11);
                    // Status 11 lies in the sent-folder range, so the second stage runs in the
                    // same call.
                    messageDao.update(draftMessage);

                } catch (AuthException e) {
                    e.printStackTrace();
                    // mark the message failed and display notification
                    draftMessage.setDraft(true); // re-flag as draft
                    // All failure statuses are below 10, so with the draft flag restored, a later
                    // sendDraft call on this row enters the send stage again.
                    draftMessage.setSyncPendingSendStatus(6);
                    messageDao.update(draftMessage);
                    NotificationService.notifyAuthenticationProblem(draftMessage.getAccountId());
                    return;
                } catch (CertException e) {
                    e.printStackTrace();
                    // mark the message failed and display notification
                    draftMessage.setDraft(true); // re-flag as draft
                    draftMessage.setSyncPendingSendStatus(7);
                    messageDao.update(draftMessage);
                    NotificationService.notifyCertificateProblem(draftMessage.getAccountId());
                    return;
                } catch (RemoteStoreException e) {
                    // mark as failed and update
                    e.printStackTrace();
                    draftMessage.setDraft(true); // re-flag as draft
                    // Retryable store errors get 5 and others get 4; both trigger the send-failed
                    // notification.
                    if (e.isRetryable()) {
                        draftMessage.setSyncPendingSendStatus(5);
                    } else {
                        draftMessage.setSyncPendingSendStatus(4);
                    }
                    messageDao.update(draftMessage);
                    NotificationService.notifySendFailed(draftMessage.getTypedId().longValue());
                    return;
                }
            }

            // Copy message to server sent folder as necessary
            if (draftMessage.getSyncPendingSendStatus() >= 10
                    && draftMessage.getSyncPendingSendStatus() < 20) {

                boolean appendFailed = false;
                // UID of the draft's server copy at this point, removed after the sent copy has
                // been handled.
                synchronized (syncLock) {
                    long oldUID = draftMessage.getUid();

                    // append message to remote sent folder
                    if (!account.isDontSaveToSent()) {

                        String remoteMessageUid = null;
                        try {
                            // When the send stage did not run in this call, because the status was
                            // already between 10 and 19, the message is built again from the row.
                            remoteMessageUid = appendSentMessage(account,
                                    remoteMessage == null ? buildOutgoingMessage(draftMessage) : remoteMessage);
                            if (AppConfig.debug) {
                                Log.d("Brasarex",
                                        "Successfully appended message to server sent folder: "
                                                + account.getSentFolderName());
                            }

                            // mark as fully complete
                            messageDao.setSendStatus(draftMessage, 20);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // mark it so we can copy to sent folder later
                            draftMessage.setSyncPendingMoveToFolder(account.getSentFolderName());
                            // A failed append keeps status 12 and records a pending move to the
                            // sent folder name; appendFailed stops the status from being cleared
                            // at the end.
                            draftMessage.setSyncPendingSendStatus(12);
                            appendFailed = true;
                            messageDao.save(draftMessage);
                        }

                        // update remote UID as needed, so we see updates from server
                        if (!TextUtils.isEmpty(remoteMessageUid)
                                && TextUtils.isDigitsOnly(remoteMessageUid)) {

                            // A numeric, positive UID from the append is stored, so later syncs
                            // match the server's sent copy to this row. A missing or non-numeric
                            // UID is only logged.
                            long newUid = Long.parseLong(remoteMessageUid);
                            if (newUid > 0) {
                                if (AppConfig.debug) {
                                    Log.d("Brasarex",
                                            "Got new uid for sent message: " + newUid);
                                }
                                draftMessage.setUid(newUid);
                                // updateUid writes the UID to the row directly, alongside the
                                // in-memory copy.
                                messageDao.updateUid(
                                        draftMessage.getTypedId().longValue(),
                                        newUid);
                            }
                        } else {
                            Log.e("Brasarex","Did not get valid UID when copying to sent.");
                        }
                    } else {
                        // clear extra save pending status
                        messageDao.setSendStatus(draftMessage, 0);
                        // For accounts that do not save to sent, the status is cleared, the UID
                        // reset and the local row removed.
                        if (draftMessage.getUid() > 0) {
                            messageDao.updateUid(draftMessage.getTypedId().longValue(), 0L);
                        }
                        messageDao.delete(draftMessage);
                        messageDao.delete(draftMessage);
                    }

                    // delete the old draft from the server as necessary
                    if (oldUID > 0) {
                        // The old draft copy is flagged deleted on the server; a failure is
                        // printed and does not stop the steps that follow.
                        try {
                            deleteDraftRemote(account, String.valueOf(oldUID));
                            if (AppConfig.debug) {
                                Log.d("Brasarex",
                                        "Draft message deleted successfully on server.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // mark the parent as answered
                if (!TextUtils.isEmpty(draftMessage.getInReplyTo())) {
                    // The parent is looked up by the In-Reply-To message id in the same account;
                    // only a parent without ANSWERED in its flag set is changed.
                    MailMessage parent = messageDao
                            .findByMessageId(draftMessage.getAccountId(),
                                    draftMessage.getInReplyTo());
                    if (parent != null && !parent.isSet(MessageFlag.ANSWERED)) {
                        // update the answered flag
                        parent.setAnswered(true);
                        messageDao.save(parent);
                        try {
                            // This push runs outside syncLock. A failure marks the parent pending,
                            // so the pending-sync run tries it again.
                            syncRemoteFlag(parent, MessageFlag.ANSWERED);
                        } catch (Exception e) {
                            e.printStackTrace();
                            parent.setSyncPendingFlags(true);
                            messageDao.save(parent);
                        }
                    }
                }

                // clear the pending send status
                if (!account.isDontSaveToSent() && !appendFailed) {
                    // After a successful append, status 20 is reset to 0; after a failed append
                    // the status stays at 12.
                    messageDao.setSendStatus(draftMessage, 0);
                }
            }
        }
    }







    /**
     * Utility method to update the push state based on a remote message
     *
     * @param localFolder the local folder instance to update
     * @param message the received remote message
     */
    public static void updatePushState(Folder localFolder, RemoteMessage message) {
        // Public wrapper that only advances the folder's next-UID mark.
        updateUidNext(localFolder, message);
    }

    /**
     * Raises the next expected UID of the folder past the UID of the given message.
     */
    private static void updateUidNext(Folder folder, RemoteMessage remoteMessage) {
        // Example: uidNext 100 and a message UID of 100 give 101 and a folder update; a UID of 57
        // changes nothing. A non-numeric UID throws inside the try and is only logged.
        try {
            long messageUid = Long.parseLong(remoteMessage.getUid());
            if (messageUid >= folder.getUidNext()) {
                folder.setUidNext(messageUid + 1);
                FolderDao folderDao = ((FolderDao)lookupRepository(FolderDao.class));
                folderDao.update(folder);
            }
        } catch (Exception e) {
            Log.e("Brasarex", "Exception while updating push state for " +
                    folder.getName(), e);
        }
    }

    /**
     * Public wrapper with raw Set parameters around storeRemoteMessage.
     */
    public static MailMessage saveRemoteMessage(Account2 account, Folder folder, RemoteMessage remoteMessage,
                                             MailMessage existing, Set ignoreUids, Set deletedUids,
                                             boolean headersOnly, boolean fullyDownloaded) {
        return storeRemoteMessage(account, folder, remoteMessage, existing, ignoreUids, deletedUids,
                headersOnly, fullyDownloaded);
    }

    /**
     * Stores a remote message and returns the local equivalent
     *
     * @param account local account instance
     * @param folder local folder instance
     * @param remoteMessage remote message object
     * @param existing the existing local version, or null if unknown
     * @param ignoreUids uid set handed to the threading task
     * @param deletedUids uid set handed to the threading task
     * @param headersOnly specify true to skip the message content and the downloaded flags
     * @param fullyDownloaded specify true to flag the message as fully downloaded
     * @return instance of the locally saved message, or null
     */
    public static synchronized MailMessage storeRemoteMessage(Account2 account,
                                                          Folder folder,
                                                          RemoteMessage remoteMessage,
                                                          MailMessage existing,
                                                          Set<String> ignoreUids, Set<Long> deletedUids,
                                                          boolean headersOnly, boolean fullyDownloaded) {
        // static synchronized, so all callers, including parallel folder tasks, store one message
        // at a time. It rejects non-numeric UIDs, finds or creates the row by account, folder and
        // UID, copies the envelope, headers and flags and optionally the body, and decides whether
        // the account sent the message. It then inserts a new row or refreshes the thread date of
        // an existing one, saves the attachments and updates the row.
        long startTime = System.currentTimeMillis();
        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));

        // skip messages without a numeric UID
        if (TextUtils.isEmpty(remoteMessage.getUid())
                || !TextUtils.isDigitsOnly(remoteMessage.getUid())) {
            // UIDs are parsed with Long.parseLong below, so a missing or non-digit UID returns
            // null before any lookup.
            Log.d("Brasarex",
                    "Skipping invalid remote message. No UID or UID is non-numeric.");
            return null;
        }

        // findOrNew receives the caller's known local row, if any, and returns a row whose null id
        // marks it as new.
        MailMessage message = messageDao.findOrNew(account.getTypedId().longValue(),
                folder.getTypedId().longValue(), Long.parseLong(remoteMessage.getUid()), existing);

        boolean isNew = false;
        List<RemotePart> attachments = null;
        try {
            if (message.getId() == null) {
                isNew = true;
            }

            // store the message
            message.setUid(Long.parseLong(remoteMessage.getUid()));
            message.setAccountId(account.getTypedId());
            message.setFolderId(folder.getTypedId());

            Log.d("Brasarex",
                    "Saving remote message: " + remoteMessage.getUid()
                    + " with id: " + remoteMessage.getMessageId()
                    + " from folder: " + folder.getName());


            // The remote message must be a MimeMessage; otherwise the ClassCastException is caught
            // by the catch below and the method returns null.
            MimeMessage mimeMessage = (MimeMessage) remoteMessage;

            // get raw headerKeys from the original message
            message.setHeaderKeys(remoteMessage.getHeaderNames());

            // set from
            message.setFrom(remoteMessage.getFrom());

            // A message without From returns null: nothing is inserted for a new row, and an
            // existing row is not updated.
            if (message.getFrom() == null || message.getFrom().length == 0) {
                if (AppConfig.debug) {
                    Log.d("Brasarex",
                            "Skipping invalid message with 0 length from: " + message.getUid());
                }
                return null;
            }

            message.setReplyTo(remoteMessage.getReplyTo());
            message.setTo(remoteMessage.getRecipients(RecipientType.TO));
            message.setCc(remoteMessage.getRecipients(RecipientType.CC));
            message.setBcc(remoteMessage.getRecipients(RecipientType.BCC));
            // Missing sent or internal dates fall back to the current time.
            message.setDate(remoteMessage.getSentDate() == null ?
                    System.currentTimeMillis() : remoteMessage.getSentDate().getTime());
            message.setInternalDate(remoteMessage.getInternalDate() == null ?
                    System.currentTimeMillis() : remoteMessage.getInternalDate().getTime());

            // set the subject
            message.setSubject(remoteMessage.getSubject());

            String messageId = MessageIds.cleanMessageId(mimeMessage.getMessageId());

            // fall back to the raw message id without the < and > delimiters
            if (TextUtils.isEmpty(messageId)){
                // Used when cleanMessageId yields nothing: one leading < and one trailing > are
                // stripped from the raw header. Example: <abc> becomes abc, and a raw id without
                // brackets is kept as it is.
                messageId = remoteMessage.getMessageId();
                if (!TextUtils.isEmpty(messageId)) {
                    if(messageId.length() > 0
                            && messageId.charAt(0) == '<') {
                        messageId = messageId.substring(1);
                    }
                    if(messageId.length() > 0
                            && messageId.charAt(messageId.length() - 1) == '>') {
                        messageId = messageId.substring(0, messageId.length() - 1);
                    }
                }
            }

            message.setMessageId(messageId);


            // set the content headerKeys
            message.setContentType(mimeMessage.getMimeType());
            message.setSize(mimeMessage.getSize());


            // set the flags from the remoteMessage being loaded
            message.setFlags(new HashSet<>(Arrays.asList(remoteMessage.getFlags())));


            // only save known headers
            for (String header : remoteMessage.getHeaderNames()) {
                // Only the first value of each header is kept. Names are compared ignoring case,
                // except X-MailMeld-Identity, which must match exactly and sets the local-draft
                // mark.
                if ("In-Reply-To".equalsIgnoreCase(header)) {
                    String[] inReplyToHeaders
                            = remoteMessage.getHeaderValues("In-Reply-To");
                    message.setInReplyTo(
                            MessageIds.cleanMessageId(inReplyToHeaders[0]));
                }
                if ("References".equalsIgnoreCase(header)) {
                    String[] referenceHeaders
                            = remoteMessage.getReferences();
                    if (referenceHeaders != null && referenceHeaders.length > 0) {
                        message.setReferences(
                                MessageIds.cleanReference(referenceHeaders[0]));
                    }
                }
                if ("Content-Description".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("Content-Description");
                    message.setContentDescription(headerValues[0]);
                }
                if ("CMM-sender-ip".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("CMM-sender-ip");
                    message.setReceivedIp(headerValues[0]);
                }
                if ("X-Spam-Flag".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("X-Spam-Flag");
                    message.setSpamFlag(headerValues[0]);
                }
                if ("X-Spam-Score".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("X-Spam-Score");
                    message.setSpamScore(headerValues[0]);
                }
                if ("X-Mailer".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("X-Mailer");
                    message.setMailer(headerValues[0]);
                }
                // Priority headers overwrite each other in the order getHeaderNames returns them,
                // so the last one seen is stored. important is only ever set to true here: by
                // X-Priority 1 or 2, or by high (any case) in X-MSMail-Priority or Importance.
                if ("X-Priority".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("X-Priority");
                    message.setPriority(headerValues[0]);
                    if ("1".equals(message.getPriority())
                            || "2".equals(message.getPriority())) {
                        message.setImportant(true);
                    }
                }
                if ("X-MSMail-Priority".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("X-MSMail-Priority");
                    message.setPriority(headerValues[0]);
                    if ("high".equalsIgnoreCase(message.getPriority())) {
                        message.setImportant(true);
                    }
                }
                if ("Importance".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("Importance");
                    message.setPriority(headerValues[0]);
                    if ("high".equalsIgnoreCase(message.getPriority())) {
                        message.setImportant(true);
                    }
                }
                if ("X-Apparently-From".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("X-Apparently-From");
                    message.setApparentlyFrom(headerValues[0]);
                }
                if ("Content-Transfer-Encoding".equalsIgnoreCase(header)) {
                    String[] headerValues = remoteMessage.getHeaderValues("Content-Transfer-Encoding");
                    String encoding = headerValues[0];
                    // BASE64 and QUOTED-PRINTABLE are matched ignoring case; any other value is
                    // stored as Plain.
                    if ("BASE64".equalsIgnoreCase(encoding)) {
                        message.setContentTransferEncoding(ContentTransferEncoding.Bas64);
                    } else if ("QUOTED-PRINTABLE".equalsIgnoreCase(encoding)) {
                        message.setContentTransferEncoding(ContentTransferEncoding.QuotedPrintable);
                    } else {
                        message.setContentTransferEncoding(ContentTransferEncoding.Plain);
                    }
                }
                if ("X-MailMeld-Identity".equals(header)) {
                    // flag this as a locally created message
                    message.setLocalDraft(true);
                }
            }

            // set the downloaded flags
            if (!headersOnly) {
                // X_DOWNLOADED_PARTIAL is set whenever content is stored, and X_DOWNLOADED_FULL
                // only when the caller passed fullyDownloaded; with headersOnly both stay as the
                // remote flags left them.
                message.setFlag(MessageFlag.X_DOWNLOADED_PARTIAL, true);
                if (fullyDownloaded) {
                    message.setFlag(MessageFlag.X_DOWNLOADED_FULL, true);
                }
            }

            if (!headersOnly) {
                String plainTextContent, htmlContent;
                String textPreviewContent;
                // Messages carrying the identity header are parsed with parseSimpleBody and their
                // HTML is kept as it is; others go through parseBody and EmailStyle.toHtml.
                if (remoteMessage.getHeaderValues("X-MailMeld-Identity") != null) {
                    BodyParts bodyParts = MimeTypes.parseSimpleBody(remoteMessage);
                    plainTextContent = bodyParts.plainText;
                    htmlContent = bodyParts.htmlText;
                    attachments = bodyParts.attachments;
                } else {
                    BodyParts bodyParts = MimeTypes.parseBody(AppConfig.context, remoteMessage);
                    attachments = bodyParts.attachments;
                    plainTextContent = bodyParts.plainText;
                    htmlContent = EmailStyle.toHtml(bodyParts.htmlText);
                }
                // trim long email
                if (!TextUtils.isEmpty(plainTextContent)) {
                    // The app's default text signature is removed from the text, which is then cut
                    // to 100000 characters without any notice.
                    plainTextContent = plainTextContent.replace(AppConfig.context.getResources().getString(R.string.default_signature), "");
                    if (plainTextContent.length() > 100000) {
                        plainTextContent = plainTextContent.substring(0, 100000);
                    }
                }
                if (!TextUtils.isEmpty(htmlContent)) {
                    // With HTML but no text, the text is derived from the HTML; if it is longer
                    // than 100000 characters, it is cut and followed by the truncation notice.
                    if (TextUtils.isEmpty(plainTextContent)) {
                        plainTextContent = EmailStyle.fromHtml(htmlContent);
                        if (plainTextContent.length() > 100000) {
                            plainTextContent = plainTextContent.substring(0, 100000)
                                    + "\n\n" + MMApp.instance.getString(R.string.error_message_truncated);
                        }
                    }
                    htmlContent = htmlContent.replace(AppConfig.context.getResources().getString(R.string.default_signature_html), "");
                    // The HTML has the default HTML signature removed and is cut at 100000
                    // characters. Example: 150000 characters become the first 100000 plus a
                    // paragraph holding the truncation notice.
                    if (htmlContent.length() > 100000) {
                        htmlContent = htmlContent.substring(0, 100000)
                                + "<br /><p>" + MMApp.instance.getString(R.string.error_message_truncated) + "</p>";
                    }
                }

                // trim the text preview
                String trimContent = null;
                // With a paid license and an account signature, the signature is converted to
                // plain text, lowercased and passed to buildPreview as the text to trim from the
                // preview.
                if (MMApp.instance.hasPaidLicense() && !TextUtils.isEmpty(account.getSignature())) {
                    trimContent = Html.fromHtml(account.getSignature()).toString().toLowerCase(Locale.getDefault());
                }
                textPreviewContent = RemoteMessage.buildPreview(plainTextContent, trimContent);
                // When the text preview comes out empty, the preview is built from text derived
                // from the HTML.
                if (TextUtils.isEmpty(textPreviewContent) && !TextUtils.isEmpty(htmlContent)) {
                    String htmlToText = EmailStyle.fromHtml(htmlContent);
                    textPreviewContent = RemoteMessage.buildPreview(htmlToText, trimContent);
                }
                message.setPreview(textPreviewContent);

                // update the content
                message.setTextContent(plainTextContent);
                message.setHtmlContent(htmlContent);
                // The count comes from the parsed parts; with no parsed attachment list, the
                // stored count is left as it was.
                if (attachments != null) {
                    message.setAttachmentCount(attachments.size());
                }
            }

            // Messages in the sent or drafts folder (names compared ignoring case) count as sent,
            // and their first From address goes to ContactsService.addIdentityForAddress.
            // Elsewhere a message counts as sent when its first From address matches the account
            // email or an identity, ignoring case.
            if (folder.getName().equalsIgnoreCase(account.getSentFolderName())
                    || folder.getName().equalsIgnoreCase(account.getDraftsFolderName())) {
                message.setSent(true);
                ContactsService.addIdentityForAddress(account, message.getFrom()[0]);
            } else if (message.getFrom() != null && message.getFrom().length > 0) {
                String fromAddress
                        = message.getFrom()[0].getAddress().toLowerCase(Locale.getDefault());
                if (account.getEmail().toLowerCase(Locale.getDefault()).equals(fromAddress)) {
                    message.setSent(true);
                } else {
                    for (Identity identity : account.getIdentities()) {
                        if (identity.getEmail().toLowerCase(Locale.getDefault())
                                .equals(fromAddress)) {
                            message.setSent(true);
                            break;
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any exception while the fields are copied returns null, so neither a new row nor the
            // changes to an existing row are saved.
            e.printStackTrace();
            return null;
        }

        updateFlagsFromRemote(message, remoteMessage);

        if (isNew) {
            // For a new message that reports isDraft, the sender contact is the account owner; for
            // any other new message it is the first From address.
            if (message.isDraft()) {
                ContactSummary userContact = ContactsService.findOrCreateContact(
                        message.getAccountId(), MMApp.instance.getAccount(message.getAccountId())
                                .getAddress());
                // set sender id on the message
                message.setSenderContactId(userContact.getTypedId());
            } else {
                // lookup contact using the from address
                EmailAddress senderAddress
                        = message.getFrom()[0]; // only one from allowed
                ContactSummary sender = ContactsService.findOrCreateContact(
                        message.getAccountId(), senderAddress);
                message.setSenderContactId(sender.getTypedId());
                Log.d("Brasarex",
                        "Set sender contact id: " + message.getSenderContactId()
                        + " for message.");
            }

            // save the new message
            messageDao.insert(message);

            // save the recipients
            long recipientTime = remoteMessage.getInternalDate() == null
                    ? (remoteMessage.getSentDate() == null ? System.currentTimeMillis() :
                    remoteMessage.getSentDate().getTime())
                    : remoteMessage.getInternalDate().getTime();
            // Recipient rows use the internal date, else the sent date, else now; the same value
            // is passed to the threading task.
            storeRecipients(account, recipientTime,
                    message, remoteMessage);

            // thread the message
            if (!TextUtils.isEmpty(message.getMessageId())) {
                Future<?> futureMessage = null;
                // Threading runs on the single messageExecutor while this thread waits for it. A
                // failure is printed, and the message stays stored.
                futureMessage = messageExecutor
                        .submit(new MessageThreadingTask(remoteMessage, ignoreUids,
                                account, message, recipientTime, deletedUids, messageDao));
                try {
                    futureMessage.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Existing rows only refresh the date of their thread row; recipients and headers are
            // written for new rows only.
            if (TextUtils.isEmpty(message.getMessageId())) {
                Log.w("Brasarex",
                        "Message id is null for message: " + message.getUid()
                        + " in folder: " + folder.getName()
                        + " with subject: " + message.getSubject());
            } else {
                // refresh the thread message date
                ThreadDao threadDao = ((ThreadDao)lookupRepository(ThreadDao.class));
                ThreadMessage threadMessage = threadDao
                        .getThreadByRemoteMessageId(
                                account.getTypedId().longValue(), message.getMessageId());
                if (threadMessage != null) {
                    threadMessage.setMessageDate(remoteMessage.getInternalDate() == null ?
                            (remoteMessage.getSentDate() == null ? System.currentTimeMillis() :
                                    remoteMessage.getSentDate().getTime()) :
                            remoteMessage.getInternalDate().getTime());
                    threadDao.update(threadMessage);
                }
            }
        }

        // save the individual attachments for this message
        if (attachments != null && !attachments.isEmpty()) {
            // Attachments are saved after the insert because their rows need the message id.
            // saveAttachment sets attachment category flags on the message, and the update right
            // after this loop writes them.
            for (RemotePart attachment : attachments) {
                saveAttachment(attachment, null, account.getEmail(), message);
            }
        }

        // update the message
        messageDao.update(message);
        if (AppConfig.debug) {
            long totalThreadTime = System.currentTimeMillis() - startTime;

            Log.d("Brasarex",
                    "Time to " + (isNew ? "save" : "update") + " message: "
                            + message.getTypedId() + " : " + totalThreadTime);
        }

        return message;
    }

    /**
     * Stores the headers and recipients of a message in their lookup tables and flags
     * whether the message was sent to one of the account identities.
     * @param account local account instance
     * @param recipientTime the date / time of the message
     * @param message locally saved message instance
     * @param remoteMessage remote message to read headers and recipients from, or null
     * to use the local message
     */
    private static void storeRecipients(Account2 account,
                                        long recipientTime,
                                        MailMessage message,
                                        RemoteMessage remoteMessage) {
        // With a remote message, every header value is stored as its own header row; with null, no
        // header rows are written and the addresses come from the local message. One recipient row
        // is then written per address of each AddressType, and a To, Cc or Bcc address that
        // matches an identity sets the to-me, cc-me or bcc-me flag on the message object, which
        // the caller saves.
        try {
            if (remoteMessage != null) {
                Set<String> headerNames = remoteMessage.getHeaderNames();
                if (headerNames != null && !headerNames.isEmpty()) {
                    // write all headers out to the header data store
                    HeaderDao headerDao = ((HeaderDao)lookupRepository(HeaderDao.class));

                    for (String name : remoteMessage.getHeaderNames()) {
                        for (String value : remoteMessage.getHeaderValues(name)) {
                            Header header = new Header();
                            header.setMessageId(message.getTypedId());
                            header.setLabel(name);
                            header.setValue(value);
                            headerDao.insert(header);
                        }
                    }
                }
            }

            List<String> accountEmails = new ArrayList<>();
            for (Identity identity : account.getIdentities()) {
                accountEmails.add(identity.getEmail().toLowerCase(Locale.getDefault()));
            }

            MessageAddressDao messageAddressDao = ((MessageAddressDao)lookupRepository(MessageAddressDao.class));
            // onlyRecipient is true for sent messages with exactly one recipient, and every
            // recipient row of this message carries that value.
            boolean onlyRecipient = message.isSent() && message.getTotalRecipients() == 1;
            for (AddressType type : AddressType.values()) {
                EmailAddress[] addresses = null;
                switch (type) {
                    case From:
                        addresses = remoteMessage != null ? remoteMessage.getFrom() :
                                message.getFrom();
                        break;
                    case To:
                        addresses = remoteMessage != null ? remoteMessage.getRecipients(RecipientType.TO) :
                                message.getTo();
                        break;
                    case Cc:
                        addresses = remoteMessage != null ? remoteMessage.getRecipients(RecipientType.CC) :
                                message.getCc();
                        break;
                    case Bcc:
                        addresses = remoteMessage != null ? remoteMessage.getRecipients(RecipientType.BCC) :
                                message.getBcc();
                        break;
                    case ReplyTo:
                        addresses = remoteMessage != null ? remoteMessage.getReplyTo() :
                                message.getReplyTo();
                        break;
                }

                if (addresses != null) {
                    for (EmailAddress address : addresses) {
                        try {
                            // Addresses with a null address string get no row; a failing insert is
                            // printed and the loop continues with the next address.
                            if (address.getAddress() != null) {
                                MessageRecipient recipient = new MessageRecipient(message.getAccountId(),
                                        message.getFolderId(),
                                        message.getTypedId().longValue(),
                                        type,
                                        address.getAddress(),
                                        recipientTime,
                                        onlyRecipient);
                                messageAddressDao.insert(recipient);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Identity matching lowercases both sides with the default locale. From
                        // and Reply-To addresses never set a to-me flag.
                        switch (type) {
                            case To:
                                if (accountEmails.contains(address.getAddress()
                                        .toLowerCase(Locale.getDefault()))) {
                                    message.setToMe(true);
                                }
                                break;
                            case Cc:
                                if (accountEmails.contains(address.getAddress()
                                        .toLowerCase(Locale.getDefault()))) {
                                    message.setCcMe(true);
                                }
                                break;
                            case Bcc:
                                if (accountEmails.contains(address.getAddress()
                                        .toLowerCase(Locale.getDefault()))) {
                                    message.setBccMe(true);
                                }
                                break;
                        }
                    }
                }
            }
        } catch (RemoteStoreException e) {
            e.printStackTrace();
        }
    }



    /**
     * Saves the body of an attachment part to the attachment cache and stores its
     * metadata in the local attachment database.
     *
     * @param partId the attachment part
     * @param attachment the attachment to update (if null, it is looked up or created)
     * @param accountEmail email address of the parent account
     * @param message the parent message
     * @return true if the attachment metadata was stored (or storing it failed after
     * it was prepared), false otherwise
     */
    private static boolean saveAttachment(RemotePart partId, Attachment attachment,
                                         String accountEmail, MailMessage message) {

        // Copies the part body into a temp file in the cache directory, then finds or creates the
        // attachment row, fills the fields still empty, sets the message's attachment category
        // flag, saves the row and moves the temp file onto the cache file named by the row id.
        // Returns false only when no part id can be formed, or when an exception occurs before the
        // row is prepared.
        long messageId = message.getTypedId();
        AttachmentDao attachmentDao = (AttachmentDao)lookupRepository(AttachmentDao.class);
        // set once the metadata is ready to be stored
        boolean storing = false;
        try {
            int bodySize = -1;

            File tempFile = null;
            if (partId.getBody() != null) {
                ContentSource body = partId.getBody();

                // A nested message body is written out as a whole message; any other body is
                // streamed.
                if (body instanceof RemoteMessage) {
                    RemoteMessage partMessage = (RemoteMessage) body;
                    File messageFile = File.createTempFile("att", null, MMApp.instance.getCacheDir());
                    FileOutputStream out = new FileOutputStream(messageFile);
                    try {
                        partMessage.writeTo(out);
                    } finally {
                        out.close();
                    }
                    // Keeps the low 31 bits, so the cast to int cannot go negative. Example: a
                    // length of 3221225472 bytes (0xC0000000) becomes 1073741824.
                    bodySize = (int) (messageFile.length() & 0x7FFFFFFFL);
                    tempFile = messageFile;
                } else {
                    InputStream in = partId.getBody().openStream();
                    // copy to local temp file
                    try {
                        tempFile = File.createTempFile("att", null, MMApp.instance.getCacheDir());
                        FileOutputStream out = new FileOutputStream(tempFile);
                        try {
                            // IOUtils.copy returns -1 for more than Integer.MAX_VALUE bytes, which
                            // falls into the no-content branch below.
                            bodySize = IOUtils.copy(in, out);
                        } finally {
                            out.close();
                        }
                    } finally {
                        try {
                            in.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }

            // the file is only kept when it has content
            File savedFile;
            int size;
            // No content: no file is moved into the cache, and the size comes from the size
            // parameter of Content-Disposition when it parses as an int, otherwise it is 0.
            if (bodySize <= 0) {
                savedFile = null;
                size = 0;
                String contentDisposition = partId.getDisposition();
                if (contentDisposition != null) {
                    String sizeParam = MimeTypes.getParam(contentDisposition, "size");
                    if (sizeParam != null) {
                        try {
                            size = Integer.parseInt(sizeParam);
                        } catch (NumberFormatException e) {
                            // Ignore
                        }
                    }
                }
            } else {
                savedFile = tempFile;
                size = bodySize;
            }

            // The part id is built from the store-data header values joined with commas. Without
            // one, a known size gives name plus size: name a.pdf and size 2048 give a.pdf2048, and
            // a null name gives null2048. With neither, the method returns false and stores
            // nothing.
            String partIdList
                    = MessageIds.toPartId(partId.getHeaderValues("X-Android-Attachment-StoreData"), ',');
            String name = MimeTypes.getParam(partId.getContentTypeHeader(), "name");

            if (partIdList == null && size > 0) {
                partIdList = name + size;
            }
            if (partIdList == null) {
                return false;
            }

            String contentId
                    = MimeTypes.getParam(partId.getContentId(), (String) null);

            // see if we already have an attachment
            if (attachment == null) {
                if (AppConfig.debug) {
                    Log.d("Brasarex",
                            "Attempting to locate attachment for message: " + messageId
                                    + " and part: " + partIdList);
                }
                // When the caller passed no attachment, an existing row for this message and part
                // id is reused, so a fetch repeated later updates that row instead of adding
                // another.
                attachment = attachmentDao
                        .getAttachmentByPart(messageId, partIdList);
                if (AppConfig.debug) {
                    if (attachment == null) {
                        Log.d("Brasarex",
                                "Did not find attachment");
                    } else {
                        Log.d("Brasarex",
                                "Attachment found, updating...");
                    }
                }
            }

            if (attachment == null) {
                attachment = new Attachment();
            }

            String disposition = MimeTypes.getDispositionValue(partId.getDisposition());
            String charset = MimeTypes.getParam(partId.getContentTypeHeader(), "charset");
            String[] headerValues = partId.getHeaderValues("Content-Transfer-Encoding");
            String encoding = headerValues != null ? headerValues[0] : null;
            // The disposition type is the text before the first semicolon; for example
            // "attachment; filename=..." gives attachment.
            String dispositionType = disposition;
            if (disposition != null) {
                int index = disposition.indexOf(';');
                if (index != -1) {
                    dispositionType = disposition.substring(0, index);
                }
            }

            // save the core file name
            if (attachment.getName() == null) {
                // Only a row without a name gets one. A non-null disposition replaces the
                // Content-Type name with the disposition's filename, even when that is null.
                // Calendar and vCard parts then get fixed names, and anything else gets
                // attachment- plus the current time in milliseconds.
                if (disposition != null) {
                    name = MimeTypes.getParam(disposition, "filename");
                }
                if (name == null && "text/calendar".equals(
                        partId.getMimeType())) {
                    name = "Calendar Invite.ics";
                }
                if (name == null && "text/x-vcard".equals(
                        partId.getMimeType())) {
                    name = "Contact Card.vcf";
                }
                attachment.setName(name == null ?
                        "attachment-" + System.currentTimeMillis() : name);
            }

            attachment.setMessageId(messageId);

            // Stored fields are filled only when empty, so an existing row keeps its values; the
            // size is overwritten whenever a positive size is known.
            if (attachment.getContentDisposition() == null) {
                attachment.setContentDisposition(dispositionType);
            }
            if (attachment.getContentType() == null) {
                attachment.setContentType(partId.getMimeType());
            }
            if (attachment.getContentId() == null) {
                attachment.setContentId(contentId);
            }
            if (size > 0) {
                attachment.setSize(size);
            }
            if (attachment.getCharset() == null) {
                attachment.setCharset(charset);
            }
            if (attachment.getPartId() == null) {
                attachment.setPartId(partIdList);
            }
            if (attachment.getEncoding() == null) {
                attachment.setEncoding(encoding);
            }

            String contentType = partId.getMimeType().toLowerCase(Locale.getDefault());
            // The first matching category wins, checked in this order: audio, video and image
            // prefixes, then the PDF, Word, Excel, PowerPoint and archive type sets. Example:
            // image/png sets only the image flag.
            if (contentType.startsWith("audio")) {
                message.setAttachmentAudio(true);
            } else if (contentType.startsWith("video")) {
                message.setAttachmentVideo(true);
            } else if (contentType.startsWith("image")) {
                message.setAttachmentImages(true);
            } else if (MimeTypeSets.PDF.contains(contentType)) {
                message.setAttachmentPdf(true);
            } else if (MimeTypeSets.WORD.contains(contentType)) {
                message.setAttachmentWord(true);
            } else if (MimeTypeSets.EXCEL.contains(contentType)) {
                message.setAttachmentExcel(true);
            } else if (MimeTypeSets.POWERPOINT.contains(contentType)) {
                message.setAttachmentPowerpoint(true);
            } else if (MimeTypeSets.ARCHIVE.contains(contentType)) {
                message.setAttachmentArchive(true);
            }

            // From here on, failures still return true.
            storing = true;

            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "updated attachment: " + attachment);
            }

            // Saving first gives a new row its id, which names the cache file.
            attachmentDao.save(attachment);

            // move temp file
            if (savedFile != null) {
                File destination = MMApp.getAttachmentCacheFile(
                        attachment.getTypedId().longValue());
                // An older cache file for this id is deleted before the temp file is renamed onto
                // its name.
                if (destination.exists()) {
                    destination.delete();
                }

                savedFile.renameTo(destination);
                if (AppConfig.debug) {
                    Log.d("Brasarex",
                            "Saved attachment file for att: "
                                    + attachment.getTypedId());
                }
            }
            return true;
        } catch (RemoteStoreException e) {
            e.printStackTrace();
            return storing;
        } catch (IOException e) {
            e.printStackTrace();
            return storing;
        }
    }

    /**
     * Applies the flags of a remote message to the local message.
     *
     * @param localMessage locally saved message instance
     * @param remoteMessage remote message
     * @return true if any flags have changed; does not update remote flags itself
     */
    public static boolean applyRemoteFlags(MailMessage localMessage, RemoteMessage remoteMessage) {
        // Public wrapper around updateFlagsFromRemote.
        return updateFlagsFromRemote(localMessage, remoteMessage);
    }

    /**
     * Updates a locally saved message's flags with the equivalent remote counterparts
     * @param localMessage locally saved message
     * @param remoteMessage remote message
     * @return true if the message was updated; false otherwise
     */
    private static boolean updateFlagsFromRemote(MailMessage localMessage,
                                          RemoteMessage remoteMessage) {
        // Only SEEN, FLAGGED, ANSWERED and FORWARDED are compared; DELETED and DRAFT stay local.
        // Example: the remote message has SEEN and the local flag set does not, so SEEN is added,
        // read becomes true and the method returns true. Nothing is written to the database here.
        boolean messageChanged = false;
        for (MessageFlag action : remoteFlagSet) {
            if (remoteMessage.hasFlag(action) != localMessage.isSet(action)) {
                localMessage.setFlag(action, remoteMessage.hasFlag(action));
                switch (action) {
                    case SEEN:
                        localMessage.setRead(remoteMessage.hasFlag(MessageFlag.SEEN));
                        break;
                    case ANSWERED:
                        localMessage.setAnswered(remoteMessage.hasFlag(MessageFlag.ANSWERED));
                        break;
                    case FLAGGED:
                        localMessage.setFlagged(remoteMessage.hasFlag(MessageFlag.FLAGGED));
                        break;
                    case FORWARDED:
                        localMessage.setForwarded(remoteMessage.hasFlag(MessageFlag.FORWARDED));
                        break;
                }
                messageChanged = true;
            }
        }
        return messageChanged;
    }

    /**
     * Static entry point that needs a service instance, because queryMessages is an instance
     * method.
     */
    public static List findMessages(MessagingService messagingService, long accountId, long typedId, String email, boolean draftsFolder) {
        return messagingService.queryMessages(accountId, typedId, email, draftsFolder);
    }

    /**
     * Queries the database (synchronously) for a list of messages for a given account and
     * a given folder.
     *
     * @param accountId id of account to get messages for
     * @param folderId id of folder to get messages for
     * @param draftsFolder whether or not drafts should be included
     * @return list of messages
     */
    private List<MailMessage> queryMessages(long accountId, long folderId,
                                        String accountAddress, boolean draftsFolder) {
        // Starts from the message ids that MessageAddressDao finds for the folder and address; for
        // drafts folders, matching draft ids are added. findByIdsInFolder then keeps only the
        // messages in that folder.
        List<Long> messageIds = ((MessageAddressDao)lookupRepository(MessageAddressDao.class))
                .getFolderReplyToMessageIds(accountId, folderId, accountAddress);

        // only include drafts for drafts folders
        if (draftsFolder) {
            messageIds.addAll(
                    ((MessageDao)lookupRepository(MessageDao.class)).draftIdsMatching(
                            accountId, folderId, accountAddress));
        }

        return ((MessageDao)lookupRepository(MessageDao.class))
                .findByIdsInFolder(
                        messageIds.toArray(new Long[messageIds.size()]), folderId);
    }

    /**
     * Synchronizes the local folder list with the folders on the server.
     *
     * @param account account instance
     */
    private static void deleteMessagesFromRemote(Account2 account)
            throws RemoteStoreException {
        // syncFoldersSince calls this first, so folders removed on the server lose their local
        // rows before the synced folders are read.
        syncFolderList(account,
                RemoteStore.forAccount(account).listFolders(true));
    }




    /**
     * Syncs the given folders (or all synced folders of the account) in parallel.
     *
     * @param account the account to synchronize
     * @param since oldest date of messages to sync
     * @return total number of synced messages
     */
    private Long syncFoldersSince(Account2 account, Date since, Folder... folders) {

        // Refreshes the folder list, then submits one FolderSyncTask per folder to workerPool and
        // adds up the Long counts; with no folders passed, the account's synced folders are used.
        // Example: three tasks returning 5, 0 and 12 give 17. A task that fails or is interrupted
        // adds nothing, and a failure while listing folders submits no tasks and returns 0.
        List<Future<?>> folderSyncTasks = new ArrayList<Future<?>>();
        try {
            // refresh the folder list from the remote store
            deleteMessagesFromRemote(account);
            RemoteStore remote = RemoteStore.forAccount(account);

            MessageDao messageDao = (MessageDao)lookupRepository(MessageDao.class);
            if (folders == null || folders.length == 0) {
                FolderDao folderDao = (FolderDao) lookupRepository(FolderDao.class);
                List<Folder> syncFolders = folderDao.getSyncedFolders(account.getTypedId().longValue());
                if (syncFolders.isEmpty()) {
                    Log.w("Brasarex", "No sync folders configured!!") ;
                }
                folders = syncFolders.toArray(new Folder[syncFolders.size()]);
            }

            for (Folder folder : folders) {
                folderSyncTasks.add(workerPool.submit(
                        new FolderSyncTask(this, folder, account, remote, messageDao, since)));
            }
        } catch (RemoteStoreException e) {
            e.printStackTrace();
        }

        long totalMessages = 0L;
        for (Future<?> futureCount : folderSyncTasks) {
            try {
                totalMessages += (Long) futureCount.get();
            } catch (Exception e) {
            }
        }



        return totalMessages;
    }

    /**
     * Syncs the messages of a contact from all synced folders in parallel.
     *
     * @param account the account to synchronize
     * @param since oldest date of messages to sync
     * @return total number of synced messages
     */
    private Long syncContactFolders(RemoteStore store, Account2 account,
                                   ContactSummary contact, Date since) {

        // Submits one FolderRefreshTask per synced folder, all sharing the same synchronized sets
        // and one latch counted to the number of folders, and adds up the Long counts they return.
        // Failed tasks add nothing.
        List<Future<?>> folderSyncTasks = new ArrayList<Future<?>>();
        MessageDao messageDao = (MessageDao)lookupRepository(MessageDao.class);
        FolderDao folderDao = (FolderDao) lookupRepository(FolderDao.class);
        List<Folder> folders = folderDao.getSyncedFolders(account.getTypedId().longValue());

        // sets shared by the folder tasks
        Set<Long> threadIds = Collections.synchronizedSet(new HashSet<Long>());

        Set<Long> remoteMessageIds = Collections.synchronizedSet(new HashSet<Long>());

        CountDownLatch threadChangeListener = new CountDownLatch(folders.size());

        // adjust thread pool size if we need to
        if (corePoolSize < folders.size() + 1) {
            // When the pool core is below folders + 1, it is raised to folders + 1 core and
            // folders + 2 maximum threads; a core of 4 with 6 folders gives 7 and 8. The maximum
            // is raised before the core and, when restoring, lowered after it, so the core never
            // exceeds the maximum during the change.
            Log.d("Brasarex",
                    String.format("Increasing pool size to %d : %d",
                            folders.size()+ 1, folders.size()  + 2));
            ((ThreadPoolExecutor)workerPool).setMaximumPoolSize(folders.size() + 2);
            ((ThreadPoolExecutor)workerPool).setCorePoolSize(folders.size() + 1);
        }

        // sync all folders
        for (Folder folder : folders) {
            folderSyncTasks.add(workerPool.submit(
                    new FolderRefreshTask(this, folder, account, threadChangeListener, store,
                            threadIds, messageDao, since, contact, remoteMessageIds)));
        }


        long totalMessages = 0L;
        for (Future<?> futureCount : folderSyncTasks) {
            try {
                totalMessages += (Long) futureCount.get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // re-adjust pool size if we need to
        if (corePoolSize < folders.size() + 1) {
            // Restores the sizes read in onCreate after every task has been waited for.
            Log.d("Brasarex",
                    String.format("Resetting pool size to %d : %d",
                    corePoolSize, maxPoolSize));
            ((ThreadPoolExecutor)workerPool).setCorePoolSize(corePoolSize);
            ((ThreadPoolExecutor)workerPool).setMaximumPoolSize(maxPoolSize);

            if (corePoolSize < folders.size() + 1) {
                Log.d("Brasarex",
                        String.format("Resetting pool size to %d : %d",
                        corePoolSize, maxPoolSize));
                ((ThreadPoolExecutor)workerPool).setCorePoolSize(corePoolSize);
                ((ThreadPoolExecutor)workerPool).setMaximumPoolSize(maxPoolSize);
            }
        }


        return totalMessages;
    }

    /**
     * Batch fetch of message bodies.
     * @param account account to fetch from
     * @param folder folder to fetch from
     * @param messages messages to fetch
     */
    private void fetchMessageBodies(Account2 account,
                                   Folder folder,
                                   List<MailMessage> messages) {
        // Fetches full content for local messages in one folder. The remote folder is locked,
        // opened read-write and optionally expunged, and the messages are fetched by UID with
        // envelopes and flags. Their text, body and small attachment parts are then loaded, and
        // each is stored with storeRemoteMessage as fully downloaded. UIDs the server does not
        // return are deleted locally, remote errors are printed, and the folder is closed in
        // finally.
        MessageDao messageDao = (MessageDao)lookupRepository(MessageDao.class);
        long startTime = System.currentTimeMillis();
        Log.d("Brasarex",
                "Fetching " + messages.size() + " messages from folder: "
                        + folder.getName());
        if (folder != null) {
            try {
                // prepare the remote store
                RemoteStore remote = RemoteStore.forAccount(account);
                // The server folder object is looked up by the local folder name and serves as the
                // lock for all work on that folder.
                RemoteFolder remoteFolder = remote.getFolder(folder.getName());

                if (AppConfig.debug) {
                    Log.v("Brasarex", "SYNC: About to lock remote folder " + remoteFolder);
                }
                synchronized (remoteFolder) {
                    try {
                        if (AppConfig.debug) {
                            Log.v("Brasarex", "SYNC: About to open remote folder " + remoteFolder);
                        }

                        // 0 opens the folder read-write
                        remoteFolder.open(0);

                        // Under the expunge-on-poll policy, messages flagged deleted are removed
                        // from the server folder before the fetch.
                        if ("EXPUNGE_ON_POLL".equals(account.getExpungePolicy())) {
                            if (AppConfig.debug) {
                                Log.d("Brasarex", "SYNC: Expunging folder "
                                        + account.getFriendlyName() + ":" + remoteFolder.getName());
                            }
                            remoteFolder.expunge();
                        }

                        List<String> messageIds = new ArrayList<>();
                        // Local messages are keyed by UID, so each fetched message is stored onto
                        // its existing row instead of a new one.
                        LongKeyMap<MailMessage> messageIdMap = new LongKeyMap<>();
                        for (MailMessage message : messages) {
                            messageIds.add(String.valueOf(message.getUid()));
                            messageIdMap.put(message.getUid(), message);
                        }

                        // track fetched messages, so missing ones can be marked deleted
                        List<RemoteMessage> fetchedMessages = new ArrayList<>();
                        Set<String> fetchedMessageUids = new HashSet<>();
                        RemoteMessage[] remoteMessages = remoteFolder.fetchUids(
                                messageIds.toArray(new String[messageIds.size()]), (ItemChangeListener) null);

                        fetchEnvelopes(remoteFolder, Arrays.asList(remoteMessages));

                        for (RemoteMessage remoteMessage : remoteMessages) {
                            fetchedMessageUids.add(remoteMessage.getUid());
                            // Each fetched UID also advances the folder's next-UID mark.
                            updateUidNext(folder, remoteMessage);
                            fetchedMessages.add(remoteMessage);
                        }

                        if (AppConfig.debug) {
                            Log.d("Brasarex",
                                    "Fetched flags for: " + fetchedMessages.size() + " messages in folder: "
                                            + remoteFolder.getName());
                        }

                        // Attachment parts are loaded only when smaller than the account's
                        // auto-download size.
                        if (!fetchedMessages.isEmpty()) {
                            // fetch the text and small attachment parts
                            fetchLargeMessageParts(remoteFolder, folder.getName(),
                                    fetchedMessages, account.getMaximumAutoDownloadMessageSize());

                            for (RemoteMessage remoteMessage : fetchedMessages) {
                                storeRemoteMessage(account, folder, remoteMessage,
                                        messageIdMap.get(Long.parseLong(remoteMessage.getUid())), null, null,
                                        false, true);
                            }
                        }

                        // mark any messages not returned by the server as deleted
                        for (String messageId : messageIds) {
                            // Example: UIDs 10, 11 and 12 are requested and 10 and 12 come back,
                            // so the row for 11 is queued with ContactsService and deleted.
                            if (!fetchedMessageUids.contains(messageId)) {
                                ContactsService.queueMessageContact(messageIdMap.get(Long.parseLong(messageId)));
                                messageDao.delete(messageIdMap.get(Long.parseLong(messageId)));
                            }
                        }
                    } finally {
                        remoteFolder.close();
                    }
                }
            } catch (RemoteStoreException e) {
                if (AppConfig.debug) {
                    Log.v("Brasarex", "Exception fetching message", e);
                }
                e.printStackTrace();
            }
        }


        Log.i("Brasarex",
                "Finished Loading " + messages.size() + " messages from folder: "
                        + folder.getName()
                        + " in " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Synchronize the remote flags with the local messages.
     * @param account account to fetch from
     * @param folder folder to fetch from
     * @param messages messages to fetch
     */
    private void fetchMessageFlags(Account2 account, Folder folder,
                                  List<MailMessage> messages) throws RemoteStoreException {

        // Same folder handling as fetchMessageBodies, but only envelopes and flags are fetched. A
        // local message that is not deleted is updated when updateFlagsFromRemote reports a
        // change, and requested UIDs missing from the reply are deleted locally.
        // RemoteStoreException goes to the caller.
        MessageDao messageDao = (MessageDao)lookupRepository(MessageDao.class);
        long startTime = System.currentTimeMillis();
        Log.d("Brasarex", "Fetching flags for " + messages.size()
                + " messages from folder: " + folder.getName());
        if (folder != null) {
            RemoteStore remote = RemoteStore.forAccount(account);
            RemoteFolder remoteFolder = remote.getFolder(folder.getName());

            if (AppConfig.debug) {
                Log.v("Brasarex", "SYNC: About to lock remote folder " + remoteFolder);
            }
            synchronized (remoteFolder) {
                try {
                    if (AppConfig.debug) {
                        Log.v("Brasarex", "SYNC: About to open remote folder " + remoteFolder);
                    }

                    remoteFolder.open(0);

                    if ("EXPUNGE_ON_POLL".equals(account.getExpungePolicy())) {
                        if (AppConfig.debug) {
                            Log.d("Brasarex", "SYNC: Expunging folder "
                                    + account.getFriendlyName() + ":" + remoteFolder.getName());
                        }
                        remoteFolder.expunge();
                    }

                    List<String> messageIds = new ArrayList<>();
                    // The keys are UID strings, matching the UIDs the server returns.
                    Map<String, MailMessage> messageIdMap = new HashMap<>();
                    for (MailMessage message : messages) {
                        String id = String.valueOf(message.getUid());
                        messageIds.add(id);
                        messageIdMap.put(id, message);
                    }

                    RemoteMessage[] fetchedMessages =
                            remoteFolder.fetchUids(messageIds.toArray(new String[messageIds.size()]),
                                    AppConfig.debug ? MessagingService.debugListener : null);
                    fetchEnvelopes(remoteFolder, Arrays.asList(fetchedMessages));

                    // track fetched messages, so missing ones can be marked deleted
                    Set<String> fetchedIds = new HashSet<>();
                    for (RemoteMessage remoteMessage : fetchedMessages) {
                        fetchedIds.add(remoteMessage.getUid());
                        updateUidNext(folder, remoteMessage);
                        MailMessage localMessage = messageIdMap.get(remoteMessage.getUid());
                        if (localMessage != null && !localMessage.isDeleted()
                                && updateFlagsFromRemote(localMessage, remoteMessage)) {
                            messageDao.update(localMessage);
                        }
                    }
                    // mark any messages not returned by the server as deleted
                    for (String messageId: messageIdMap.keySet()) {
                        if (!fetchedIds.contains(messageId)) {
                            ContactsService.queueMessageContact(messageIdMap.get(messageId));
                            messageDao.delete(messageIdMap.get(messageId));
                        }
                    }
                } finally {
                    remoteFolder.close();
                }
            }
        }

        Log.i("Brasarex", "Finished Loading " + messages.size()
                + " messages from folder: " + folder.getName()
                + " in " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Public wrapper with a raw list around fetchLargeMessageParts.
     */
    public static void fetchLargeMessages(RemoteFolder remoteFolder,
                                          String folderName,
                                          List messages,
                                          int maxSize)
            throws RemoteStoreException {
        fetchLargeMessagePartsImpl(remoteFolder, folderName, messages, maxSize);
    }

    private final static void fetchLargeMessagePartsImpl(
            RemoteFolder remoteFolder,
            String folderName,
            List<RemoteMessage> messages,
            int maxSize) throws RemoteStoreException {
        fetchLargeMessageParts(remoteFolder, folderName, messages, maxSize);
    }

    /**
     * Second public wrapper with a raw list, doing the same as fetchLargeMessages.
     */
    public static void fetchLargeMessagesAll(RemoteFolder inbox,
                                             String name,
                                             List fetchMessages,
                                             int maxAutoDownloadMessageSize)
            throws RemoteStoreException {
        fetchLargeMessageParts(inbox, name, fetchMessages, maxAutoDownloadMessageSize);
    }


    /**
     * Fetches the structure and body parts of the messages, plus the attachment parts
     * smaller than the given size.
     */
    private final static void fetchLargeMessageParts(RemoteFolder remoteFolder,
                                                     String folderName,
                                                     List<RemoteMessage> messages,
                                              int maxSize)
            throws RemoteStoreException {

        // First fetches the structure of all messages in one call. A message whose body is still
        // null afterwards gets its body fetched on its own. Otherwise every body part is fetched,
        // plus attachment parts without a body whose size is above 0 and below maxSize. Example:
        // with maxSize 32768, a 10000-byte attachment is fetched, while a 50000-byte one or one
        // with unknown size 0 is not.
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.STRUCTURE);
        remoteFolder.fetch(messages.toArray(new RemoteMessage[messages.size()]), fp, null);
        for (RemoteMessage messageToFetch : messages) {
            if (messageToFetch.getBody() == null) {
                // The same profile is reused, so it is cleared before switching to the body item.
                fp.clear();
                fp.add(FetchItem.BODY_SANE);
                remoteFolder.fetch(new RemoteMessage[] {messageToFetch}, fp, null);
            } else {
                List<RemotePart> partsToFetch = MimeTypes.getBodyParts(messageToFetch);
                for (RemotePart part : partsToFetch) {
                    remoteFolder.fetchPart(messageToFetch,
                            part,
                            null);
                }
                List<RemotePart> partsToFetchFull = MimeTypes.getAttachmentParts(messageToFetch);
                for (RemotePart part : partsToFetchFull) {
                    if (part.getBody() == null
                            && part.getSize() > 0
                            && part.getSize() < maxSize) {
                        remoteFolder.fetchPart(messageToFetch,
                                part,
                                null);
                    }
                }
            }
        }

        if (AppConfig.debug) {
            Log.d("Brasarex",
                    "SYNC: Done fetching  "+ messages.size() + " large messages for folder "
                            + folderName);
        }
    }

    /**
     * Fetches the flags and envelopes for the given message list.
     *
     * @param remoteFolder folder that contains the given
     * messages
     * @param messages the messages to fetch
     * @throws RemoteStoreException
     */
    public static void fetchFlags(RemoteFolder remoteFolder,
                                  List messages)
            throws RemoteStoreException {
        // Public wrapper with a raw list around fetchEnvelopes.
        fetchEnvelopes(remoteFolder, messages);
    }

    private final static void fetchEnvelopes(RemoteFolder remoteFolder,
                                             List<RemoteMessage> messages)
            throws RemoteStoreException {
        // Flags are requested only when the folder supports them; envelopes are always requested,
        // for all messages in one fetch.
        final FetchProfile fp = new FetchProfile();

        if (remoteFolder.supportsFlags()) {
            fp.add(FetchItem.FLAGS);
        }
        fp.add(FetchItem.ENVELOPE);
        if (AppConfig.debug) {
            Log.d("Brasarex",
                    "SYNC: Fetching flags for messages from folder " + remoteFolder.getName());
            remoteFolder.fetch(messages.toArray(new RemoteMessage[messages.size()]), fp,
                    MessagingService.debugListener);
        } else {
            remoteFolder.fetch(messages.toArray(new RemoteMessage[messages.size()]), fp, null);
        }
        if (AppConfig.debug) {
            Log.d("Brasarex",
                    "SYNC: Done fetching flags for messages from folder "
                            + remoteFolder.getName());
        }
    }




    /**
     * Synchronously downloads a single attachment.
     *
     * @param message parent message of the attachment
     * @param attachment attachment with metadata to fetch
     * @return the attachment, or null if loading failed
     */
    private static final Attachment loadAttachment(MailMessage message,
                                                Attachment attachment) {

        // Fetches one attachment on demand. It opens the message's folder, fetches the message by
        // UID, builds a bare MIME part that carries the stored encoding, part ids and content
        // type, and lets fetchPart fill its body; saveAttachment then writes the file and updates
        // the row. Returns null on RemoteStoreException; other exceptions reach the caller.
        Account2 account = MMApp.instance.getAccount(message.getAccountId());
        try {
            // prepare the remote store
            RemoteStore remote = RemoteStore.forAccount(account);
            FolderDao folderDao = (FolderDao)lookupRepository(FolderDao.class);

            Folder localFolder = (Folder)folderDao.findById(Long.valueOf(message.getFolderId()));
            RemoteFolder remoteFolder = remote.getFolder(localFolder.getName());

            if (AppConfig.debug) {
                Log.v("Brasarex", "SYNC: About to lock remote folder " + remoteFolder);
            }

            synchronized (remoteFolder) {
                try {
                    remoteFolder.open(1);

                    Log.d("Brasarex","loading attachment "
                            + attachment.getName() + " and part: "
                            + attachment.getPartId() + " for message: "
                            + message.getUid());

                    // now fetch the attachment
                    RemoteMessage messageToFetch = remoteFolder
                            .fetchMessage(String.valueOf(message.getUid()));
                    MimePart part = new MimePart();

                    if (attachment.getEncoding() != null) {
                        part.setHeader("Content-Transfer-Encoding", attachment.getEncoding());
                    }

                    // The stored part id may hold several ids separated by commas, as
                    // saveAttachment joins them, and each is set as a store-data header.
                    String[] partIds = TextUtils.split(attachment.getPartId(), ",");
                    for (String partId : partIds) {
                        part.setHeader("X-Android-Attachment-StoreData", partId);
                    }
                    // set content type
                    part.setHeader("Content-Type", attachment.getContentType());

                    if (AppConfig.debug) {
                        Log.d("Brasarex",
                                "Fetching attachment: "
                                        + attachment.getTypedId()
                                        + " with part#: " + attachment.getPartId());
                    }


                    // directly fetch the part.
                    remoteFolder.fetchPart(messageToFetch, part, null);

                    // The message row is updated when saveAttachment reports success, which saves
                    // any attachment category flag it set.
                    if (saveAttachment(part, attachment, account.getEmail(), message)) {
                        MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
                        messageDao.update(message);
                    }
                } finally {
                    remoteFolder.close();
                }
            }
        } catch (RemoteStoreException e) {
            if (AppConfig.debug) {
                Log.v("Brasarex", "Exception loading attachment", e);
            }
            e.printStackTrace();
            attachment = null;
        }

        return attachment;
    }

    /**
     * Synchronizes a flag change for a message on the remote server.
     * @param message
     * @param flag
     * @throws RemoteStoreException
     */
    private void syncRemoteFlag(MailMessage message, MessageFlag flag)
            throws RemoteStoreException {
        // Sets one flag on the server copy of one message to its local value: present in the flag
        // set means set, absent means cleared. The message's current local folder decides which
        // remote folder is used.
        RemoteStore remote
                = RemoteStore.forAccount(MMApp.instance.getAccount(message.getAccountId()));

        Folder localFolder
                = (Folder)lookupRepository(FolderDao.class).findById(Long.valueOf(message.getFolderId()));
        RemoteFolder remoteFolder = remote.getFolder(localFolder.getName());

        if (AppConfig.debug) {
            Log.v("Brasarex", "SYNC: About to lock remote folder " + remoteFolder);
        }

        synchronized (remoteFolder) {
            try {
                remoteFolder.open(0);

                Log.d("Brasarex",
                        "syncing remote flags for message: " + message.getUid());

                remoteFolder.setFlags(new String[]{String.valueOf(message.getUid())},
                        new MessageFlag[]{flag},
                        message.isSet(flag));
            } finally {
                remoteFolder.close();
            }
        }
    }

    /**
     * Synchronizes message flags for a list of messages
     * @param messages
     * @throws RemoteStoreException
     */
    private void syncMessagesByFolder(List<MailMessage> messages) throws RemoteStoreException {

        // All folders use the store of the first message's account. Exceptions from the folder
        // tasks are thrown on, so the caller keeps the flags pending.
        if (!messages.isEmpty()) {
            // Each folder's messages go to a MessageFlagsPushTask on workerPool. The first task
            // that fails is rethrown with its cause, and the remaining futures are not waited for;
            // an interrupt while waiting is ignored.
            Account2 account = null;

            // group messages by folder
            LongKeyMap<List<MailMessage>> folderMessagesMap = new LongKeyMap<>();
            for (MailMessage message : messages) {
                if (account == null) {
                    account = MMApp.instance.getAccount(message.getAccountId());
                }
                // The list is fetched or created and put back on every pass, so the messages of
                // one folder collect in one list.
                List<MailMessage> folderMessages = folderMessagesMap.get(message.getFolderId());
                if (folderMessages == null) {
                    folderMessages = new ArrayList<>();
                }

                folderMessages.add(message);
                folderMessagesMap.put(message.getFolderId(), folderMessages);
            }

            // run the folder tasks in parallel
            List<Future<?>> messageTasks = new ArrayList<Future<?>>();
            for (int i = 0; i < folderMessagesMap.size(); i++) {

                Folder folder = ((FolderDao)lookupRepository(FolderDao.class))
                        .findById(Long.valueOf(folderMessagesMap.keyAt(i)));
                List<MailMessage> syncMessages = folderMessagesMap.valueAt(i);

                RemoteStore remote
                        = RemoteStore.forAccount(account);

                messageTasks.add(workerPool.submit(
                        new MessageFlagsPushTask(this, folder, remote, syncMessages, account)));
            }

            for (Future<?> futureMessageSync : messageTasks) {
                try {
                    futureMessageSync.get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    throw new RemoteStoreException("Flag push failed", e.getCause());
                }
            }
        }
    }


    /**
     * Synchronizes a single message flag for a list of messages
     * @param messages
     * @param flag
     * @throws RemoteStoreException
     */
    private void syncFlagsByFolder(List<MailMessage> messages, MessageFlag flag) throws RemoteStoreException {

        // Same grouping as syncMessagesByFolder. One flag is pushed for every message, and task
        // exceptions are dropped here.
        if (!messages.isEmpty()) {
            Account2 account = null;

            // group messages by folder
            LongKeyMap<List<MailMessage>> folderMessagesMap = new LongKeyMap<>();
            for (MailMessage message : messages) {
                if (account == null) {
                    account = MMApp.instance.getAccount(message.getAccountId());
                }
                List<MailMessage> folderMessages = folderMessagesMap.get(message.getFolderId());
                if (folderMessages == null) {
                    folderMessages = new ArrayList<>();
                }

                folderMessages.add(message);
                folderMessagesMap.put(message.getFolderId(), folderMessages);
            }

            // run the folder tasks in parallel
            List<Future<?>> messageTasks = new ArrayList<Future<?>>();
            for (int i = 0; i < folderMessagesMap.size(); i++) {

                Folder folder = ((FolderDao)lookupRepository(FolderDao.class))
                        .findById(Long.valueOf(folderMessagesMap.keyAt(i)));
                List<MailMessage> syncMessages = folderMessagesMap.valueAt(i);

                RemoteStore remote
                        = RemoteStore.forAccount(account);

                // Every task pushes the same flag, and all folders use the store of the first
                // message's account.
                messageTasks.add(workerPool.submit(
                        new SingleFlagPushTask(this, folder, remote, syncMessages, flag)));
            }

            for (Future<?> futureMessageSync : messageTasks) {
                try {
                    futureMessageSync.get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                }
            }
        }
    }

    /**
     * Moves (or copies) a message to a specified remote store folder.
     * @param message
     * @param targetFolderName
     * @param isCopy
     * @throws RemoteStoreException
     */
    private void moveMessageToFolder(MailMessage message,
                                    String targetFolderName,
                                    boolean isCopy)
            throws RemoteStoreException {

        // Moves or copies one message by UID from the server folder named after its current local
        // folder to the named target. Locks are taken in the order syncLock, source, target; both
        // folders are opened read-write and both are closed in finally.
        Account2 account
                = MMApp.instance.getAccount(message.getAccountId());

        RemoteStore remote = RemoteStore.forAccount(account);

        FolderDao folderDao
                = ((FolderDao)lookupRepository(FolderDao.class));
        Folder localFolder = (Folder) folderDao.findById(Long.valueOf(message.getFolderId()));

        // find message folder
        RemoteFolder remoteFolder = remote.getFolder(localFolder.getName());
        // find target folder
        RemoteFolder targetFolder = remote.getFolder(targetFolderName);

        synchronized (syncLock) {
            if (AppConfig.debug) {
                Log.v("Brasarex", "SYNC: About to lock remote folder " + remoteFolder);
            }

            synchronized (remoteFolder) {

                if (AppConfig.debug) {
                    Log.v("Brasarex", "SYNC: About to lock remote folder " + targetFolder);
                }
                synchronized (targetFolder) {
                    try {
                        remoteFolder.open(0);
                        targetFolder.open(0);

                        Log.d("Brasarex", "syncing remote flags for message: " + message.getUid());
                        // A copy leaves the source alone. A move first sets SEEN on the source
                        // copy, then moves it, and under the expunge-immediately policy expunges
                        // the source folder.
                        if (isCopy) {
                            remoteFolder.copyTo(new String[]{String.valueOf(message.getUid())},
                                    targetFolder);
                        } else {
                            // mark as read on the server
                            remoteFolder.setFlags(new String[]{String.valueOf(message.getUid())},
                                    new MessageFlag[]{MessageFlag.SEEN},
                                    true);
                            remoteFolder.moveTo(new String[]{String.valueOf(message.getUid())},
                                    targetFolder);
                        }

                        // expunge messages immediately as needed
                        if (!isCopy && "EXPUNGE_IMMEDIATELY".equals(account.getExpungePolicy())) {
                            if (AppConfig.debug) {
                                Log.i("Brasarex", "expunging folder "
                                        + account.getFriendlyName() + ":"
                                        + remoteFolder);
                            }
                            remoteFolder.expunge();
                        }
                    } finally {
                        targetFolder.close();
                        remoteFolder.close();
                    }
                }
            }
        }
    }

    /**
     * Moves (or copies) messages to a specified remote store folder.
     * @param messages
     * @param targetFolderName
     * @param isCopy
     * @throws RemoteStoreException
     */
    private void moveMessagesToFolder(List<MailMessage> messages,
                                     String targetFolderName,
                                     boolean isCopy)
            throws RemoteStoreException {

        // Batch form: messages are grouped by source folder, all using the first message's account
        // store. The target is locked and opened once. Each source folder is then locked, opened,
        // handled with one copy or with SEEN plus one move for all its UIDs, optionally expunged
        // and closed. Example: Inbox UIDs 5 and 9 and Work UID 3 give two move calls.
        if (!messages.isEmpty()) {
            Account2 account = null;

            // group messages by folder
            LongKeyMap<List<MailMessage>> folderMessagesMap = new LongKeyMap<>();
            for (MailMessage message : messages) {
                if (account == null) {
                    account = MMApp.instance.getAccount(message.getAccountId());
                }
                List<MailMessage> folderMessages = folderMessagesMap.get(message.getFolderId());
                if (folderMessages == null) {
                    folderMessages = new ArrayList<>();
                }

                folderMessages.add(message);
                folderMessagesMap.put(message.getFolderId(), folderMessages);
            }

            RemoteStore remote
                    = RemoteStore.forAccount(account);

            // lock the target folder first, then each source folder
            RemoteFolder targetFolder = remote.getFolder(targetFolderName);

            if (AppConfig.debug) {
                Log.d("Brasarex",
                        "About to acquire lock for dest folder: "
                        + targetFolder.getName());
            }
            // syncLock is taken before the target monitor, and the target before each source,
            // under the same outer lock as moveMessageToFolder.
            synchronized (syncLock) {
                if (AppConfig.debug) {
                    Log.v("Brasarex", "SYNC: About to lock remote folder " + targetFolder);
                }
                synchronized (targetFolder) {
                    try {
                        targetFolder.open(0);

                        for (int i = 0; i < folderMessagesMap.size(); i++) {
                            FolderDao folderDao
                                    = (FolderDao) lookupRepository(FolderDao.class);
                            Folder localFolder = (Folder) folderDao.findById(Long.valueOf(folderMessagesMap.keyAt(i)));

                            List<MailMessage> folderMessages = folderMessagesMap.valueAt(i);
                            // find message in source folder
                            RemoteFolder remoteFolder = remote.getFolder(localFolder.getName());

                            List<String> messageUids = new ArrayList<>();
                            for (MailMessage message : folderMessages) {
                                messageUids.add(String.valueOf(message.getUid()));
                            }

                            String[] rawStringUids = messageUids.toArray(new String[messageUids.size()]);

                            if (AppConfig.debug) {
                                Log.d("Brasarex", "About to acquire lock for src folder: " + remoteFolder.getName());
                            }
                            synchronized (remoteFolder) {
                                if (AppConfig.debug) {
                                    Log.d("Brasarex", "Acquired lock for src folder: "
                                            + remoteFolder.getName());
                                }
                                try {
                                    remoteFolder.open(0);

                                    Log.d("Brasarex", "syncing remote flags for " + rawStringUids.length + " messages");
                                    if (isCopy) {
                                        remoteFolder.copyTo(rawStringUids, targetFolder);
                                    } else {
                                        // mark as read on the server
                                        remoteFolder.setFlags(rawStringUids,
                                                new MessageFlag[]{MessageFlag.SEEN},
                                                true);
                                        remoteFolder.moveTo(rawStringUids, targetFolder);
                                    }

                                    // expunge messages immediately as needed
                                    if (!isCopy && "EXPUNGE_IMMEDIATELY".equals(account.getExpungePolicy())) {
                                        if (AppConfig.debug) {
                                            Log.i("Brasarex", "expunging folder "
                                                    + account.getFriendlyName() + ":"
                                                    + remoteFolder);
                                        }
                                        remoteFolder.expunge();
                                    }
                                } finally {
                                    // close the source folder
                                    remoteFolder.close();
                                }
                            }
                        }
                    } finally {
                        // close the target folder
                        targetFolder.close();
                    }
                }
            }
        }
    }

    /**
     * Moves all inbox messages from the specified sender to the trash on the server.
     * Note this does not delete any local messages.
     * @param accountId local account id to delete from
     * @param senderEmail sender email of the messages to delete
     */
    private void deleteContactMessagesRemote(long accountId, String senderEmail)
            throws RemoteStoreException {
        // Works on the server only: searches the inbox for the sender address, sets SEEN on every
        // match and moves the matches to trash, expunging the inbox under the expunge-immediately
        // policy. When either folder cannot be opened read-write, it logs and returns without
        // moving anything.
        Account2 account = MMApp.instance.getAccount(accountId);

        RemoteStore remoteStore = RemoteStore.forAccount(account);

        // find message folder
        RemoteFolder remoteFolder
                = remoteStore.getFolder(account.getInboxFolderName());
        // find target folder
        RemoteFolder targetFolder
                = remoteStore.getFolder(account.getTrashFolderName());

        synchronized (syncLock) {
            if (AppConfig.debug) {
                Log.v("Brasarex", "SYNC: About to lock remote folder " + targetFolder);
            }

            synchronized (targetFolder) {
                try {
                    targetFolder.open(0);
                    targetFolder.open(0);

                    if (targetFolder.getMode() == 0) {
                        synchronized (remoteFolder) {
                            if (AppConfig.debug) {
                                Log.d("Brasarex", "Acquired lock for src folder: "
                                        + remoteFolder.getName());
                            }
                            try {
                                remoteFolder.open(0);

                                if (remoteFolder.getMode() != 0) {
                                    Log.d("Brasarex",
                                            "Remote folder cannot be opened RW: " + remoteFolder.getName());
                                    return;
                                }

                                Set<String> remoteUids = new HashSet<>();
                                // The search results are collected in a set, so a UID listed twice
                                // is moved once.
                                RemoteMessage[] messages = remoteFolder.search(senderEmail, null);
                                for (RemoteMessage message : messages) {
                                    remoteUids.add(message.getUid());
                                }

                                String[] messageUids = remoteUids.toArray(new String[remoteUids.size()]);

                                if (!remoteUids.isEmpty()) {
                                    if (AppConfig.debug) {
                                        Log.d("Brasarex",
                                                "deleting " + remoteUids.size() + " remote messages from contact: "
                                                + senderEmail
                                        );
                                    }
                                    // mark as read on the server
                                    remoteFolder.setFlags(messageUids,
                                            new MessageFlag[] {MessageFlag.SEEN},
                                            true);
                                    // move messages to target folder
                                    remoteFolder.moveTo(messageUids, targetFolder);

                                    // expunge as required
                                    if ("EXPUNGE_IMMEDIATELY".equals(account.getExpungePolicy())) {
                                        if (AppConfig.debug) {
                                            Log.i("Brasarex", "expunging folder "
                                                    + account.getFriendlyName() + ":"
                                                    + remoteFolder);
                                        }
                                        remoteFolder.expunge();
                                    }
                                }
                                return;
                            } finally {
                                remoteFolder.close();
                            }
                        }
                    }
                    Log.d("Brasarex",
                            "Remote folder cannot be opened RW: " + targetFolder.getName());
                } finally {
                    targetFolder.close();
                }
            }
        }

    }

    /**
     * Appends a draft to the specified account drafts folder.
     * @param account account to use
     * @param draftMessage draft message instance
     * @return the new remote UID and size, or null if the draft was not appended
     */
    private long[] appendDraft(Account2 account, MailMessage draftMessage, boolean fullSave)
            throws RemoteStoreException {

        // Appends the draft to the server drafts folder when that folder is writable or holds
        // messages, and opens read-write. A draft larger than the account's auto-download limit is
        // skipped with null unless fullSave is set. Example: limit 32768, built size 50000 and
        // fullSave false return null.
        long[] messageMetaData = null;
        RemoteStore remote = RemoteStore.forAccount(account);

        RemoteFolder remoteFolder = remote.getFolder(account.getDraftsFolderName());

        if (remoteFolder.isWritable()
                || remoteFolder.hasAttribute(FolderAttribute.HOLDS_MESSAGES)) {

            if (AppConfig.debug) {
                Log.v("Brasarex", "SYNC: About to lock remote folder " + remoteFolder);
            }

            synchronized (remoteFolder) {
                try {
                    remoteFolder.open(0);

                    if (remoteFolder.getMode() == 0) {
                        RemoteMessage remoteMessage
                                = buildOutgoingMessage(draftMessage);
                        Log.d("Brasarex",
                                "Appending draft message " + draftMessage.getTypedId()
                                + " to folder: " + remoteFolder.getName());

                        if (remoteMessage.getSize() > account.getMaximumAutoDownloadMessageSize()
                                && !fullSave) {
                            return null;
                        } else {
                            remoteFolder.append(new RemoteMessage[] {
                                    remoteMessage
                            });
                            // The append must set a numeric UID; otherwise the
                            // NumberFormatException reaches the catch in saveDraftToRemote.
                            messageMetaData = new long[] {
                                    Long.parseLong(remoteMessage.getUid()),
                                    remoteMessage.getSize()
                            };
                        }
                    } else {
                        Log.d("Brasarex", "Remote folder cannot be opened RW: "
                                + remoteFolder.getName());
                    }
                } finally {
                    remoteFolder.close();
                }
            }
        } else {
            Log.d("Brasarex", "Remote folder not writeable: "
                    + remoteFolder.getName());
        }

        return messageMetaData;
    }

    /**
     * Deletes a draft message from the account drafts folder.
     * @param account account to use
     * @param remoteMessageUid remote message uid to delete
     */
    private void deleteDraftRemote(Account2 account, String remoteMessageUid)
            throws RemoteStoreException {
        // Only flags the server copy DELETED. Unless the policy is expunge-immediately, the copy
        // stays until the folder is expunged, which fetchMessageBodies and fetchMessageFlags do
        // under expunge-on-poll.
        RemoteStore remote = RemoteStore.forAccount(account);

        RemoteFolder remoteFolder = remote.getFolder(account.getDraftsFolderName());

        if (remoteFolder.isWritable()
                || remoteFolder.hasAttribute(FolderAttribute.HOLDS_MESSAGES)) {

            if (AppConfig.debug) {
                Log.v("Brasarex", "SYNC: About to lock remote folder " + remoteFolder);
            }

            synchronized (remoteFolder) {
                try {
                    remoteFolder.open(0);

                    if (remoteFolder.getMode() == 0) {
                        Log.d("Brasarex", "Deleting draft message: " + remoteMessageUid);

                        // mark as deleted (expunge to finish)
                        remoteFolder.setFlags(new String[] {
                                remoteMessageUid
                        }, new MessageFlag[] {
                                MessageFlag.DELETED
                        }, true);

                        // expunge messages immediately as needed
                        if ("EXPUNGE_IMMEDIATELY".equals(account.getExpungePolicy())) {
                            remoteFolder.expunge();
                        }
                    } else {
                        Log.d("Brasarex", "Remote folder cannot be opened RW: "
                                + remoteFolder.getName());
                    }
                } finally {
                    remoteFolder.close();
                }
            }
        } else {
            Log.d("Brasarex", "Remote folder not writeable: "
                    + remoteFolder.getName());
        }
    }

    /**
     * Sends the remote message with the account's sender.
     * @param account account to use
     * @param remoteMessage message to send
     * @return the sent message
     */
    private RemoteMessage uploadMessage(Account2 account, RemoteMessage remoteMessage)
            throws RemoteStoreException {
        // Returns the same object it sent, so sendDraft can append that message to the sent folder
        // and read its dates.
        MessageSender messageSender = MessageSender.forAccount(account);
        messageSender.send(remoteMessage);
        return remoteMessage;
    }

    /**
     * Appends a sent message to the account sent folder.
     * @param account account to use
     * @param remoteMessage message to save
     * @return the UID of the appended message, or null
     */
    private String appendSentMessage(Account2 account, RemoteMessage remoteMessage)
            throws RemoteStoreException {

        // Appends to the server sent folder under the same writability and read-write checks as
        // appendDraft. It returns the UID the append set, or null when the folder could not be
        // used.
        String messageUid = null;

        RemoteStore remote = RemoteStore.forAccount(account);

        RemoteFolder remoteFolder = remote.getFolder(account.getSentFolderName());

        if (remoteFolder.isWritable()
                || remoteFolder.hasAttribute(FolderAttribute.HOLDS_MESSAGES)) {

            if (AppConfig.debug) {
                Log.v("Brasarex", "SYNC: About to lock remote folder " + remoteFolder);
            }

            synchronized (remoteFolder) {
                try {
                    remoteFolder.open(0);
                    if (remoteFolder.getMode() == 0) {

                        // storeRemoteMessage gives messages carrying this header the local-draft
                        // mark, so the sent copy is appended without it.
                        remoteMessage.removeHeader("X-MailMeld-Identity");

                        if (AppConfig.debug) {
                            Log.d("Brasarex","Appending message " + remoteMessage.getMessageId()
                                    + " to folder: " + remoteFolder.getName());
                        }

                        // append the message
                        remoteFolder.append(new RemoteMessage[] {
                                remoteMessage
                        });

                        messageUid = remoteMessage.getUid();

                    } else {
                        Log.d("Brasarex", "Remote folder cannot be opened RW: "
                                + remoteFolder.getName());
                    }
                } finally {
                    remoteFolder.close();
                }
            }
        } else {
            Log.d("Brasarex", "Remote folder not writeable: "
                    + remoteFolder.getName());
        }

        return messageUid;
    }

    /**
     * Builds an outgoing mime message from a local message
     * @param message instance to process
     * @return mime message
     */
    private final static MimeMessage buildOutgoingMessage(MailMessage message)
            throws RemoteStoreException {
        // Builds the MIME message used both for sending and for saving drafts. Sent messages get
        // the signature; drafts do not, and drafts carry the identity header instead. The body is
        // a multipart/alternative of text and HTML, wrapped in a mixed multipart when attachment
        // rows exist.
        MimeMessage remoteMessage = new MimeMessage();

        remoteMessage.setSentDate(new Date());

        // Only the first From address is used.
        remoteMessage.setFrom(message.getFrom()[0]);

        remoteMessage.setRecipients(RecipientType.TO, message.getTo());
        remoteMessage.setRecipients(RecipientType.CC, message.getCc());
        remoteMessage.setRecipients(RecipientType.BCC, message.getBcc());

        remoteMessage.setSubject(TextUtils.isEmpty(message.getSubject())
                ? "<No Subject>" : message.getSubject());

        // set the user agent
        remoteMessage.addHeader("User-Agent", AppConfig.context.getResources().getString(R.string.app_user_agent));

        if (message.getReplyTo() != null) {
            remoteMessage.setReplyTo(message.getReplyTo());
        }

        if (!TextUtils.isEmpty(message.getInReplyTo())) {
            remoteMessage.setInReplyTo(message.getInReplyTo());
        }

        // build the references header
        String references = "";
        String delimeter = "";
        // References are joined with single spaces, and the In-Reply-To id is appended last.
        // Example: references a and b with In-Reply-To c give "a b c"; no references and c give
        // "c"; neither gives no header.
        if (message.getReferences() != null && !message.getReferences().isEmpty()) {
            for (String reference : message.getReferences()) {
                references += delimeter;
                references += reference;
                delimeter = " ";
            }
        }

        // add the parent if we have one
        if (!TextUtils.isEmpty(message.getInReplyTo())) {
            references += delimeter;
            references += message.getInReplyTo();
        }

        if (!TextUtils.isEmpty(references)) {
            remoteMessage.setReferences(references);
        }

        remoteMessage.setMessageId(message.getMessageId());

        // The local flag set, including the downloaded markers prepareDraft sets on drafts, is
        // copied onto the MIME message as set flags.
        remoteMessage.setFlags(message.getFlags()
                .toArray(new MessageFlag[message.getFlags().size()]), true);

        // build the plain text body
        String parentPlainText = message.getTextContent() == null ?
                "" : message.getTextContent();
        if (!message.isDraft()) {
            // With a paid license, the account signature is appended as text converted with
            // Html.fromHtml when signature use is on and the signature is non-empty and differs
            // from the default signature text. Without one, the default signature is appended.
            if (MMApp.instance.hasPaidLicense()) {
                // append account signature
                Account2 account = MMApp.instance
                        .getAccount(message.getAccountId());
                if (account.getSignatureUse() && !TextUtils.isEmpty(account.getSignature())
                        && !AppConfig.context.getString(R.string.default_signature).equals(account.getSignature())) {
                    parentPlainText += "\r\n\r\n" + Html.fromHtml(account.getSignature());
                }
            } else {
                // append free signature
                parentPlainText += "\r\n\r\n" + AppConfig.context.getResources().getString(R.string.default_signature);
            }
        }

        // append quoted plain text message if necessary
        if (message.getParentMessageText() != null) {
            // The quoted parent text from setQuotedContent goes after the signature.
            parentPlainText += message.getParentMessageText();
        }

        // build the html message
        String parentHtml = message.getHtmlContent() == null ?
                "" : message.getHtmlContent();
        if (!message.isDraft()) {
            // append account signature
            if (MMApp.instance.hasPaidLicense()) {
                Account2 account = MMApp.instance
                        .getAccount(message.getAccountId());
                if (account.getSignatureUse() && !TextUtils.isEmpty(account.getSignature())
                        && !AppConfig.context.getString(R.string.default_signature).equals(account.getSignature())) {
                    // The HTML form appends the raw signature markup, and the quoted HTML block
                    // follows it.
                    parentHtml += account.getSignature();
                }
            } else {
                // append free signature
                parentHtml += "<br />" + AppConfig.context.getResources().getString(R.string.default_signature_html);
            }
        }

        if (message.getParentMessageHtml() != null) {
            parentHtml += message.getParentMessageHtml();
        }

        // create body parts with attachments as necessary
        MimeMultipart attachmentMultipart = new MimeMultipart();
        attachmentMultipart.setSubType("alternative");
        MimePart htmlPart = new MimePart(new TextBody(parentHtml), "text/html");
        MimePart textPart = new MimePart(new TextBody(parentPlainText), "text/plain");

        // the last alternative is the preferred one (RFC 2046), so the HTML goes last
        attachmentMultipart.addBodyPart(textPart);
        attachmentMultipart.addBodyPart(htmlPart);

        AttachmentDao attachmentDao = ((AttachmentDao)lookupRepository(AttachmentDao.class));
        List<Attachment> attachments
                = attachmentDao.getAttachmentsForMessage(message.getTypedId().longValue());
        if (!attachments.isEmpty()) {
            // With attachments, the alternative part becomes the first part of a mixed multipart
            // and each file follows it.
            MimeMultipart mixedMime = new MimeMultipart();
            mixedMime.addBodyPart(new MimePart(attachmentMultipart));
            attachAllFiles(attachments, mixedMime);

            remoteMessage.setContent(mixedMime);
        } else {
            remoteMessage.setContent(attachmentMultipart);
        }

        // mark drafts with the identity header
        if (message.isDraft()) {
            // The identity header's value is the message id; storeRemoteMessage recognizes the
            // header by name and sets the local-draft mark when the draft comes back in a sync.
            remoteMessage.setHeader("X-MailMeld-Identity", remoteMessage.getMessageId());
        }


        return remoteMessage;
    }

    /**
     * Adds a body part for each given attachment to the parent multipart.
     * @param attachments attachment metadata to attach
     * @param multipart parent multipart to append attachments to
     */
    private final static void attachAllFiles(List<Attachment> attachments,
                                            MimeMultipart multipart)
            throws RemoteStoreException {
        // For each attachment row, the parent's file is copied into this row's cache file when
        // there is a parent, and a part is added whose body reads that cache file.
        for (Attachment attachment : attachments) {
            File attachmentFile = MMApp.getAttachmentCacheFile(
                    attachment.getTypedId().longValue());

            // copy from an existing parent attachment if there is one
            copyParentAttachment(attachment, attachmentFile);


            // add file body to the attachment mime part
            String contentType = attachment.getContentType();
            FileBodySource body = new FileBodySource(attachmentFile);

            MimePart bodyPart = new MimePart(body);
            // The name is encoded by EncoderUtil only when it needs encoding; the
            // Content-Disposition filename below is written as stored.
            bodyPart.setHeader("Content-Type", String.format(
                    "%s;\r\n name=\"%s\"",
                    contentType,
                    EncoderUtil.encodeIfNecessary(attachment.getName(), EncoderUtil.Usage.WORD_ENTITY, 7)
            ));
            bodyPart.setHeaderLine(MimeTypes.buildContentTypeHeader(contentType));
            // The size parameter carries the stored size, formatted with Locale.US so the digits
            // stay ASCII.
            bodyPart.setHeader("Content-Disposition", String.format(Locale.US,
                    "attachment;\r\n filename=\"%s\";\r\n size=%d",
                    attachment.getName(),
                    Integer.valueOf(attachment.getSize()))
            );
            multipart.addBodyPart(bodyPart);
        }
    }


    /**
     * Copies the file of the parent attachment of a cloned attachment, fetching the
     * parent attachment first if it is not cached.
     * @param attachment local attachment instance to copy to
     * @param attachmentFile local attachment file to copy bytes to
     */
    private final static void copyParentAttachment(Attachment attachment,
                                            File attachmentFile) {
        // Does nothing when the row has no parent row. A cached parent file is copied over this
        // row's cache file; otherwise the parent is first fetched with loadAttachment and copied
        // if its file now exists. Copy errors are printed and leave whatever file was already
        // there.
        if (attachment != null) {
            AttachmentDao attachmentDao = ((AttachmentDao) lookupRepository(AttachmentDao.class));
            Attachment parentAttachment =
                    attachmentDao.findById(attachment.getParentAttachmentId());
            if (parentAttachment != null) {
                // copy bytes to attachment file if available
                File sourceFile
                        = MMApp.getAttachmentCacheFile(parentAttachment.getTypedId().longValue());
                if (sourceFile.exists()) {
                    try {
                        FileInputStream in = new FileInputStream(sourceFile);
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(attachmentFile, false);
                            IOUtils.copy(in, out);
                        } finally {
                            IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(out);
                        }
                        if (AppConfig.debug) {
                            Log.d("Brasarex",
                                    "Copying existing attachment: "
                                    + parentAttachment.getTypedId()
                                    + " for forwarded attachment: "
                                    + attachment.getTypedId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    MessageDao messageDao = ((MessageDao)lookupRepository(MessageDao.class));
                    MailMessage message
                            = messageDao.findById(Long.valueOf(parentAttachment.getMessageId()));
                    if (message != null) {
                        // fetch and save the attachment locally
                        loadAttachment(message, parentAttachment);
                        if (sourceFile.exists()) {
                            try {
                                FileInputStream in = new FileInputStream(sourceFile);
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(attachmentFile, false);
                                    IOUtils.copy(in, out);
                                } finally {
                                    IOUtils.closeQuietly(in);
                                    IOUtils.closeQuietly(out);
                                }
                                if (AppConfig.debug) {
                                    Log.d("Brasarex",
                                            "Fetched parent attachment: "
                                                    + parentAttachment.getTypedId()
                                                    + " for forwarded attachment: "
                                                    + attachment.getTypedId());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (AppConfig.debug) {
                            Log.d("Brasarex",
                                    "Failed to fetch parent attachment: "
                                            + parentAttachment.getTypedId()
                                            + " for forwarded attachment: "
                                            + attachment.getTypedId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts push connections for synced accounts with push enabled and schedules
     * polling for the others.
     */
    private static void startPushers() {
        // For each account: never-synced accounts (negative marker) are skipped, and accounts
        // without push get a poll alarm after their interval when it is positive. Push accounts
        // close their old connection, collect their synced folder names, cap them at the account's
        // push folder limit, and start a new connection only if it is the one registered in the
        // session map.
        for (Account2 account : MMApp.instance.getAccountList()) {
            if (account.getSyncMarkerDate() < 0) {
                if (AppConfig.debug) {
                    Log.d("Brasarex",
                            "Not pushing unsynced account: " + account.getEmail());
                }
            } else {
                if (!account.isPushEnabled()) {
                    if (AppConfig.debug) {
                        Log.d("Brasarex",
                                "Pushing disabled for account: " + account.getEmail()
                                        + ", scheduling polling every: "
                                        + account.getAutomaticCheckIntervalMinutes()
                                        + " minutes.");
                        logPushImpl("Scheduling poll alarm for account: "
                                + account.getEmail() + " at "
                                + account.getAutomaticCheckIntervalMinutes() + " minutes.");
                    }
                    // Example: a 15-minute interval schedules the first poll 900000 ms from now.
                    if (account.getAutomaticCheckIntervalMinutes() > 0)
                        SyncAlarmReceiver.scheduleSync(System.currentTimeMillis()
                                    + account.getAutomaticCheckIntervalMinutes() * 60 * 1000,
                            account.getTypedId().longValue());
                } else {
                    try {
                        // close any existing push connection of the account
                        PushConnection imapFolderPusher =
                                (PushConnection) MMApp.getSessionMap().remove(account.getTypedId());
                        if (imapFolderPusher != null) {
                            imapFolderPusher.close();
                        }

                        List<String> folderNames = new ArrayList<String>();

                        FolderDao folderDao = MMApp.instance.getService(FolderDao.class);
                        List<Folder> folders = folderDao
                                .getSyncedFolders(account.getTypedId().longValue());

                        for (Folder folder : folders) {
                            if (AppConfig.debug) {
                                Log.i("Brasarex", "Starting pusher for " + account.getFriendlyName() + ":"
                                        + folder.getName());
                            }
                            folderNames.add(folder.getName());
                        }

                        if (!folderNames.isEmpty()) {
                            AccountSyncListener listener =
                                    new AccountSyncListener(account);

                            int folderPushLimit = account.getMaxPushFolders();
                            if (folderNames.size() > folderPushLimit) {
                                if (AppConfig.debug) {
                                    Log.i("Brasarex", "Count of folders to push for account "
                                            + account.getFriendlyName() + " is "
                                            + folderNames.size() + ", greater than limit of "
                                            + folderPushLimit + ", truncating");
                                }
                                // Keeps the first folders in the order getSyncedFolders returns
                                // them; 12 folders with a limit of 10 push the first 10.
                                folderNames = folderNames.subList(0, folderPushLimit);
                            }
                            try {
                                // putIfAbsent leaves in place a connection registered by another
                                // caller in the meantime, and this one is then not started.
                                PushConnection imapPush = RemoteStore
                                        .forAccount(account)
                                        .startPush(listener);
                                // start pushing only if no other connection was registered
                                if (imapPush != null
                                        && (PushConnection) MMApp.getSessionMap().putIfAbsent(account.getTypedId(), imapPush)
                                        == null) {
                                    imapPush.start(folderNames);
                                }
                            } catch (Exception e) {
                                Log.e("Brasarex", "Could not get remote store", e);
                            }
                        } else {
                            if (AppConfig.debug) {
                                Log.i("Brasarex", "No folders are configured for pushing in account "
                                        + account.getFriendlyName());
                            }
                        }
                    } catch (Exception e) {
                        // An error for one account is logged, and the loop goes on with the next
                        // account.
                        Log.e("Brasarex", "Got exception while setting up pushing", e);
                    }
                }
            }
        }
    }

    /**
     * Stops and removes all pushers.
     */
    public static void stopPushers() {
        // Each connection is removed from the session map before it is closed, then poll alarms
        // are cancelled through SyncAlarmReceiver.
        if (AppConfig.debug) {
            Log.i("Brasarex", "Stopping all pushers");
        }
        Iterator<PushConnection> iterator = MMApp.getSessionMap().values().iterator();
        while (iterator.hasNext()) {
            PushConnection conn = iterator.next();
            iterator.remove();
            conn.close();
        }

        // cancel any existing poll alarms
        SyncAlarmReceiver.cancelPollAlarms();
    }

    /**
     * Refreshes the push connections that are due and restarts all pushers if a
     * connection timed out or failed to reconnect.
     */
    private static void checkPusherRefresh() {
        // For each connection, a refresh overdue by more than 300000 ms past its interval counts
        // as a timeout, and one due within 10000 ms of its interval is reconnected and marked
        // refreshed. The first timeout or failed reconnect stops the loop and restarts every
        // pusher.
        try {

            long lastRefresh;
            int refreshInterval;
            long nowTime = System.currentTimeMillis();
            if (AppConfig.debug) {
                Log.i("Brasarex", "Refreshing pushers");
            }
            boolean reconnectOk = true;
            for (PushConnection imapSession : MMApp.getSessionMap().values()) {

                lastRefresh = imapSession.getLastRefresh();
                refreshInterval = imapSession.getRefreshInterval();
                long sinceLastRefresh = nowTime - lastRefresh;
                // Example: with interval 600000 and the last refresh 960000 ms ago, 600000 +
                // 300000 is less, so this is a timeout. A connection that never refreshed (last
                // refresh 0) skips this test; its elapsed time equals the current clock value,
                // which normally sends it to the refresh branch.
                if (lastRefresh > 0 && refreshInterval
                        + lastRefresh + 300000L < nowTime) {

                    if (AppConfig.debug) {
                        Log.w("Brasarex",
                                "PUSHREFRESH: refresh TIMEOUT. lastRefresh = " + lastRefresh
                                        + ", interval = " + refreshInterval
                                        + ", nowTime = " + nowTime
                                        + ", sinceLast = " + sinceLastRefresh);
                        logPushImpl("TIMEOUT :" + new Date(nowTime));
                    }

                    reconnectOk = false;
                    break;
                } else if (10000 + sinceLastRefresh > refreshInterval) {
                    if (AppConfig.debug) {
                        Log.d("Brasarex", "PUSHREFRESH: refreshing lastRefresh = " + lastRefresh
                                + ", interval = " + refreshInterval + ", nowTime = " + nowTime
                                + ", sinceLast = " + sinceLastRefresh);
                        logPushImpl("REFRESHING :" + new Date(nowTime));
                    }

                    // try to reconnect
                    if (!imapSession.tryReconnect()) {
                        // Example for the refresh branch: interval 600000 and 595000 ms elapsed
                        // give 605000, which exceeds the interval, so the connection reconnects.
                        reconnectOk = false;
                        break;
                    } else {
                        imapSession.markRefreshed(nowTime);
                    }
                } else {
                    if (AppConfig.debug) {
                        Log.w("Brasarex", "PUSHREFRESH: NOT refreshing lastRefresh = " + lastRefresh
                                + ", interval = " + refreshInterval + ", nowTime = " + nowTime
                                + ", sinceLast = " + sinceLastRefresh);
                        logPushImpl("NOT REFRESHING :" + new Date(nowTime));
                    }
                }
            }

            if (!reconnectOk) {
                if (AppConfig.debug) {
                    Log.w("Brasarex", "PUSHREFRESH: failed. Restarting pushers...");
                    logPushImpl("PUSHREFRESH: failed. Restarting pushers...");
                }
                stopPushers();
                startPushers();
            }
        } catch (Exception e) {
            // Any exception is logged both to logcat and to the push log.
            Log.e("Brasarex", "Exception while refreshing pushers", e);
            logPushImpl("Exception while refreshing pushers: " + e.getLocalizedMessage());
        }
    }

    /**
     * Schedules a sync alarm for the next pusher refresh, using the shortest refresh
     * interval of all push connections.
     */
    private static void scheduleNextPusherRefresh() {
        // Finds the shortest positive refresh interval, so 600000 and 1680000 give 600000, and
        // schedules one sync alarm that far from now with account id 0. With no connections, or no
        // positive interval, no alarm is set.
        int shortestRefresh = -1;
        int refreshInterval;
        for (PushConnection imapSession : MMApp.getSessionMap().values()) {
            refreshInterval = imapSession.getRefreshInterval();
            if (refreshInterval > 0 && (refreshInterval < shortestRefresh
                    || shortestRefresh == -1)) {
                shortestRefresh = refreshInterval;
            }
        }

        if (AppConfig.debug) {
            Log.v("Brasarex", "Pusher refresh interval = " + shortestRefresh);
        }
        if (shortestRefresh > 0) {
            long calcRefresh = shortestRefresh + System.currentTimeMillis();
            if (AppConfig.debug) {
                Log.d("Brasarex", "Next pusher refresh scheduled for "
                        + new Date(calcRefresh));
                logPushImpl("Next pusher refresh scheduled for " + new Date(calcRefresh));
            }

            SyncAlarmReceiver.scheduleSync(
                    calcRefresh,
                    0L);
        }
    }

    /**
     * Appends a message to the push log file
     *
     * @param message message to write to the log
     */
    public static void logPush(String message) {
        logPushImpl(message);
    }

    /**
     * Appends a message to the push log file
     * @param message message to log
     */
    private static void logPushImpl(String message) {
        // Appends the message and a newline to the app-private file pushlog.txt, encoding it with
        // the platform default charset. Errors are printed and dropped, and the file is only ever
        // appended to here.
        try {
            FileOutputStream fOut =
                    MMApp.instance.openFileOutput("pushlog.txt",
                            Context.MODE_APPEND);
            fOut.write((message + "\n").getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
