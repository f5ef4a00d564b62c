/*
 * Carries one event from the controller to the main looper and, when run there, calls the matching
 * list-fragment or activity method. The event type picks the call. count holds a list index for
 * item events and a message count for the sync-finished event, while position is read only for
 * moves, as the old index. Codes outside 1 to 8 do nothing.
 */
package unnamed;

import android.os.Bundle;

import com.brasarex.activity.ContactsActivity;

class ContactUpdateTask
    implements Runnable
{

    final ContactListController controller;
    private final int eventType;
    private final long accountId;
    private final int count;
    private final ContactSummary contact;
    private final int position;

    ContactUpdateTask(ContactListController contactListController, int eventType, long accountId, int count,
                      ContactSummary contactEmailExplanation, int position)
    {
        controller = contactListController;
        this.eventType = eventType;
        this.accountId = accountId;
        this.count = count;
        contact = contactEmailExplanation;
        this.position = position;
    }

    @Override
    public void run()
    {
        switch(eventType)
        {
            // Account-level events pass only the account id; no contact is set for them.
            case 1:
                ContactsActivity.getListFragment(controller.activity).onSyncStarted(accountId);
                break;

            case 2:
                ContactsActivity.getListFragment(controller.activity).onSyncFinished(accountId, count);
                break;

            case 3:
                ContactsActivity.getListFragment(controller.activity).onContactAdded(contact, count);
                // Every item change is followed by startRefresh. Clear and account events are
                // not.
                ContactsActivity.startRefresh(controller.activity);
                break;

            case 4:
                ContactsActivity.getListFragment(controller.activity).onContactUpdated(contact, count);
                ContactsActivity.startRefresh(controller.activity);
                break;

            case 5:
                // Passed as old index, then new index: a contact moved from 4 to 3 arrives as
                // position 4, count 3.
                ContactsActivity.getListFragment(controller.activity).onContactMoved(contact, position, count);
                ContactsActivity.startRefresh(controller.activity);
                break;

            case 6:
                ContactsActivity.getListFragment(controller.activity).onContactRemoved(contact, count);
                ContactsActivity.startRefresh(controller.activity);
                break;

            case 7:
                // Clears hold no contact or index; the fragment redraws from scratch.
                ContactsActivity.getListFragment(controller.activity).refreshList();
                break;

            case 8:
                // Rebuilds the activity's drawer with no saved state.
                ContactsActivity.setupDrawerFor((ContactsActivity) controller.activity, (Bundle)null);
                break;

        }
    }
}
