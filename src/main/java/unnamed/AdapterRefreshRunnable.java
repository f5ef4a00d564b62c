/*
 * Clears the message adapter's selection when run; the fragment posts it on the main looper 100 ms
 * after a configuration change.
 */
package unnamed;

class AdapterRefreshRunnable implements Runnable {

    final MessageListFragment fragment;

    AdapterRefreshRunnable(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.adapter.getSelection().clearSelection();
    }

}
