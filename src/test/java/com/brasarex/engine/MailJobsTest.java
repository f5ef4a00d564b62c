/*
 * The tests build each mail state on a fresh GreenMail server and start a job through a static
 * MessagingService call. Most then call Host.settle so the queued work runs before they check the
 * local database and the server's stored messages. Setup adds one account through Host.addAccount,
 * which has already fetched the folders and synced INBOX and Sent, and keeps its id for the calls
 * that take one. Server-side state comes from MailServer.deliver or from a separate jakarta.mail
 * IMAP session opened by imap, outside the app. The helpers find local rows by subject, build
 * drafts, and turn server folders into sorted subject lists.
 */
package com.brasarex.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brasarex.MMApp;
import com.brasarex.host.Host;
import com.brasarex.host.MailServer;
import com.brasarex.service.MessagingService;
import com.icegreen.greenmail.store.StoredMessage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import unnamed.Account2;
import unnamed.Attachment;
import unnamed.AttachmentDao;
import unnamed.AuthException;
import unnamed.CertException;
import unnamed.ConnectionSecurity;
import unnamed.ContactDao;
import unnamed.EmailAddress;
import unnamed.FolderDao;
import unnamed.MailMessage;
import unnamed.MessageDao;
import unnamed.MessageFlag;

/**
 * The mail jobs of MessagingService against GreenMail, started as the app starts them:
 * the static calls queue intents, and the host runs the service that takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
    private MailServer server;
    private Host host;
    private Account2 account;
    private long id;

    @Before
    public void start() throws Exception {
        server = new MailServer().start();
        host = new Host();
        account = host.addAccount(server, MailServer.USER);
        id = account.getTypedId();
    }

    @After
    public void stop() {
        host.close();
        server.stop();
    }

    @Test
    public void settingsChecksPassFailOnPasswordAndUntrustedCertificate() throws Exception {
        // Both checks pass first, with the right passwords the setup gave.
        MessagingService.checkIncoming(account);
        MessagingService.resetStore(account);
        // Only the SMTP password changes, and resetStore is expected to reject it with
        // AuthException.
        account.setSmtpPassword("wrong");
        try {
            MessagingService.resetStore(account);
            fail("wrong SMTP password accepted");
        } catch (AuthException expected) {
        }
        // The SMTP password stays wrong; this call checks the IMAP side, which must now fail too.
        account.setImapPassword("wrong");
        try {
            MessagingService.checkIncoming(account);
            fail("wrong IMAP password accepted");
        } catch (AuthException expected) {
        }
        account.setImapPassword(MailServer.PASSWORD);
        // Back to the right password, but on the server's implicit TLS port, whose certificate the
        // account does not yet hold.
        account.setImapPort(server.imapsPort);
        account.setImapConnectionSecurity(ConnectionSecurity.SSL_TLS_REQUIRED);
        try {
            MessagingService.checkIncoming(account);
            fail("untrusted certificate accepted");
        } catch (CertException e) {
            // Adding the first certificate of the rejected chain for this host and port is what
            // lets the retry below pass.
            account.addCertificate(MailServer.HOST, server.imapsPort, e.getCertificates()[0]);
        }
        MessagingService.checkIncoming(account);
        MessagingService.closeIncoming(account);
    }

    @Test
    public void folderListIsSyncedWithNestedNames() throws Exception {
        // The folder changes are made on the server directly, so only fetchFolders can bring them
        // into the app.
        Store store = imap();
        store.getFolder("Archive.2024").create(Folder.HOLDS_MESSAGES);
        store.getFolder("Junk").delete(false);
        store.close();
        // Called without a settle, as Host.addAccount does, before the folders are read back.
        MessagingService.fetchFolders(account);
        FolderDao folders = host.app.getService(FolderDao.class);
        // "." is the server's delimiter, which splits the name into its path
        assertNotNull(folders.getFolderByName(id, "Archive.2024"));
        // Junk, deleted on the server, is gone locally, while Trash, left alone, remains.
        assertNull(folders.getFolderByName(id, "Junk"));
        assertNotNull(folders.getFolderByName(id, "Trash"));
    }

    @Test
    public void accountSyncBringsMailBodiesFlagsAttachmentsAndSenders() throws Exception {
        // A 2000-byte attachment and a display name in the sender, delivered before any sync.
        server.deliver(withAttachment("Alice Archer <alice@example.com>", "Report", 2000));
        // Set on the server so the sync must carry it over; SEEN is never set, hence the unread
        // check.
        setServerFlag("INBOX", "Report", Flags.Flag.FLAGGED);
        MessagingService.startAccountSync(id, false);
        host.settle();
        MailMessage report = local("Report");
        assertTrue(report.isFlagged());
        assertFalse(report.isRead());
        // The sync also stores the sender as a contact of this account, found by address alone.
        assertNotNull(host.app.getService(ContactDao.class).getByAccountAndEmail(id, "alice@example.com"));

        // the lists ask for the bodies of the new mail
        MessagingService.fetchMessages(new long[] {report.getTypedId()});
        host.settle();
        // The fetch job's results are read back from MessageDao rather than from the earlier
        // object.
        report = messages().findById(report.getTypedId().longValue());
        assertEquals("See the attached file", report.getTextContent().trim());
        List<Attachment> attachments = host.app.getService(AttachmentDao.class).getAttachmentsForMessage(report.getTypedId());
        assertEquals("report.pdf", attachments.get(0).getName());
        // The stored size is the 2000 bytes that content(2000) put in the part.
        assertEquals(2000, attachments.get(0).getSize());
    }

    @Test
    public void sentMailReachesRecipientAndSentFolder() throws Exception {
        MailMessage draft = compose("bob@example.com", "Plans");
        MessagingService.sendMessage(draft);
        host.settle();
        assertEquals("Plans", server.messages("bob@example.com", "INBOX").get(0).getMimeMessage().getSubject());
        // Exactly one subject in Sent means one undeleted copy there.
        assertEquals("[Plans]", subjects("Sent").toString());
        // The same local row the draft was saved as is no longer a draft.
        assertFalse(messages().findById(draft.getTypedId().longValue()).isDraft());
    }

    @Test
    public void sendRefusedByServerKeepsTheDraft() throws Exception {
        // The server's password changes while the account keeps the old one, so the SMTP login
        // fails.
        server.setPassword("changed");
        MailMessage draft = compose("bob@example.com", "Plans");
        MessagingService.sendMessage(draft);
        host.settle();
        MailMessage failed = messages().findById(draft.getTypedId().longValue());
        // The message stays a draft with a pending send status, and bob receives nothing.
        assertTrue(failed.isDraft());
        assertEquals(6, failed.getSyncPendingSendStatus());
        assertTrue(server.messages("bob@example.com", "INBOX").isEmpty());
    }

    @Test
    public void savedDraftIsAppendedAndReplaced() throws Exception {
        MailMessage draft = compose("bob@example.com", "First");
        MessagingService.saveDraft(draft, true);
        host.settle();
        assertEquals("[First]", subjects("Drafts").toString());
        draft.setSubject("Second");
        MessagingService.saveDraft(draft, true);
        host.settle();
        // Still one subject: subjects skips messages flagged deleted, so the first copy no longer
        // counts once it is flagged or removed.
        assertEquals("[Second]", subjects("Drafts").toString());
    }

    @Test
    public void readAndFlagReachServer() throws Exception {
        server.deliver("alice@example.com", "One", "1");
        server.deliver("alice@example.com", "Two", "2");
        sync();
        MessagingService.toggleMessageFlag(local("One").getTypedId(), MessageFlag.SEEN);
        host.settle();
        // The varargs call toggles FLAGGED on both rows in one job.
        MessagingService.toggleMessagesFlag(MessageFlag.FLAGGED, local("One").getTypedId(), local("Two").getTypedId());
        host.settle();
        assertTrue(server.stored("INBOX", "One").isSet(Flags.Flag.SEEN));
        assertTrue(server.stored("INBOX", "One").isSet(Flags.Flag.FLAGGED));
        assertTrue(server.stored("INBOX", "Two").isSet(Flags.Flag.FLAGGED));
        // Two was never toggled for SEEN, so the first job touched One alone.
        assertFalse(server.stored("INBOX", "Two").isSet(Flags.Flag.SEEN));
    }

    @Test
    public void deleteArchiveAndSpamMoveOnServer() throws Exception {
        for (String subject : new String[] {"Old", "Done", "Offer", "Gone"}) {
            server.deliver("alice@example.com", subject, subject);
        }
        sync();
        long old = local("Old").getTypedId();
        MessagingService.markMessageDeleted(old);
        // marked only: the row stays until the server copy is in the trash
        assertTrue(messages().findById(old).isDeleted());
        // These calls only queue work; the single settle below runs all of it, the delete of Old
        // included.
        MessagingService.archiveMessages(local("Done").getTypedId());
        MessagingService.markMessagesAsSpam(local("Offer").getTypedId());
        MessagingService.deleteMessages(local("Gone").getTypedId());
        host.settle();
        // Sorted order puts Gone before Old; the other two moves land in Archive and Junk.
        assertEquals("[Gone, Old]", subjects("Trash").toString());
        assertEquals("[Done]", subjects("Archive").toString());
        assertEquals("[Offer]", subjects("Junk").toString());
        // No undeleted mail is left in INBOX, and Old's local row is gone once its move to Trash
        // is done.
        assertTrue(subjects("INBOX").isEmpty());
        assertNull(messages().findById(old));
    }

    @Test
    public void attachmentIsDownloadedToItsCacheFile() throws Exception {
        // above the account's automatic download size, so the body fetch leaves it on the server
        server.deliver(withAttachment("alice@example.com", "Big", 600 * 1024));
        sync();
        MailMessage big = local("Big");
        MessagingService.fetchMessages(new long[] {big.getTypedId()});
        host.settle();
        Attachment attachment = host.app.getService(AttachmentDao.class).getAttachmentsForMessage(big.getTypedId()).get(0);
        // The body fetch made the attachment row but did not write its cache file.
        assertFalse(MMApp.getAttachmentCacheFile(attachment.getTypedId()).exists());
        MessagingService.fetchAttachment(attachment.getTypedId());
        host.settle();
        // The cache file holds exactly the bytes that content built for the part.
        assertArrayEquals(content(600 * 1024), FileUtils.readFileToByteArray(MMApp.getAttachmentCacheFile(attachment.getTypedId())));
    }

    // ---- helpers

    private void sync() {
        MessagingService.startAccountSync(id, false);
        host.settle();
    }

    private MessageDao messages() {
        return host.app.getService(MessageDao.class);
    }

    /**
     * Throws instead of returning null, so a missing message fails at the lookup; the first match
     * in findAll order wins.
     */
    private MailMessage local(String subject) {
        for (MailMessage message : messages().findAll()) {
            if (subject.equals(message.getSubject())) {
                return message;
            }
        }
        throw new AssertionError("no local message " + subject);
    }

    /**
     * Builds a draft for one recipient with both a text and an HTML body and saves it, so it has a
     * local id for findById in the send and save tests.
     */
    private MailMessage compose(String to, String subject) {
        MailMessage draft = MessagingService.createComposeDraft(id, 0, 0, null);
        draft.setTo(new EmailAddress[] {new EmailAddress(to)});
        draft.setSubject(subject);
        draft.setTextContent("See you at noon");
        draft.setHtmlContent("<p>See you at noon</p>");
        MessagingService.saveDraft(draft, false);
        return draft;
    }

    /**
     * A plain IMAP login as the server's user on a new jakarta.mail session; the caller closes the
     * store.
     */
    private Store imap() throws Exception {
        Store store = Session.getInstance(new java.util.Properties()).getStore("imap");
        store.connect(MailServer.HOST, server.imapPort, MailServer.USER, MailServer.PASSWORD);
        return store;
    }

    /**
     * Every message of that subject in the folder gets the flag.
     */
    private void setServerFlag(String folderName, String subject, Flags.Flag flag) throws Exception {
        Store store = imap();
        Folder folder = store.getFolder(folderName);
        folder.open(Folder.READ_WRITE);
        for (Message message : folder.getMessages()) {
            if (subject.equals(message.getSubject())) {
                message.setFlag(flag, true);
            }
        }
        store.close();
    }

    /** The sorted subjects of the messages of a server folder that are not marked deleted. */
    private List<String> subjects(String folder) throws Exception {
        List<String> subjects = new ArrayList<>();
        for (StoredMessage message : server.messages(folder)) {
            if (!message.isSet(Flags.Flag.DELETED)) {
                subjects.add(message.getMimeMessage().getSubject());
            }
        }
        // Sorting makes the assertions independent of the order the server keeps its messages in.
        java.util.Collections.sort(subjects);
        return subjects;
    }

    /**
     * Byte i is i*31 cut to 8 bits, e.g. i = 9 gives 279, stored as 23; the pattern repeats every
     * 256 bytes, so a shifted or short copy fails the array comparison.
     */
    private static byte[] content(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        return data;
    }

    /**
     * Builds a two-part message to the server's user: a UTF-8 text part and a PDF attachment named
     * report.pdf holding size bytes from content; saveChanges brings the headers in line with the
     * content.
     */
    private static MimeMessage withAttachment(String from, String subject, int size) throws Exception {
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(MailServer.USER));
        message.setSubject(subject);
        message.setSentDate(new java.util.Date());
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the attached file", "UTF-8");
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new jakarta.activation.DataHandler(
                new jakarta.mail.util.ByteArrayDataSource(content(size), "application/pdf")));
        file.setFileName("report.pdf");
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        message.setContent(new MimeMultipart(text, file));
        message.saveChanges();
        return message;
    }
}
