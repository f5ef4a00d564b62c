/*
 * Tests the conversation list against a local mail server seeded with two senders. Each test
 * starts from a launched list after the first sync. The tests cover refresh and paging, drawer
 * filters and account switching, search, swipe and multi-select actions with undo, opening a
 * conversation and the compose menu, and how the contacts store counts mail. Server-side effects
 * are checked by reading its folders after the clock is advanced past the undo window. Helpers use
 * reflection on private fields to reach the compose button and the selection's action mode.
 */
package com.brasarex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;

import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.activity.MessageThreadActivity;
import com.brasarex.activity.MessagesActivity;
import com.brasarex.host.Host;
import com.brasarex.host.MailServer;
import com.brasarex.service.MessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Date;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import unnamed.Account2;
import unnamed.ContactDao;
import unnamed.ContactListAdapter;
import unnamed.ContactSummary;
import unnamed.SelectionManager;

/**
 * The conversation list from the app's start: an account on the GreenMail server with
 * mail from Alice and Bob, synced by a pull to refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen, as the start's
public class ContactsScreenTest {
    private MailServer server;
    private Host host;
    /**
     * The launched screen, kept to reach its list fragment, action bar and menu.
     */
    private ContactsActivity home;
    private Account2 account;

    @Before
    public void start() throws Exception {
        // Two messages from different senders give two conversation rows.
        server = new MailServer().start();
        server.deliver("Alice Archer <alice@example.com>", "Hello", "Hi from Alice");
        server.deliver("Bob Baker <bob@example.com>", "Lunch", "Lunch tomorrow?");
        host = new Host();
        account = host.addAccount(server, MailServer.USER);
        home = (ContactsActivity) host.launch();
    }

    @After
    public void stop() {
        host.close();
        server.stop();
    }

    @Test
    public void listsConversationsAfterSyncAndLoadsEarlier() {
        String screen = host.screen();
        assertTrue(screen, screen.contains("Alice Archer\nHi from Alice"));
        assertTrue(screen, screen.contains("Bob Baker\nLunch tomorrow?"));
        // Three rows for two senders: the list holds one row that is not a conversation.
        assertEquals(3, list().getAdapter().getItemCount());
        // A message delivered after start appears only after the pull-to-refresh handler runs and
        // background work settles.
        server.deliver("Carol Cooper <carol@example.org>", "News", "Big news");
        ContactsActivity.getListFragment(home).onRefresh();
        host.settle();
        assertTrue(host.screen().contains("Carol Cooper\nBig news"));
        host.tap("Load earlier messages");
        // Loading earlier mail finds nothing new, and the toast reporting it shows up in the
        // host's screen text.
        assertTrue(host.screen().contains("(toast) Sync complete: 0 new since"));
    }

    @Test
    public void drawerFiltersWithBadgesAndSwitchesAccount() throws Exception {
        // The clock is advanced so that the drawer toggle and its opening animation finish before
        // the drawer is read.
        host.advance(500);
        host.tap("Open navigation drawer");
        host.advance(1000);
        // Alice is starred in the address book, so she counts as a favourite
        String drawer = host.screen();
        // Each filter shows its label on one line and its count on the next: two in total, one
        // favourite, two unread.
        assertTrue(drawer, drawer.contains("All\n2\nFavourites\n1\n") && drawer.contains("Unread\n2\n"));
        host.tap("Flagged");
        host.advance(1000);
        // The chosen filter's name becomes the action bar subtitle; the first sender's message is
        // not flagged, so that row goes.
        assertEquals("Flagged", home.getSupportActionBar().getSubtitle());
        assertFalse(host.screen().contains("Alice Archer"));
        host.tap("Open navigation drawer");
        host.advance(1000);
        host.tap("Unread");
        host.advance(1000);
        assertTrue(host.screen().contains("Alice Archer"));
        // Bob made newer and read, as the contacts service stores and announces it, leaves the Unread list
        ContactSummary bob = contact("bob@example.com");
        // The newer time and zero unread count are saved straight to the store; the list notices
        // only after the broadcast below.
        bob.setLastMessageTime(bob.getLastMessageTime() + 60000);
        bob.setUnreadMessageCount(0);
        host.app.getService(ContactDao.class).update(bob);
        // The broadcast carries the event type and contact id under the service's keys. The id is
        // put as a long because an int extra would not be found by a long lookup.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_CONTACT_EVENT")
                .putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", 22)
                .putExtra("Brasarex.ContactsService.contact.id", (long) bob.getTypedId()));
        host.settle();
        assertFalse(host.screen(), host.screen().contains("Bob Baker"));

        // the second account logs in to the same mailbox: its own contacts for the same mail
        Account2 second = host.addAccount(server, "second@brasarex.test");
        // The menu item is clicked through the activity shadow; its id is used as spelled.
        shadowOf(home).clickMenuItem(R.id.action_cycle_accout);
        host.advance(500);
        assertEquals("second@brasarex.test", home.getCurrentAccount().getEmail());
        // The first row now belongs to the second account, which shows that the list reloaded for
        // it.
        assertEquals((long) second.getTypedId(), ((ContactListAdapter) list().getAdapter()).getItem(0).getConversation().getAccountId());
    }

    @Test
    public void searchesByNameOrAddress() {
        host.tap("Search");
        // The list filters as the search field changes: one match plus the extra row gives two.
        host.type("search_src_text", "bob");
        assertEquals(2, list().getAdapter().getItemCount());
        assertTrue(host.screen().contains("Bob Baker"));
        // Matching ignores case and covers the address as well as the name.
        host.type("search_src_text", "ALICE@EXAMPLE");
        assertTrue(host.screen().contains("Alice Archer"));
        assertFalse(host.screen().contains("Bob Baker"));
        // BACK closes the search first
        host.back();
        // Back clears the filter, so all three rows return.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void swipesArchiveAndDeleteWithUndo() throws Exception {
        // The row disappears at once, but the move to Archive on the server waits for the undo
        // window, so Archive is empty until the 4000 ms advance.
        host.swipe("Alice Archer", true);
        assertFalse(host.screen().contains("Alice Archer"));
        assertEquals(0, server.messages("Archive").size());
        host.advance(4000);
        assertEquals(1, server.messages("Archive").size());

        host.swipe("Bob Baker", false);
        assertFalse(host.screen().contains("Bob Baker"));
        // Undo within the window brings the row back, and nothing reaches Trash.
        host.tap("Undo");
        host.advance(4000);
        assertTrue(host.screen().contains("Bob Baker"));
        assertEquals(0, server.messages("Trash").size());

        // With no undo, the delete goes through: the message moves to Trash, and INBOX is empty
        // because the other message was archived.
        host.swipe("Bob Baker", false);
        host.advance(4000);
        assertEquals(1, server.messages("Trash").size());
        assertEquals(0, server.messages("INBOX").size());
    }

    @Test
    public void selectionFlagsSpamsAndDeletes() throws Exception {
        // A long press offers actions on the row's latest message; the FLAGGED flag appears on the
        // server copy only after the delay.
        host.press("Alice Archer");
        host.tap("Flag last message");
        host.advance(4000);
        assertTrue(server.stored("INBOX", "Hello").getFlags().contains(Flags.Flag.FLAGGED));

        // Marking as spam goes through the selection's action mode and moves the message to Junk.
        select("alice@example.com", R.id.action_mark_spam);
        host.advance(4000);
        assertEquals(1, server.messages("Junk").size());

        host.press("Bob Baker");
        host.tap("Delete last message");
        // Undoing the delete leaves the second sender's message in INBOX and the row on screen.
        host.tap("Undo");
        host.advance(4000);
        assertEquals(1, server.messages("INBOX").size());
        assertTrue(host.screen().contains("Bob Baker"));

        select("bob@example.com", R.id.action_delete_all);
        // Delete all first asks for confirmation; clicking the positive button runs it, and here
        // settle() alone is enough, with no clock advance.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(0, server.messages("INBOX").size());
        assertEquals(1, server.messages("Trash").size());
    }

    @Test
    public void opensConversationAndComposes() throws Exception {
        host.tap("Alice Archer");
        // Tapping a row opens the messages screen for that contact.
        assertTrue(host.top() instanceof MessagesActivity);
        // ContactsService answers the screen's message load
        assertTrue(host.screen().contains("Hi from Alice"));
        ContactSummary alice = contact("alice@example.com");
        // The screen receives the contact id as a long extra; the -1 default would mean the extra
        // was missing.
        assertEquals((long) alice.getTypedId(), host.top().getIntent().getLongExtra("contactId", -1));
        host.back();

        // The compose menu's main button is reached by reflection. The first click opens the menu,
        // and the second leads to the new thread screen.
        View menuButton = menuButton();
        menuButton.performClick();
        host.settle();
        menuButton.performClick();
        host.settle();
        assertTrue(host.top() instanceof MessageThreadActivity);
        // The thread screen receives the account id under its own extra key.
        assertEquals((long) account.getTypedId(), host.top().getIntent().getLongExtra("messagethread.account.id", -1));
    }

    @Test
    public void contactsServiceKeepsContactsFromMail() throws Exception {
        ContactSummary alice = contact("alice@example.com");
        // One unread inbound message: the preview is its text and the unread count is 1.
        assertEquals("Hi from Alice", alice.getLastMessagePreview());
        assertEquals(1, alice.getUnreadMessageCount());

        // a sent mail to two people counts both To recipients and makes a contact of each
        MimeMessage sent = new MimeMessage((Session) null);
        sent.setFrom(new InternetAddress(MailServer.USER));
        sent.setRecipients(Message.RecipientType.TO, "alice@example.com, Carol Cooper <carol@example.org>");
        sent.setSubject("Plans");
        sent.setText("See you both");
        sent.setSentDate(new Date());
        sent.setFlag(Flags.Flag.SEEN, true);
        // The message is appended directly over IMAP in a fresh session, outside the app, so only
        // the refresh below can pick it up.
        Store store = Session.getInstance(new java.util.Properties()).getStore("imap");
        store.connect(MailServer.HOST, server.imapPort, MailServer.USER, MailServer.PASSWORD);
        Folder folder = store.getFolder("Sent");
        folder.appendMessages(new Message[] {sent});
        store.close();
        ContactsActivity.getListFragment(home).onRefresh();
        host.settle();

        // Each To recipient's count rises to one, including the second recipient, who had no
        // contact before.
        assertEquals(1, contact("alice@example.com").getTimesContacted());
        assertEquals(1, contact("carol@example.org").getTimesContacted());
        // A sent message's preview gets the "You: " prefix, and the account's own address also has
        // a contact.
        assertEquals("You: See you both", contact(MailServer.USER).getLastMessagePreview());
    }

    // ---- helpers

    private RecyclerView list() {
        // Measures and lays out at a fixed 1080x1920 so the RecyclerView binds its view holders;
        // without a layout pass, findViewHolderForAdapterPosition finds none.
        RecyclerView list = (RecyclerView) home.findViewById(R.id.contacts_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private int position(String email) {
        ContactListAdapter adapter = (ContactListAdapter) list().getAdapter();
        // The loop stops one short of the item count, so the last row, which is not a
        // conversation, is never checked.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            if (adapter.getItem(i).getConversation().getEmail().equals(email)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + email);
    }

    private ContactSummary contact(String email) {
        return host.app.getService(ContactDao.class).getByAccountAndEmail(account.getTypedId(), email);
    }

    private View menuButton() throws Exception {
        // mMenuButton is a private field of the floating action menu class, read by reflection.
        Field button = com.github.clans.fab.FloatingActionMenu.class.getDeclaredField("mMenuButton");
        button.setAccessible(true);
        return (View) button.get(home.findViewById(R.id.fab_compose_menu));
    }

    /** A long press on the row, then an item of the action mode's overflow menu. */
    private void select(String email, int action) throws Exception {
        RecyclerView list = list();
        // A long press on the row's foreground view starts selection, which opens the action mode.
        list.findViewHolderForAdapterPosition(position(email)).itemView.findViewById(R.id.contact_foreground).performLongClick();
        SelectionManager<ContactSummary> selection = ((ContactListAdapter) list.getAdapter()).getSelectionTracker();
        // The action mode and its callback are private in SelectionManager; reading them lets the
        // test run the action directly instead of opening the overflow menu.
        Field modeField = SelectionManager.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        Field callbackField = SelectionManager.class.getDeclaredField("callback");
        callbackField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(selection);
        ((ActionMode.Callback) callbackField.get(selection)).onActionItemClicked(mode, mode.getMenu().findItem(action));
        // Lets the chosen action's background work finish before the caller advances the clock or
        // reads the server.
        host.settle();
    }
}
