package unnamed;

import com.brasarex.MMApp;

/**
 * Posted to the main thread 5 s after app start: hands the start-up account syncs to the executor.
 */
public class DelayedStartupTask implements Runnable {
    private final MMApp app;

    public DelayedStartupTask(MMApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        MMApp.submitSyncTaskFor(app);
    }
}
