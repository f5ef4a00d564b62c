package com.brasarex.receiver;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.service.MessagingService;

import unnamed.Account2;
import unnamed.AppConfig;

/**
 * Alarm receiver triggered by {@link AlarmManager} to schedule a new pushers refresh or specific poll
 */
public class SyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	
    	// run pending syncs and refresh pushers
        if (SCHEDULE_SYNC_ACTION.equals(action)) {
            if (AppConfig.debug) 
            	Log.d("Brasarex", "Received sync alarm, refreshing pushers...");
            MessagingService.runPendingSyncs();
            MessagingService.refreshPushers();
            
    	// refresh specific account poll interval
        }  else if (SCHEDULE_POLL_ACTION.equals(action)) {
            long accountId = intent.getLongExtra(ALARM_ACCOUNT, -1);
            if (AppConfig.debug) 
            	Log.d("Brasarex", "Received poll alarm for account: " + accountId);
            // A missing extra gives -1, and zero or negative ids are never polled.
            if (accountId > 0)
            	MessagingService.refreshPoll(accountId);
        }
    }

    /**
     * Schedule a pushers or poll refresh at specific time
     */
    @TargetApi(Build.VERSION_CODES.KITKAT) public static boolean scheduleSync(long when, long accountId) {
        // `when` is wall-clock time in milliseconds, as RTC_WAKEUP expects. An accountId above
        // zero schedules that account's poll; any other value schedules the single shared sync
        // alarm.
        if (AppConfig.debug)
        	Log.d("Brasarex", "Scheduing sync alarm at time: " + when + " for account: " + accountId);

        Intent alarmReceiver = new Intent(MMApp.instance, SyncAlarmReceiver.class);

        // specific account
        if (accountId > 0) {
            alarmReceiver.setAction(SCHEDULE_POLL_ACTION);
            alarmReceiver.putExtra(ALARM_ACCOUNT, accountId);
            // PendingIntent matching ignores extras but compares data, so this URI keeps each
            // account's alarm separate. For example, ".../SCHEDULE_POLL_ACTION/7" and ".../3" do
            // not replace each other, while two calls for account 7 match.
            alarmReceiver.setData(Uri.parse("action://" + SCHEDULE_POLL_ACTION + "/" + accountId));

            // leave old action in place
            PendingIntent old = PendingIntent.getBroadcast(MMApp.instance.getApplicationContext(), 0, alarmReceiver, ALARM_FLAGS | PendingIntent.FLAG_NO_CREATE);
            // An existing poll alarm keeps its original time, so a new `when` for the same account
            // is ignored until that alarm is gone.
            if (old != null) {
                Log.d("Brasarex", "Poll alarm for account: " + accountId + " already exists, skipping.");
                return false;
            }

        // all push accounts
        } else
            alarmReceiver.setAction(SCHEDULE_SYNC_ACTION);

        // create pending intent
        PendingIntent alarmIntent = PendingIntent.getBroadcast(MMApp.instance.getApplicationContext(), 0, alarmReceiver, ALARM_FLAGS);

        // From KitKat on, set() may be delayed and batched, so exact delivery needs setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	setExactAlarm(MMApp.instance, AlarmManager.RTC_WAKEUP, when, alarmIntent);
        } else {
            AlarmManager alarm = (AlarmManager)MMApp.instance.getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.RTC_WAKEUP, when, alarmIntent);
        }
        // For the sync action the same PendingIntent is reused, so each call moves the one sync
        // alarm to the new time.
        return true;
    }

    /**
     * Cancel all poll alarms
     */
    public static void cancelPollAlarms() {
        if (AppConfig.debug)
        	Log.d("Brasarex", "Cancelling poll alarms");

        // get alarm manager
        AlarmManager alarm = (AlarmManager)MMApp.instance.getSystemService(Context.ALARM_SERVICE);
        
        // cancel only for pull enabled accounts
        for (Account2 account : MMApp.instance.getAccountList()) {
            // Push-enabled accounts are skipped. The data URI has to match the one built in
            // scheduleSync exactly, or no alarm is found to cancel.
            if (!account.isPushEnabled()) {
                Intent alarmReceiver = new Intent(MMApp.instance, SyncAlarmReceiver.class);
                alarmReceiver.setAction(SCHEDULE_POLL_ACTION);
                alarmReceiver.setData(Uri.parse("action://" + SCHEDULE_POLL_ACTION + "/" + account.getTypedId()));
                // FLAG_NO_CREATE returns null when nothing is registered, so no PendingIntent is
                // created just to be cancelled.
                PendingIntent oldAlarmIntent = PendingIntent.getBroadcast(MMApp.instance.getApplicationContext(), 0, alarmReceiver, ALARM_FLAGS | PendingIntent.FLAG_NO_CREATE);

                // cancel alarm if exists
                if (oldAlarmIntent != null) {
                    alarm.cancel(oldAlarmIntent);
                    oldAlarmIntent.cancel();
                }
            }
        }
   }

    /**
     * Marshmallow or later? For Doze mode exact alarm workaround
     * 
     * @return true if it is
     */
    private static boolean isMarshmallowOrLater() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Is ignoring battery optimizations?
     * 
     * @param context
     * @return true if it is
     */
    @TargetApi(Build.VERSION_CODES.M) private static boolean isIgnoringBatteryOptimizations2(Context context) {
    	PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    	return pm.isIgnoringBatteryOptimizations(context.getPackageName());
	}
    
    /**
     * Set EXACT alarm, exact and allow while idle if possible, otherwise just exact
     * 
     * @param context
     * @param type {@link AlarmManager#setExact(int, long, PendingIntent)}
     * @param when {@link AlarmManager#setExact(int, long, PendingIntent)}
     * @param intent {@link AlarmManager#setExact(int, long, PendingIntent)}
     */
    @TargetApi(Build.VERSION_CODES.M) private static void setExactAlarm(Context context, int type, long when, PendingIntent intent) {
        AlarmManager myAm = (AlarmManager)MMApp.instance.getSystemService(Context.ALARM_SERVICE);

        // exact and allow while idle
    	if (isMarshmallowOrLater() && isIgnoringBatteryOptimizations2(context)) {
    		myAm.setExactAndAllowWhileIdle(type, when, intent);
    		
    	// just exact
    	} else {
        	myAm.setExact(type, when, intent);
    	}
    }

    // One-shot: a PendingIntent is gone once its alarm fired, so the next poll alarm can be set.
    private static final int ALARM_FLAGS = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
    public static final String SCHEDULE_SYNC_ACTION = "com.appsropos.brasarex.receiver.SCHEDULE_SYNC_ACTION";
    public static final String SCHEDULE_POLL_ACTION = "com.appsropos.brasarex.receiver.SCHEDULE_POLL_ACTION";
    public static final String ALARM_ACCOUNT        = "com.appsropos.brasarex.service.SyncAlarmReceiver.accountId";
}
