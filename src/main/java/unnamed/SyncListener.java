/*
 * Callbacks through which a push connection works with its account. It reports messages that
 * arrived, changed flags or were removed, per folder. It reads and records each folder's push
 * state, reports push errors, and asks for a timed sleep that ends through an AsyncResult.
 */
package unnamed;

import android.content.Context;

import java.util.List;

/**
 * Receives the events of a PushConnection for one account.
 */
public interface SyncListener {

    Context getContext();

    void syncFolder(RemoteFolder folder);

    void onMessagesArrived(RemoteFolder folder, List<RemoteMessage> messages);

    void onFlagsChanged(RemoteFolder folder, List<RemoteMessage> messages);

    void onMessagesRemoved(RemoteFolder folder, List<RemoteMessage> messages);

    String getPushState(String folderName);

    void onPushError(String message, Exception e);

    void setPushActive(String folderName, boolean active);

    void scheduleSleep(AsyncResult callback, long timeToSleep);
}
