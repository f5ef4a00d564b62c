/*
 * Checks the app's account, folder and message storage under Robolectric's SQLite, calling
 * MessagingService's static save and delete methods the way the app does. setUp() inserts one
 * complete account and its INBOX folder. store() builds a server-side MimeMessage with a UID, the
 * FLAGGED flag, a text body and a CSV attachment, and saves it into that folder. Tests read the
 * rows back through DAOs obtained from host.app.getService, checking fields, flags, attachments,
 * headers, threading, search, deletion marks and per-sender unread counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brasarex.MMApp;
import com.brasarex.host.Host;
import com.brasarex.service.MessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

/**
 * The storage under Robolectric's SQLite, used as MessagingService and ContactsService use it.
 * In package unnamed: a stored message comes from the server with its UID, as MimeMessage(uid) makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Host host;
    private Account2 account;
    private Folder inbox;

    @Before
    public void setUp() {
        // A new Host per test gives a fresh app and database.
        host = new Host();
        account = new Account2();
        account.setEmail("me@brasarex.test");
        account.setOutgoingName("Me");
        account.setImapHost("imap.brasarex.test");
        account.setImapPort(1143);
        account.setImapConnectionSecurity(ConnectionSecurity.NONE);
        account.setImapPasswordType(AuthType.PLAIN);
        account.setImapPassword("secret");
        account.setSmtpHost("smtp.brasarex.test");
        account.setSentFolderName("Sent");
        account.setMxProvider(true);
        account.setSetupCompleted(true);
        // insert() gives the account the id that the folder below copies, so the account must be
        // inserted first.
        host.app.getService(AccountTable.class).insert(account);
        inbox = new Folder();
        inbox.setAccountId(account.getTypedId());
        inbox.setName("INBOX");
        host.app.getService(FolderDao.class).insert(inbox);
    }

    @Test
    public void accountIsSavedAndLoadedBackWhole() {
        Account2 loaded = host.app.getAccount(account.getTypedId());
        assertEquals("imap.brasarex.test", loaded.getImapHost());
        assertEquals(1143, loaded.getImapPort());
        assertEquals(ConnectionSecurity.NONE, loaded.getImapConnectionSecurity());
        assertEquals(AuthType.PLAIN, loaded.getImapPasswordType());
        assertEquals("Sent", loaded.getSentFolderName());
        assertEquals("me@brasarex.test", loaded.getEmail());
        assertEquals("Me", loaded.getOutgoingName());
    }

    /**
     * uid is the server UID passed to MimeMessage(uid); messageId and inReplyTo decide the thread.
     */
    private MailMessage store(String uid, String messageId, String inReplyTo, String subject, String text) {
        MimeMessage remote = new MimeMessage(uid);
        remote.setFrom(new EmailAddress("ann@brasarex.test", "Ann"));
        remote.setRecipients(RecipientType.TO, new EmailAddress[]{new EmailAddress("me@brasarex.test")});
        remote.setSubject(subject);
        remote.setSentDate(new Date());
        remote.setMessageId(messageId);
        remote.setHeader("X-Mailer", "Test");
        if (inReplyTo != null) {
            remote.setInReplyTo(inReplyTo);
        }
        // Set before saving, so the loaded row must report isFlagged().
        remote.setFlags(new MessageFlag[]{MessageFlag.FLAGGED}, true);
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(new MimePart(new TextBody(text), "text/plain"));
        MimePart attachment = new MimePart(new TextBody("a,b"), "text/csv");
        attachment.setHeader("Content-Type", "text/csv; name=\"list.csv\"");
        attachment.setHeader("Content-Disposition", "attachment; filename=\"list.csv\"");
        multipart.addBodyPart(attachment);
        remote.setContent(multipart);
        // Returns the stored MailMessage, whose typed id the tests use for lookups.
        return MessagingService.saveRemoteMessage(account, inbox, remote, null, null, null, false, true);
    }

    @Test
    public void messageIsStoredWholeThreadedSearchableAndCountedForItsSender() {
        MailMessage first = store("1", "<one@brasarex.test>", null, "Quarterly figures", "The budget is attached");
        MailMessage reply = store("2", "<two@brasarex.test>", "<one@brasarex.test>", "Re: Quarterly figures", "Thanks");
        MessageDao messages = host.app.getService(MessageDao.class);

        MailMessage loaded = messages.findById(first.getTypedId().longValue());
        assertEquals("Quarterly figures", loaded.getSubject());
        assertEquals("ann@brasarex.test", loaded.getFrom()[0].getAddress());
        assertEquals("me@brasarex.test", loaded.getTo()[0].getAddress());
        // The whole body was supplied, so the message is stored as fully downloaded.
        assertTrue(loaded.isFlagged() && loaded.isSet(MessageFlag.X_DOWNLOADED_FULL));
        assertTrue(loaded.getTextContent().contains("budget"));
        assertEquals(1, host.app.getService(AttachmentDao.class).getAttachmentsForMessage(loaded.getTypedId()).size());
        // At least five headers are expected: From, To, Subject, date, Message-ID and X-Mailer
        // were all set.
        assertTrue(host.app.getService(HeaderDao.class).getHeadersByMessageId(loaded.getTypedId()).size() >= 5);
        assertTrue(host.app.getService(MessageAddressDao.class).getConversationMessageIds(account.getTypedId(), "ann@brasarex.test")
                .containsAll(Arrays.asList(first.getTypedId(), reply.getTypedId())));
        // The reply's In-Reply-To names the first message, so both share one thread id.
        assertEquals(loaded.getThreadId(), messages.findById(reply.getTypedId().longValue()).getThreadId());

        // Only the first message contains both words: "quarter" matches inside "Quarterly" in both
        // subjects, but "budget" appears only in the first body.
        assertEquals(Arrays.asList(first.getTypedId()), messages.searchInIds("quarter budget", Arrays.asList(first.getTypedId(), reply.getTypedId())));

        // Settling first, because the test expects the sender's contact summary only after pending
        // work has run.
        host.settle();
        ContactSummary ann = host.app.getService(ContactDao.class).getByAccountAndEmail(account.getTypedId(), "ann@brasarex.test");
        assertNotNull(ann);
        // Both stored messages are from Ann and neither has been read, so the count is 2.
        assertEquals(2, ann.getUnreadMessageCount());
    }

    @Test
    public void markingDeletedKeepsTheRowAndUndoRestoresIt() {
        long id = store("3", "<three@brasarex.test>", null, "Old news", "Nothing").getTypedId();
        // Marking keeps the row, since findById still finds it, and unmarking clears the deleted
        // state on that same row.
        MessagingService.markMessageDeleted(id);
        MessageDao messages = host.app.getService(MessageDao.class);
        assertTrue(messages.findById(id).isDeleted());
        MessagingService.unmarkMessageDeleted(id);
        assertTrue(!messages.findById(id).isDeleted());
    }
}
