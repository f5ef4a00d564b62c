package unnamed;

import java.util.concurrent.FutureTask;

/**
 * A {@link FutureTask} with an associated thread priority that can be queried with
 * {@link PriorityFutureTask#getPriority()}.
 *
 */
class PriorityFutureTask<V> extends FutureTask<V> {

    private int              priority;
    final RemoteTaskExecutor executor;

    /**
     * Creates a {@link FutureTask} that will, upon running, execute the given {@link RemoteTask}
     * with the given priority.
     *
     * @param callable The callable to execute.
     * @param priority The thread priority that should be used to execute the callable.
     */
    public PriorityFutureTask(RemoteTaskExecutor executor, RemoteTask callable, int priority) {
        // The priority is fixed at construction. The queue's ordering relies on it not changing
        // while the task is queued.
        super(callable);
        this.executor = executor;
        this.priority = priority;
    }

    /**
     * Retrieves the thread priority associated with this task.
     *
     * @return The thread priority that should be used to run this task.
     *
     */
    final int getPriority() {
        return priority;
    }

}
