/*
 * Runs on the service's worker looper and handles one intent per message. It decrements the queued
 * count, runs onHandleIntent, releases one wake lock count in finally even if the work throws,
 * then calls stopSelf with the message's start id.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The handler that runs on a separate thread and executes the
 * {@link WakefulIntentService#onHandleIntent(android.content.Intent)} method
 */
final class ServiceHandler extends Handler {

    final WakefulIntentService service;

    public ServiceHandler(WakefulIntentService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // The decrement comes first, so onDestroy no longer counts this message as queued and will
        // not release its lock count a second time.
        this.service.queuedIntents.decrementAndGet();
        try {
            this.service.onHandleIntent((Intent) msg.obj);
        } finally {
            this.service.releaseWakeLock();
        }
        // stopSelf with a start id stops the service only if no newer start has arrived since.
        this.service.stopSelf(msg.arg1);
    }
}
