/*
 * Exercises the thread and compose screens of MessageThreadActivity against a MailServer. start()
 * delivers three chained mails through deliver(), each naming the previous one's Message-ID as its
 * parent, and then adds the account through the host; tests expect those mails to be stored
 * locally from then on. open() starts the thread screen with the extras the activity reads and
 * keeps the activity, which page(), show() and card() use to reach pager pages. Checks read the
 * local store through message(), the server through server.messages(), and intents meant for other
 * apps through host.outside. The pager has one page per mail plus a compose page at the end.
 */
package com.brasarex.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.MessageThreadActivity;
import com.brasarex.host.Host;
import com.brasarex.host.MailServer;
import com.brasarex.util.view.RecipientTokenView;
import com.icegreen.greenmail.store.StoredMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import unnamed.Account2;
import unnamed.ContactDao;
import unnamed.MailMessage;
import unnamed.MessageDao;
import unnamed.MessageFlag;

/**
 * The thread and compose screens, one test a job, against GreenMail: a thread of three
 * mails from Alice, the second with a large attachment, the third with an invitation (.ics) and a
 * large attachment (large ones are not downloaded with the body).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ThreadTest {
    /**
     * Sender of all three mails; also the key for finding her contact in open().
     */
    private static final String ALICE = "alice@brasarex.test";
    private MailServer server;
    private Host host;
    private Account2 account;
    /**
     * Set by open(), or directly after a share or mailto intent; the page helpers read it.
     */
    private MessageThreadActivity activity;

    @Before
    public void start() throws Exception {
        server = new MailServer().start();
        // 600 × 1024 = 614400 bytes; the saved file's length is checked against this figure in
        // attachments().
        byte[] large = new byte[600 * 1024]; // over the account's automatic download size
        Arrays.fill(large, (byte) 'x');
        // The only mail with an HTML part, which has bold text for the forward check and a remote
        // picture for the image-blocking check; the .invalid domain is reserved and never
        // resolves.
        deliver("<1@brasarex.test>", null, "Plan", "Hello, the plan",
                "<p>Hello, the <b>plan</b><img src=\"http://pictures.invalid/a.png\"></p>");
        deliver("<2@brasarex.test>", "<1@brasarex.test>", "Re: Plan", "The notes attached", null, part("notes.txt", "text/plain", large));
        // The third mail carries a small calendar part, opened as a calendar insert, and another
        // large file, fetched only by download-all.
        deliver("<3@brasarex.test>", "<2@brasarex.test>", "Re: Plan", "The meeting", null,
                part("meeting.ics", "text/calendar", ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:1\r\nSUMMARY:Plan meeting\r\n"
                        + "DTSTART:20300101T100000Z\r\nDTEND:20300101T110000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes()),
                part("agenda.txt", "text/plain", large));
        host = new Host();
        // The address passed here is the one attachments() later uses to locate the saved file.
        account = host.addAccount(server, MailServer.USER);
    }

    @After
    public void stop() {
        server.stop();
    }

    private MimeBodyPart part(String name, String type, byte[] data) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        // The data source carries the MIME type, so the .ics part is sent as text/calendar and
        // notes.txt as text/plain.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
        part.setFileName(name);
        return part;
    }

    private void deliver(String id, String parent, String subject, String text, String html, MimeBodyPart... attachments)
            throws MessagingException, java.io.UnsupportedEncodingException {
        // saveChanges() calls updateMessageID(), which would otherwise put a generated Message-ID
        // in the header. Overriding it keeps the given id, so the In-Reply-To and References
        // headers of the later mails point to ids that exist.
        MimeMessage message = new MimeMessage((Session) null) {
            @Override
            protected void updateMessageID() throws MessagingException {
                setHeader("Message-ID", id);
            }
        };
        message.setFrom(new InternetAddress(ALICE, "Alice Archer"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(MailServer.USER));
        message.setSubject(subject);
        message.setSentDate(new Date());
        // Both threading headers name the parent, so either one links the reply into the thread.
        if (parent != null) {
            message.setHeader("In-Reply-To", parent);
            message.setHeader("References", parent);
        }
        // Mail 1, with HTML and no attachments, becomes text and HTML alternatives; mails 2 and 3
        // become mixed, with the text part first and then their attachments.
        MimeMultipart body = new MimeMultipart(html != null ? "alternative" : "mixed");
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(text, "UTF-8");
        body.addBodyPart(textPart);
        if (html != null) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setText(html, "UTF-8", "html");
            body.addBodyPart(htmlPart);
        }
        for (MimeBodyPart attachment : attachments) {
            body.addBodyPart(attachment);
        }
        message.setContent(body);
        // Fills in derived headers such as Content-Type, and the Message-ID through the override
        // above, before GreenMail stores the message.
        message.saveChanges();
        server.deliver(message);
    }

    /**
     * Scans every stored message and returns null when none matches. Tests pass ids without angle
     * brackets, so they depend on the store keeping ids that way.
     */
    private MailMessage message(String messageId) {
        for (MailMessage message : host.app.getService(MessageDao.class).findAll()) {
            if (messageId.equals(message.getMessageId())) {
                return message;
            }
        }
        return null;
    }

    /** Opens the thread as the contact's message list does on a tap on one of its messages. */
    private void open(String messageId) {
        MailMessage selected = message(messageId);
        // The context is the application, not an activity, so Android needs
        // FLAG_ACTIVITY_NEW_TASK. The extras name the account, Alice's contact, the chosen message
        // and its thread.
        host.app.startActivity(new Intent(host.app, MessageThreadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("messagethread.account.id", account.getTypedId())
                .putExtra("messagethread.contactId", host.app.getService(ContactDao.class).getByAccountAndEmail(account.getTypedId(), ALICE).getTypedId())
                .putExtra("messagethread.selectedMessageId", selected.getTypedId())
                .putExtra("messagethread.messageThreadId", selected.getThreadId()));
        host.settle();
        activity = (MessageThreadActivity) host.top();
    }

    private View page(int position) {
        // A page's view is taken from the fragment the adapter has cached at that position; the
        // activity's static accessors expose the pager and adapter.
        return ((Fragment) MessageThreadActivity.getPagerAdapter(activity).getCachedFragment(position)).getView();
    }

    private void show(int position) {
        MessageThreadActivity.getPager(activity).setCurrentItem(position);
        host.settle();
    }

    private String body(View view) {
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call; data is the HTML
        // the app rendered.
        return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
    }

    private View card(int page, String name) {
        ViewGroup cards = (ViewGroup) page(page).findViewById(R.id.attachment_container);
        // Child 0 of the container is skipped. A card is matched on the exact attachment_info
        // text, which the tests give without the extension, e.g. "notes" for notes.txt.
        for (int i = 1; i < cards.getChildCount(); i++) {
            if (((TextView) cards.getChildAt(i).findViewById(R.id.attachment_info)).getText().toString().equals(name)) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }

    private Intent lastOutside() {
        // The newest intent the app sent outside itself, such as a viewer, a calendar insert or a
        // file picker.
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void readThread() {
        open("1@brasarex.test");
        // Three mails plus the compose page make four.
        assertEquals(4, MessageThreadActivity.getPager(activity).getAdapter().getCount());
        assertEquals("Plan", activity.getSupportActionBar().getTitle());
        WebView body = (WebView) page(0).findViewById(R.id.message);
        assertTrue(body(body).contains("the <b>plan</b>"));
        // Network images start out blocked; the show-pictures button unblocks them on the same
        // WebView.
        assertTrue(body.getSettings().getBlockNetworkImage());
        page(0).findViewById(R.id.message_show_pictures).performClick();
        host.settle();
        assertFalse(body.getSettings().getBlockNetworkImage());
        // Paging to the second mail changes the title and marks that mail read, while the third,
        // with its large attachment, has been stored only partly.
        show(1);
        assertEquals("Re: Plan", activity.getSupportActionBar().getTitle());
        assertTrue(message("2@brasarex.test").isRead());
        assertTrue(message("3@brasarex.test").isSet(MessageFlag.X_DOWNLOADED_PARTIAL));
        page(1).findViewById(R.id.message_header).performClick();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("Total Recepients"));
    }

    @Test
    public void replyAndForward() {
        open("1@brasarex.test");
        // Reply moves the pager to the compose page, index 3, with the subject and recipient taken
        // from the mail.
        page(0).findViewById(R.id.fab_reply).performClick();
        host.settle();
        assertEquals(3, MessageThreadActivity.getPager(activity).getCurrentItem());
        assertEquals("Re: Plan", ((TextView) page(3).findViewById(R.id.subject)).getText().toString());
        assertEquals(ALICE, ((RecipientTokenView) page(3).findViewById(R.id.recepient_to)).getObjects().get(0).getEmail());
        show(0);
        // Forward reuses the same compose page, this time with an empty To field and the original
        // HTML shown in its own WebView.
        page(0).findViewById(R.id.fab_forward).performClick();
        host.settle();
        assertEquals("Fwd: Plan", ((TextView) page(3).findViewById(R.id.subject)).getText().toString());
        assertTrue(((RecipientTokenView) page(3).findViewById(R.id.recepient_to)).getObjects().isEmpty());
        assertTrue(body(page(3).findViewById(R.id.forwarded_message)).contains("the <b>plan</b>"));
    }

    @Test
    public void flagLinkMenuAndDelete() {
        open("1@brasarex.test");
        // Flagging takes effect both locally and on the server; the first mail is the first in the
        // server's INBOX because it was delivered first.
        page(0).findViewById(R.id.fab_flag).performClick();
        host.settle();
        assertTrue(message("1@brasarex.test").isFlagged());
        assertTrue(server.messages("INBOX").get(0).getFlags().contains(Flags.Flag.FLAGGED));
        WebView body = (WebView) page(0).findViewById(R.id.message);
        // A fake hit-test result makes the WebView's context menu treat the press as a press on a
        // link.
        shadowOf(body).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/plan"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The listener is called directly with a real menu builder. The assert shows the copy
        // action at position 2, and the item with id 3 is then performed; the clipboard check
        // proves that it copied the link.
        shadowOf(body).getOnCreateContextMenuListener().onCreateContextMenu(menu, body, null);
        assertEquals(activity.getString(R.string.webview_contextmenu_link_copy_action), menu.getItem(2).getTitle());
        menu.performIdentifierAction(3, 0);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/plan", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        show(1);
        // Deleting the second mail leaves the thread screen, and the server's INBOX goes from
        // three mails to two.
        page(1).findViewById(R.id.fab_delete).performClick();
        host.settle();
        assertNotSame(activity, host.top());
        assertEquals(2, server.messages("INBOX").size());
    }

    @Test
    public void attachments() {
        open("2@brasarex.test");
        View notes = card(1, "notes");
        // The first tap downloads the attachment, shown by the loading view until settle(); the
        // second tap opens it with ACTION_VIEW and its MIME type.
        notes.performClick();
        assertEquals(View.VISIBLE, notes.findViewById(R.id.attachment_loading).getVisibility());
        host.settle();
        assertEquals(View.GONE, notes.findViewById(R.id.attachment_loading).getVisibility());
        notes.performClick();
        host.settle();
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertEquals("text/plain", lastOutside().getType());
        notes.findViewById(R.id.attachment_save).performClick();
        host.settle();
        // The whole 614400 bytes were fetched and saved, not just the part that came with the
        // body.
        assertEquals(600 * 1024, MMApp.getAttachmentFile(MailServer.USER, "notes.txt").length());
        show(2);
        // Download-all fetches the third mail's large agenda.txt, so its save button appears;
        // tapping the .ics card then asks for a calendar insert titled from its SUMMARY.
        page(2).findViewById(R.id.message_download_all).performClick();
        host.settle();
        assertEquals(View.VISIBLE, card(2, "agenda").findViewById(R.id.attachment_save).getVisibility());
        card(2, "meeting").performClick();
        host.settle();
        assertEquals(Intent.ACTION_INSERT, lastOutside().getAction());
        assertEquals("Plan meeting", lastOutside().getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // a phone's screen, as the start's: the host finds only what is on screen
    public void shareComposeAndSend() throws Exception {
        // Shared through EXTRA_STREAM, this file is the first attachment and must still be in the
        // sent mail.
        File shared = File.createTempFile("minutes", ".txt");
        Files.write(shared.toPath(), "1. plan".getBytes());
        host.app.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_EMAIL, new String[] {"bob@brasarex.test"}).putExtra(Intent.EXTRA_SUBJECT, "Minutes")
                .putExtra(Intent.EXTRA_TEXT, "See the minutes").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        host.settle();
        activity = (MessageThreadActivity) host.top();
        host.tap("recepients_toggle");
        EditText cc = (EditText) host.find("recepient_cc");
        cc.requestFocus();
        // Appended one character at a time, as typing would, ending with a comma; the sent mail's
        // CC header shows the address was taken.
        for (char c : "carol@brasarex.test,".toCharArray()) {
            cc.getText().append(c);
        }
        ((EditText) host.find("message")).setSelection(8, 15);
        host.tap("B");
        host.tap(activity.getString(R.string.message_compose_attach));
        File picked = File.createTempFile("picked", ".txt");
        // Answers the file picker the attach button started, with a second temporary file.
        shadowOf(activity).receiveResult(lastOutside(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
        assertTrue(host.screen().contains("2 attachments"));
        ((ViewGroup) host.find("attachment_holder")).getChildAt(1).findViewById(R.id.attachment_remove).performClick();
        host.settle();
        host.tap(activity.getString(R.string.action_send));
        // Sending delivers straight to Bob's INBOX on the test server, where the raw MIME is
        // checked.
        List<StoredMessage> received = server.messages("bob@brasarex.test", "INBOX");
        assertEquals(1, received.size());
        MimeMessage sent = received.get(0).getMimeMessage();
        assertEquals("Minutes", sent.getSubject());
        assertEquals("carol@brasarex.test", ((InternetAddress) sent.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        sent.writeTo(raw);
        assertTrue(raw.toString(), raw.toString().contains("See the <b>minutes</b>") && raw.toString().contains("See the minutes\r\n"));
        assertTrue(raw.toString().contains("filename=\"" + shared.getName()));
        assertFalse(raw.toString().contains(picked.getName()));
    }

    @Test
    public void sharedTextKeepsItsLinesAndBrackets() {
        // Angle brackets and the line break must reach the message field as typed, not as markup.
        host.share("Line one\nLine <two>");
        assertEquals("Line one\nLine <two>", ((EditText) host.find("message")).getText().toString().trim());
    }

    @Test
    public void mailtoLinkPrefillsANewMessage() throws Exception {
        // The mailto URI carries To, CC, subject and a percent-encoded body, and each one must
        // land in its field.
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:bob@brasarex.test?cc=carol@brasarex.test"
                + "&subject=Minutes&body=See%20the%20%3Cb%3Eminutes%3C%2Fb%3E")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertEquals("Minutes", ((TextView) host.find("subject")).getText().toString());
        assertEquals("bob@brasarex.test", ((RecipientTokenView) host.find("recepient_to")).getObjects().get(0).getEmail());
        assertEquals("carol@brasarex.test", ((RecipientTokenView) host.find("recepient_cc")).getObjects().get(0).getEmail());
        assertEquals("See the minutes", ((EditText) host.find("message")).getText().toString().trim());
        // leaving asks, and the draft saved goes to the server's Drafts
        host.back();
        assertTrue(host.screen(), host.screen().contains("Save this message as a draft?"));
        host.tap("Save");
        // The saved draft appears as the first message in the server's Drafts folder.
        assertEquals("Minutes", server.messages("Drafts").get(0).getMimeMessage().getSubject());
    }
}
