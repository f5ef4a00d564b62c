/*
 * Connects the mail protocol classes to an embedded MailServer that is created before each test
 * and stopped after it. Each test builds an Account2 with the account helper. It then calls
 * RemoteStore, RemoteFolder, MessageSender or PushConnection and checks the outcome through the
 * server's own message queries. The tests cover three paths: certificate and password failures in
 * the order a connection meets them, a send, append, flag and move round trip read back part by
 * part, and push delivery of a newly arrived mail.
 */
package com.brasarex.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.brasarex.host.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jakarta.mail.Flags;
import unnamed.Account2;
import unnamed.AsyncResult;
import unnamed.AuthException;
import unnamed.AuthType;
import unnamed.CertException;
import unnamed.ConnectionSecurity;
import unnamed.EmailAddress;
import unnamed.FetchItem;
import unnamed.FetchProfile;
import unnamed.FileBodySource;
import unnamed.MessageFlag;
import unnamed.MessageSender;
import unnamed.MimeMessage;
import unnamed.MimeMultipart;
import unnamed.MimePart;
import unnamed.MimeTypes;
import unnamed.PushConnection;
import unnamed.RecipientType;
import unnamed.RemoteFolder;
import unnamed.RemoteMessage;
import unnamed.RemotePart;
import unnamed.RemoteStore;
import unnamed.SyncListener;
import unnamed.TextBody;

