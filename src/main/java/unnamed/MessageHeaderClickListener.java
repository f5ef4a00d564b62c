/*
 * A tap on the avatar runs the holder's long-click listener, so it toggles selection just as a
 * long press does.
 */
package unnamed;

import android.view.View;

class MessageHeaderClickListener implements View.OnClickListener
{

    final MessageViewHolder holder;

    MessageHeaderClickListener(MessageViewHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public void onClick(View view)
    {
        holder.longClickListener.onLongClick(view);
    }
}
