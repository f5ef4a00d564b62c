/*
 * Lets a push thread sleep until a wall-clock alarm. schedule registers the thread's AsyncResult
 * under a fresh id, arms an AlarmManager alarm that starts this service with that id, and arms a
 * Timer fallback. Whichever fires first calls wake, which removes the entry. The result is
 * therefore completed once, and the later call finds nothing.
 */
package com.brasarex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AsyncResult;

/**
 * Wakes a sleeping push thread: schedule sets a wake-up alarm that delivers to this service, which
 * completes the thread's AsyncResult. A timer completes it anyway when the alarm is maxDelay late.
 */
public class SleepService extends Service {
    private static final ConcurrentHashMap<Integer, AsyncResult> sleepers = new ConcurrentHashMap<>();
    private static final AtomicInteger sequence = new AtomicInteger();
    private static final Timer timer = new Timer("SleepService", true);

    public static void schedule(Context context, long sleepTime, AsyncResult callback, long maxDelay) {
        final int id = sequence.incrementAndGet();
        sleepers.put(id, callback);
        Intent intent = new Intent(context, SleepService.class).putExtra("id", id);
        // The id is also the request code, so each pending alarm has its own PendingIntent and
        // does not replace another's.
        PendingIntent pending = PendingIntent.getService(context, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sleepTime, pending);
        // This is the fallback: with sleepTime 60000 and maxDelay 5000, the result is completed
        // after 65 s even if the alarm never arrives.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                wake(id);
            }
        }, sleepTime + maxDelay);
    }

    private static void wake(int id) {
        AsyncResult sleeper = sleepers.remove(id);
        if (sleeper != null) {
            sleeper.complete();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            wake(intent.getIntExtra("id", -1));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
