package unnamed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Intent service that holds a shared partial wakelock while the wakeful work runs.
 * <p/>
 * Create a subclass of this service, and override {@link #onHandleIntent(android.content.Intent)}
 */
public abstract class WakefulIntentService extends Service {

    /** Active lock count reported by {@link #logActiveLocks()} */
    private static final AtomicInteger activeLockCount = new AtomicInteger(0);

    /** Shared wake lock, created on first use */
    private static volatile PowerManager.WakeLock sharedWakeLock;

    /**
     * Set in onCreate before any start command arrives, and quit in onDestroy.
     */
    private volatile Looper looper;

    private volatile ServiceHandler handler;

    /** Intents posted to the handler that it has not taken up yet; each holds one wake lock count. */
    final AtomicInteger queuedIntents = new AtomicInteger(0);

    /** The redeliver flag passed to start mode. */
    private boolean redeliver;

    /** Tag for logging, set in constructor */
    private String tag;

    /**
     * Tag for the one wake lock that all subclasses share.
     */
    private static final String WAKE_LOCK_KEY = "com.appsropos.brasarex.service.WakefulIntentService";

    /**
     * Redelivery is on by default, so a killed service gets its pending intent back.
     */
    public WakefulIntentService(String tag) {
        this.tag = tag;
        this.setRedelivery(true);
    }

    /**
     * Sets intent redelivery preferences. Usually called from the constructor with your preferred semantics.
     *
     * @param enabled If enabled is true,
     * {@link android.app.Service#START_REDELIVER_INTENT} is returned from
     * {@link #onStartCommand(android.content.Intent, int, int)}. This makes the system recreate the
     * service after it has been killed.<br>
     * If enabled is false, {@link android.app.Service#START_NOT_STICKY} is returned.
     */
    public final void setRedelivery(boolean enabled) {
        this.redeliver = enabled;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Each service instance has its own worker thread, and intents run on it one at a time.
        HandlerThread thread = new HandlerThread("WakefulIntentService[" + this.tag + "]");
        thread.start();

        this.looper = thread.getLooper();
        this.handler = new ServiceHandler(this, this.looper);
    }

    /**
     * Posts the intent to the handler thread, using its "what" extra as the message code.
     * <p/>
     * Intents without a valid "what" extra release the wake lock and stop the service instead.
     */
    @Override
    public final void onStart(Intent intent, int startId) {

    	// An intent without this extra gets -1 and takes the stop path below.
    	int what = intent.getIntExtra("com.appsropos.brasarex.service.WakefulIntentService.what", -1);

    	// A negative code posts no message, so the lock taken in onStartCommand has to be released
    	// here.
    	if (what < 0) {
    		Log.d(this.tag, "Invalid what: " + what);
    		this.releaseWakeLock();
    		this.stopSelf(startId);
    	} else {
    		Message msg = this.handler.obtainMessage();
    		// startId travels in arg1 so the handler stops only this start request.
    		msg.arg1 = startId;
    		msg.obj = intent;
    		msg.what = what;

    		Log.d(this.tag, "Posting intent: " + what);
    		queuedIntents.incrementAndGet();
    		this.handler.sendMessage(msg);
    	}
    }

    /**
     * Takes the wake lock, manages the handler and calls {@link #onStart(android.content.Intent, int)}.
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock wl = getWakeLock(this.getApplicationContext());

        // The lock is reference-counted, and the handler releases one count per intent.
        // startWakefulService has already added a count, so acquire here only when nothing holds
        // the lock or when this is a redelivery.
        // Check and acquire are one step against the handler threads' releases.
        synchronized (wl) {
            if (!wl.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
                wl.acquire();
            }
        }

        // Post the intent to the handler thread
        onStart(intent, startId);

        // With START_NOT_STICKY, a killed service is not restarted for this intent.
        return this.redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    /**
     * Quits the handler thread's looper.
     */
    @Override
    public final void onDestroy() {
        // Quitting the looper ends the worker thread and drops any messages still queued, so the
        // wake lock count that each of them holds is released here.
        looper.quit();
        for (int i = queuedIntents.getAndSet(0); i > 0; i--) {
            releaseWakeLock();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported. Only started intents are handled.
        return null;
    }

    /**
     * Returns the shared partial wake lock, creating it on first use.
     *
     * @param context The current context
     * @return the wake lock
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        // synchronized so that concurrent first callers all get the same lock object.
        if (sharedWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            sharedWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_KEY);
            // Each acquire needs its own release before the CPU may sleep.
            sharedWakeLock.setReferenceCounted(true);
        }

        return sharedWakeLock;
    }

    /**
     * Does the wakeful work.
     * <p/>
     * Override this method so that it does the work that needs to be done while the wake lock is held.
     *
     * @param intent The intent for the service
     */
    protected abstract void onHandleIntent(Intent intent);

    /**
     * Starts the given wakeful service by:
     * <ul>
     * <li>Acquiring a partial wake lock</li>
     * <li>Then calling {@link android.content.Context#startService(android.content.Intent)}</li>
     * </ul>
     *
     * @param context The Context
     * @param intent The service Intent
     */
    protected static void startWakefulService(Context context, Intent intent) {
        // The lock is taken before startService, so the device stays awake until the service picks
        // up the intent.
        PowerManager.WakeLock wl = getWakeLock(context.getApplicationContext());
        synchronized (wl) {
            wl.acquire();
        }
        context.startService(intent);
    }

    void releaseWakeLock() {
        // Releases one count only if the lock is held. Any exception from release is logged, not
        // thrown.
        final PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
        synchronized (lock) {
            if (lock.isHeld()) {
                try {
                    lock.release();
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "Exception when releasing wakelock", ex);
                }
            }
        }
    }

    public static void logActiveLocks() {
        Log.d("Brasarex", "WIS: Active locks: " + activeLockCount.get());
    }
}
