package unnamed;

/**
 * Offers the quick-compose bar as a reply to the latest message.
 */
class ComposeRunnable implements Runnable {

    final MessageListController controller;

    ComposeRunnable(MessageListController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.startDraft(controller.latestMessage, ReplyType.Reply);
    }
}
