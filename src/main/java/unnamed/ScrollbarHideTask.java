package unnamed;

import android.support.v7.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

class ScrollbarHideTask
        implements Runnable
{
    final FastScrollListener owner;
    private final RecyclerView recyclerView;

    ScrollbarHideTask(FastScrollListener fastscrolllistener, RecyclerView recyclerview)
    {
        owner = fastscrolllistener;
        recyclerView = recyclerview;
    }

    @Override
    public void run()
    {
        // Clearing the flag lets the next scroll schedule another hide. The scrollbar hides itself
        // after the same delay.
        owner.isScrollCallbackPending = false;
    }
}
