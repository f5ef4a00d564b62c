/*
 * A click asks the adapter's MessageActions to refresh, which loads more messages.
 */
package unnamed;

import android.view.View;

class LoadMoreClickListener implements View.OnClickListener
{
    final LoadMoreHolder holder;

    LoadMoreClickListener(LoadMoreHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public void onClick(View view)
    {
        holder.adapter.actions.onRefresh();
    }
}
