package unnamed;

/**
 * Applies one message event on the main thread: a removal (event 3) or a deleted message leaves its
 * thread, any other message is placed in the list and may become the latest one.
 */
class PostUpdateRunnable implements Runnable {

    final MessageListController controller;
    private final int event;
    private final ContactSummary contact;
    private final MailMessage message;
    private final long messageId;
    private final long threadId;

    PostUpdateRunnable(MessageListController controller, int event, ContactSummary contact, MailMessage message, long messageId, long threadId) {
        this.controller = controller;
        this.event = event;
        this.contact = contact;
        this.message = message;
        this.messageId = messageId;
        this.threadId = threadId;
    }

    @Override
    public void run() {
        if (event == 3 || message.isDeleted() || message.isSyncPendingDelete()) {
            controller.removeMessageFromThread(messageId, threadId);
        } else {
            controller.onMessageEvent(contact, message);
            controller.updateLatestMessage(message);
        }
    }
}
