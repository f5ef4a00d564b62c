package unnamed;

import java.util.List;

/**
 * Maps adapter callbacks to presenter calls; each callback's action comes from the call it makes,
 * not from its name.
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
    public void onSelect(MailMessage message) {
        fragment.presenter.startDraft(message, ReplyType.Reply);
        // The keyboard opens after the draft starts, so the reply can be typed at once.
        fragment.showKeyboard();
    }

    /**
     * Reply all to message
     */
    @Override
    public void onDeselect(MailMessage message) {
        fragment.presenter.startDraft(message, ReplyType.ReplyAll);
        fragment.showKeyboard();
    }

    /**
     * Forward Message
     */
    @Override
    public void onMark(MailMessage mMessage) {
        fragment.presenter.forwardMessage(mMessage);
    }

    /**
     * Mark message as read
     */
    @Override
    public void markRead(MailMessage message) {
        fragment.presenter.applyMessageAction(MessageFlag.SEEN, message);
    }

    /**
     * Delete message
     */
    @Override
    public void onDeleteMessage(MailMessage message) {
        fragment.presenter.deleteMessage(message);
    }

    @Override
    public void onArchive(MailMessage message) {
        // Shows message information; nothing is archived here.
        fragment.presenter.showMessageInfo(message);
    }

    /**
     * Share Message
     */
    @Override
    public void onStar(MailMessage message) {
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
    public void onSelectAll(List<MailMessage> messages) {
        fragment.presenter.deleteMessages(messages);
    }

    /**
     * Star messages (mark important)
     */
    @Override
    public void onDeselectAll(List<MailMessage> messages) {
        fragment.presenter.applyActionToMessages(MessageFlag.FLAGGED, messages);
    }

    /**
     * Mark messages as read
     */
    @Override
    public void onMarkAll(List<MailMessage> messages) {
        fragment.presenter.applyActionToMessages(MessageFlag.SEEN, messages);
    }
}
