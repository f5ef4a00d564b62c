package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brasarex.R;

/**
 * View Holder for the subject labels in the message list
 */
class SubjectViewHolder extends RecyclerView.ViewHolder
{
    TextView subject;
    
    public SubjectViewHolder(View view)
    {
        super(view);
        subject = (TextView) view.findViewById(R.id.subject);
        // The condensed typeface is a static field on MessagesAdapter, shared by every subject
        // holder.
        subject.setTypeface(MessagesAdapter.fontCondensedRegular);
    }
}
