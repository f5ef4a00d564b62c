package unnamed;

import android.text.TextUtils;

/**
 * Offers the quick-compose bar as a reply to the latest message, unless the user has meanwhile
 * typed or opened a draft.
 */
class ComposeRunnable implements Runnable {

    final MessageListController controller;

    ComposeRunnable(MessageListController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        MessageListFragment host = controller.host;
        if (host.activity != null && host.draft == null && TextUtils.isEmpty(host.composeText.getText())) {
            controller.startDraft(controller.latestMessage, ReplyType.Reply);
        }
    }
}
