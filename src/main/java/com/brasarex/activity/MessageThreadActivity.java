/*
 * Shows one mail thread as swipeable pages, one per stored message, with a compose page as the
 * last page. onCreate takes the account, contact and thread from saved state or the launch intent,
 * falling back to the primary or first account. It then loads the thread's live messages, picks
 * one draft, asks for download of messages not yet fetched, and themes the screen from the contact
 * before building the pager. The last slot of threadMessages holds the draft and is shared:
 * pausing, back, new intents, replies and removals save, discard or replace it, and nulling it
 * stops it being saved again. Helper listeners reach private state through the static accessors at
 * the end, and leaving sets a result code telling the caller whether the draft was saved,
 * discarded or sent.
 */
package com.brasarex.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources.Theme;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.service.ContactsService;
import com.brasarex.service.MessagingService;

import github.chenupt.springindicator.SpringIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.ToolbarActivity;
import unnamed.BackButtonClickListener;
import unnamed.PageChangeListener;
import unnamed.MessageReceiver;
import unnamed.MoveMessageClickListener;
import unnamed.DiscardMessageClickListener;
import unnamed.DiscardMessageCancelListener;
import unnamed.MessagePagerAdapter;
import unnamed.MessageFragment;
import unnamed.ComposeFragment;
import unnamed.ContactDao;
import unnamed.MessageDao;
import unnamed.Account2;
import unnamed.Identity;
import unnamed.MessageIds;
import unnamed.EmailAddress;
import unnamed.MessageFlag;
import unnamed.ContactSummary;
import unnamed.MailMessage;
import unnamed.ReplyType;
import unnamed.FeedbackDetails;
import unnamed.LogCollector;

public class MessageThreadActivity extends ToolbarActivity {

    private ViewPager pager;
    private MessagePagerAdapter pagerAdapter;
    private SpringIndicator indicator;

    private int primaryColor;
    private int primaryColorDark;
    private int accentColor;
    /**
     * Set to true each time startMessage or onNewIntent starts a fresh draft, and settable from
     * outside; when the draft is neither empty nor marked updated, a true value makes leaving
     * discard the draft instead of saving it.
     */
    private boolean hasPendingChanges;

    private BroadcastReceiver messageEventReceiver;

    /**
     * Index into threadMessages of the page on screen; the last index is always the compose page.
     */
    private int currentPosition = 0;

    /**
     * Thread messages in the order the DAO returned them, followed by exactly one draft slot,
     * which may be null when no draft was found or after it was saved, discarded or sent.
     */
    private MailMessage[] threadMessages;

    private ContactSummary contact;
    private Account2 account;

    private boolean feedbackMode = false;
    private boolean fromAttachment = false;
    /**
     * Set whenever onCreate had to fall back to a default account; it changes how finish() closes
     * the task and what onMessageSent reports.
     */
    private boolean restartToContacts = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // With no accounts at all the screen cannot show anything, so the user is sent to the
        // contacts screen; super.onCreate still runs first because Android requires it before the
        // activity may finish.
        if (MMApp.instance.getAccountCount() == 0) {

            super.onCreate(savedInstanceState);

            restartToContacts = true;

            Intent restartIntent = new Intent(MessageThreadActivity.this,
                ContactsActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            restartIntent.setAction(Intent.ACTION_MAIN);
            restartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(restartIntent);
            finish();
            return;
        }

        List<MailMessage> foundMessages = new ArrayList<>();
        MailMessage draftMessage = null;
        long contactId = 0;
        long selectedMessage = 0;
        long forwardedMessageId = 0;
        long threadId = 0;
        long accountId = 0;

        // Saved state wins over the intent; the forwarded id and the feedback and attachment flags
        // come only from the intent, so they are not read again after recreation.
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getLong("stateAccountId");
            contactId = savedInstanceState.getLong("stateContactId");
            threadId = savedInstanceState.getLong("stateMessageThreadId");
            selectedMessage = savedInstanceState.getLong("stateSelectedMessage");
        } else if (getIntent() != null) {
            Intent currentIntent = getIntent();
            accountId = currentIntent.getLongExtra("messagethread.account.id", 0);
            contactId = currentIntent.getLongExtra("messagethread.contactId", 0);
            threadId = currentIntent.getLongExtra("messagethread.messageThreadId", 0);
            selectedMessage = currentIntent.getLongExtra("messagethread.selectedMessageId", 0);
            forwardedMessageId = currentIntent.getLongExtra("messagethread.forwardedMessageId", 0);
            feedbackMode = currentIntent.getBooleanExtra("messagethread.sendFeedback", false);
            fromAttachment = currentIntent.getBooleanExtra("messagethread.fromAttach", false);
        }

