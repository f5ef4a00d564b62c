/*
 * Turns contact-service broadcasts into controller work. Each event type either updates the
 * controller's sorted set for one contact or posts a numbered event that the controller's handler
 * runs on the main looper. Events for a single contact are dropped unless the contact is found in
 * the store and belongs to the activity's current account.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasarex.activity.ContactsActivity;

class ContactEventReceiver extends BroadcastReceiver
{

    final ContactListController controller;

    ContactEventReceiver(ContactListController contactListController)
    {
        controller = contactListController;
    }



    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing type extra reads as -1, which falls to the default branch, so the broadcast is
        // ignored.
        int eventType = intent.getIntExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", -1);
        long accountId;
        long contactId;
        ContactSummary contact;
        switch(eventType)
        {
            case 22:
                contactId = intent.getLongExtra("Brasarex.ContactsService.contact.id", -1L);
                contact = (ContactSummary) controller.contactStore.findById(Long.valueOf(contactId));
                // A changed contact is applied only once it has a positive last message id and
                // time; otherwise the list is left as it is.
                if(contact != null && controller.activity.getCurrentAccount() != null && controller.activity.getCurrentAccount().getTypedId().longValue() == contact.getAccountId() && contact.getLastMessageId() > 0L && contact.getLastMessageTime() > 0L)
                    ContactListController.onContactChanged(controller, contact);
                break;

            case 23:
                contactId = intent.getLongExtra("Brasarex.ContactsService.contact.id", -1L);
                contact = (ContactSummary) controller.contactStore.findById(Long.valueOf(contactId));
                // Removal needs only the account match, with no check on its last message.
                if(contact != null && controller.activity.getCurrentAccount() != null && controller.activity.getCurrentAccount().getTypedId().longValue() == contact.getAccountId())
                    ContactListController.onContactRemoved(controller, contact);
                break;

            case 25:
                accountId = intent.getLongExtra("Brasarex.ContactsService.account.id", -1L);
                controller.postEvent(1, null, 0, 0, accountId);
                break;

            case 26:
                accountId = intent.getLongExtra("Brasarex.ContactsService.account.id", -1L);
                long count = intent.getLongExtra("Brasarex.ContactsService.count", 0L);
                // The long count is narrowed to int to fit the event's count slot.
                controller.postEvent(2, null, (int)count, 0, accountId);
                break;

            case 27:
                controller.postEvent(8, null, 0, 0, 0L);
                break;

            case 28:
                // The set is emptied at once, while the list refresh is posted to run later on the
                // main looper.
                controller.contacts.clear();
                controller.postEvent(7, null, 0, 0, 0L);
                break;

            default:
                break;
        }
    }
}
