package unnamed;

import com.brasarex.MMApp;
import com.brasarex.service.MessagingService;

/**
 * Starts a message sync for every set-up account that has synced before and is not syncing now.
 * Accounts never synced get their first sync from the setup screens.
 */
public class SyncTask implements Runnable {
    private final MMApp app;

    public SyncTask(MMApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        for (Account2 account : app.getAccountList()) {
            long accountId = account.getTypedId();
            if (account.getSyncMarkerDate() >= 0 && !MessagingService.isAccountSyncing(accountId)) {
                MessagingService.startAccountSync(accountId, false);
            }
        }
    }
}