        // An id of 0 means no account was given.
        if (accountId > 0) {
            account = MMApp.instance.getAccount(accountId);
        }

        // Fallback account: the first one flagged primary, else the first in the list; the contact
        // becomes the account's own entry, looked up by its email.
        if (account == null) {

            restartToContacts = true;

            List<Account2> accounts = MMApp.instance.getAccountList();

            if (accounts.size() == 0) {

                super.onCreate(savedInstanceState);

                restartToContacts = true;

                Intent restartIntent = new Intent(MessageThreadActivity.this,
                        ContactsActivity.class);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                restartIntent.setAction(Intent.ACTION_MAIN);
                restartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(restartIntent);
                finish();
                return;
            }

            for (Account2 qAccount : accounts) {
                if (qAccount.isPrimaryAccount()) {
                    account = qAccount;
                    break;
                }
            }

            if (account == null) {
                account = accounts.get(0);
            }

            accountId = account.getTypedId();

            contact = getService(ContactDao.class).getByAccountAndEmail(accountId, account.getEmail());

            // The feedback draft is addressed to the support mailbox and its HTML body holds the
            // app version, device details and the system log; the plain-text body is that HTML
            // rendered to text.
            if (feedbackMode) {
                draftMessage = MessagingService.createComposeDraft(
                        accountId, contact.getTypedId(),
                        0, null);
                draftMessage.addTo(new EmailAddress("support@feedback.example", "Brasarex Feedback"));
                StringBuilder content = new StringBuilder();
                content.append("<br /><br />");

                // If the package lookup throws, the version paragraph is simply left out and the
                // rest of the body is still built.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String versionName = pInfo.versionName;
                    int versionCode = pInfo.versionCode;

                    content.append("<p>App Version: ")
                            .append(versionName)
                            .append(AppConfig.debug ? "-DEBUG" : "")
                            .append("(build ")
                            .append(versionCode)
                            .append(")</p><br />");
                } catch (Exception e) {
                }

                content.append("<p>").append(FeedbackDetails.describe(this, false)).append("</p><br />");

                content.append("<p>").append(LogCollector.getSystemLog()).append("</p><br />");

                draftMessage.setSubject("Brasarex feedback");
                draftMessage.setHtmlContent(content.toString());
                draftMessage.setTextContent(Html.fromHtml(draftMessage.getHtmlContent()).toString());

            }
        }

        // Only messages neither deleted nor pending deletion are kept; drafts still waiting to be
        // saved or sent are skipped too. The first remaining draft fills the compose slot unless a
        // feedback draft already did; all other messages become pages.
        if (threadId > 0) {

            long[] ids = getService(MessageDao.class).threadMessageIds(accountId, threadId);

            List<Long> messageIds = new ArrayList<>(ids.length);

            for (long id : ids) {
                messageIds.add(id);
            }

            List<Long> missingIds = new ArrayList<>();

            for (MailMessage message : getService(MessageDao.class).findByIds(messageIds.toArray(new Serializable[messageIds.size()]))) {
                if (!message.isDeleted() && !message.isSyncPendingDelete()) {

                    if (!message.isDraft() || (!message.isSyncPendingSave() && message.getSyncPendingSendStatus() <= 0)) {

                        if (message.isDraft()) {

                            if (draftMessage == null) {
                                draftMessage = message;
                            }

                        } else {

                            foundMessages.add(message);

                            // Messages with neither download flag set have no body yet and are
                            // collected for fetching.
                            if (!message.isSet(MessageFlag.X_DOWNLOADED_FULL) && !message.isSet(MessageFlag.X_DOWNLOADED_PARTIAL)) {
                                missingIds.add(message.getTypedId());
                            }

                        }
                    }
                }
            }

            // No fetch is started while the account is already syncing. Example: two of five
            // messages lack both flags and no sync runs, so both ids go to fetchMessages in one
            // call.
            if (!missingIds.isEmpty() && !MessagingService.isAccountSyncing(account.getTypedId())) {
                MessagingService.fetchMessages(MessageIds.toLongArray(missingIds));
                missingIds.clear();
            }

            // Position is the page of selectedMessage among the messages shown, or -1 with no match.
            currentPosition = -1;
            for (int i = 0; i < foundMessages.size(); i++) {
                if (foundMessages.get(i).getTypedId() == selectedMessage) {
                    currentPosition = i;
                }
            }
        }

        // An explicit contact id replaces the contact picked above; with none, each of the
        // account's identities is tried by email until one matches.
        if (contactId > 0) {
            contact = getService(ContactDao.class).findById(contactId);
        }

        if (contact == null) {
            for (Identity identity : account.getIdentities()) {
                contact = getService(ContactDao.class).getByAccountAndEmail(accountId, identity.getEmail());
                if (contact != null) {
                    break;
                }
            }
        }

        // Without a contact there is no theme or sender to build the screen from, so the activity
        // closes.
        if (contact == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // A forward draft replaces any draft found in the thread and is marked updated, so leaving
        // with it asks whether to keep it.
        if (forwardedMessageId > 0) {

            draftMessage = MessagingService.createComposeDraft(
                    accountId, contact.getTypedId(),
                    forwardedMessageId, ReplyType.Forward);

            draftMessage.setDraftUpdated(true);
        }

        // The slot is appended even when draftMessage is null, so the array always has at least
        // one element. Example: three live messages and no draft give length 4 with slot 3 null.
        foundMessages.add(draftMessage);

        threadMessages = foundMessages.toArray(new MailMessage[foundMessages.size()]);

        // No page matched the selected id, so the first page is shown.
        if (currentPosition == -1) {
            currentPosition = 0;
        }

        // -1 is the value onSaveInstanceState stores for the compose page. Example: three messages
        // plus the draft slot give position 3.
        if (selectedMessage == -1) {
            currentPosition = foundMessages.size() - 1;
        }

        if (contact == null) {
            setTheme(R.style.AppTheme);
            TypedValue typedValue = new TypedValue();
            Theme theme = getTheme();
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
            primaryColor = typedValue.data;
            theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            primaryColorDark = typedValue.data;
            theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
            accentColor = typedValue.data;
        } else {
            // The theme must be set before super.onCreate inflates the layout; the three colors
            // are read from it once and served by the getters below.
            setTheme(contact.getContactTheme());
            TypedValue typedValue = new TypedValue();
            Theme theme = getTheme();
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
            primaryColor = typedValue.data;
            theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            primaryColorDark = typedValue.data;
            theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
            accentColor = typedValue.data;
        }

        super.onCreate(savedInstanceState);

        getToolbar().setTitleTextAppearance(this, R.style.AppTheme_TitleText_Condensed);
        getToolbar().setNavigationIcon(R.drawable.ic_cancel_small_light);
        getToolbar().setNavigationOnClickListener(new BackButtonClickListener(this));

        pager = (ViewPager) findViewById(R.id.fragment_pager);

        pagerAdapter = new MessagePagerAdapter(this, getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);

        indicator = (SpringIndicator) findViewById(R.id.indicator);

        // A single slot means only the compose page exists, so the page indicator is hidden.
        if (threadMessages.length == 1) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setViewPager(pager);
        }

        // listen for page changes
        pager.addOnPageChangeListener(new PageChangeListener(this));

        pager.setCurrentItem(currentPosition);

        updateActionBarTitle(null);
    }

    /**
     * The title comes from the adapter's page title. Only the compose page gets a subtitle: the
     * draft's first From address, or the account email when the slot is null or has no sender. A
     * null argument means the message at the current position.
     */
    private void updateActionBarTitle(@Nullable MailMessage message) {

        getSupportActionBar().setTitle(pagerAdapter.getPageTitle(currentPosition));

        if (message == null) {
            message =  threadMessages[currentPosition];
        }

        if (currentPosition == threadMessages.length - 1) {
            if  (message != null && message.getFrom() != null && message.getFrom().length > 0) {
                getSupportActionBar().setSubtitle(message.getFrom()[0].toDisplayString());
            } else {
                getSupportActionBar().setSubtitle(account.getEmail());
            }
        } else {
            getSupportActionBar().setSubtitle(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (account != null) {
            outState.putLong("stateAccountId", account.getTypedId());
        }

        if (contact != null) {
            outState.putLong("stateContactId", contact.getTypedId());
        }

        // The thread id is taken from the first slot, which is null when the only slot is a
        // cleared draft.
        // The page shown is saved as its message id, -1 for the compose page.
        if (threadMessages != null && threadMessages.length > 0) {
            outState.putLong("stateSelectedMessage", currentPosition == threadMessages.length - 1 ? -1 : threadMessages[currentPosition].getTypedId());
            MailMessage message = threadMessages[0];
            if (message != null ) outState.putLong("stateMessageThreadId", message.getThreadId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so message events are handled only while
        // the screen is visible.
        messageEventReceiver = new MessageReceiver(this);

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(messageEventReceiver, new IntentFilter("com.appsropos.brasarex.service.ContactsService.ACTION_MESSAGE_EVENT"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause stores the draft without the updated flag, and queues a contact update only
        // when the draft already has a stored id.
        MailMessage message = threadMessages[threadMessages.length - 1];
        if (message != null) {
            if (message.getId() != null) {
                ContactsService.queueUpdatedMessage(message.getTypedId());
            }
            MessagingService.saveDraft(message, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (messageEventReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageEventReceiver);
            messageEventReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {

        MessageFragment fragment  = pagerAdapter.getCachedFragment(currentPosition);
        // Back is handled here unless the current page used it itself (closing its reply menu).
        if (!fragment.handleBackPressed()) {

            // The compose page is either the current page or the cached last page; it may not be
            // cached, in which case no fields are saved.
            ComposeFragment composeFragment;

            if (fragment instanceof ComposeFragment) {
                composeFragment = (ComposeFragment) fragment;
            } else {
                composeFragment = (ComposeFragment) pagerAdapter.getCachedFragment(threadMessages.length - 1);
            }

            if (composeFragment != null) {
                composeFragment.saveFields();
            }

            MailMessage message = threadMessages[threadMessages.length - 1];
            if (message != null) {

                // Order of checks: an empty draft is discarded; one marked updated triggers the
                // save-or-discard dialog; otherwise pending changes discard it and no pending
                // changes save it.
                if (message.isEmpty()) {

                    discardAndFinish(message);

                } else if (message.isDraftUpdated()) {

                    showSaveDraftDialog(message);

                } else if (hasPendingChanges) {

                    discardAndFinish(message);

                } else {

                    saveAndFinish(message);
                }

            } else {

                // No draft slot left, so the default back behavior closes the screen without a
                // result.
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // The current draft is settled by the same rules as on back, but the screen stays open and
        // a fresh empty draft for the contact's account takes its place; extras of the new intent
        // are not read.
        MessageFragment fragment = pagerAdapter.getCachedFragment(threadMessages.length - 1);

        ComposeFragment composeFragment = null;

        if (fragment instanceof ComposeFragment) {
            composeFragment = (ComposeFragment) fragment;
            composeFragment.saveFields();
        }

        MailMessage message1 = threadMessages[threadMessages.length - 1];
        if (message1 != null) {
            if (message1.isEmpty()) {
                discardMessage(message1);
            } else if (message1.isDraftUpdated()) {
                saveMessage(message1);
            } else if (hasPendingChanges) {
                discardMessage(message1);
            } else {
                saveMessage(message1);
            }
        }

        // start a new draft
        MailMessage message2 = MessagingService.createComposeDraft(
                contact.getAccountId(),
                contact.getTypedId(), 0, null);

        threadMessages[threadMessages.length - 1] = message2;
        hasPendingChanges = true;

        if (composeFragment != null) {

            composeFragment.setMessage(message2);
            composeFragment.reloadDraft();
        }

        // move to the compose page
        pager.setCurrentItem(threadMessages.length - 1, true);
    }

    /**
     * Switches the sender: the account and contact change to the new account's own entry and the
     * draft's From is replaced. The draft slot must be non-null here. The compose page is
     * refreshed only when it is cached.
     */
    public void switchAccount(Account2 selectedAccount) {

        this.account = selectedAccount;
        this.contact = getService(ContactDao.class).getByAccountAndEmail(selectedAccount.getTypedId(), selectedAccount.getEmail());

        MailMessage message = threadMessages[threadMessages.length - 1];

        message.setFrom(new EmailAddress[]{
            selectedAccount.getAddress()
        });

        MessageFragment fragment = pagerAdapter.getCachedFragment(threadMessages.length - 1);

        if (fragment != null && (fragment instanceof ComposeFragment)) {

            fragment.setMessage(message);
            ((ComposeFragment)fragment).reloadDraft();
            updateActionBarTitle(message);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_message_detail;
    }

    @Override
    public Toolbar getToolbar() {
        return super.getToolbar();
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryColorDark() {
        return primaryColorDark;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public Account2 getAccount() {
        return account;
    }

    /**
     * After a fallback start the whole task is closed: finishAndRemoveTask on API 21 and up,
     * otherwise a plain finish plus ExitActivity.exitApp. A normal close slides out instead.
     */
    @Override @TargetApi(21)
    public void finish()
    {
        if (restartToContacts) {
            if (Build.VERSION.SDK_INT >= 21) {
               finishAndRemoveTask();
            } else {
                super.finish();
                ExitActivity.exitApp(this);
            }
        } else {
            super.finish();
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    /**
     * Jumps to the compose page first so the user sees the draft in question. Keeping it goes to
     * MoveMessageClickListener; declining or cancelling the dialog goes to the discard listeners,
     * which decide how the screen ends.
     */
    private void showSaveDraftDialog(final MailMessage mailMessage) {

        pager.setCurrentItem(threadMessages.length - 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_compose_save_draft_title)
                .setMessage(R.string.message_compose_save_draft_message)
                .setPositiveButton(R.string.message_compose_save_draft_yes,
                        new MoveMessageClickListener(this, mailMessage));

        builder.setNegativeButton(R.string.message_compose_save_draft_no,
                new DiscardMessageClickListener(this, mailMessage));

        builder.setOnCancelListener(new DiscardMessageCancelListener(
                this, mailMessage));

        builder.show();
    }

    /**
     * Only a draft with a stored id needs deleting. Nulling the slot keeps the next onPause from
     * saving the discarded draft again.
     */
    private void discardMessage(MailMessage mailMessage) {
        if (mailMessage.getId() != null) {
            MessagingService.deleteDraft(mailMessage.getTypedId());
        }
        if (AppConfig.debug) Log.d("Brasarex", "Discarded: " + mailMessage.getMessageId());
        threadMessages[threadMessages.length - 1] = null;
    }

    /**
     * Result RESULT_FIRST_USER + 1 signals a discarded draft; the id is attached only when the
     * draft was stored.
     */
    private void discardAndFinish(final MailMessage mailMessage) {
        discardMessage(mailMessage);
        Intent intent = new Intent();
        if (mailMessage.getId() != null) intent.putExtra("message.id", mailMessage.getTypedId());
        setResult(Activity.RESULT_FIRST_USER + 1, intent);
        finish();
    }

    /**
     * The contact update is queued only for a draft with an id; the save passes the draft's
     * updated flag, and the slot is nulled so onPause does not save it a second time.
     */
    private void saveMessage(MailMessage mailMessage) {

        if (mailMessage != null && mailMessage.getId() != null) {


            ContactsService.queueUpdatedMessage(mailMessage.getTypedId());
        }

        MessagingService.saveDraft(mailMessage, mailMessage.isDraftUpdated());

        threadMessages[threadMessages.length - 1] = null;
        if (AppConfig.debug) Log.d("Brasarex", "Saved: " + mailMessage.getMessageId());
    }

    /**
     * Result RESULT_FIRST_USER with the draft id signals a saved draft.
     */
    private void saveAndFinish(final MailMessage mailMessage) {
        saveMessage(mailMessage);
        Intent intent = new Intent();
        intent.putExtra("message.id", mailMessage.getTypedId());
        setResult(Activity.RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * The slot is nulled after handing the message to sending, so onPause will not store it as a
     * draft. After a fallback start a toast replaces the result code; otherwise RESULT_FIRST_USER
     * + 2 signals a send.
     */
    public void onMessageSent(MailMessage mailMessage) {
        MessagingService.sendMessage(mailMessage);
        threadMessages[threadMessages.length - 1] = null;

        if (feedbackMode) {
            Toast.makeText(this, getString(R.string.message_compose_feedback_thankyou), Toast.LENGTH_SHORT).show();
        }

        if (restartToContacts) {
            Toast.makeText(this, getString(R.string.message_compose_share_sent), Toast.LENGTH_SHORT).show();
        } else {
            setResult(Activity.RESULT_FIRST_USER + 2);
        }
        finish();
    }

    /**
     * Works like onNewIntent, except the fresh draft is a reply or forward of messageId with the
     * given reply type, and the view moves to the compose page.
     */
    public void startMessage(long messageId, ReplyType replyType) {

        MessageFragment fragment = pagerAdapter.getCachedFragment(threadMessages.length - 1);

        ComposeFragment composeFragment = null;

        if (fragment instanceof ComposeFragment) {
            composeFragment = (ComposeFragment) fragment;
            composeFragment.saveFields();
        }

        MailMessage message1 = threadMessages[threadMessages.length - 1];
        if (message1 != null) {
            if (message1.isEmpty()) {
                discardMessage(message1);
            } else if (message1.isDraftUpdated()) {
                saveMessage(message1);
            } else if (hasPendingChanges) {
                discardMessage(message1);
            } else {
                saveMessage(message1);
            }
        }

        // start a new draft
        MailMessage message2 = MessagingService.createComposeDraft(
            contact.getAccountId(),
            contact.getTypedId(), messageId, replyType);

        threadMessages[threadMessages.length - 1] = message2;
        hasPendingChanges = true;

        if (composeFragment != null) {

            composeFragment.setMessage(message2);
            composeFragment.reloadDraft();
        }

        // move to the compose page
        pager.setCurrentItem(threadMessages.length - 1, true);
    }

    /**
     * Marks the message deleted, then settles the draft with the same checks as back, without
     * saving the compose fields first; with no draft the screen just closes.
     */
    public void handleMessageRemoved(final long messageId) {

        MessagingService.markMessageDeleted(messageId);

        MailMessage message = threadMessages[threadMessages.length - 1];

        if (message != null) {

            if (message.isEmpty()) {

                discardAndFinish(message);

            } else if (message.isDraftUpdated()) {

                showSaveDraftDialog(message);

            } else if (hasPendingChanges) {

                discardAndFinish(message);

            } else {

                saveAndFinish(message);
            }

        } else {

            finish();
        }
    }

    /**
     * These static accessors let listener and adapter classes outside this class read and change
     * its private state.
     */
    public static MailMessage[] getThreadMessages(MessageThreadActivity activity) {
        return activity.threadMessages;
    }

    public static ContactSummary getContact(MessageThreadActivity activity) {
        return activity.contact;
    }

    public static void setHasPendingChanges(MessageThreadActivity activity, boolean hasPendingChanges) {
        activity.hasPendingChanges = hasPendingChanges;
    }

    public static boolean isFromAttachment(MessageThreadActivity activity) {
        return activity.fromAttachment;
    }

    public static void setFromAttachment(MessageThreadActivity activity, boolean fromAttachment) {
        activity.fromAttachment = fromAttachment;
    }

    public static boolean isRestartToContacts(MessageThreadActivity activity) {
        return activity.restartToContacts;
    }

    public static int getCurrentPosition(MessageThreadActivity activity) {
        return activity.currentPosition;
    }

    public static void setCurrentPosition(MessageThreadActivity activity, int currentPosition) {
        activity.currentPosition = currentPosition;
    }

    public static void updateActionBarTitleFor(MessageThreadActivity activity, MailMessage message) {
        activity.updateActionBarTitle(message);
    }

    public static SpringIndicator getIndicator(MessageThreadActivity activity) {
        return activity.indicator;
    }

    public static ViewPager getPager(MessageThreadActivity activity) {
        return activity.pager;
    }

    public static MessagePagerAdapter getPagerAdapter(MessageThreadActivity activity) {
        return activity.pagerAdapter;
    }

    public static void saveAndFinishFor(MessageThreadActivity activity, MailMessage message) {
        activity.saveAndFinish(message);
    }

    public static void discardMessageAndFinish(MessageThreadActivity activity, MailMessage message) {
        activity.discardAndFinish(message);
    }
}
