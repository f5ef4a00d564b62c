package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasarex.service.MessagingService;
import com.brasarex.service.PushService;

/**
 * Registered by MMApp for ACTION_SHUTDOWN: closes every push connection and stops the push
 * keep-alive before the device goes down.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MessagingService.stopPushers();
        PushService.stop(context);
    }
}
