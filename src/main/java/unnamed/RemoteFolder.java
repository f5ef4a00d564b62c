/*
 * Opens one server folder on demand and turns its IMAP messages into RemoteMessage objects that
 * the rest of the code can fetch into, flag, copy, move or search. The folder object is resolved
 * once from the connected store, and most operations go through opened(), which opens it
 * read-write when it is closed. Each open bumps a counter, and every wrapped message records that
 * counter together with its server message. sources() compares the two and looks a message up
 * again by UID after a reopen, so callers can keep RemoteMessage objects across closes. fetch and
 * fetchPart depend on sources() having opened the folder before they use it.
 */
package unnamed;

import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.BODY;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.mail.FetchProfile.Item;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.ReceivedDateTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SizeTerm;

/**
 * A folder on the IMAP server. Open it (0 read-write, 1 read-only) before working on its
 * messages, and close it after; callers lock on the instance meanwhile.
 */
public class RemoteFolder {

    /**
     * User keyword that readFlags and serverFlags map to and from MessageFlag.FORWARDED.
     */
    private static final String FORWARDED = "$Forwarded";

    private final RemoteStore store;
    private final String name;
    /**
     * Null until imap() first resolves it; after that the same object is reused across every close
     * and reopen.
     */
    private IMAPFolder folder;
    /**
     * Counts successful opens. Example: a message wrapped at opening 2 holds a server message from
     * that open; once the folder is reopened (opening 3), sources() sees the mismatch and looks
     * the UID up again.
     */
    private int opening;

