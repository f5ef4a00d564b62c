/*
 * Makes the pool's threads, numbered "Worker #1", "Worker #2" and so on from one shared counter.
 * Each thread lowers its own priority to background before it runs its task.
 */
package unnamed;

import android.os.Process;

import com.brasarex.MMApp;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of the app's shared pool and runs them at background priority.
 */
public class WorkerThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    public WorkerThreadFactory(MMApp app) {
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // This is set inside the new thread because Process.setThreadPriority applies to
                // the thread that calls it.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        }, "Worker #" + count.incrementAndGet());
    }
}
