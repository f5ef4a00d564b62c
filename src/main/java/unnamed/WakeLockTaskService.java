package unnamed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.util.Log;

import com.brasarex.MMApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * A {@code RemoteTaskService} is similar to {@code IntentService} in that it 
 * receives asynchronous requests wrapped in Intents and processes them in the 
 * {@link #onHandleIntent(Intent)} callback. Unlike {@code IntentService}, however,
 * a {@code RemoteTaskService} does not queue up requests but (using funny words) 
 * parallelizes them using multiple parallel threads. That is, each call to
 * {@link #onStart(Intent, int)} or {@link #onStartCommand(Intent, int, int)} results 
 * in a call to {@link #onHandleIntent(Intent)} running in its own 
 * {@link java.util.concurrent.ThreadPoolExecutor ThreadPoolExecutor}.
 *
 */
public abstract class WakeLockTaskService extends Service {

    /**
     * Static, so shared by every subclass. RemoteTask removes an entry when its task finishes.
     */
    static final ConcurrentHashMap<Integer, PowerManager.WakeLock> wakeLocks = new ConcurrentHashMap<Integer, WakeLock>();

    /**
     * Wakelock ids start at 1. After Integer.MAX_VALUE they wrap to negative values.
     */
    private static final AtomicInteger wakeLockCounter = new AtomicInteger(0);
    private volatile ExecutorService executor;
    private final String tag = getClass().getName();
    /**
     * Cancel marks keyed by wakelock id. Cleared when any instance is destroyed.
     */
    static final Map<Integer, Integer> cancelledTasks = new ConcurrentHashMap<Integer, Integer>();

    /**
     * FIFO of start ids. Each finished task stops the oldest recorded id, which need not be its
     * own.
     */
    static final LinkedBlockingQueue<Integer> pendingStarts = new LinkedBlockingQueue<Integer>();

    @Override
    public void onCreate() {
        if (AppConfig.debug) Log.i("Brasarex", "RemoteTaskService: " + tag + ".onCreate()");

        super.onCreate();
        this.executor = new RemoteTaskExecutor(this);
    }

    /**
     * Submits a task for the given Intent to the executor. The task calls {@link #onHandleIntent(Intent)} and
     * releases the wakelock stored in the Intent when it is done.
     *
     * @param intent The Intent received with {@link Context#startService(Intent)}, for example. The Intent should contain the
     *               wakelock id and the task priority extras.
     * @param startId The start id of the Intent.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // Without the extra, NORM_PRIORITY is used. The same value orders the queue and sets the
        // thread priority.
        int taskPriority = intent.getIntExtra("Brasarex.RemoteTaskService..priority", Thread.NORM_PRIORITY);

        // submit task
        executor.submit(new ServiceRemoteTask(this, this, intent.getIntExtra("Brasarex.RemoteTaskService..wakeLockId", -1),
                taskPriority, taskPriority, startId, intent));
    }

    /**
     *
     * Acquires a wakelock for the Intent if it doesn't carry one yet, records the start id and dispatches the Intent
     * to {@link #onStart(Intent, int)}. Intents without an action stop this service.
     *
     * @param intent The Intent received with {@link Context#startService(Intent)}, for example. The Intent should contain the
     *               wakelock id and the task priority extras.
     * @param flags
     * @param startId An ID that is later used with {@link #stopSelf(int)} to tell this service that the given Intent has
     *                been processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an empty action is stopped at once, and no wakelock is acquired for it.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            stopSelf(startId);
        } else {
            if (!intent.hasExtra("Brasarex.RemoteTaskService..wakeLockId")) {
                // in cases where the wakelock id is directly obtained from createIntent then it's been acquired already, otherwise do it now
                acquireWakeLock(intent);
            }
            //store pending starts in case we need to cancel
            pendingStarts.offer(startId);
            this.onStart(intent, startId);
        }

        // Not recreated with a null intent after the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Acquires a wakelock and stores its id in the intent as extra data.
     *
     * @param intent The intent to store the wakelock id in.
     */
    private synchronized static void acquireWakeLock(Intent intent) {
        int wakelockId = wakeLockCounter.incrementAndGet();

        PowerManager pm = (PowerManager) MMApp.instance.getSystemService(Context.POWER_SERVICE);
        WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Brasarex.RemoteTaskService." + wakelockId);
        // Not reference counted: one release frees it whatever the number of acquires.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        // A duplicate id can only occur after the counter wraps while an older id is still held.
        if (wakeLocks.put(wakelockId, wakeLock) != null) {
          // We got a wakelock that was already present? This may only be the case when the while
          // over ints has been exceeded and IntegerOverflow occurs.
          throw new IllegalArgumentException("Wakelock ID:" + wakelockId + " already exists.");
        }
        if (AppConfig.debug) Log.d("Brasarex", "Acquired wakelock: " + wakelockId);
        intent.putExtra("Brasarex.RemoteTaskService..wakeLockId", wakelockId);
    }

    /**
     * Creates an {@link Intent} that can be used with {@code startService(Intent)}. This method takes care of
     * acquiring the wakelock for the Intent.
     *
     * @param serviceClass The service class to be used for creating the Intent.
     * @param action The action to set for the Intent.
     * @param taskPriority The thread priority of the actual task to be executed. It is clamped to the range 0 to 19.
     * @return Returns a new Intent with all wakelock related extras added.
     */
    protected synchronized static Intent createIntent(Class<?> serviceClass, String action, int taskPriority) {
        Intent intent = new Intent(MMApp.instance, serviceClass);
        intent.setAction(action);

        // only used for calculating thread priority - convert
        if (taskPriority > 19) {
            taskPriority = 19;
        }
        if (taskPriority < 0) {
            taskPriority = 0;
        }

        intent.putExtra("Brasarex.RemoteTaskService..priority", taskPriority);
        acquireWakeLock(intent);

        return intent;
    }

    /**
     * {@code onHandleIntent()} is called to process the Intent and to tell this service that the Intent
     * has been handled. Every call to {@code onHandleIntent()} results in a call to {@link #stopSelf(int)}.
     * Thus every Intent received by (i.e. started with) this service, needs a {@link WakeLock wake lock} to
     * ensure that the RemoteTaskService isn't stopped while the Intent is dispatched to a separate thread to
     * be processed.
     *
     * @param intent The Intent to be processed. Contains the wakelock id that is used to retrieve the wake lock
     *               from {@link #wakeLocks}.
     */
    protected abstract void onHandleIntent(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (AppConfig.debug) {
            Log.i("Brasarex", "RemoteTaskService: " + tag + ".onDestroy()");
            Log.d("Brasarex", "Wakelock sequence: " + wakeLockCounter.get() + ", pending wakelocks: " + wakeLocks.size());
        }
        super.onDestroy();

        // shutdown() does not block. Queued tasks still run, but new submits are rejected.
        if (executor != null) {
            // Don't wait for pending tasks to finish.
            executor.shutdown();
        }

        if (cancelledTasks != null) {
          cancelledTasks.clear();
        }
    }

    /**
     * Marks a task as cancelled, keyed by the wakelock id of the task.
     */
    public static void cancelTask(Integer taskId) {
        // A mark set before the task runs makes it skip execute, though it still releases its
        // wakelock. A mark set after that stays until onDestroy.
        cancelledTasks.put(taskId, taskId);
    }

    /** Logs the current wakelock and pending start state. */
    public static void logState() {
        Log.d("Brasarex", "RTS: Active locks: " + wakeLocks.size() + ", sequence: " + wakeLockCounter.get() + ", pending starts: " + pendingStarts.size());
    }
}
