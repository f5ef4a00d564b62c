/*
 * Receives the list adapter's per-message and multi-message actions and passes each one on to the
 * fragment's presenter. Reply and reply-all also raise the keyboard so the user can type at once
 * in the quick-compose box. Single actions take one message, while the bulk delete, flag and
 * mark-read actions take a list, and flag and mark-read reuse the presenter's generic flag call
 * with FLAGGED or SEEN.
 */
package unnamed;

import java.util.List;

/**
 * Maps adapter callbacks to presenter calls.
 */
class MessageActionsListener implements MessageActions {

    final MessageListFragment fragment;

    MessageActionsListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.presenter.refreshMessages();
    }

    /**
     * Reply to message
     */
    @Override
    public void onReply(MailMessage message) {
        // showKeyboard posts its focus request 200 ms later, so focus and the keyboard arrive
        // after startDraft has returned.
        fragment.presenter.startDraft(message, ReplyType.Reply);
        fragment.showKeyboard();
    }

    /**
     * Reply all to message
     */
    @Override
    public void onReplyAll(MailMessage message) {
        fragment.presenter.startDraft(message, ReplyType.ReplyAll);
        fragment.showKeyboard();
    }

    /**
     * Forward Message
     */
    @Override
    public void onForward(MailMessage mMessage) {
        fragment.presenter.forwardMessage(mMessage);
    }

    /**
     * Mark message as read
     */
    @Override
    public void markRead(MailMessage message) {
        // A single read mark goes through applyMessageAction with SEEN, while onMarkAllRead uses
        // the list form applyActionToMessages with the same flag.
        fragment.presenter.applyMessageAction(MessageFlag.SEEN, message);
    }

    /**
     * Mark message as spam
     */
    @Override
    public void onMarkSpam(MailMessage message) {
        fragment.presenter.markMessageAsSpam(message);
    }

    @Override
    public void onShowInfo(MailMessage message) {
        fragment.presenter.showMessageInfo(message);
    }

    /**
     * Share Message
     */
    @Override
    public void onShare(MailMessage message) {
        fragment.presenter.shareMessage(message);
    }

    /**
     * Opens contact thread
     */
    @Override
    public void onOpen(MailMessage message) {
        fragment.presenter.openMessageThread(message);
    }

    /**
     * Delete messages
     */
    @Override
    public void onDeleteAll(List<MailMessage> messages) {
        fragment.presenter.deleteMessages(messages);
    }

    /**
     * Flag messages
     */
    @Override
    public void onFlagAll(List<MailMessage> messages) {
        // Applies FLAGGED to every message in the list through one presenter call rather than one
        // call per message.
        fragment.presenter.applyActionToMessages(MessageFlag.FLAGGED, messages);
    }

    /**
     * Mark messages as read
     */
    @Override
    public void onMarkAllRead(List<MailMessage> messages) {
        fragment.presenter.applyActionToMessages(MessageFlag.SEEN, messages);
    }
}
