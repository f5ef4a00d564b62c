/*
 * Checks the app's new-mail and account-problem notifications against a GreenMail server. start()
 * adds the account, launches the app and goes back, so mail delivered afterwards arrives while the
 * app is in the background. awaitNotification() polls the notification posted under the account's
 * id until its title (and big text) match, sleeping in real time between settles because the
 * server works on its own threads. Account problems are read under the negated account id.
 * nextSecond() spaces out a contact's successive mails, and act() fires a notification action
 * found by its shown title.
 */
package com.brasarex.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.activity.MessagesActivity;
import com.brasarex.activity.SettingsActivity;
import com.brasarex.host.Host;
import com.brasarex.host.MailServer;
import com.brasarex.service.MessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import jakarta.mail.Flags;

import unnamed.Account2;
import unnamed.AccountTable;
import unnamed.ContactDao;
import unnamed.ContactSummary;
import unnamed.EmailAddress;
import unnamed.MailMessage;
import unnamed.MessageDao;
import unnamed.MessageFlag;
import unnamed.SenderAction;

/**
 * New-mail notifications, from the app's start with an account on the mail server; the
 * user has left the app when mail comes in, and push brings it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private MailServer server;
    private Host host;
    private Account2 account;
    /**
     * Robolectric's shadow of this manager returns posted notifications by id.
     */
    private NotificationManager manager;

    @Before
    public void start() {
        server = new MailServer().start();
        host = new Host();
        account = host.addAccount(server, MailServer.USER);
        manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.launch();
        // back() leaves the app, so later mail is notified as for a user who is elsewhere.
        host.back();
    }

    @After
    public void stop() {
        host.close();
        server.stop();
    }

    @Test
    public void mailFromOneThenASecondContactIsNotified() {
        server.deliver("Alice Archer <alice@example.com>", "Lunch", "Are you free at noon?");
        Notification single = awaitNotification("Alice Archer");
        // For a single mail, the title is the sender's name, and the big text is the subject and
        // body joined by a newline.
        assertEquals("Lunch\nAre you free at noon?", text(single, Notification.EXTRA_BIG_TEXT));
        // Three actions with the default settings; the actions test enables five through its
        // preference.
        assertEquals(3, single.actions.length);

        server.deliver("Bob Baker <bob@example.com>", "Report", "The report is ready");
        // A second sender turns the notification into a summary titled with the count. Its lines
        // are newest first, as "name text" without the subject.
        Notification inbox = awaitNotification("2 new messages");
        CharSequence[] lines = inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        assertEquals("Bob Baker The report is ready", lines[0].toString());
        assertEquals("Alice Archer Are you free at noon?", lines[1].toString());
    }

    @Test
    public void mutedContactsAndTheGeneralSwitchSilenceNotifications() throws Exception {
        server.deliver("Alice Archer <alice@example.com>", "One", "First");
        // Dismissing first, through the delete intent, so the next notification starts without the
        // first mail.
        awaitNotification("Alice Archer").deleteIntent.send();
        host.app.getService(ContactDao.class).setContactFlag(alice().getTypedId(), SenderAction.MUTE, true);
        // One second of spacing so the next mail has a later server time.
        nextSecond();
        server.deliver("Alice Archer <alice@example.com>", "Two", "Second");
        server.deliver("Bob Baker <bob@example.com>", "Report", "The report is ready");
        // Bob's own notification: Alice's second mail did not join it
        awaitNotification("Bob Baker");

        // With notifications switched off, a third sender's mail must leave the notification as it
        // was.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_notifications", false).commit();
        server.deliver("Carol Cooper <carol@example.org>", "Hi", "Hello there");
        // Waits up to 100 × 100 ms until the app has stored the new contact, which proves the mail
        // arrived before the title is checked.
        for (int i = 0; i < 100 && host.app.getService(ContactDao.class).getByAccountAndEmail(account.getTypedId(), "carol@example.org") == null; i++) {
            host.settle();
            sleep(100);
        }
        host.settle();
        // The title is still the second sender's.
        assertEquals("Bob Baker", text(shadowOf(manager).getNotification(account.getTypedId().intValue()), Notification.EXTRA_TITLE));
    }

    @Test
    public void soundAndVibrationFollowTheSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // A stored ringtone URI is passed through as the notification's sound.
        prefs.edit().putString("pref_ringtone", "content://media/internal/audio/media/7").commit();
        server.deliver("Alice Archer <alice@example.com>", "One", "First");
        Notification general = awaitNotification("Alice Archer");
        assertEquals("content://media/internal/audio/media/7", String.valueOf(general.sound));
        // Alice is in the address book, so her mail counts as important
        assertArrayEquals(new long[] {0, 400, 200, 400}, general.vibrate);

        // the contact's own ringtone wins, and vibrate is off generally
        host.app.getService(ContactDao.class).setPrefRingtone(alice().getTypedId(), "content://media/internal/audio/media/9");
        prefs.edit().putBoolean("pref_vibrate", false).commit();
        nextSecond();
        server.deliver("Alice Archer <alice@example.com>", "Two", "Second");
        // The big text tells this notification apart from the previous one, which has the same
        // title.
        Notification contact = awaitNotification("Alice Archer", "Two\nSecond");
        assertEquals("content://media/internal/audio/media/9", String.valueOf(contact.sound));
        // With vibrate off there is no pattern at all, not an empty one.
        assertNull(contact.vibrate);

        // silent while the app is in front
        host.launch();
        host.top().startActivity(new Intent(host.top(), SettingsActivity.class));
        host.settle();
        nextSecond();
        server.deliver("Alice Archer <alice@example.com>", "Three", "Third");
        Notification front = awaitNotification("Alice Archer", "Three\nThird");
        assertNull(front.sound);
        // Neither a sound URI nor the default-sound bit is set.
        assertEquals(0, front.defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void actionsChangeTheMessageOnTheServerAndWithdrawTheNotification() throws Exception {
        Set<String> actions = new HashSet<>();
        for (int action : new int[] {R.string.notification_action_mark_read, R.string.notification_action_flag,
                R.string.notification_action_archive, R.string.notification_action_spam, R.string.notification_action_delete}) {
            // Actions are stored by their shown titles, read from the string resources. All five
            // are enabled, and deleting asks for confirmation.
            actions.add(host.app.getString(action));
        }
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putStringSet("pref_notification_actions", actions)
                .putBoolean("pref_delete_confirm", true).commit();

        server.deliver("Alice Archer <alice@example.com>", "One", "First");
        Notification first = awaitNotification("Alice Archer");
        act(first, "Mark as read");
        // Marking read withdraws the notification under the account id.
        assertNull(shadowOf(manager).getNotification(account.getTypedId().intValue()));
        assertTrue(server.stored("INBOX", "One").getFlags().contains(Flags.Flag.SEEN));
        // a message read already stays read
        act(first, "Mark as read");
        assertTrue(server.stored("INBOX", "One").getFlags().contains(Flags.Flag.SEEN));
        act(first, "Flag");
        assertTrue(server.stored("INBOX", "One").getFlags().contains(Flags.Flag.FLAGGED));
        act(first, "Archive");
        // Archive moves the mail into the Archive folder, one of MailServer.FOLDERS.
        assertEquals(1, server.messages("Archive").size());

        nextSecond();
        server.deliver("Alice Archer <alice@example.com>", "Two", "Second");
        act(awaitNotification("Alice Archer", "Two\nSecond"), "Spam");
        assertNull(shadowOf(manager).getNotification(account.getTypedId().intValue()));
        assertEquals(1, server.messages("Junk").size());

        nextSecond();
        server.deliver("Alice Archer <alice@example.com>", "Three", "Third");
        act(awaitNotification("Alice Archer", "Three\nThird"), "Delete");
        // With pref_delete_confirm on, the action opens a dialog first. The notification stays
        // until that dialog's Delete is tapped.
        assertTrue(host.screen(), host.screen().contains("Delete 1 message?"));
        host.tap("Delete");
        assertNull(shadowOf(manager).getNotification(account.getTypedId().intValue()));
        assertEquals(1, server.messages("Trash").size());
    }

    @Test
    public void tapOpensTheContactDismissClearsAndReadElsewhereWithdraws() throws Exception {
        server.deliver("Alice Archer <alice@example.com>", "Lunch", "Are you free at noon?");
        Notification alice = awaitNotification("Alice Archer");
        // dismissing forgets the contact: Bob's mail then has a notification of his own
        alice.deleteIntent.send();
        server.deliver("Bob Baker <bob@example.com>", "Report", "The report is ready");
        awaitNotification("Bob Baker");

        // Alice again, then her mail is read in the app: she leaves the summary
        nextSecond();
        server.deliver("Alice Archer <alice@example.com>", "Later", "Or at one?");
        // Both contacts have unread mail now, so the notification is the summary.
        awaitNotification("2 new messages");
        MailMessage later = host.app.getService(MessageDao.class).findById(alice().getLastMessageId());
        // Marking the first contact's latest message seen from inside the app drops that contact
        // from the summary, leaving the second sender's single notification.
        MessagingService.toggleMessagesFlag(MessageFlag.SEEN, later.getTypedId());
        Notification bob = awaitNotification("Bob Baker");

        bob.contentIntent.send();
        host.settle();
        assertTrue(host.top() instanceof MessagesActivity);
        // The content intent opens the message screen for that contact, named in the contactId
        // extra. The default of -1 makes a missing extra fail the comparison.
        assertEquals((long) host.app.getService(ContactDao.class).getByAccountAndEmail(account.getTypedId(), "bob@example.com").getTypedId(),
                host.top().getIntent().getLongExtra("contactId", -1));
    }

    @Test
    public void accountProblemsHaveTheirOwnNotification() throws Exception {
        // The changed server password makes the send's sign-in fail.
        server.setPassword("changed");
        MessagingService.sendMessage(draftTo("alice@example.com"));
        host.settle();
        // Account problems are posted under the negated account id, so they do not replace the
        // mail notification.
        Notification auth = shadowOf(manager).getNotification(-account.getTypedId().intValue());
        assertEquals("Sign-in failed for user@brasarex.test. Tap to check your settings.", text(auth, Notification.EXTRA_TEXT));
        auth.contentIntent.send();
        host.settle();
        assertTrue(host.top() instanceof SettingsActivity);
        assertTrue(host.screen(), host.screen().contains("Manage accounts"));

        // no server where the account sends from: the send fails
        server.setPassword(MailServer.PASSWORD);
        // Binds a free port and closes it again at once, so the account's SMTP port is one where
        // nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            account.setSmtpPort(closed.getLocalPort());
        }
        // update() saves the changed port, so the send reads it.
        host.app.getService(AccountTable.class).update(account);
        MessagingService.sendMessage(draftTo("alice@example.com"));
        host.settle();
        Notification failed = shadowOf(manager).getNotification(-account.getTypedId().intValue());
        assertEquals("A message from user@brasarex.test could not be sent", text(failed, Notification.EXTRA_TEXT));
        failed.contentIntent.send();
        host.settle();
        // The send-failure notification leads to the contacts list, not to settings.
        assertTrue(host.top() instanceof ContactsActivity);
    }

    private MailMessage draftTo(String email) {
        // A compose draft for the account; only the recipient and the text are set before
        // sendMessage.
        MailMessage draft = MessagingService.createComposeDraft(account.getTypedId(), 0, 0, null);
        draft.setTo(new EmailAddress[] {new EmailAddress(email, null)});
        draft.setTextContent("Hello");
        return draft;
    }

    private void act(Notification notification, String title) throws Exception {
        for (Notification.Action action : notification.actions) {
            // contentEquals compares the action's CharSequence title with the String. An action
            // not found fails the test with an AssertionError.
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private ContactSummary alice() {
        // Read fresh on each call, so it reflects the contact's current stored state.
        return host.app.getService(ContactDao.class).getByAccountAndEmail(account.getTypedId(), "alice@example.com");
    }

    private Notification awaitNotification(String title) {
        return awaitNotification(title, null);
    }

    /** Waits for push to bring the mail, until the account's notification has that title (and big text). */
    private Notification awaitNotification(String title, String bigText) {
        // Up to 100 rounds with a 100 ms real sleep each, about 10 s in all.
        for (int i = 0; i < 100; i++) {
            host.settle();
            Notification notification = shadowOf(manager).getNotification(account.getTypedId().intValue());
            if (notification != null && title.equals(text(notification, Notification.EXTRA_TITLE))
                    && (bigText == null || bigText.equals(text(notification, Notification.EXTRA_BIG_TEXT)))) {
                return notification;
            }
            sleep(100);
        }
        Notification shown = shadowOf(manager).getNotification(account.getTypedId().intValue());
        // The failure message names the title actually shown, or null when there is no
        // notification.
        throw new AssertionError("no notification " + title + ", shown: " + (shown == null ? null : text(shown, Notification.EXTRA_TITLE)));
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null", which never equals the titles the
        // tests expect.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** A contact's mails are told apart by their server time, which IMAP gives in whole seconds. */
    private static void nextSecond() {
        sleep(1000);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see it; the sleep itself is cut
            // short.
            Thread.currentThread().interrupt();
        }
    }
}
