/*
 * Calls the fragment's compose-shadow update on every scroll step, whatever the direction or
 * distance, so the shadow follows whether the last item is fully visible.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

class MessageListScrollListener extends RecyclerView.OnScrollListener {

    final MessageListFragment fragment;

    MessageListScrollListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        fragment.updateComposeBackground();
    }

}
