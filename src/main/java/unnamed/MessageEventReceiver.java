package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The message list's receiver of the contacts service's message events: 7/8 start and end a load,
 * 6 (loaded) and 2 (updated) add or refresh a message, 3 takes one out of its thread, 4/5 start and
 * end the contact's sync. Events that name another contact are ignored.
 */
class MessageEventReceiver extends BroadcastReceiver {

    final MessageListController controller;

    MessageEventReceiver(MessageListController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MessageListFragment host = controller.host;
        long contactId = intent.getLongExtra("Brasarex.ContactsService.contact.id", -1);
        long messageId = intent.getLongExtra("Brasarex.ContactsService.message.id", -1);
        int event = intent.getIntExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", -1);
        if (host.adapter == null || (contactId != -1 && contactId != host.contact.getTypedId())) {
            return;
        }
        switch (event) {
            case 7:
                controller.isLoading = true;
                break;
            case 8:
                controller.isLoading = false;
                controller.maybeShowNewDraft();
                break;
            case 4:
                host.adapter.showLoading();
                break;
            case 5:
                host.adapter.hideLoading();
                // Only a sync the user asked for reports its count.
                if (controller.syncRequested) {
                    controller.syncRequested = false;
                    host.showSyncResult((int) intent.getLongExtra("Brasarex.ContactsService.count", 0));
                }
                controller.maybeShowNewDraft();
                break;
            case 3:
                controller.postUpdate(event, null, null, messageId, intent.getLongExtra("Brasarex.ContactsService.thread.id", -1));
                break;
            case 2:
            case 6:
                MailMessage message = controller.messageStore.findById(messageId);
                if (message != null) {
                    ContactSummary contact = host.getComponent(ContactDao.class).findById(message.getSenderContactId());
                    if (controller.isRelevant(contact, message)) {
                        controller.postUpdate(event, contact, message, messageId, message.getThreadId());
                    }
                }
                break;
        }
    }
}
