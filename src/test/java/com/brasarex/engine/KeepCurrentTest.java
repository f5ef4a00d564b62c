/*
 * Each test gets a fresh GreenMail server and one account added and synced through Host. It then
 * moves the clock with Host.advance, or lets background work finish with Host.settle, before it
 * checks local rows, the server's copy, the poll alarms or MMApp's session map. An entry in that
 * map under the account's id is what the tests take as a live push connection. The local helpers
 * look messages up in MessageDao by subject and account, and pollAlarm reads Robolectric's shadow
 * AlarmManager.
 */
package com.brasarex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.brasarex.MMApp;
import com.brasarex.host.Host;
import com.brasarex.host.MailServer;
import com.brasarex.receiver.SyncAlarmReceiver;
import com.brasarex.service.MessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;
import unnamed.Account2;
import unnamed.AccountTable;
import unnamed.EmailAddress;
import unnamed.MailMessage;
import unnamed.MessageDao;
import unnamed.MessageFlag;

/**
 * Keeping mail current: the start-up tasks, push over IDLE, poll alarms, offline work
 * and the shutdown, as the app and the host run them against GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepCurrentTest {
    private MailServer server;
    private Host host;
    private Account2 account;

    /**
     * Host.addAccount has already inserted the account, fetched its folders, marked INBOX and Sent
     * synced and settled a first sync; the tests that check the session map expect push to be on
     * after this alone.
     */
    @Before
    public void start() {
        server = new MailServer().start();
        host = new Host();
        account = host.addAccount(server, MailServer.USER);
        // past the start-up syncs (DelayedStartupTask runs 5 s after the start)
        host.advance(5000);
    }

    @After
    public void stop() {
        host.close();
        server.stop();
    }

    @Test
    public void startUpRestartsPushSchedulesPollsAndSyncs() throws Exception {
        // Host.addAccount logs in as MailServer.USER whatever the email, so this second account
        // reads the same server inbox as the first.
        Account2 polled = host.addAccount(server, "second@brasarex.test");
        polled.setPushEnabled(false);
        polled.setAutomaticCheckIntervalMinutes(15);
        host.app.getService(AccountTable.class).update(polled);
        // Host.restart runs the same close as the After step, then MMApp.onCreate again over the
        // same data, and settles; the start-up tasks come from that onCreate.
        host.restart();
        assertNotNull(MMApp.getSessionMap().get(account.getTypedId()));
        assertNotNull(pollAlarm(polled.getTypedId()));
        // Delivered after the restart and before the delayed start-up syncs, so only those syncs
        // can bring it in.
        server.deliver("alice@example.com", "While away", "hello");
        // DelayedStartupTask hands the syncs to the executor 5 s after the start
        host.advance(5000);
        // Both accounts read one inbox, so the copy is looked up under the polled account to show
        // that its own sync ran.
        assertEquals((long) polled.getTypedId(), local("While away", polled).getAccountId());
    }

    @Test
    public void pushBringsNewMailWithoutRefresh() throws Exception {
        assertNotNull(MMApp.getSessionMap().get(account.getTypedId()));
        host.launch();
        for (String subject : new String[] {"Pushed", "Pushed again"}) {
            server.deliver("alice@example.com", subject, subject + " over IDLE");
            // Up to 100 steps of 100 ms, 10 s of Host clock in all, until the pushed text shows on
            // screen; the assertions below fail if it never came.
            for (int i = 0; i < 100 && !host.screen().contains(subject + " over IDLE"); i++) {
                host.advance(100);
            }
            assertEquals(subject + " over IDLE", local(subject).getTextContent().trim());
            assertTrue(host.screen().contains(subject + " over IDLE"));
        }
        // removed on the server follows too (GreenMail reports flag changes only when an IDLE ends)
        Store store = Session.getInstance(new java.util.Properties()).getStore("imap");
        store.connect(MailServer.HOST, server.imapPort, MailServer.USER, MailServer.PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        // Message number 2 is "Pushed again", the second mail delivered to the inbox in this test;
        // close(true) below expunges it.
        inbox.getMessage(2).setFlag(Flags.Flag.DELETED, true);
        inbox.close(true);
        store.close();
        for (int i = 0; i < 100 && !local("Pushed again").isDeleted(); i++) {
            host.advance(100);
        }
        assertTrue(local("Pushed again").isDeleted());
    }

    @Test
    public void pushReconnectsAfterTheServerWasAway() throws Exception {
        // Stopping the server breaks the push connection, and settle lets the app react to that
        // before the server comes back.
        server.stop();
        host.settle();
        server.start();
        // the pusher sleeps a minute (SleepService) before it connects again
        host.advance(60 * 1000);
        server.deliver("alice@example.com", "After the break", "back");
        for (int i = 0; i < 100 && local("After the break") == null; i++) {
            host.advance(100);
        }
        assertNotNull(local("After the break"));
    }

    @Test
    public void pollAlarmSyncsAndSetsTheNext() throws Exception {
        // Push off and a 15-minute interval, saved and followed by restartPushers, leave the
        // account with no session, as the null check confirms.
        account.setPushEnabled(false);
        account.setAutomaticCheckIntervalMinutes(15);
        host.app.getService(AccountTable.class).update(account);
        MessagingService.restartPushers();
        host.settle();
        assertNull(MMApp.getSessionMap().get(account.getTypedId()));
        server.deliver("alice@example.com", "Polled", "1");
        // Moving the clock by the interval lets Host fire the due poll alarm, whose sync brings
        // the mail; the second interval works only if that poll set the next alarm.
        host.advance(15 * 60 * 1000);
        assertNotNull(local("Polled"));
        server.deliver("alice@example.com", "Polled again", "2");
        host.advance(15 * 60 * 1000);
        assertNotNull(local("Polled again"));
    }

    @Test
    public void offlineFlagAndSendAreDoneByTheNextSync() throws Exception {
        server.deliver("alice@example.com", "Later", "1");
        MessagingService.startAccountSync(account.getTypedId(), false);
        host.settle();
        server.stop();
        MessagingService.toggleMessageFlag(local("Later").getTypedId(), MessageFlag.FLAGGED);
        MailMessage draft = MessagingService.createComposeDraft(account.getTypedId(), 0, 0, null);
        draft.setTo(new EmailAddress[] {new EmailAddress("bob@example.com")});
        draft.setSubject("Offline");
        draft.setTextContent("written on the train");
        MessagingService.sendMessage(draft);
        host.settle();
        // a sync while the server is still away keeps the work pending
        MessagingService.startAccountSync(account.getTypedId(), false);
        host.settle();
        // While the server is away, exactly one flag change waits in MessageDao and the sent mail
        // is still a draft.
        assertEquals(1, host.app.getService(MessageDao.class).findPendingFlagSyncs().size());
        assertTrue(local("Offline").isDraft());

        server.start();
        // With the server back, one sync sets the flag on the server, clears the pending flag sync
        // and delivers the queued mail once.
        MessagingService.startAccountSync(account.getTypedId(), false);
        host.settle();
        assertTrue(server.stored("INBOX", "Later").isSet(Flags.Flag.FLAGGED));
        assertTrue(host.app.getService(MessageDao.class).findPendingFlagSyncs().isEmpty());
        assertEquals(1, server.messages("bob@example.com", "INBOX").size());
    }

    @Test
    public void shutdownClosesPush() {
        assertNotNull(MMApp.getSessionMap().get(account.getTypedId()));
        // The broadcast names no component, so Robolectric hands it to the app's registered
        // receivers; the map is only checked after settle has run that work.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.settle();
        assertTrue(MMApp.getSessionMap().isEmpty());
    }

    // ---- helpers

    private MailMessage local(String subject) {
        return local(subject, account);
    }

    /**
     * Returns the first match in findAll order, or null, which the wait loops read as not yet
     * arrived; the account check matters because accounts on one server user hold copies of the
     * same mail.
     */
    private MailMessage local(String subject, Account2 owner) {
        for (MailMessage message : host.app.getService(MessageDao.class).findAll()) {
            if (subject.equals(message.getSubject()) && message.getAccountId() == owner.getTypedId()) {
                return message;
            }
        }
        return null;
    }

    /**
     * Returns the scheduled alarm whose PendingIntent carries the poll action and this account's
     * id, or null; an alarm without the account extra reads as -1.
     */
    private ScheduledAlarm pollAlarm(long accountId) {
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (SyncAlarmReceiver.SCHEDULE_POLL_ACTION.equals(intent.getAction())
                    && intent.getLongExtra(SyncAlarmReceiver.ALARM_ACCOUNT, -1) == accountId) {
                return alarm;
            }
        }
        return null;
    }
}
