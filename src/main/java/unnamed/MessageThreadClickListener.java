/*
 * Handles taps on the compose menu button. A tap while the menu is closed opens it with animation.
 * A tap while it is open closes it and starts MessageThreadActivity with the owner's account id
 * under "messagethread.account.id", followed by a slide transition.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.brasarex.R;
import com.brasarex.activity.MessageThreadActivity;

class MessageThreadClickListener
        implements android.view.View.OnClickListener
{
    final ContactListFragment owner;

    MessageThreadClickListener(ContactListFragment contactlistfragment)
    {
        owner = contactlistfragment;
    }

    @Override
    public void onClick(View view)
    {
        if(owner.composeMenu.isOpened())
        {
            owner.composeMenu.close(false);
            Intent intent = new Intent();
            intent.putExtra("messagethread.account.id", owner.account.getTypedId());
            ActivityLauncher.startActivityWithIntent(owner.getActivity(), MessageThreadActivity.class, intent);
            owner.activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        } else
        {
            owner.composeMenu.open(true);
        }
    }
}
