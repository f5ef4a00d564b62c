/*
 * Drives the message screen for one contact end to end under Robolectric, against a GreenMail
 * server started fresh for each test. start() delivers three mails from one sender (the third
 * built by withPdf), adds the account to Host, launches the app and opens that sender's
 * conversation; stop() closes Host and then the server. Tests act through Host's taps, typing and
 * settling, then check the rendered screen text and the server's stored flags and folders. The
 * field screen must be refreshed by open() or rotate() after any recreation, because list(),
 * drawerClick() and select() all read it.
 */
package com.brasarex.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;

import com.brasarex.R;
import com.brasarex.activity.MessageThreadActivity;
import com.brasarex.activity.MessagesActivity;
import com.brasarex.activity.SettingsActivity;
import com.brasarex.host.Host;
import com.brasarex.host.MailServer;
import com.brasarex.util.view.RecipientTokenView;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import unnamed.Account2;
import unnamed.AccountTable;
import unnamed.SelectionManager;

/**
 * The messages exchanged with one contact from the app's start: an account on the
 * GreenMail server with three mails from Alice (one with a PDF), synced, and her conversation
 * opened from the conversation list.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagesScreenTest {
    /**
     * The From header of all three delivered mails; open() taps the display-name part of it in the
     * conversation list.
     */
    private static final String ALICE = "Alice Archer <alice@example.com>";
    private MailServer server;
    private Host host;
    private Account2 account;
    /**
     * The activity under test. It is replaced whenever the activity is recreated (by rotation or a
     * colour change); otherwise the helpers would query the views of the old instance.
     */
    private MessagesActivity screen;

    @Before
    public void start() throws Exception {
        // The no-argument constructor gives free ports chosen at bind time, unlike the Launcher's
        // fixed ones.
        server = new MailServer().start();
        server.deliver(ALICE, "Hello", "Hi from Alice");
        server.deliver(ALICE, "Plans", "Dinner on Friday?");
        // Delivered last, so "Report" is the newest mail; the first test expects it, and not
        // "Hello", to be marked read.
        server.deliver(withPdf("Report", "The numbers are in"));
        host = new Host();
        // The account is added before launch(), so the app starts with it.
        account = host.addAccount(server, MailServer.USER);
        host.launch();
        open();
    }

    @After
    public void stop() {
        // The reverse order of start(): the app first, then the server.
        host.close();
        server.stop();
    }

    @Test
    public void showsMessagesMarksReadRefreshesAndLoadsEarlier() throws Exception {
        assertTrue(host.screen().contains("The numbers are in"));
        // placeholder row + a subject row and a message row per thread
        assertEquals(7, list().getAdapter().getItemCount());
        // a message shown a few seconds is marked read on the server, one scrolled out of view is not
        assertTrue(server.stored("INBOX", "Report").getFlags().contains(Flags.Flag.SEEN));
        assertFalse(server.stored("INBOX", "Hello").getFlags().contains(Flags.Flag.SEEN));

        // Refresh from the menu. Only the toast's start is compared; the three delivered mails
        // count as new, and the text after "since" is not checked.
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        host.settle();
        assertTrue(host.screen().contains("(toast) Sync complete: 3 new since"));

        // Goes back to row 0, the placeholder row, and lets 100 ms pass so the row is laid out
        // before tap() searches the screen for its text.
        list().scrollToPosition(0);
        host.advance(100);
        host.tap("Load older messages");
        // Only the toast's prefix is checked; its count is left open.
        assertTrue(host.screen().contains("(toast) Sync complete: "));
    }

    @Test
    public void drawerFiltersWithCountsAndTheDefaultView() throws Exception {
        // Entry 4 is the Unread entry (its selection is checked below) and counts 3. Entry 16 is
        // the PDF filter (its subtitle is checked below) and counts the one mail with a PDF part.
        PrimaryDrawerItem[] items = MessagesActivity.getDrawerItems(screen);
        assertEquals("3", items[4].getBadge().getText());
        assertEquals("1", items[16].getBadge().getText());
        drawerClick(items[16]);
        assertEquals("PDF", screen.getSupportActionBar().getSubtitle());
        // One thread is left: placeholder + subject row + message row = 3 rows. By the same count,
        // three threads give 7.
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(host.screen().contains("The numbers are in"));

        // the setting's default view "unread" opens on the drawer's Unread entry
        host.back();
        // The preference is written before reopening, because the screen reads the default view
        // when it opens. Value "2" must select entry 4, as asserted next.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_contact_view_general", "2").commit();
        open();
        assertEquals(4, MessagesActivity.getDrawer(screen).getCurrentSelection());
        String text = host.screen();
        // The screen text is passed as the message, so a failure prints the whole screen.
        assertTrue(text, text.contains("Hello"));
        assertFalse(text, text.contains("The numbers are in"));
    }

    @Test
    public void searchesTheContactsMessages() {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(R.id.action_search);
        // Expands the search action view, then sets the query without submitting (false), so the
        // filter has to follow the text alone.
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("plans", false);
        // 3 rows means one thread. The check goes through await() because the filtered list
        // arrives after the app went quiet.
        assertTrue(await(() -> list().getAdapter().getItemCount() == 3));
        assertTrue(host.screen().contains("Plans"));
        MenuItemCompat.collapseActionView(item);
        // Collapsing the search brings back all three threads, 7 rows.
        assertTrue(await(() -> list().getAdapter().getItemCount() == 7));
    }

    @Test
    public void quickComposeSendsRetriesAndKeepsTheDraft() throws Exception {
        // the bar offers a reply to the latest message; it gets a subject, fails, and is sent again
        assertTrue(host.screen().contains("(Re: "));
        host.tap("Subject");
        // the dialog open at a rotation is shown again by the recreated screen, still for this draft
        rotate();
        // The first EditText in the dialog is the subject field, and "Add" confirms it.
        inDialog(EditText.class).setText("Friday");
        host.tap("Add");
        host.type("compose_message_text", "See you there");
        // The changed password makes the server refuse the send, which gives the "Not sent" state.
        // The password is restored before the retry tap.
        server.setPassword("changed");
        host.tap("Send");
        assertTrue(await(() -> host.screen().contains("Not sent")));
        server.setPassword(MailServer.PASSWORD);
        host.tap("Not sent");
        // Waits until no "Sending" is left, then checks that the failure mark is gone too.
        assertTrue(await(() -> !host.screen().contains("Sending")));
        assertFalse(host.screen().contains("Not sent"));
        // The recipient gets an account on the server on delivery, so the sent copy is read from
        // that INBOX; get(0) is its only mail.
        MimeMessage received = server.messages("alice@example.com", "INBOX").get(0).getMimeMessage();
        assertEquals("Friday", received.getSubject());
        // writeTo gives the encoded message, so contains() finds the typed text in the raw body.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        received.writeTo(sent);
        assertTrue(sent.toString().contains("See you there"));

        // a recipient added in the recipients dialog gets the next one too
        host.tap("Recipients");
        rotate();
        RecipientTokenView to = inDialog(RecipientTokenView.class);
        to.append("bob@example.org");
        // performCompletion commits the typed address in the token view.
        to.performCompletion();
        host.tap("OK");
        host.type("compose_message_text", "Bob too");
        host.tap("Send");
        // Exactly one mail arrives, because the earlier one went only to the first recipient.
        assertTrue(await(() -> server.messages("bob@example.org", "INBOX").size() == 1));

        // Unsent text, leaving the screen and reopening it: the draft must come back in the
        // compose field, which screen() labels with its view id in brackets.
        host.type("compose_message_text", "Half written");
        host.back();
        open();
        assertTrue(host.screen().contains("[compose_message_text] Half written"));

        host.tap("Attach");
        // Attach puts a MessageThreadActivity on top.
        assertTrue(host.top() instanceof MessageThreadActivity);
    }

    @Test
    public void selectedMessagesAreFlaggedSpammedAndShown() throws Exception {
        select("The numbers are in", R.id.action_flag);
        assertTrue(server.stored("INBOX", "Report").getFlags().contains(Flags.Flag.FLAGGED));
        select("The numbers are in", R.id.action_info);
        // The details dialog must still be shown after recreation.
        rotate();
        assertTrue(host.screen().contains("Message details"));
        assertTrue(host.screen(), host.screen().contains("From: Alice Archer <alice@example.com>"));
        host.back();

        // without a spam folder the user picks one first, then the message goes there
        account.setSpamFolderName("-NONE-");
        host.app.getService(AccountTable.class).update(account);
        select("The numbers are in", R.id.action_mark_spam);
        // Taps the folder's name in the picker; Junk is one of MailServer.FOLDERS.
        host.tap("Junk");
        assertEquals(1, server.messages("Junk").size());
    }

    @Test
    public void deletesAllAndRecreatesAfterAColourChange() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        host.settle();
        assertTrue(host.top() instanceof SettingsActivity);
        host.tap("Theme");
        inDialog(GridLayout.class).getChildAt(1).performClick();
        host.settle();
        // the new colour recreates the screen, whose drawer still filters
        assertNotSame(screen, host.top());
        // Picks up the recreated activity; otherwise later helpers would read the old one.
        screen = (MessagesActivity) host.top();
        // Entry 3 is the Flagged filter, as the subtitle check shows.
        drawerClick(MessagesActivity.getDrawerItems(screen)[3]);
        assertEquals("Flagged", screen.getSupportActionBar().getSubtitle());

        shadowOf(screen).clickMenuItem(R.id.action_delete_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // All three mails are moved from INBOX to Trash.
        assertEquals(0, server.messages("INBOX").size());
        assertEquals(3, server.messages("Trash").size());
    }

    // ---- helpers

    private void open() {
        // tap() finds the contact's row by display name, and the new top activity is the message
        // screen.
        host.tap("Alice Archer");
        screen = (MessagesActivity) host.top();
    }

    private void rotate() {
        // Recreates the top activity as a configuration change would, then refreshes screen.
        host.stack.get(host.stack.size() - 1).recreate();
        host.settle();
        screen = (MessagesActivity) host.top();
    }

    /**
     * Built here rather than with MailServer.deliver's file attachments: the PDF part is made from
     * a short string with a content type and a file name, so no file on disk is needed.
     */
    private MimeMessage withPdf(String subject, String text) throws Exception {
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom(new InternetAddress(ALICE));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(MailServer.USER));
        message.setSubject(subject);
        MimeBodyPart body = new MimeBodyPart();
        body.setText(text);
        MimeBodyPart pdf = new MimeBodyPart();
        pdf.setContent("%PDF-1.4", "application/pdf");
        pdf.setFileName("report.pdf");
        message.setContent(new MimeMultipart(body, pdf));
        // saveChanges fills in the MIME headers before the message is handed to the server.
        message.saveChanges();
        return message;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.message_list);
    }

    /** Settles until the condition holds, at most 10 s more: the services finish some work after the app went quiet. */
    private boolean await(BooleanSupplier condition) {
        host.settle();
        // 100 rounds of 100 ms, so at most 10 s.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.advance(100);
        }
        // Checked once more so the last advance counts. The method returns false instead of
        // throwing, so each caller asserts.
        return condition.getAsBoolean();
    }

    private void drawerClick(PrimaryDrawerItem item) {
        // Calls the drawer's listener directly instead of tapping the drawer, with a null view and
        // position 0.
        MessagesActivity.getDrawer(screen).getOnDrawerItemClickListener().onItemClick(null, 0, item);
        host.settle();
    }

    /** The first view of that type in the latest dialog, depth first. */
    private static <T extends View> T inDialog(Class<T> type) {
        return first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    /**
     * Depth-first and pre-order: the view itself, then each child's subtree in order. Returns null
     * when nothing matches.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A long press on the message row, then the action mode's menu item. */
    private void select(String preview, int action) throws Exception {
        // find() may return a text view inside the row, so the loop climbs parents to the
        // long-clickable row. The precondition is that some ancestor is long-clickable.
        View row = host.find(preview);
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        SelectionManager<?> selection = ((unnamed.MessagesAdapter) list().getAdapter()).getSelection();
        // The action mode and its callback are private fields of SelectionManager, so they are
        // read by reflection. Calling the callback directly stands for a tap on the action bar
        // item.
        Field modeField = SelectionManager.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        Field callbackField = SelectionManager.class.getDeclaredField("callback");
        callbackField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(selection);
        ((ActionMode.Callback) callbackField.get(selection)).onActionItemClicked(mode, mode.getMenu().findItem(action));
        // Lets the action's work and any dialog it opens finish before the caller checks.
        host.settle();
    }
}
