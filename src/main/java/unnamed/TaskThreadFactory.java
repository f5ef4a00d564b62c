package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadFactory} that creates numbered server task threads.
 *
 */
class TaskThreadFactory implements ThreadFactory {

    private final WakeLockTaskService service;
    private final AtomicInteger        threadCount;

    /**
     * Creates a new instance of {@code TaskThreadFactory}.
     *
     * @param service The service that creates this instance.
     */
    TaskThreadFactory(WakeLockTaskService service) {
        this.service = service;
        threadCount = new AtomicInteger(1);
    }

    @Override
    public Thread newThread(Runnable r) {
        // Names are numbered from 1 per factory, that is per executor.
        return new Thread(r, "BrasarexServerTask #" + threadCount.getAndIncrement());
    }

}
