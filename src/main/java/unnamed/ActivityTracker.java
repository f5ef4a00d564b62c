/*
 * Listens to the lifecycle of every activity in the app and keeps two shared values on MMApp
 * current: a count of activities between resume and pause, and the id of the contact whose
 * MessagesActivity is started. Both are statics on MMApp, so any code can read them to tell
 * whether the app is in the foreground and which conversation is open.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.activity.MessagesActivity;

//This will check if an activity has come into the foreground
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    final MMApp app;

    private ActivityTracker(MMApp app) {
        this.app = app;
    }

    public ActivityTracker(MMApp app, ActivityTracker other) {
        this(app);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {


        // The open contact id is the contact's while a MessagesActivity is started. Stopping
        // one resets it to 0.
        if (activity instanceof MessagesActivity) {
            MessagesActivity ma = (MessagesActivity) activity;
            MMApp.setOpenContactId(ma.getContact().getTypedId().longValue());
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("Brasarex", "Resuming activity: " + activity.getLocalClassName());
        // Each resume adds one and each pause takes one away, so the count is 0 when no activity
        // is in the foreground. The read and the write are separate calls, and lifecycle callbacks
        // run on the main thread.
        MMApp.setActiveCount(MMApp.getActiveCount() + 1);

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("Brasarex", "Pausing activity: " + activity.getLocalClassName());
        // Undoes the increment made when this activity was resumed.
        MMApp.setActiveCount(MMApp.getActiveCount() - 1);

    }

    @Override
    public void onActivityStopped(Activity activity) {

        if (activity instanceof MessagesActivity) {
            MMApp.setOpenContactId(0L);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
