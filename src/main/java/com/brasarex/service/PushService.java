/*
 * Runs as a started service that holds a foreground notification while MMApp has open sessions.
 * Every start re-checks the session map, so callers may call start after each session change.
 */
package com.brasarex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.brasarex.MMApp;
import com.brasarex.R;

/**
 * Keeps the process alive in the foreground while push connections are open, so the IDLE
 * threads are not killed with a cached process.
 */
public class PushService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, PushService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, PushService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no sessions the service ends itself at once and shows no notification.
        if (MMApp.getSessionMap().isEmpty()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        startForeground(Integer.MAX_VALUE, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build());
        // Sticky, so the system recreates the service after a kill, and that restart runs this
        // same session check.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
