package unnamed;

import com.brasarex.MMApp;
import com.brasarex.service.MessagingService;

/**
 * Runs on a worker thread at app start: replays the offline work left pending, then starts the
 * pushers again (which also schedules the poll alarms of accounts without push and the pusher
 * refresh alarm), since the push connections died with the previous process.
 */
public class StartupTask implements Runnable {

    public StartupTask(MMApp app) {
    }

    @Override
    public void run() {
        MessagingService.runPendingSyncs();
        MessagingService.restartPushers();
    }
}
