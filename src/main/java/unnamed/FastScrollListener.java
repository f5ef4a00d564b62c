/*
 * On every scroll, enables the owner's swipe container only while the item at position 0 is fully
 * visible, and shows the fast-scroll scrollbar. It keeps at most one ScrollbarHideTask queued,
 * posted 1500 ms later; that task clears isScrollCallbackPending so the next scroll can post
 * another.
 */
package unnamed;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

class FastScrollListener
        extends RecyclerView.OnScrollListener
{
    final ContactListFragment owner;
    /**
     * Stops a second delayed task from being posted while one is still queued.
     */
    boolean isScrollCallbackPending;

    FastScrollListener(ContactListFragment contactlistfragment)
    {
        owner = contactlistfragment;
        isScrollCallbackPending = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerview, int i, int j)
    {
        boolean flag;
        if(owner.layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
            flag = true;
        else
            flag = false;
        owner.activity.getSwipeContainer().setEnabled(flag);
        ((FastScrollRecyclerView)recyclerview).showScrollbar();
        if(!isScrollCallbackPending)
        {
            isScrollCallbackPending = true;
            (new Handler()).postDelayed(new ScrollbarHideTask(this, recyclerview), 1500L);
        }
    }
}
