package unnamed;

import android.content.Intent;
import android.util.Log;

/**
 * Implementation of {@link RemoteTask} that handles the actual call to {@link WakeLockTaskService#onHandleIntent(Intent)} and
 * takes care of releasing the associated wakelock.
 *
 */
class ServiceRemoteTask extends RemoteTask {

    private final int priority2;
    private final Intent intent;
    private final int startId;
    final WakeLockTaskService service2;

    /**
     *
     * @param taskService The service that maintains the state of this task. This is usually the service
     *                    that started this task wrapped in the Intent.
     * @param remoteTaskService The actual service that implements {@link WakeLockTaskService#onHandleIntent(Intent)}. This is usually
     *                          the same as {@code taskService}.
     * @param wakelockId The ID of the wakelock to be released after {@code onHandleIntent(Intent)} has been called. The wakelock ID is
     *                   usually stored in the {@code intent} as an extra.
     * @param priority The priority used to order this task in the executor queue.
     * @param remoteTaskPriority The thread priority set before calling {@code onHandleIntent(Intent)}.
     * @param startId The startId of the {@code intent} that has been used to start the {@code remoteTaskService}.
     * @param intent The Intent dispatched to {@code onHandleIntent(Intent)}.
     */
    ServiceRemoteTask(WakeLockTaskService taskService, WakeLockTaskService remoteTaskService, int wakelockId, int priority, int remoteTaskPriority,
        int startId, Intent intent) {
        // priority orders the executor queue, and remoteTaskPriority sets the thread. onStart
        // passes the same value for both.
        super(taskService, wakelockId, priority);
        this.service2 = remoteTaskService;
        this.priority2 = remoteTaskPriority;
        this.startId = startId;
        this.intent = intent;
    }

    /**
     * The priority is set on the pooled thread and not restored, so later tasks on that thread
     * start with it.
     */
    @Override
    public Object execute() {
        // run with the requested thread priority
        android.os.Process.setThreadPriority(priority2);
        if (AppConfig.debug) Log.d("Brasarex", "Running task for service: " + startId + " with priority: " + priority2);

        // Exceptions propagate to RemoteTask.call, which retries up to three attempts in all.
        service2.onHandleIntent(intent);
        return null;
    }

}
