/*
 * Shows a short toast saying the network is unavailable, wrapped as a Runnable for the account
 * setup screen.
 */
package unnamed;

import android.widget.Toast;

import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;

public class NetworkUnavailableToast implements Runnable {
    final AccountSetupActivity activity;

    public NetworkUnavailableToast(AccountSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Toasts need a thread with a Looper, normally the main thread, so this should run there.
        final Toast toast = Toast.makeText(activity
                , activity.getString(R.string.error_network_unavailable)
                , Toast.LENGTH_SHORT
        );
        toast.show();
    }
}
