package unnamed;

import com.brasarex.MMApp;

import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor that orders queued tasks by RemoteTask priority.
 */
class RemoteTaskExecutor extends ThreadPoolExecutor {

    final WakeLockTaskService service2;

    /**
     * Creates a new instance of {@code RemoteTaskExecutor} with a {@link PriorityBlockingQueue} as the
     * work queue. The size of the queue will grow automatically if necessary. Therefore this executor
     * might impose more pressure on memory than other executors.
     *
     * @param service The service that creates the {@code RemoteTaskExecutor}. It is handed to the
     *                {@link TaskThreadFactory} and the {@link PriorityTaskComparator}.
     */
    public RemoteTaskExecutor(WakeLockTaskService service) {
        // The queue is unbounded, so ThreadPoolExecutor never adds threads beyond the core size.
        // The 1 second keep-alive applies only to threads above core.
        super(MMApp.instance.getCorePoolSize(), MMApp.instance.getMaxPoolSize(), 1, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(MMApp.instance.getCorePoolSize(), new PriorityTaskComparator(service)),
            new TaskThreadFactory(service));

        this.service2 = service;
    }

    /**
     * Wraps the callable in a {@link PriorityFutureTask} thus providing comparison of concurrent tasks using the
     * given {@link RemoteTask task's} priority.
     *
     * @param callable The callable to be executed.
     * @return Returns an instance of {@code PriorityFutureTask} which encapsulates the given callable and provides
     *         an {@link PriorityFutureTask#getPriority()} call to return the priority of the task.
     */
    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // Every submitted Callable must be a RemoteTask; any other Callable throws
        // ClassCastException here.
        return new PriorityFutureTask<T>(this, (RemoteTask) callable, ((RemoteTask) callable).getPriority());
    }
}