/**
 * The protocol faults the mail jobs rest on, through RemoteStore, RemoteFolder and MessageSender as
 * MessagingService calls them, against GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteStoreTest {

    private MailServer server;

    @Before
    public void start() {
        // A new server for each test keeps one test's deliveries out of the next test's counts and
        // UIDs.
        server = new MailServer().start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * IMAP and SMTP share host, user, password, security mode and plain authentication, and only
     * the ports differ, so callers pass the TLS ports or the plain ones to match the security they
     * pick.
     */
    private Account2 account(ConnectionSecurity security, int imapPort, int smtpPort, String password) {
        Account2 account = new Account2();
        account.setImapHost(MailServer.HOST);
        account.setImapPort(imapPort);
        account.setImapConnectionSecurity(security);
        account.setImapUsername(MailServer.USER);
        account.setImapPassword(password);
        account.setImapPasswordType(AuthType.PLAIN);
        account.setSmtpHost(MailServer.HOST);
        account.setSmtpPort(smtpPort);
        account.setSmtpConnectionSecurity(security);
        account.setSmtpUsername(MailServer.USER);
        account.setSmtpPassword(password);
        account.setSmtpPasswordType(AuthType.PLAIN);
        return account;
    }

    @Test
    public void untrustedCertificateUntilAcceptedThenWrongPassword() throws Exception {
        // The password is wrong on purpose: each connection must first fail on the certificate,
        // and the AuthException may only appear once the certificate is stored.
        Account2 account = account(ConnectionSecurity.SSL_TLS_REQUIRED, server.imapsPort, server.smtpsPort, "wrong");
        try {
            RemoteStore.forAccount(account).verifyConnection();
            fail("IMAPS certificate trusted");
        } catch (CertException e) {
            // The first certificate of the rejected chain is stored for this host and port only,
            // and SMTPS listens on another port, so the SMTP open below still fails on its
            // certificate.
            account.addCertificate(MailServer.HOST, server.imapsPort, e.getCertificates()[0]);
        }
        try {
            MessageSender.forAccount(account).open();
            fail("SMTPS certificate trusted");
        } catch (CertException e) {
            account.addCertificate(MailServer.HOST, server.smtpsPort, e.getCertificates()[0]);
        }
        // With both certificates stored, TLS now succeeds, and the wrong password must show as
        // AuthException, not another CertException.
        try {
            RemoteStore.forAccount(account).verifyConnection();
            fail("wrong IMAP password accepted");
        } catch (AuthException expected) {
        }
        try {
            MessageSender.forAccount(account).open();
            fail("wrong SMTP password accepted");
        } catch (AuthException expected) {
        }
        // Only the passwords change while the stored certificates stay on the account, so both
        // connections must now open without throwing.
        account.setImapPassword(MailServer.PASSWORD);
        account.setSmtpPassword(MailServer.PASSWORD);
        // A new store and sender are built from the account each time, so they see its updated
        // certificates and passwords.
        RemoteStore.forAccount(account).verifyConnection();
        MessageSender.forAccount(account).open();
    }

    @Test
    public void sendAppendSetsUidFlagsAndMove() throws Exception {
        // Plain ports with no TLS keep certificate handling out of this test.
        Account2 account = account(ConnectionSecurity.NONE, server.imapPort, server.smtpPort, MailServer.PASSWORD);
        RemoteStore store = RemoteStore.forAccount(account);
        List<String> names = new ArrayList<>();
        for (RemoteFolder folder : store.listFolders(true)) {
            names.add(folder.getName());
        }
        // The collected names form the failure message, so a missing folder shows what the server
        // did list.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("INBOX", "Drafts", "Trash")));

        // Six bytes, including a zero and a 0xff byte, check that binary content survives; the
        // same count is asserted once the part is fetched back.
        File file = File.createTempFile("report", ".pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {'%', 'P', 'D', 'F', 0, (byte) 0xff});
        }
        MimeMessage message = new MimeMessage();
        message.setSentDate(new Date());
        // The non-ASCII sender name and subject must survive header encoding; both are checked
        // after the copy is read back from Trash.
        message.setFrom(new EmailAddress(MailServer.USER, "Ünïcode Sender"));
        message.setRecipients(RecipientType.TO, new EmailAddress[] {new EmailAddress("friend@brasarex.test")});
        message.setSubject("Grüße");
        message.setMessageId("id-1@brasarex.test");
        // The outer multipart holds an alternative text part and the PDF attachment, so the
        // fetched structure has a nested part and an attachment part to locate.
        MimeMultipart text = new MimeMultipart();
        text.setSubType("alternative");
        text.addBodyPart(new MimePart(new TextBody("<b>Hallo</b>"), "text/html"));
        text.addBodyPart(new MimePart(new TextBody("Hallo"), "text/plain"));
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(new MimePart(text));
        MimePart attachment = new MimePart(new FileBodySource(file));
        attachment.setHeader("Content-Type", "application/pdf;\r\n name=\"report.pdf\"");
        attachment.setHeaderLine(MimeTypes.buildContentTypeHeader("application/pdf"));
        // The filename in this disposition is what the fetched part's disposition must report
        // later.
        attachment.setHeader("Content-Disposition", "attachment;\r\n filename=\"report.pdf\"");
        mixed.addBodyPart(attachment);
        message.setContent(mixed);

        MessageSender.forAccount(account).send(message);
        // The send goes over SMTP on its own; the append below stores the same message object
        // separately in Drafts.
        assertEquals(1, server.messages("friend@brasarex.test", "INBOX").size());

        RemoteFolder drafts = store.getFolder("Drafts");
        // Every Drafts step, from open to close, runs while holding the folder object's lock.
        synchronized (drafts) {
            drafts.open(0);
            drafts.append(new RemoteMessage[] {message});
            // append writes the server's UID back into the message, so the flag and move calls
            // below address the draft by message.getUid().
            assertEquals(String.valueOf(server.messages("Drafts").get(0).getUid()), message.getUid());
            // Both flags are added, with true meaning set. FLAGGED is checked here, while SEEN is
            // checked only after the move, showing that flags travel with the moved copy.
            drafts.setFlags(new String[] {message.getUid()}, new MessageFlag[] {MessageFlag.SEEN, MessageFlag.FLAGGED}, true);
            assertTrue(server.messages("Drafts").get(0).isSet(Flags.Flag.FLAGGED));
            drafts.moveTo(new String[] {message.getUid()}, store.getFolder("Trash"));
            drafts.close();
        }
        // The move leaves nothing in Drafts and puts the message in Trash.
        assertTrue(server.messages("Drafts").isEmpty());
        assertTrue(server.messages("Trash").get(0).isSet(Flags.Flag.SEEN));

        // the copy on the server reads back: structure first, then the attachment by part number
        RemoteFolder trash = store.getFolder("Trash");
        trash.open(1);
        // The Trash copy has its own UID on the server, so it is looked up again instead of
        // reusing message.getUid().
        RemoteMessage[] found = trash.fetchUids(new String[] {String.valueOf(server.messages("Trash").get(0).getUid())}, null);
        // These three items bring headers, flags and the MIME tree but no bodies, which is why the
        // attachment part's body is still null below.
        FetchProfile profile = new FetchProfile();
        profile.add(FetchItem.ENVELOPE);
        profile.add(FetchItem.FLAGS);
        profile.add(FetchItem.STRUCTURE);
        trash.fetch(found, profile, null);
        assertEquals("Grüße", found[0].getSubject());
        assertEquals("Ünïcode Sender", found[0].getFrom()[0].getName());
        assertTrue(found[0].hasFlag(MessageFlag.FLAGGED));
        RemotePart part = MimeTypes.getAttachmentParts(found[0]).get(0);
        assertNull(part.getBody());
        // fetchPart loads only the attachment part found in the fetched structure.
        trash.fetchPart(found[0], part, null);
        assertEquals("report.pdf", MimeTypes.getParam(part.getDisposition(), "filename"));
        // Six available bytes show the binary content decoded back at its full length.
        assertEquals(6, part.getBody().openStream().available());
        trash.close();
    }

    @Test
    public void pushReportsNewMessages() throws Exception {
        Account2 account = account(ConnectionSecurity.NONE, server.imapPort, server.smtpPort, MailServer.PASSWORD);
        // active opens once push reports a folder on, and arrived opens once a new message is
        // handled; waiting on them in turn means the mail is delivered only while push is
        // listening.
        final CountDownLatch active = new CountDownLatch(1);
        final CountDownLatch arrived = new CountDownLatch(1);
        // Results and error texts go into one list, which also serves as the message when a wait
        // times out.
        final List<String> subjects = new ArrayList<>();
        PushConnection push = RemoteStore.forAccount(account).startPush(new SyncListener() {
            public Context getContext() { return null; }
            public void syncFolder(RemoteFolder folder) { }
            public void onMessagesArrived(RemoteFolder folder, List<RemoteMessage> messages) {
                try {
                    // The pushed message is fetched again by UID with BODY_SANE so its subject and
                    // plain text can both be read; a failure is recorded rather than thrown, so
                    // arrived still counts down.
                    RemoteMessage[] found = folder.fetchUids(new String[] {messages.get(0).getUid()}, null);
                    FetchProfile profile = new FetchProfile();
                    profile.add(FetchItem.BODY_SANE);
                    folder.fetch(found, profile, null);
                    subjects.add(found[0].getSubject() + "|" + MimeTypes.parseBody(null, found[0]).plainText);
                } catch (Exception e) {
                    subjects.add(e.toString());
                }
                arrived.countDown();
            }
            public void onFlagsChanged(RemoteFolder folder, List<RemoteMessage> messages) { }
            public void onMessagesRemoved(RemoteFolder folder, List<RemoteMessage> messages) { }
            // The same fixed state string is returned for any folder name.
            public String getPushState(String folderName) { return "uidNext=1"; }
            public void onPushError(String message, Exception e) { subjects.add(message + e); }
            public void setPushActive(String folderName, boolean on) {
                if (on) {
                    active.countDown();
                }
            }
            // Sleep requests complete at once, so a pause scheduled by the push loop never holds
            // up the test.
            public void scheduleSleep(AsyncResult callback, long timeToSleep) { callback.complete(); }
        });
        push.start(Arrays.asList("INBOX"));
        try {
            assertTrue(subjects.toString(), active.await(20, TimeUnit.SECONDS));
            // Delivered only after the active wait succeeds, so the new mail lands while the
            // connection is listening.
            server.deliver("news@brasarex.test", "Pushed", "Fresh news");
            assertTrue(subjects.toString(), arrived.await(20, TimeUnit.SECONDS));
            // Subject and plain text joined by a bar prove that both the header and the body came
            // through.
            assertEquals("Pushed|Fresh news", subjects.get(0));
            assertTrue(push.tryReconnect());
        } finally {
            // close runs even when an assertion fails, so the push connection is shut before the
            // server stops.
            push.close();
        }
    }
}
