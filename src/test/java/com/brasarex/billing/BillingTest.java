/*
 * Runs the purchase flow end to end against a local mail server. The default app's store holds no
 * purchase: adding an account and opening the signature both lead to the upgrade dialog, and sent
 * mail carries the promotional line. PaidApp's store already owns the pro product, and a local
 * HTTP server answers "true" to every verification. With that, the signature can be saved, the
 * promotional line disappears and a second account can be set up. Setup order matters: the billing
 * URL preference is written before the account is added and the app launched.
 */
package com.brasarex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.vending.StoreBillingService;
import com.brasarex.R;
import com.brasarex.TestMMApp;
import com.brasarex.activity.AccountSetupActivity;
import com.brasarex.activity.SettingsActivity;
import com.brasarex.host.Host;
import com.brasarex.host.MailServer;
import com.brasarex.service.MessagingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import unnamed.Account2;
import unnamed.ContactDao;
import unnamed.MailMessage;

/**
 * Buying: the store's billing stand-in holds no purchases and refuses every one, so the
 * licence check keeps a second account, the own signature and mail without the "sent with" line
 * closed; a test that hands the stand-in a purchase sees them open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BillingTest {
    private MailServer server;
    private Host host;
    /**
     * Created only for PaidApp; otherwise it stays null, which stop() checks before stopping it.
     */
    private HttpServer billing;
    private Account2 account;
    /**
     * Paths the local billing server received, appended by its handler on the server's own thread.
     */
    private final List<String> billingRequests = new ArrayList<>();

    /** The app with a store that holds a bought pro licence: test code only. */
    public static class PaidApp extends TestMMApp {
        @Override
        public void onCreate() {
            // The store is passed through a static field only while super.onCreate() runs, then
            // cleared so that later apps in the same JVM do not inherit the owned purchase.
            Host.billing = new StoreBillingService(this) {
                {
                    // The owned purchase's JSON and its signature, which the paid test then
                    // expects the app to send to the verify endpoint.
                    ownedData.add("{\"productId\":\"com.brasarex.pro\",\"purchaseToken\":\"t1\"}");
                    ownedSignatures.add("signature");
                }
            };
            super.onCreate();
            Host.billing = null;
        }
    }

    @Before
    public void start() throws Exception {
        // A local IMAP/SMTP server with one inbound message, whose sender becomes the contact that
        // the send helper looks up.
        server = new MailServer().start();
        server.deliver("Alice Archer <alice@example.com>", "Hello", "Hi from Alice");
        host = new Host();
        // The application class comes from the test method's @Config, so only the paid test takes
        // this branch.
        if (host.app instanceof PaidApp) {
            // test code only: instead of the billing stand-in, which verifies none, a server that verifies every purchase
            billing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            billing.createContext("/", exchange -> {
                billingRequests.add(exchange.getRequestURI().getPath());
                byte[] body = "true".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            billing.start();
            // commit() writes synchronously, so the URL is in place before the account is added
            // and the app launched below.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString("billing_url", "http://127.0.0.1:" + billing.getAddress().getPort() + "/mm/app/purchase").commit();
        }
        account = host.addAccount(server, MailServer.USER);
        host.launch();
    }

    @After
    public void stop() {
        // The app host closes first, then the billing server stops with no grace delay, then the
        // mail server.
        host.close();
        if (billing != null) {
            billing.stop(0);
        }
        server.stop();
    }

    @Test
    public void unpaidMeetsThePurchaseDialogAndTheStoreRefuses() throws Exception {
        // the rate prompt is attached and stays hidden
        assertEquals(View.GONE, host.top().findViewById(R.id.prompt_view).getVisibility());
        openSettings();
        host.tap("Add account");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Upgrade Brasarex"));
        assertTrue(screen, screen.contains("Brasarex Pro ($4.99)"));
        assertTrue(screen, screen.contains("Brasarex Subscription ($0.99)"));
        assertTrue(screen, screen.contains("Brasarex licence"));
        // Choosing the one-time product: the store refuses it, so the flow returns quietly to
        // settings and the licence stays off.
        host.tap("Brasarex Pro ($4.99)");
        screen = host.screen();
        // the billing stand-in gave a payload and the store was asked, which refused: no error is shown
        assertFalse(screen, screen.contains("could not be completed"));
        assertTrue(host.top() instanceof SettingsActivity);
        assertFalse(host.app.hasPaidLicense());

        // Editing the signature is also locked: without a licence it opens the same upgrade
        // dialog.
        host.tap("Manage accounts");
        host.tap(MailServer.USER);
        host.tap("Signature");
        assertTrue(host.screen(), host.screen().contains("Upgrade Brasarex"));
        host.back();

        // Mail sent without a licence carries the promotional line.
        assertTrue(sendToAlice().contains("Sent with Brasarex"));
    }

    @Test
    @Config(application = PaidApp.class)
    public void paidLicenceOpensAccountsSignatureAndPlainMail() throws Exception {
        assertTrue(host.app.hasPaidLicense());
        // The path is the "/mm/app/purchase" base from the preference plus "/verify", which shows
        // the app asked the local server.
        assertTrue(billingRequests.toString(), billingRequests.contains("/mm/app/purchase/verify"));
        openSettings();
        host.tap("Manage accounts");
        host.tap(MailServer.USER);
        host.tap("Signature text");
        host.type("message", "Best, Ann");
        host.tap("Save");
        // The signature is stored as HTML: the typed text inside a left-to-right paragraph,
        // followed by a newline.
        assertEquals("<p dir=\"ltr\">Best, Ann</p>\n", host.app.getAccount(account.getTypedId()).getSignature());
        String sent = sendToAlice();
        assertTrue(sent, sent.contains("Best, Ann"));
        assertFalse(sent, sent.contains("Sent with Brasarex"));

        openSettings();
        host.tap("Add account");
        // With the licence, Add account goes straight to account setup instead of the upgrade
        // dialog.
        assertTrue(host.top() instanceof AccountSetupActivity);
    }

    private void openSettings() {
        // Opens settings on top of the current screen, then lets pending work finish.
        host.top().startActivity(new Intent(host.top(), SettingsActivity.class));
        host.settle();
    }

    /** Sends a message to Alice from her conversation, as the message screen's send button does. */
    private String sendToAlice() throws Exception {
        // The contact was created when the delivered message was first synced; it is looked up by
        // account and address.
        long alice = host.app.getService(ContactDao.class).getByAccountAndEmail(account.getTypedId(), "alice@example.com").getTypedId();
        MailMessage draft = MessagingService.createComposeDraft(account.getTypedId(), alice, 0, null);
        draft.setTextContent("Hello Alice");
        // settle() below lets the send reach the server before the mailbox is read.
        MessagingService.sendMessage(draft);
        host.settle();
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // Takes the first message in the recipient's INBOX on the server and writes it out whole,
        // so headers and body can be searched as text.
        server.messages("alice@example.com", "INBOX").get(0).getMimeMessage().writeTo(mail);
        return mail.toString("UTF-8");
    }
}
