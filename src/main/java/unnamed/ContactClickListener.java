/*
 * Opens the message screen for one contact when its row is clicked. It closes the owner's compose
 * menu without animation and starts MessagesActivity with the contact's typed id under
 * "contactId", then applies a slide transition.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.brasarex.R;
import com.brasarex.activity.MessagesActivity;

class ContactClickListener
        implements android.view.View.OnClickListener
{
    final ContactListFragment owner;
    private final ContactSummary contact;

    ContactClickListener(ContactListFragment contactlistfragment, ContactSummary contactsummary)
    {
        owner = contactlistfragment;
        contact = contactsummary;
    }

    @Override
    public void onClick(View view)
    {
        owner.composeMenu.close(false);
        Intent intent = new Intent();
        intent.putExtra("contactId", contact.getTypedId());
        ActivityLauncher.startActivityWithIntent(owner.getActivity(), MessagesActivity.class, intent);
        // The transition is skipped when the owner holds no activity reference.
        if(owner.activity != null)
            owner.activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }
}
