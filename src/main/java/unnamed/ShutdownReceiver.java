package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasarex.MMApp;
import com.brasarex.service.PushService;

import java.util.Iterator;

/**
 * Registered by MMApp for ACTION_SHUTDOWN: closes every push connection and stops the push
 * keep-alive before the device goes down.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Iterator<PushConnection> iterator = MMApp.getSessionMap().values().iterator();
        while (iterator.hasNext()) {
            PushConnection connection = iterator.next();
            iterator.remove();
            connection.close();
        }
        PushService.stop(context);
    }
}
