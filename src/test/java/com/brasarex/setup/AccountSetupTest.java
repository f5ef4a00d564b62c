/*
 * Walks the account-setup screens from a first launch to a finished account, tapping and typing
 * through the Host helper. Each test gets a fresh MailServer and a ProviderSettingsServer built
 * from a copy of the shipped provider data, with its ports rewritten to this run's server. start()
 * points the app's provider_settings_url preference at that stub, then launches and taps past the
 * welcome screen, so each test begins on the email screen. Tests check the stored Account2 through
 * the app's account list, or through AccountTable and FolderDao while setup is still incomplete.
 * stop() closes the host before stopping both servers.
 */
package com.brasarex.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Spinner;

import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.activity.ProductTourActivity;
import com.brasarex.host.Host;
import com.brasarex.host.MailServer;
import com.brasarex.provider.ProviderSettingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import unnamed.Account2;
import unnamed.ConnectionSecurity;
import unnamed.Folder;
import unnamed.FolderDao;

/**
 * Adding an account from the app's first start, as a user taps and types: the provider
 * stub answers the shipped data file with the ports of this run's GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's TLS server needs the JDK's provider
@Config(qualifiers = "w360dp-h800dp") // a phone's screen, as the start's: the host finds only what is on screen
public class AccountSetupTest {
    /**
     * Created fresh in start() before anything else, because its ports must be known before the
     * provider data is written.
     */
    private MailServer server;
    private ProviderSettingsServer provider;
    private Host host;

    @Before
    public void start() throws Exception {
        // The started server's ports (imapsPort, smtpsPort, imapPort, smtpPort) can change from
        // run to run, so the tests read them from this field and never hard-code them.
        server = new MailServer().start();
        // A temporary copy, so the shipped stub file under stubs/ is only read and never changed.
        File data = File.createTempFile("providers", ".txt");
        // Plain text replacement of the two fixed ports in the shipped file: with imapsPort 40123,
        // each ":3993" becomes ":40123", and ":3465" is replaced by smtpsPort in the same way.
        Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/com/brasarex/provider/providers.txt")), "UTF-8")
                .replace(":3993", ":" + server.imapsPort).replace(":3465", ":" + server.smtpsPort).getBytes("UTF-8"));
        provider = new ProviderSettingsServer(data);
        host = new Host();
        // commit() writes synchronously and comes before launch(), so the app finds the stub's URL
        // from its first screen on.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("provider_settings_url", provider.providerUrl()).commit();
        host.launch();
        // The button is found by its localized text from the resources, so the tap still matches
        // if the wording changes.
        host.tap(host.app.getString(R.string.account_setup_welcome_get_started));
    }

    @After
    public void stop() {
        host.close();
        server.stop();
        provider.stop();
    }

    @Test
    public void automaticSetupLooksUpTheProviderChecksBothServersAndFinishes() {
        host.type("account_email", MailServer.USER);
        host.tap("Next");
        // Going back from the next screen must keep the typed address; screen() lists fields as
        // "[id] text".
        host.back();
        assertTrue(host.screen().contains("[account_email] " + MailServer.USER));
        host.tap("Next");
        host.type("account_password", MailServer.PASSWORD);
        host.tap("show_password");
        // Show-password switches the field to a visible-password text type; the flag pair is
        // compared exactly.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) host.find("account_password")).getInputType());
        host.tap("Next");
        // GreenMail's self-signed certificate, first for IMAPS, then for SMTPS
        host.tap("Accept");
        host.tap("Accept");
        // Inbox, Sent and Drafts are on the server, so the options screen goes on by itself
        host.type("account_name", "Work");
        host.type("user_name", "Jo User");
        host.tap("Finish");

        // The finished setup hands over to the product tour.
        assertTrue(host.top() instanceof ProductTourActivity);
        // Index 0 is the only account, since each test begins from a first launch.
        Account2 account = host.app.getAccountList().get(0);
        assertEquals("Work", account.getFriendlyName());
        assertEquals("Jo User", account.getOutgoingName());
        // The IMAPS port can only come from the provider lookup, whose data file was rewritten in
        // start(), so the automatic path is proven to have used it.
        assertEquals(server.imapsPort, account.getImapPort());
        assertEquals(ConnectionSecurity.SSL_TLS_REQUIRED, account.getSmtpConnectionSecurity());
        assertEquals(MailServer.USER, account.getImapUsername());
        assertEquals("Sent", account.getSentFolderName());
        assertTrue(folders(account).contains("Drafts"));
        // Leaving the tour through both buttons must land on the contacts screen.
        host.tap("Skip");
        host.tap("Get started");
        assertTrue(host.top() instanceof ContactsActivity);
    }

    @Test
    public void manualSetupChecksTheServersTypedIn() {
        host.type("account_email", MailServer.USER);
        host.tap("Manual setup");
        // Position 0 selects no security, so the plain imapPort is used.
        incoming(0, MailServer.PASSWORD, server.imapPort);
        host.tap("Next");
        // Now on the outgoing screen: no security here either, with the plain smtpPort typed
        // below.
        select("account_security_type", 0);
        host.type("account_server", MailServer.HOST);
        // an overlong port survives the screen's state being saved, as on rotation
        host.type("account_port", "1234567890123");
        // Saves the state of the topmost activity in the host's stack, with the overlong port
        // still typed in; the test goes on only if saving does not throw.
        host.stack.get(host.stack.size() - 1).saveInstanceState(new Bundle());
        host.type("account_port", String.valueOf(server.smtpPort));
        host.tap("Next");
        // account() is used because setup is not finished yet. The +1 skips one spinner entry that
        // comes before the folder names: if Sent is at index 2 of folders(), position 3 is
        // selected.
        select("account_sent_folder", folders(account()).indexOf("Sent") + 1);
        select("account_drafts_folder", folders(account()).indexOf("Drafts") + 1);
        host.tap("Next");
        host.type("user_name", "Jo");
        host.tap("Finish");

        assertTrue(host.top() instanceof ProductTourActivity);
        Account2 account = host.app.getAccountList().get(0);
        assertEquals(ConnectionSecurity.NONE, account.getImapConnectionSecurity());
        assertEquals(server.smtpPort, account.getSmtpPort());
        assertEquals(MailServer.USER, account.getSmtpUsername());
        assertEquals("Drafts", account.getDraftsFolderName());
    }

    @Test
    public void untrustedCertificateIsShownThenRejectedOrAcceptedForItsHostAndPort() {
        host.type("account_email", MailServer.USER);
        host.tap("Manual setup");
        // SSL on the IMAPS port meets the test server's self-signed certificate, so the
        // certificate dialog appears.
        incoming(2, MailServer.PASSWORD, server.imapsPort);
        host.tap("Next");
        String screen = host.screen();
        // The screen text is passed as the failure message, so a failed assert shows what was on
        // screen.
        assertTrue(screen, screen.contains(host.app.getString(R.string.account_setup_failed_dlg_invalid_certificate_title)));
        assertTrue(screen, screen.contains("Fingerprint (SHA-1): "));
        host.tap("Reject");
        assertTrue(host.screen().contains(host.app.getString(R.string.account_setup_incoming_settings)));

        // The rejected certificate is offered again on the next try; accepting it lets setup reach
        // the outgoing screen.
        host.tap("Next");
        host.tap("Accept");
        assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.account_setup_outgoing_settings)));
    }

    @Test
    public void userErrorsShowTheirMessageAndKeepTheScreen() throws Exception {
        // With no address, and with the incomplete "jo@", Next stays disabled and the
        // invalid-address message shows.
        assertFalse(host.find("next").isEnabled());
        host.type("account_email", "jo@");
        assertTrue(host.screen().contains(host.app.getString(R.string.account_setup_email_invalid)));
        assertFalse(host.find("next").isEnabled());

        host.type("account_email", MailServer.USER);
        host.tap("Manual setup");
        // A wrong password against the plain IMAP port leads to the authentication failure dialog.
        incoming(0, "wrong", server.imapPort);
        host.tap("Next");
        // The resource is HTML, so fromHtml gives the displayed text. Only the part up to and
        // including its first period is matched: "Bad login. Check…" gives "Bad login.".
        String auth = Html.fromHtml(host.app.getString(R.string.account_setup_failed_dlg_auth_message)).toString();
        assertTrue(host.screen(), host.screen().contains(auth.substring(0, auth.indexOf('.') + 1)));
        host.tap(host.app.getString(R.string.account_setup_failed_dlg_edit_details_action));

        int closed;
        // Binding to port 0 gets a free port from the system. The socket is closed when the block
        // ends, so nothing listens there when the app connects, which triggers the server-error
        // dialog.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        incoming(0, MailServer.PASSWORD, closed);
        host.tap("Next");
        assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.account_setup_failed_dlg_server_message)));
        host.tap(host.app.getString(R.string.account_setup_failed_dlg_edit_details_action));
        // Edit details returns to the incoming screen with the typed values, ready for the
        // cleared-port check.
        assertTrue(host.screen().contains(host.app.getString(R.string.account_setup_incoming_settings)));
        // a cleared port survives the screen's state being saved, as on rotation
        host.type("account_port", "");
        host.stack.get(host.stack.size() - 1).saveInstanceState(new Bundle());
    }

    /** Fills the incoming screen: security by spinner position (0 none, 2 SSL), then the rest. */
    private void incoming(int security, String password, int port) {
        select("account_security_type", security);
        host.type("account_username", MailServer.USER);
        host.type("account_password", password);
        host.type("account_server", MailServer.HOST);
        host.type("account_port", String.valueOf(port));
    }

    /**
     * settle() runs after the selection so its effects are in place before the next type or tap.
     */
    private void select(String spinner, int position) {
        ((Spinner) host.find(spinner)).setSelection(position);
        host.settle();
    }

    /**
     * The account being set up; getAccountList() is only read after Finish.
     */
    private Account2 account() {
        return host.app.getService(unnamed.AccountTable.class).getSetupIncompleteAccount();
    }

    /**
     * Names of the account's stored folders, in FolderDao's order, so select() can turn a name
     * into a spinner position with indexOf.
     */
    private List<String> folders(Account2 account) {
        List<String> names = new ArrayList<>();
        for (Folder folder : host.app.getService(FolderDao.class).getAllFolders(account.getTypedId())) {
            names.add(folder.getName());
        }
        return names;
    }
}
