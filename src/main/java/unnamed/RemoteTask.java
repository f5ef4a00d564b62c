package unnamed;

import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Implementation of a service task that can be executed on a {@link java.util.concurrent.ThreadPoolExecutor} provided by a
 * {@link WakeLockTaskService}. Instances of this class are used to maintain the actual task pertaining
 * to the intent that started the service.
 * <p/>
 * The task implemented by an instance of this class is provided by {@link #execute()}. Additionally
 * a priority is associated with a concrete instance of this class, which the {@link RemoteTaskExecutor}
 * uses to order queued tasks.
 *
 */
public abstract class RemoteTask<V> implements Callable<V> {

    final WakeLockTaskService service;
    private int priority;
    /**
     * The wakelock id, also used as the cancel key.
     */
    private int taskId;

    /**
     * Creates a new instance of {@code RemoteTask}.
     *
     * @param taskService The service that created the task. Its {@code stopSelf(int)} is called when the
     *                    task is finished.
     * @param wakelockId The ID associated with the wakelock acquired for the task. The wakelock is
     *                   released ({@link PowerManager.WakeLock#release()}) by the task when the task is finished.
     * @param taskPriority The priority associated with the task. @see #getPriority()
     */
    public RemoteTask(WakeLockTaskService taskService, int wakelockId, int taskPriority) {
        this.service = taskService;
        this.priority = taskPriority;
        this.taskId = wakelockId;
    }

    int getPriority() {
        return priority;
    }

    public abstract V execute();

    @Override
    public final V call() {
        try {
            // remove consumes the cancel mark, so it stops only one run of this id.
            Integer cancelledTask = WakeLockTaskService.cancelledTasks.remove(taskId);
            if (cancelledTask != null) {
                if (AppConfig.debug) Log.d("Brasarex", "Cancelling task: " + cancelledTask);

                // Returning here still runs the finally block, so the wakelock and start id are
                // released.
                return null;
            }

            int retryCount = 0;
            //loop for 3 tries, or until we return an object.
            while (retryCount++ < 3) {
                try {
                    return execute();
                } catch (Exception e) {
                    Log.e("Brasarex", "Exception executing remote task, retrying: " + retryCount, e);
                }
            }
            if (AppConfig.debug) Log.d("Brasarex", "Giving up executing remote task after " + retryCount + " retries.");
        } finally {
            // ignore exceptions when releasing the wakelock
            try {
                // Removing before releasing means an id is released at most once.
                WakeLock wakeLock = WakeLockTaskService.wakeLocks.remove(taskId);
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        try {
                            wakeLock.release();
                            if (AppConfig.debug) Log.d("Brasarex", "Released wakelock: " + taskId);
                        } catch (Exception e) {
                            // ignore me...
                        }
                    }
                }
            } catch(Exception e) {
                Log.e("Brasarex", "Exception when releasing wakelock: " + taskId, e);
            }

            // Runs for every completed, failed or cancelled task, so each recorded start gets one
            // stopSelf. stopSelf(int) stops the service only when the id is the most recent start.
            Integer startId = WakeLockTaskService.pendingStarts.poll();
            if (startId != null) {
                if (AppConfig.debug) Log.d("Brasarex", "stopSelf: " + startId);
                service.stopSelf(startId);
            } else {
                Log.w("Brasarex.RemoteTaskService.", "Null start id when stopping service.");
            }
        }

        return null;
    }
}