    RemoteFolder(RemoteStore store, String name) {
        this.store = store;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Resolves the folder from the connected store without opening it; only the first call goes
     * through connected().
     */
    private synchronized IMAPFolder imap() throws RemoteStoreException {
        if (folder == null) {
            try {
                folder = (IMAPFolder) store.connected().getFolder(name);
            } catch (MessagingException e) {
                throw RemoteStore.wrap(e);
            }
        }
        return folder;
    }

    /**
     * Opens the folder; one open read-write already serves a read-only open.
     * @param mode 0 read-write, 1 read-only
     */
    public synchronized void open(int mode) throws RemoteStoreException {
        try {
            IMAPFolder f = imap();
            if (f.isOpen()) {
                // Any open serves a read-only request, and a read-write open serves both; only a
                // read-only open asked for read-write is closed (without expunging) and reopened.
                if (mode == 1 || f.getMode() == Folder.READ_WRITE) {
                    return;
                }
                f.close(false);
            }
            // imap() connects only on its first call, so the login is checked again here in case
            // the connection dropped after the folder was resolved.
            store.connected();
            f.open(mode == 0 ? Folder.READ_WRITE : Folder.READ_ONLY);
            // Incremented only after the open succeeds, so a failed open leaves the messages'
            // records valid.
            opening++;
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * @return 0 when open read-write, 1 when open read-only, -1 when closed
     */
    public synchronized int getMode() {
        // A folder never resolved counts as closed.
        return folder == null || !folder.isOpen() ? -1 : folder.getMode() == Folder.READ_WRITE ? 0 : 1;
    }

    public synchronized void close() {
        try {
            if (folder != null && folder.isOpen()) {
                // false keeps messages marked deleted; a failure to close is logged, not thrown.
                folder.close(false);
            }
        } catch (MessagingException e) {
            Log.w("Brasarex", "Closing folder " + name, e);
        }
    }

    /**
     * An existing open in either mode is reused as it is; read-write is chosen only when the
     * folder is closed.
     */
    private IMAPFolder opened() throws RemoteStoreException {
        if (getMode() < 0) {
            open(0);
        }
        return folder;
    }

    public synchronized void expunge() throws RemoteStoreException {
        try {
            opened().expunge();
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * @return true when the folder exists on the server
     */
    public boolean isWritable() throws RemoteStoreException {
        try {
            // Asks the server whether the folder exists, without opening it.
            return imap().exists();
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    public boolean hasAttribute(FolderAttribute attribute) throws RemoteStoreException {
        try {
            IMAPFolder f = imap();
            // True when the folder exists and its type includes HOLDS_MESSAGES.
            return f.exists() && (f.getType() & Folder.HOLDS_MESSAGES) != 0;
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    public boolean supportsFlags() {
        return true;
    }

    public long getUidValidity() throws RemoteStoreException {
        try {
            return imap().getUIDValidity();
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    public long getUidNext() throws RemoteStoreException {
        try {
            return imap().getUIDNext();
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * @return the CONDSTORE mod-sequence, or 0 when the server has none
     */
    public long getHighestModSeq() throws RemoteStoreException {
        try {
            // Negative values become 0, and a failure also gives 0 instead of an exception.
            return Math.max(0, imap().getHighestModSeq());
        } catch (MessagingException e) {
            return 0;
        }
    }

    public int getMessageCount() throws RemoteStoreException {
        try {
            return imap().getMessageCount();
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * @return the messages of these UIDs that are still in the folder, nothing loaded but the UID
     */
    public synchronized RemoteMessage[] fetchUids(String[] uids, ItemChangeListener listener) throws RemoteStoreException {
        long[] numbers = new long[uids.length];
        for (int i = 0; i < uids.length; i++) {
            // A UID that is not a number throws NumberFormatException, which is not wrapped.
            numbers[i] = Long.parseLong(uids[i]);
        }
        try {
            // UIDs no longer on the server come back as null entries, which wrap() drops, so the
            // result can be shorter than the input.
            return wrap(opened().getMessagesByUID(numbers));
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    public RemoteMessage fetchMessage(String uid) throws RemoteStoreException {
        RemoteMessage[] messages = fetchUids(new String[] {uid}, null);
        // Null when the UID is gone from the folder.
        return messages.length == 0 ? null : messages[0];
    }

    /**
     * Loads flags (FLAGS), internal date, size and all headers (ENVELOPE), the MIME structure
     * without bodies (STRUCTURE) or the whole message (BODY_SANE).
     */
    public synchronized void fetch(RemoteMessage[] messages, FetchProfile profile, ItemChangeListener listener)
            throws RemoteStoreException {
        // Returns before opening the folder, so an empty batch costs no server command.
        if (messages.length == 0) {
            return;
        }
        try {
            // Opens the folder, making folder non-null below, and throws when any message is gone.
            Message[] sources = sources(messages);
            jakarta.mail.FetchProfile fp = new jakarta.mail.FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            if (profile.contains(FetchItem.FLAGS)) {
                fp.add(Item.FLAGS);
            }
            if (profile.contains(FetchItem.ENVELOPE)) {
                fp.add(Item.ENVELOPE);
                // All headers are loaded in the same batched command, so the header copy below
                // needs no further round trips.
                fp.add(IMAPFolder.FetchProfileItem.HEADERS);
            }
            if (profile.contains(FetchItem.STRUCTURE)) {
                fp.add(Item.CONTENT_INFO);
            }
            // Every message is announced by UID before the fetch, then reported again once loaded.
            for (int i = 0; listener != null && i < messages.length; i++) {
                listener.onItemChangedById(messages[i].getUid(), i, messages.length);
            }
            folder.fetch(sources, fp);
            for (int i = 0; i < messages.length; i++) {
                RemoteMessage message = messages[i];
                Message source = sources[i];
                if (profile.contains(FetchItem.FLAGS)) {
                    readFlags(message, source.getFlags());
                }
                if (profile.contains(FetchItem.ENVELOPE)) {
                    message.internalDate = source.getReceivedDate();
                    message.size = source.getSize();
                    // Replaces any headers loaded earlier instead of merging with them.
                    message.headers = new jakarta.mail.internet.InternetHeaders();
                    for (jakarta.mail.Header h : java.util.Collections.list(source.getAllHeaders())) {
                        message.headers.addHeader(h.getName(), h.getValue());
                    }
                }
                if (profile.contains(FetchItem.BODY_SANE)) {
                    // The load below can reset the size; a positive size from earlier is restored,
                    // otherwise the server size is used (0 becomes source.getSize()).
                    int size = message.size;
                    // The copy constructor reads the whole message from the server, so the loaded
                    // content no longer depends on the server message.
                    MimeMessage.load(new jakarta.mail.internet.MimeMessage((jakarta.mail.internet.MimeMessage) source), message, null);
                    message.size = size > 0 ? size : source.getSize();
                } else if (profile.contains(FetchItem.STRUCTURE) && source.isMimeType("multipart/*")) {
                    // An empty prefix numbers the top-level parts 1, 2 and so on.
                    message.body = structure((Multipart) source.getContent(), "");
                }
                if (listener != null) {
                    listener.onItemChanged(message, i, messages.length);
                }
            }
        } catch (MessagingException | IOException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * Loads the body of one part, found by its IMAP part number, and decodes it.
     */
    public synchronized void fetchPart(RemoteMessage message, RemotePart part, ItemChangeListener listener)
            throws RemoteStoreException {
        // The part must come from structure(), which stores its IMAP section number in this
        // header.
        final String section = part.getHeaderValues(MimePart.STORE_DATA)[0];
        try {
            // peekBody takes the sequence number, not the UID; sources() also opens the folder and
            // re-resolves a stale message.
            final int number = sources(new RemoteMessage[] {message})[0].getMessageNumber();
            BODY body = (BODY) folder.doCommand(new IMAPFolder.ProtocolCommand() {
                @Override
                public Object doCommand(org.eclipse.angus.mail.imap.protocol.IMAPProtocol protocol) throws ProtocolException {
                    // peekBody asks for BODY.PEEK, so reading a part does not set \Seen on the
                    // server.
                    return protocol.peekBody(number, section);
                }
            });
            // A missing body becomes zero bytes instead of an error.
            InputStream raw = body == null || body.getByteArrayInputStream() == null
                    ? new ByteArrayInputStream(new byte[0]) : body.getByteArrayInputStream();
            String[] encoding = part.getHeaderValues("Content-Transfer-Encoding");
            // Decodes by the part's Content-Transfer-Encoding, such as base64 or quoted-printable;
            // without that header the raw bytes are kept.
            byte[] bytes = IOUtils.toByteArray(encoding == null ? raw : MimeUtility.decode(raw, encoding[0].trim()));
            MimePart target = (MimePart) part;
            target.body = new TextBody(bytes);
            // A positive size from BODYSTRUCTURE is kept; otherwise the decoded length is used.
            if (target.size <= 0) {
                target.size = bytes.length;
            }
            if (listener != null) {
                // Reported as item 0 of 1, since one part of one message changed.
                listener.onItemChanged(message, 0, 1);
            }
        } catch (MessagingException | IOException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * Sets or clears flags of messages on the server; the local download flags are not sent.
     */
    public synchronized void setFlags(String[] uids, MessageFlag[] flags, boolean value) throws RemoteStoreException {
        Flags serverFlags = serverFlags(flags);
        try {
            Message[] messages = found(uids);
            // Skips the server call when no messages were found or no flags remain, for example
            // when only local download flags were requested.
            if (messages.length > 0 && (serverFlags.getSystemFlags().length > 0 || serverFlags.getUserFlags().length > 0)) {
                folder.setFlags(messages, serverFlags, value);
            }
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    public synchronized void copyTo(String[] uids, RemoteFolder target) throws RemoteStoreException {
        try {
            Message[] messages = found(uids);
            if (messages.length > 0) {
                // The target is resolved but not opened; copyMessages works with a closed
                // destination.
                folder.copyMessages(messages, target.imap());
            }
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * Moves messages with MOVE, or else copies them, marks them deleted and expunges them.
     */
    public synchronized void moveTo(String[] uids, RemoteFolder target) throws RemoteStoreException {
        try {
            Message[] messages = found(uids);
            if (messages.length == 0) {
                return;
            }
            IMAPStore server = store.connected();
            // With the MOVE capability the server moves the messages in one command.
            if (server.hasCapability("MOVE")) {
                folder.moveMessages(messages, target.imap());
            } else {
                folder.copyMessages(messages, target.imap());
                // Without MOVE the copies are made first, then the originals are marked \Deleted.
                folder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
                // Only UIDPLUS allows expunging just these messages; without it they stay marked
                // deleted until expunge() is called on the folder.
                if (server.hasCapability("UIDPLUS")) {
                    folder.expunge(messages);
                }
            }
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * Appends messages and sets on each the UID the server gave it (APPENDUID, or else a search
     * for its Message-ID).
     */
    public synchronized void append(RemoteMessage[] messages) throws RemoteStoreException {
        try {
            // Appending needs only the resolved folder, not an open one.
            IMAPFolder f = imap();
            for (RemoteMessage message : messages) {
                // The local message is re-parsed from its bytes; the session is null.
                jakarta.mail.internet.MimeMessage mime = new jakarta.mail.internet.MimeMessage(null,
                        new ByteArrayInputStream(((MimeMessage) message).toBytes()));
                mime.setFlags(serverFlags(message.getFlags()), true);
                // a copy put on the server is never one to expunge
                mime.setFlag(Flags.Flag.DELETED, false);
                // Each entry of the result is null when the server gives no APPENDUID.
                AppendUID[] appended = f.appendUIDMessages(new Message[] {mime});
                if (appended != null && appended[0] != null) {
                    message.uid = String.valueOf(appended[0].uid);
                } else if (message.getMessageId() != null) {
                    // This fallback opens the folder read-write if it is closed; without a
                    // Message-ID or a match, uid is left as it was.
                    Message[] found = opened().search(new jakarta.mail.search.MessageIDTerm(message.getMessageId()));
                    if (found.length > 0) {
                        // With duplicate Message-IDs the last match, the highest sequence number,
                        // is taken as the newest append.
                        message.uid = String.valueOf(folder.getUID(found[found.length - 1]));
                    }
                }
            }
        } catch (MessagingException | IOException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * @return the messages from this address (UIDs only)
     */
    public RemoteMessage[] search(String from, ItemChangeListener listener) throws RemoteStoreException {
        // Matches the address as a substring of the From header on the server.
        return search(new FromStringTerm(from));
    }

    public RemoteMessage[] listMessagesSince(Date since, ItemChangeListener listener) throws RemoteStoreException {
        // The comparison is on the server's received date, not the Date header.
        return search(new ReceivedDateTerm(ComparisonTerm.GE, since));
    }

    /**
     * @param small true for the messages of at most maxSize bytes, false for the larger ones
     */
    public RemoteMessage[] getMessagesSince(Date since, int maxSize, boolean small, ItemChangeListener listener)
            throws RemoteStoreException {
        return search(new AndTerm(new ReceivedDateTerm(ComparisonTerm.GE, since), sizeTerm(maxSize, small)));
    }

    /**
     * As getMessagesSince, for the messages from or to the address.
     */
    public RemoteMessage[] getMessagesSinceForEmail(Date since, int maxSize, boolean small, String email,
                                                    ItemChangeListener listener) throws RemoteStoreException {
        // From, To or Cc may match; Bcc is not searched.
        SearchTerm address = new OrTerm(new SearchTerm[] {new FromStringTerm(email),
                new RecipientStringTerm(Message.RecipientType.TO, email), new RecipientStringTerm(Message.RecipientType.CC, email)});
        return search(new AndTerm(new SearchTerm[] {new ReceivedDateTerm(ComparisonTerm.GE, since), sizeTerm(maxSize, small), address}));
    }

    /**
     * @return the messages of the UIDs, less the excluded ones, of at most (small) or more than
     * maxSize bytes
     */
    public synchronized RemoteMessage[] getMessagesByUids(List<Long> uids, int maxSize, boolean small, List<Long> exclude,
                                                          ItemChangeListener listener) throws RemoteStoreException {
        // Duplicate UIDs collapse here, and the input order is not kept.
        Set<Long> wanted = new HashSet<>(uids);
        if (exclude != null) {
            wanted.removeAll(exclude);
        }
        List<String> list = new ArrayList<>();
        for (Long uid : wanted) {
            list.add(String.valueOf(uid));
        }
        // UIDs gone from the server drop out here before the size check.
        RemoteMessage[] messages = fetchUids(list.toArray(new String[0]), listener);
        List<RemoteMessage> result = new ArrayList<>();
        try {
            jakarta.mail.FetchProfile fp = new jakarta.mail.FetchProfile();
            // Sizes for the whole batch come in one fetch command.
            fp.add(IMAPFolder.FetchProfileItem.SIZE);
            Message[] sources = sources(messages);
            folder.fetch(sources, fp);
            for (int i = 0; i < messages.length; i++) {
                // Example with maxSize 1000: a 1000-byte message counts as small, a 1001-byte one
                // as large.
                if ((sources[i].getSize() <= maxSize) == small) {
                    result.add(messages[i]);
                }
            }
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
        return result.toArray(new RemoteMessage[0]);
    }

    private static SearchTerm sizeTerm(int maxSize, boolean small) {
        // LT maxSize + 1 equals "at most maxSize", so this search splits messages at the same
        // point as getMessagesByUids (maxSize 1000 gives LT 1001 and GT 1000).
        return small ? new SizeTerm(ComparisonTerm.LT, maxSize + 1) : new SizeTerm(ComparisonTerm.GT, maxSize);
    }

    private synchronized RemoteMessage[] search(SearchTerm term) throws RemoteStoreException {
        try {
            // The search returns messages by sequence number; UIDs are prefetched in one batch so
            // wrap() does not ask for them one at a time.
            Message[] found = opened().search(term);
            jakarta.mail.FetchProfile fp = new jakarta.mail.FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(found, fp);
            return wrap(found);
        } catch (MessagingException e) {
            throw RemoteStore.wrap(e);
        }
    }

    /**
     * Stamps each message with the current opening; null entries for missing UIDs are skipped.
     */
    private RemoteMessage[] wrap(Message[] found) throws MessagingException {
        List<RemoteMessage> result = new ArrayList<>();
        for (Message source : found) {
            if (source != null) {
                MimeMessage message = new MimeMessage(String.valueOf(folder.getUID(source)));
                message.source = source;
                message.opening = opening;
                result.add(message);
            }
        }
        return result.toArray(new RemoteMessage[0]);
    }

    /**
     * @return the server messages of the open folder, looked up again when the folder was
     * reopened since they were listed
     */
    private Message[] sources(RemoteMessage[] messages) throws RemoteStoreException, MessagingException {
        IMAPFolder f = opened();
        Message[] sources = new Message[messages.length];
        for (int i = 0; i < messages.length; i++) {
            RemoteMessage message = messages[i];
            // A message is looked up again when it has no server message, belongs to an earlier
            // open, or belongs to a different folder object.
            if (message.source == null || message.opening != opening || message.source.getFolder() != f) {
                message.source = f.getMessageByUID(Long.parseLong(message.getUid()));
                message.opening = opening;
                if (message.source == null) {
                    // A single missing message fails the whole batch.
                    throw new RemoteStoreException("Message " + message.getUid() + " is gone from " + name);
                }
            }
            sources[i] = message.source;
        }
        return sources;
    }

    private Message[] found(String[] uids) throws RemoteStoreException, MessagingException {
        // fetchUids has already dropped missing UIDs, so the result holds only messages still
        // present.
        return sources(fetchUids(uids, null));
    }

    private static void readFlags(RemoteMessage message, Flags flags) {
        // Clearing first makes flags removed on the server disappear locally too.
        message.flags.clear();
        if (flags.contains(Flags.Flag.SEEN)) message.flags.add(MessageFlag.SEEN);
        if (flags.contains(Flags.Flag.ANSWERED)) message.flags.add(MessageFlag.ANSWERED);
        if (flags.contains(Flags.Flag.FLAGGED)) message.flags.add(MessageFlag.FLAGGED);
        if (flags.contains(Flags.Flag.DELETED)) message.flags.add(MessageFlag.DELETED);
        if (flags.contains(Flags.Flag.DRAFT)) message.flags.add(MessageFlag.DRAFT);
        // The keyword is checked like any other user flag.
        if (flags.contains(FORWARDED)) message.flags.add(MessageFlag.FORWARDED);
    }

    /**
     * @return the server's form of the flags; the local download flags have none
     */
    private static Flags serverFlags(MessageFlag[] messageFlags) {
        Flags flags = new Flags();
        for (MessageFlag flag : messageFlags) {
            switch (flag) {
                case SEEN: flags.add(Flags.Flag.SEEN); break;
                case ANSWERED: flags.add(Flags.Flag.ANSWERED); break;
                case FLAGGED: flags.add(Flags.Flag.FLAGGED); break;
                case DELETED: flags.add(Flags.Flag.DELETED); break;
                case DRAFT: flags.add(Flags.Flag.DRAFT); break;
                case FORWARDED: flags.add(FORWARDED); break;
                // Local download flags have no server form and are left out.
                default: break;
            }
        }
        return flags;
    }

    /**
     * The parts of a multipart from its BODYSTRUCTURE, bodies not loaded, numbered as IMAP does.
     */
    private static MimeMultipart structure(Multipart multipart, String prefix) throws MessagingException {
        // The boundary parameter is carried over from the server's content type.
        MimeMultipart result = new MimeMultipart(MimeTypes.getParam(multipart.getContentType(), "boundary"));
        for (int i = 0; i < multipart.getCount(); i++) {
            Part source = multipart.getBodyPart(i);
            MimePart part = new MimePart();
            // Example: prefix "2." with i 0 gives section "2.1".
            String section = prefix + (i + 1);
            part.headers.setHeader("Content-Type", source.getContentType());
            if (source.getDisposition() != null) {
                // The disposition is rebuilt with the filename as the library parsed it.
                ContentDisposition disposition = new ContentDisposition(source.getDisposition());
                if (source.getFileName() != null) {
                    disposition.setParameter("filename", source.getFileName());
                }
                part.headers.setHeader("Content-Disposition", disposition.toString());
            }
            String encoding = ((jakarta.mail.internet.MimePart) source).getEncoding();
            if (encoding != null) {
                part.headers.setHeader("Content-Transfer-Encoding", encoding);
            }
            String contentId = ((jakarta.mail.internet.MimePart) source).getContentID();
            if (contentId != null) {
                part.headers.setHeader("Content-ID", contentId);
            }
            // fetchPart later reads this section number to fetch the body.
            part.headers.setHeader(MimePart.STORE_DATA, section);
            part.size = source.getSize();
            if (source.isMimeType("multipart/*")) {
                try {
                    // Nested multiparts recurse with the section and a dot as the prefix.
                    part.body = structure((Multipart) source.getContent(), section + ".");
                } catch (IOException e) {
                    // Wrapped as a MessagingException so that fetch reports it through
                    // RemoteStore.wrap.
                    throw new MessagingException("Cannot read the structure", e);
                }
            }
            result.addBodyPart(part);
        }
        return result;
    }
}
