/*
 * Keeps one contact's message list for a fragment: it picks a filter, asks ContactsService to load
 * messages, and turns each incoming message event into rows of the fragment's adapter.
 * threadGroups mirrors the adapter layout, where each thread is one header row followed by its
 * message rows, in the map's key order. The row index of a thread header is therefore the sum of 1
 * plus the message count of every earlier key. The class also creates, saves, discards and sends
 * the compose draft held on the host through MessagingService, and opens the thread screen.
 * initView must run before setListType, search and onMessageEvent, because it creates
 * threadGroups, the handler and the receiver; onStop sets them back to null.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;

import com.brasarex.R;
import com.brasarex.activity.MessageThreadActivity;
import com.brasarex.service.ContactsService;
import com.brasarex.service.MessagingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class MessageListController {
    /**
     * Fragment whose contact, adapter, layout manager, compose field and draft this controller
     * reads and changes directly.
     */
    final MessageListFragment host;
    /**
     * Fetched in initView from the host; used to reload full stored records by id before showing,
     * sharing or re-saving them.
     */
    MessageDao messageStore;
    /**
     * Current filter; it decides both what reloadMessages requests and which incoming events
     * matchesFilter keeps.
     */
    SearchFilter listType;
    /**
     * Newest non-draft message seen, by effective date; null until updateLatestMessage first
     * accepts one.
     */
    MailMessage latestMessage;
    List<MailMessage> messages;
    /**
     * Blocks the compose prompt in maybeShowNewDraft and is passed to every adapter insert; this
     * class only sets it in the constructor.
     */
    boolean isLoading;
    /**
     * Set to true just before each contact sync is started.
     */
    boolean syncRequested;
    /**
     * Thread key to that thread's messages; key order gives the order of thread blocks in the
     * adapter, so map and adapter must change together.
     */
    private Map<TimedItem, List<MailMessage>> threadGroups;
    private BroadcastReceiver messageReceiver;
    /**
     * Set to null in onStop; postUpdate checks it so events arriving after stop are dropped.
     */
    private volatile Handler handler;

    /**
     * Starts on the MESSAGES filter until initView reads the preferences.
     */
    MessageListController(MessageListFragment fragment) {
        host = fragment;
        latestMessage = null;
        isLoading = false;
        syncRequested = false;
        listType = SearchFilter.MESSAGES;
    }

    public void initView() {
        // Contact view values 1 to 4 choose the filter and drawer entry directly; any other value
        // falls back to the app-wide preference.
        switch (host.contact.getPrefDefaultView()) {
            case 1:
                this.listType = SearchFilter.MESSAGES;
                break;
            case 2:
                this.listType = SearchFilter.THREADS;
                host.activity.selectDrawerPosition(1);
                break;
            case 3:
                this.listType = SearchFilter.UNREAD;
                host.activity.selectDrawerPosition(4);
                break;
            case 4:
                this.listType = SearchFilter.FLAGGED;
                host.activity.selectDrawerPosition(3);
                break;
            default:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.activity);
                if (preferences.contains("pref_contact_view_general")) {
                    // The app-wide value is stored as a string: 1 is THREADS, 2 UNREAD, 3 FLAGGED,
                    // anything else MESSAGES. For example, "2" selects UNREAD and drawer position
                    // 4.
                    switch (Integer.valueOf(Integer.parseInt(preferences.getString("pref_contact_view_general", "0")))) {
                        case 1:
                            this.listType = SearchFilter.THREADS;
                            host.activity.selectDrawerPosition(1);
                            break;
                        case 2:
                            this.listType = SearchFilter.UNREAD;
                            host.activity.selectDrawerPosition(4);
                            break;
                        case 3:
                            this.listType = SearchFilter.FLAGGED;
                            host.activity.selectDrawerPosition(3);
                            break;
                        default:
                            this.listType = SearchFilter.MESSAGES;
                            break;
                    }
                } else {
                    // With no contact or app-wide choice, the plain message list is used and the
                    // drawer is left as it is.
                    this.listType = SearchFilter.MESSAGES;
                    break;
                }
        }
        // Store, map, handler and receiver are all set up before the first load is queued.
        this.messageStore = host.getComponent(MessageDao.class);
        this.threadGroups = new TreeMap<TimedItem, List<MailMessage>>();
        this.handler = new Handler(Looper.getMainLooper());
        this.messageReceiver = new MessageEventReceiver(this);
        LocalBroadcastManager.getInstance(host.activity).registerReceiver(this.messageReceiver,
                new IntentFilter("com.appsropos.brasarex.service.ContactsService.ACTION_MESSAGE_EVENT"));
        this.reloadMessages();
    }

    void setListType(SearchFilter filter) {
        // Adapter rows and thread groups are cleared together, so the map keeps matching the rows
        // when the new filter's results arrive.
        host.adapter.resetItems(host.getActivity());
        this.threadGroups.clear();
        this.listType = filter;
        this.reloadMessages();
    }

    /**
     * After this, onMessageEvent and removeMessageFromThread return early because threadGroups is
     * null, and postUpdate posts nothing.
     */
    public void onStop() {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(host.activity);
        broadcaster.unregisterReceiver(this.messageReceiver);
        this.messageReceiver = null;
        this.handler = null;
        this.threadGroups = null;
        host.adapter.resetItems(host.getActivity());
    }

    void search(String query) {
        host.adapter.resetItems(host.getActivity());
        this.threadGroups.clear();
        // An empty query while the search view is expanded loads nothing and leaves the list
        // empty; with the view collapsed, an empty query reloads the full list.
        if (!TextUtils.isEmpty(query) || !host.searchExpanded) {
            ContactsService.queueMessageLoad(host.contact.getTypedId().longValue(), this.listType, query);
        }

    }

    /**
     * Works in two stages: a sender check for contact-specific filters, then a per-filter flag
     * test. For example, UNREAD with a non-draft message from another contact returns false at
     * once, while an unread one from this contact returns true.
     */
    private final boolean matchesFilter(MailMessage pm) {
        boolean matches = false;
        // For filters other than THREADS, MESSAGES and BY_ME, a non-draft message must come from
        // this contact. Drafts skip this check.
        if (!SearchFilter.THREADS.equals(listType) && !SearchFilter.MESSAGES.equals(listType)
                && !SearchFilter.BY_ME.equals(listType) && !pm.isDraft())
            if (pm.getSenderContactId() != host.contact.getTypedId().longValue())
                return false;

        // Filters with no case here keep matches false and reject every message.
        switch (listType) {
            case MESSAGES:
                // The non-short-circuit | evaluates both sides; a message passes if it was sent by
                // the user or comes from this contact.
                matches = pm.isSent() | (pm.getSenderContactId() == host.contact.getTypedId().longValue());
                break;
            case THREADS:
                matches = true;
                break;
            case DRAFT:
                // Drafts skip the sender check, so under DRAFT any draft passes and a non-draft
                // from this contact still fails here.
                matches = pm.isDraft();
                break;
            case FLAGGED:
                matches = pm.isFlagged();
                break;
            case UNREAD:
                matches = !pm.isRead();
                break;
            case UNREPLIED:
                matches = !pm.isAnswered();
                break;
            case FORWARDED:
                matches = pm.isForwarded();
                break;
            case IMPORTANT:
                matches = pm.isImportant();
                break;
            case TO_ME:
                matches = pm.isToMe();
                break;
            case CC_ME:
                matches = pm.isCcMe();
                break;
            case BCC_ME:
                matches = pm.isBccMe();
                break;
            case BY_ME:
                matches = pm.isSent();
                break;
            case ATT_ANY:
                matches = pm.getAttachmentCount() > 0;
                break;
            case ATT_WORD:
                matches = pm.isAttachmentWord();
                break;
            case ATT_EXCEL:
                matches = pm.isAttachmentExcel();
                break;
            case ATT_PPT:
                matches = pm.isAttachmentPowerpoint();
                break;
            case ATT_PDF:
                matches = pm.isAttachmentPdf();
                break;
            case ATT_IMG:
                matches = pm.isAttachmentImages();
                break;
            case ATT_VID:
                matches = pm.isAttachmentVideo();
                break;
            case ATT_AUD:
                matches = pm.isAttachmentAudio();
                break;
            case ATT_ZIP:
                matches = pm.isAttachmentArchive();
                break;
        }

        return matches;
    }

    public void refreshMessages() {
        syncRequested = true;
        // true is passed for a user-started refresh, unlike updateUnreadCount, which passes false.
        MessagingService.startContactSync(host.contact.getTypedId().longValue(), true);
    }

    public void updateUnreadCount() {
        // The count arrives with the sync's end event (MessageEventReceiver), which shows it.
        syncRequested = true;
        MessagingService.startContactSync(host.contact.getTypedId().longValue(), false);
    }

    private void reloadMessages() {
        // A null query asks for the whole list under the current filter.
        ContactsService.queueMessageLoad(host.contact.getTypedId().longValue(), listType, null);
    }

    final void updateLatestMessage(MailMessage pm) {
        if (!pm.isDraft()) {
            // Effective date is the internal date when positive, otherwise the header date. For
            // example, stored latest internal 0 and date 100 against a new internal date 150 gives
            // 150 > 100, so the new message replaces it.
            long lat = latestMessage == null ? 0 : latestMessage.getInternalDate() <= 0
                    ? latestMessage.getDate() : latestMessage.getInternalDate();
            long cdate = pm == null ? 0 : pm.getInternalDate() <= 0
                    ? pm.getDate() : pm.getInternalDate();

            // Equal dates keep the current latest message; drafts never become the latest.
            if (latestMessage == null || cdate > lat) {
                latestMessage = pm;
                maybeShowNewDraft();
            }
        }
    }

    final void maybeShowNewDraft() {
        // The compose prompt is shown only when nothing is loading, a latest message exists, no
        // draft is open and the compose field is empty.
        if (!this.isLoading && this.latestMessage != null && host.draft == null
                && TextUtils.isEmpty(host.composeText.getText())) {
            this.host.activity.runOnUiThread(new ComposeRunnable(this));
        }
    }

    final void postUpdate(int event, ContactSummary contact, MailMessage message, long messageId, long threadId) {
        if (handler != null) {
            // Runs the update on the main looper, whatever thread called this.
            handler.post(new PostUpdateRunnable(this, event, contact, message, messageId, threadId));
        }
    }

    public void applyMessageAction(MessageFlag flag, MailMessage em) {
        MessagingService.toggleMessageFlag(em.getTypedId().longValue(), flag);
    }

    public void markMessageAsSpam(MailMessage cm) {
        // A single message is wrapped in a one-element id array for the bulk spam call.
        long[] msgIds = {cm.getTypedId().longValue()};
        MessagingService.markMessagesAsSpam(msgIds);
    }

    public void deleteMessages(List<MailMessage> list) {
        MessagingService.deleteMessages(MessageIds.toIdArray(list));
    }

    public void applyActionToMessages(MessageFlag flag, List<MailMessage> clist) {
        MessagingService.toggleMessagesFlag(flag, MessageIds.toIdArray(clist));
    }

    public void showMessageInfo(MailMessage cm) {
        // load details
        MailMessage m = messageStore.findById(cm.getTypedId());
        // The dialog gets the stored record from messageStore, not the list item passed in.
        MessageInfoDialogFragment dlg = new MessageInfoDialogFragment(m, host.activity);
        dlg.show(host.getFragmentManager(), "message_info_dialog");
    }

    public void shareMessage(MailMessage cm) {
        MailMessage message;


        try {
            // Any exception in building the share intent, including a message that cannot be
            // loaded, is caught and logged, and no chooser is shown.
            message = messageStore.findById(cm.getTypedId());
            Intent i = new Intent(Intent.ACTION_SEND);

            String text = message.getTextContent();
            // Plain text is preferred; HTML content is converted to plain text only when there is
            // no text body.
            if (TextUtils.isEmpty(text)) {
                text = message.getHtmlContent();
                if (!TextUtils.isEmpty(text)) {
                    text = Html.fromHtml(text).toString();
                }
            }
            if (!TextUtils.isEmpty(text)) {
                // CRLF is normalised to LF; when both bodies are empty, no text extra is added at
                // all.
                text = text.replace("\r\n", "\n");
                i.putExtra(Intent.EXTRA_TEXT, text);
            }
            // A missing subject is replaced by the app's no-subject string so the subject extra is
            // always set.
            String subj = !TextUtils.isEmpty(message.getSubject()) ?
                    message.getSubject() : host.getString(R.string.general_no_subject);
            i.putExtra(Intent.EXTRA_SUBJECT, subj);

            EmailAddress[] mailfrom = message.getFrom();
            String[] froms = new String[mailfrom.length];
            for (int index = 0; index < mailfrom.length; index++) {
                froms[index] = mailfrom[index].toString();
            }
            // pass the senders in a custom extra
            i.putExtra("com.appsropos.brasarex.intent.extra.SENDER", froms);
            // To addresses go into EXTRA_EMAIL and Cc into EXTRA_CC, each converted with toString.
            EmailAddress[] mail = message.getTo();
            String[] recepients = new String[mail.length];
            for (int index = 0; index < mail.length; index++) {
                recepients[index] = mail[index].toString();
            }
            i.putExtra(Intent.EXTRA_EMAIL, recepients);
            mail = message.getCc();
            String[] cc = new String[mail.length];
            for (int index = 0; index < cc.length; index++) {
                cc[index] = mail[index].toString();
            }
            i.putExtra(Intent.EXTRA_CC, cc);

            i.setType("text/plain");
            host.activity.startActivity(Intent.createChooser(i,
                    host.activity.getString(R.string.message_share_intent_title)));
        } catch (Exception e) {
            Log.e("Brasarex", "Failed to share message: " + cm.getTypedId(), e);
        }

    }

    public void openMessageThread(MailMessage cm) {
        // Typed text is kept as a draft before leaving; an empty field instead deletes any open
        // draft.
        if (TextUtils.isEmpty(host.composeText.getText())) {
            if (host.draft != null) {
                discardDraft();
            }
        } else {
            saveDraftText(host.composeText.getText().toString(), false);
        }
        Intent i = new Intent();
        i.setClass(host.activity, MessageThreadActivity.class);
        i.putExtra("messagethread.account.id", host.contact.getAccountId());
        i.putExtra("messagethread.contactId",
                host.contact.getTypedId());
        i.putExtra("messagethread.selectedMessageId",
                cm.getTypedId());
        // The thread id lets the thread screen open on the chosen message's conversation.
        i.putExtra("messagethread.messageThreadId", cm.getThreadId());
        host.startActivity(i);
        if (host.activity != null) {
            host.activity.overridePendingTransition(R.anim.enter_from_right,
                    R.anim.exit_to_left);
        }
    }

    public void forwardMessage(MailMessage cm) {
        // discardDraft is called even with no draft, because it also handles a null draft and
        // resets the compose field.
        if (!TextUtils.isEmpty(host.composeText.getText())) {
            saveDraftText(host.composeText.getText().toString(), false);
        } else {
            discardDraft();
        }
        Intent i = new Intent();
        i.setClass(host.activity, MessageThreadActivity.class);
        i.putExtra("messagethread.account.id", host.contact.getAccountId());
        i.putExtra("messagethread.contactId",
                host.contact.getTypedId());
        // -1L goes in place of a selected id, and the source message travels in the forwarded-id
        // extra.
        i.putExtra("messagethread.selectedMessageId", -1L);
        i.putExtra("messagethread.forwardedMessageId",
                cm.getTypedId());
        host.startActivity(i);
        if (host.activity != null) {
            host.activity.overridePendingTransition(R.anim.enter_from_right,
                    R.anim.exit_to_left);
        }
    }

    void openThread(boolean openAndThread) {
        Intent i = new Intent();
        i.setClass(host.activity, MessageThreadActivity.class);
        i.putExtra("messagethread.account.id", host.contact.getAccountId());
        i.putExtra("messagethread.contactId",
                host.contact.getTypedId());
        i.putExtra("messagethread.selectedMessageId", -1L);
        i.putExtra("messagethread.fromAttach", openAndThread);
        // saveDraftText returns at once on empty text, so in the first two branches only
        // createDraft has any effect; every branch leaves a draft on the host whose thread id is
        // passed on.
        if (TextUtils.isEmpty(host.composeText.getText().toString()) && host.draft == null) {
            createDraft();
            saveDraftText("", false);
        } else if (TextUtils.isEmpty(host.composeText.getText().toString())) {
            saveDraftText("", false);
        } else {
            saveDraftText(host.composeText.getText().toString(), false);
        }
        i.putExtra("messagethread.messageThreadId", host.draft.getThreadId());
        // The draft reference is cleared before discardDraft, so discardDraft deletes nothing and
        // only resets the compose field and hint.
        host.draft = null;
        discardDraft();
        i.setClass(host.activity, MessageThreadActivity.class);
        host.startActivity(i);
        if (host.activity != null) {
            host.activity.overridePendingTransition(R.anim.enter_from_right,
                    R.anim.exit_to_left);
        }
    }

    final void showSubjectDialog() {
        // Each dialog gets the host fragment so it can read and change the host's draft.
        SubjectDialogFragment dlg = new SubjectDialogFragment(host);
        dlg.show(host.getFragmentManager(), "subject_dialog");
    }

    final void showRecipientsDialog() {
        RecipientsDialogFragment dlg = new RecipientsDialogFragment(host);
        dlg.show(host.getFragmentManager(), "recepients_dialog");
    }

    final void showSendAsDialog() {
        SendAsDialogFragment2 dlg = new SendAsDialogFragment2(host);
        dlg.show(host.getFragmentManager(), "send_as_dialog");
    }

    /**
     * Opens a reply or forward draft for pm of type dt, replacing any open one.
     */
    void startDraft(MailMessage pm, ReplyType dt) {
        // save previous draft
        if (host.draft != null) {
            if (!TextUtils.isEmpty(host.composeText.getText())) {
                // The previous draft is saved with force true when it has text, otherwise deleted.
                saveDraftText(host.composeText.getText().toString(), true);
            } else {
                discardDraft();
            }
        }
        host.draft = MessagingService.createComposeDraft(host.contact.getAccountId(), host.contact.getTypedId().longValue(),
                pm.getTypedId().longValue(), dt);
        // The field is cleared before the visibility call, so recipients are hidden and the hint
        // shows the new draft's subject.
        host.composeText.setText("");
        host.composeText.setHint(this.host.draft.getSubject());
        host.updateRecipientsVisibility(!TextUtils.isEmpty(host.composeText.getText()));
    }

    final void createDraft() {
        // Message id 0 and a null reply type give a fresh draft not tied to an earlier message.
        host.draft = MessagingService.createComposeDraft(host.contact.getAccountId(), host.contact.getTypedId().longValue(), 0, null);
        host.updateRecipientsVisibility(!TextUtils.isEmpty(host.composeText.getText()));
    }

    void saveDraftText(String text, boolean force) {
        // Empty or null text saves nothing and creates no draft.
        if (!TextUtils.isEmpty(text)) {
            if (host.draft == null) {
                createDraft();
            }
            // A draft that already has an id is reloaded from the store, so the save starts from
            // the stored record.
            if (host.draft.getId() != null) {
                host.draft = this.messageStore.findById(host.draft.getTypedId());
            }
            host.draft.setTextContent(text);
            // CRLF or LF becomes <br /> before parsing, and links are then detected in the result.
            // For example, "a\r\nb" becomes "a<br />b" before Linkify and the conversion back to
            // HTML.
            SpannableString sp = new SpannableString(Html.fromHtml(text.replaceAll("\\r\\n|\\n", "<br />")));
            Linkify.addLinks(sp, Linkify.ALL);
            host.draft.setHtmlContent(Html.toHtml(sp));

            MessagingService.saveDraft(host.draft, force);
        }
    }

    final void discardDraft() {
        // Only a draft with an id is deleted through the service; an unsaved draft is simply
        // dropped.
        if (host.draft != null && host.draft.getId() != null) {
            MessagingService.deleteDraft(host.draft.getTypedId().longValue());
        }
        host.draft = null;
        host.composeText.setText("");
        host.updateRecipientsVisibility(!TextUtils.isEmpty(host.composeText.getText()));
        host.composeText.setHint(this.host.getString(R.string.message_text_hint));
    }

    final void sendDraft() {
        String text = host.composeText.getText().toString();
        // Empty text sends nothing and keeps the draft.
        if (!TextUtils.isEmpty(text)) {
            // send
            if (host.draft == null) {
                createDraft();
            }
            // Uses the same text-to-HTML conversion as saveDraftText, but works on the in-memory
            // draft without reloading it.
            host.draft.setTextContent(text);
            SpannableString sp = new SpannableString(Html.fromHtml(text.replaceAll("\\r\\n|\\n", "<br />")));
            Linkify.addLinks(sp, Linkify.ALL);
            host.draft.setHtmlContent(Html.toHtml(sp));

            // If recipient validation fails, the draft and the typed text stay as they are.
            if (ComposeFragment.validateRecipients(host.activity, host.draft)) {
                MessagingService.sendMessage(host.draft);
                // The in-reply-to id is read before the draft reference is cleared.
                String replyId = host.draft.getInReplyTo();
                host.draft = null;
                host.composeText.setText("");
                host.composeText.setHint(this.host.getString(R.string.message_text_hint));
                // refresh the reply prompt if the latest message was the one answered
                if (latestMessage != null) {
                    if (this.latestMessage.getMessageId().equals(replyId)) {
                        maybeShowNewDraft();
                    }
                }
            }
        }
    }

    void onMessageEvent(ContactSummary c, MailMessage pm) {
        // Ignored when the list is stopped, when the message has no id yet, or when it fails the
        // current filter.
        if (this.threadGroups == null || pm.getId() == null || !this.matchesFilter(pm)) {
            return;
        }

        // skip messages without any date
        if ((pm.getInternalDate() <= 0 && pm.getDate() <= 0)) {
            Log.w("Brasarex", "Skipping message with invalid date: " + pm.getTypedId());
            return;
        }

        // Passed to every adapter insert below.
        int visiblePosition = this.host.layoutManager.findFirstCompletelyVisibleItemPosition();
        List<MailMessage> currentGroup = null;
        TimedItem currentGroupKey = null;
        int counter = 0;
        // Same effective date as updateLatestMessage: internal date when positive, otherwise
        // header date.
        long date = pm.getInternalDate() <= 0 ? pm.getDate() : pm.getInternalDate();

        // counter ends as the header row of pm's thread. For example, with threads A holding 2
        // messages and B holding 1, an event for B gives counter 1+2 = 3, so B's header is row 3
        // and its first message row 4.
        for (TimedItem group : threadGroups.keySet()) {
            if (group.id == pm.getThreadId()) {
                currentGroupKey = group;
                currentGroup = threadGroups.get(group);
                break;
            }
            counter += 1 + threadGroups.get(group).size();
        }

        if (currentGroupKey == null) {
            // new thread
            currentGroupKey = new TimedItem(pm.getThreadId(), pm.getSubject(), date);
            currentGroup = new ArrayList<MailMessage>();
            currentGroup.add(pm);
            threadGroups.put(currentGroupKey, currentGroup);
            // Looked up after the put, so this is the header row the new thread takes in key
            // order.
            int pos = this.findThreadPosition(currentGroupKey.id);
            // insert the message, then the thread header above it
            this.host.adapter.insertItem(this.host.getActivity(), this.host.messageList, new ListItem(pm, c, true),
                    visiblePosition, pos, isLoading);
            // Both rows go in at pos, so the header inserted second lands at pos and pushes the
            // message to pos + 1.
            this.host.adapter.insertItem(this.host.getActivity(), this.host.messageList, new ListItem(currentGroupKey), visiblePosition, pos, isLoading);
            this.scrollIfAtEnd(pos + 1);
        } else {
            // existing thread
            if (date > currentGroupKey.time) {
                // message is newer than thread
                if (currentGroup.contains(pm)) {
                    // Row of an existing message: header row plus one plus its index in the
                    // thread.
                    int pos = counter + 1 + currentGroup.indexOf(pm);
                    ListItem viewItem = this.host.adapter.getItem(pos);
                    // message may have been modified
                    if (viewItem.getMessage().isVisuallyModified(pm)) {
                        viewItem.setMessage(pm);
                        viewItem.setContact(c);
                        this.host.adapter.updateItem(this.host.getActivity(), viewItem, pos);
                    }
                } else {
                    currentGroup.add(currentGroup.size(), pm);
                    // The appended message becomes the thread's last row. For example, counter 3
                    // with the group now holding 3 gives row 6.
                    int pos = counter + currentGroup.size();
                    // add newest message to the bottom of the thread
                    if (currentGroup.size() > 1) {
                        this.host.adapter.insertItem(this.host.getActivity(), this.host.messageList, new ListItem(pm, c, true),
                                visiblePosition, pos, isLoading);
                        // The row that was last before the insert is deselected if it was
                        // selected.
                        ListItem viewItem = this.host.adapter.getItem(pos - 1);
                        if (viewItem.isSelected()) {
                            viewItem.setSelected(false);
                            this.host.adapter.updateItem(this.host.getActivity(), viewItem, pos - 1);
                        }
                    } else {
                        this.host.adapter.insertItem(this.host.getActivity(), this.host.messageList, new ListItem(pm, c, true),
                                visiblePosition, pos, isLoading);
                    }
                    // update group time
                    threadGroups.remove(currentGroupKey);
                    currentGroupKey.name = pm.getSubject();
                    currentGroupKey.time = date;
                    // The header row still sits at counter and is relabelled with the updated key.
                    ListItem viewItem = this.host.adapter.getItem(counter);
                    viewItem.setLabel(currentGroupKey);
                    this.host.adapter.updateItem(this.host.getActivity(), viewItem, counter);
                    threadGroups.put(currentGroupKey, currentGroup);
                    // re-add new date thread
                    int newpos = this.findThreadPosition(currentGroupKey.id);
                    // When the thread moves, its header and all message rows (size + 1 rows) are
                    // removed from counter, each removal shifting the next row up.
                    if (counter != newpos) {
                        List<ListItem> remove = new ArrayList<ListItem>();
                        for (int i = 0; i <= currentGroup.size(); i++) {
                            remove.add(this.host.adapter.removeItem(this.host.activity, counter));
                        }
                        // Rows are reinserted at newpos in reverse order so they end up as header,
                        // then messages in their former order. For example, header, m1, m2 go in
                        // as m2, m1, header.
                        for (int j = remove.size() - 1; j >= 0; j--) {
                            this.host.adapter.insertItem(this.host.activity, this.host.messageList, remove.get(j),
                                    visiblePosition, newpos, isLoading);
                        }
                    }
                    // Passes the moved thread's last row to the end-of-list scroll check.
                    scrollIfAtEnd(newpos + currentGroup.size());
                }
            } else {
                // older message, insert in date order if not yet in the thread
                if (currentGroup.contains(pm)) {
                    int pos = counter + 1 + currentGroup.indexOf(pm);
                    ListItem viewItem = this.host.adapter.getItem(pos);
                    // message may have been modified
                    if (viewItem.getMessage().isVisuallyModified(pm)) {
                        viewItem.setMessage(pm);
                        viewItem.setContact(c);
                        this.host.adapter.updateItem(this.host.getActivity(), viewItem, pos);
                    }
                } else {
                    // An older message is sorted into place in ascending order; the thread key's
                    // time stays unchanged.
                    currentGroup.add(pm);
                    Collections.sort(currentGroup, MailMessage.MSG_COMPARATOR_ASC);
                    int pos = counter + 1 + currentGroup.indexOf(pm);
                    this.host.adapter.insertItem(this.host.getActivity(), this.host.messageList, new ListItem(pm, c, false),
                            visiblePosition, pos, isLoading);
                }
            }
        }
    }

    /**
     * Search for the message and remove the thread (if empty after the
     * remove).
     *
     * @return true if the thread has been found
     */
    boolean removeMessageFromThread(long messageId, long threadId) {
        if (threadGroups == null) {
            return false;
        }

        // Row of the current thread's header, counted as in onMessageEvent.
        int counter = 0;

        for (TimedItem group : threadGroups.keySet()) {
            if (group.id == threadId) {
                List<MailMessage> list = threadGroups.get(group);
                Log.d("Brasarex", "Found thread: " + threadId + " in list.");

                // Index within the thread, so the message row is counter + indexer + 1. For
                // example, header at 3 and the second message gives row 5.
                int indexer = 0;
                Iterator<MailMessage> iterator = list.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getTypedId().longValue() == messageId) {
                        iterator.remove();
                        this.host.adapter.removeItem(this.host.activity, counter + indexer + 1);
                        Log.d("Brasarex", "Removed message: " + messageId + " from thread: " + threadId);
                        break;
                    }
                    indexer++;
                }

                // The header row is removed only once the thread has no messages; true is returned
                // even when the message id was not in the thread.
                if (list.isEmpty()) {
                    threadGroups.remove(group);
                    this.host.adapter.removeItem(this.host.activity, counter);
                    Log.d("Brasarex", "Removed thread: " + threadId);
                }
                return true;
            }
            counter += 1 + threadGroups.get(group).size();
        }
        return false;
    }

    /**
     * Returns the header row of the thread with this id, or -1 when it is not in the map.
     */
    private int findThreadPosition(Long timeGroup) {
        int counter = 0;
        boolean found = false;

        for (TimedItem group : threadGroups.keySet()) {
            if (group.id == timeGroup.longValue()) {
                found = true;
                break;
            }
            counter += 1 + threadGroups.get(group).size();
        }

        return found ? counter : -1;
    }

    public void scrollIfAtEnd(int from) {
        int itemCount = host.adapter.getItemCount();
        // Scrolls to the last row only when from is the second-to-last row. For example, with 10
        // items, from 8 scrolls to row 9, and any other value does nothing.
        if (from + 1 == itemCount - 1) {
            host.layoutManager.scrollToPosition(itemCount - 1);
        }
    }

    final boolean isRelevant(ContactSummary c, MailMessage m) {
        // A message counts when this contact sent or received it, or when its thread is already
        // listed.
        return m.isContactSenderOrRecepient(host.contact) || this.hasThread(m);
    }

    private boolean hasThread(MailMessage m) {
        boolean has = false;
        // Linear scan over the thread keys, comparing ids.
        for (TimedItem group : this.threadGroups.keySet()) {
            if (group.getId() == m.getThreadId()) {
                has = true;
                break;
            }
        }
        return has;
    }
}
