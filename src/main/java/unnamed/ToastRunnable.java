/*
 * Shows a long toast for a string resource; AccountSetupEmailFragment.showToast posts it to the UI
 * thread.
 */
package unnamed;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final AccountSetupEmailFragment fragment;
    private final int messageId;

    ToastRunnable(AccountSetupEmailFragment accountSetupEmailFragment, int messageId) {
        fragment = accountSetupEmailFragment;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        Toast.makeText(fragment.getActivity(), messageId, Toast.LENGTH_LONG).show();
    }
}
