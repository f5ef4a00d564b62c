/*
 * Wraps one call to the message detail fragment's refreshViews, so the refresh can be passed
 * around as a Runnable.
 */
package unnamed;

class RefreshRunnable2 implements Runnable {
    final MessageDetailFragment fragment;

    RefreshRunnable2(MessageDetailFragment messageDetailFragment) {
        this.fragment = messageDetailFragment;
    }
    @Override
    public void run() {
        fragment.refreshViews();
    }
}
