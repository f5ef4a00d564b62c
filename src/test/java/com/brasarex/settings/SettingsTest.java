/*
 * Drives the settings, about and product tour screens through the Host harness, which taps views
 * by their labels and reads the screen as text. Before each test the server receives one mail from
 * Alice, an account for the server's user is added, and the app is launched. After each test the
 * host and the server are closed. Assertions read stored values back from SharedPreferences, the
 * app's account objects, and the ContactDao and MessageDao services, and they count server folders
 * for sent mail.
 */
package com.brasarex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.brasarex.activity.AboutActivity;
import com.brasarex.activity.AccountSetupActivity;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.activity.MessageComposeActivity;
import com.brasarex.activity.ProductTourActivity;
import com.brasarex.activity.SettingsActivity;
import com.brasarex.host.Host;
import com.brasarex.host.MailServer;
import com.brasarex.service.MessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import unnamed.Account2;
import unnamed.ContactDao;
import unnamed.ContactSummary;
import unnamed.GifToastView;
import unnamed.MailMessage;
import unnamed.MessageDao;

/**
 * Settings as the user opens them from the conversation list, with an account on the
 * mail server and a mail from Alice, who is in the address book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class SettingsTest {
    private MailServer server;
    private Host host;
    private Account2 account;

    @Before
    public void start() {
        server = new MailServer().start();
        // Alice's mail is delivered before the account is added, so she is a known contact by the
        // time tests call alice().
        server.deliver("Alice Archer <alice@example.com>", "Hello", "Hi from Alice");
        host = new Host();
        account = host.addAccount(server, MailServer.USER);
        host.launch();
    }

    @After
    public void stop() {
        host.close();
        server.stop();
    }

    @Test
    public void generalSettingsAreStored() {
        // An Intent without extras opens the general settings.
        open(new Intent());
        host.tap("Get notifications");
        host.tap("Confirm before deleting");
        host.tap("Default view");
        // Picking Unread from the Default view list stores it as the string "2", and the summary
        // then shows Unread.
        host.tap("Unread");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // The stated defaults are the opposite of the expected values, so a key that was never
        // written fails the check.
        assertFalse(prefs.getBoolean("pref_notifications", true));
        assertTrue(prefs.getBoolean("pref_delete_confirm", false));
        assertEquals("2", prefs.getString("pref_contact_view_general", null));
        assertTrue(host.screen(), host.screen().contains("Unread"));

        host.tap("Sync with address book");
        assertTrue(host.screen().contains("(toast) Syncing with your address book…"));
        // After the sync, Alice's contact carries a positive address book id.
        assertTrue(alice().getAddressBookId() > 0);
    }

    @Test
    public void accountOptionsChangeTheAccount() throws Exception {
        // This extra opens account management, where tapping the user name opens that account's
        // options.
        open(new Intent().putExtra("settingsManageAccounts", true));
        host.tap(MailServer.USER);
        host.tap("Description");
        host.type("edit", "Work");
        host.tap("OK");
        assertEquals("Work", host.app.getAccount(account.getTypedId()).getFriendlyName());

        MessagingService.sendMessage(draftToAlice());
        // Each send is settled before counting; with saving still on, the first send leaves one
        // copy in Sent.
        host.settle();
        assertEquals(1, server.messages("Sent").size());
        host.tap("Save a copy in the Sent folder");
        assertTrue(host.app.getAccount(account.getTypedId()).isDontSaveToSent());
        // Notify new mail stays true, which shows the tap changed only the Sent option.
        assertTrue(host.app.getAccount(account.getTypedId()).isNotifyNewMail());
        MessagingService.sendMessage(draftToAlice());
        host.settle();
        assertEquals(2, server.messages("alice@example.com", "INBOX").size());
        // The second send reaches Alice, making two mails in her INBOX, while Sent keeps its
        // single copy.
        assertEquals(1, server.messages("Sent").size());

        host.tap("Archive folder");
        host.tap("On this device only");
        // The device-only choice stores $MM_ARCHIVE instead of a server folder name.
        assertEquals("$MM_ARCHIVE", host.app.getAccount(account.getTypedId()).getArchiveFolderName());
        // the trash is always a server folder
        host.tap("Trash folder");
        assertFalse(host.screen(), host.screen().contains("On this device only"));
        host.tap("Trash");

        long aliceBefore = alice().getTypedId();
        host.tap("Resync account");
        // button1 is the confirming button of the resync dialog.
        host.tap("button1");
        // Alice's id differs after the resync, showing her contact row was created anew.
        assertTrue(alice().getTypedId() != aliceBefore);
        // downloaded again: Alice's mail and the copy in Sent
        assertEquals(2, host.app.getService(MessageDao.class).countByAccount(account.getTypedId()));

        host.tap("Remove account");
        host.tap("button1");
        // Removal goes through the same confirm button and leaves no accounts.
        assertTrue(host.app.getAccountList().isEmpty());
        // the app ends its process and its alarm starts it afresh, on the setup's welcome screen
        host.advance(1000);
        assertEquals(AccountSetupActivity.class, host.top().getClass());
    }

    private void open(Intent extras) {
        // Starts SettingsActivity from whatever activity is on top, copying the given Intent's
        // extras, and settles so the screen is ready to tap.
        host.top().startActivity(new Intent(host.top(), SettingsActivity.class).putExtras(extras));
        host.settle();
    }

    @Test
    public void contactSettingsKeepTheirOwnValues() {
        // Alice's id as this extra opens her own settings instead of the general ones.
        open(new Intent().putExtra("settingsContactId", alice().getTypedId()));
        host.tap("Vibrate");
        host.tap("Get notifications");
        host.tap("Favourite");
        host.tap("Default view");
        host.tap("Flagged");
        ContactSummary alice = alice();
        assertTrue(alice.isMuted());
        assertTrue(alice.isPrefNoVibrate());
        assertTrue(alice.isFavourite());
        // The per-contact switches map to muted and no-vibrate, and choosing Flagged stores view 4
        // on the contact.
        assertEquals(4, alice.getPrefDefaultView());
        // the contact's switches share the general keys but store nothing there
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Each check fails only when the key exists and is false, the value a leaked contact
        // switch would have written.
        assertFalse(prefs.contains("pref_notifications") && !prefs.getBoolean("pref_notifications", true));
        assertFalse(prefs.contains("pref_vibrate") && !prefs.getBoolean("pref_vibrate", true));

        host.tap("Theme");
        // The theme dialog's custom view holds a grid of nine colour swatches; clicking the third
        // stores theme id 2 and returns to ContactsActivity.
        GridLayout colours = (GridLayout) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(9, colours.getChildCount());
        colours.getChildAt(2).performClick();
        host.settle();
        assertEquals(2, alice().getThemeId());
        assertTrue(host.top() instanceof ContactsActivity);
    }

    @Test
    public void aboutPageShowsFiguresVersionAndFeedback() {
        host.top().startActivity(new Intent(host.top(), AboutActivity.class));
        host.settle();
        String screen = host.screen();
        // The account's address appears under the tagline on the about page.
        assertTrue(screen, screen.contains("Your email, organised by people\nuser@brasarex.test : "));
        assertTrue(screen, screen.contains("Rate us on the Play Store"));
        // the version item: its line and the copyright line are one text
        View version = textContaining(host.top().getWindow().getDecorView(), "Copyright © " + Calendar.getInstance().get(Calendar.YEAR));
        // The matched text view is not clickable itself, so the loop climbs parents until it
        // reaches the clickable version item.
        while (!version.isClickable()) {
            version = (View) version.getParent();
        }
        version.performClick();
        // Clicking the version item shows a toast whose view is a GifToastView.
        assertTrue(ShadowToast.getLatestToast().getView() instanceof GifToastView);
        host.tap("Send feedback");
        assertTrue(host.top() instanceof MessageComposeActivity);
        // The compose screen is opened in feedback mode, marked by this boolean extra.
        assertTrue(host.top().getIntent().getBooleanExtra("messagethread.sendFeedback", false));
    }

    @Test
    public void productTourSkipsToTheLastSlideAndStarts() {
        host.top().startActivity(new Intent(host.top(), ProductTourActivity.class)
                .putExtra("com.appsropos.mailmeld.HomeActivity.account.id", account.getTypedId()));
        host.settle();
        assertTrue(host.screen(), host.screen().contains("People first"));
        host.tap("Next");
        assertTrue(host.screen(), host.screen().contains("Quick actions"));
        // Skip jumps to the last slide, where Skip is no longer shown and Get started takes its
        // place.
        host.tap("Skip");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Stay in control"));
        assertFalse(screen, screen.contains("Skip"));
        host.tap("Get started");
        assertTrue(host.top() instanceof ContactsActivity);
        // The -1 default makes the check fail if the id extra was dropped on the way.
        assertEquals((long) account.getTypedId(), host.top().getIntent().getLongExtra("com.appsropos.mailmeld.HomeActivity.account.id", -1));
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text contains the
     * string, or null if none does; for a view that is not a group, the loop ends at once.
     */
    private static View textContaining(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = textContaining(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private MailMessage draftToAlice() {
        // Each call builds a new draft from the account to Alice's contact, so the two sends are
        // separate messages.
        MailMessage draft = MessagingService.createComposeDraft(account.getTypedId(), alice().getTypedId(), 0, null);
        draft.setTextContent("Hello Alice");
        return draft;
    }

    private ContactSummary alice() {
        // Alice is read again from the DAO on every call, so values checked after a tap show what
        // was stored rather than an older object.
        return host.app.getService(ContactDao.class).getByAccountAndEmail(account.getTypedId(), "alice@example.com");
    }
}
