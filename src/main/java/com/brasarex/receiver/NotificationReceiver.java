/*
 * Handles broadcasts from notification actions: dropping a cancelled notification's record, or
 * marking one or several messages read, flagged, spam or archived. Each marking action reads
 * either a single message id or an id array from the intent, sets the flag through setFlag, for
 * spam and archive passes the ids on to MessagingService, and then cancels the account's
 * notifications. setFlag resolves messages through MessageDao to decide which ids to forward.
 */
package com.brasarex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.service.MessagingService;
import com.brasarex.service.NotificationService;

import java.util.Arrays;

import unnamed.AppConfig;
import unnamed.MailMessage;
import unnamed.MessageDao;
import unnamed.MessageFlag;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// cancel event
		if (ACTION_CANCEL_NOTIFICATION.equals(intent.getAction())) {
			// A missing account extra yields -1, which is passed to removeNotificationRecord
			// unchanged.
			long accountId = intent.getLongExtra(EXTRA_ACCOUNT, -1);
	    	
			if (AppConfig.debug)
				Log.d("Brasarex", "Notification cancelled for account: " + accountId);
			
	    	NotificationService.removeNotificationRecord(accountId);
	    
	    // mark message read event
		} else if (ACTION_MARK_MSG_READ.equals(intent.getAction())) {
			// If both extras are present, only the single-message extra is used and the array is
			// ignored.
			if (intent.hasExtra(EXTRA_MESSAGE)) 
				setFlag(MessageFlag.SEEN, intent.getLongExtra(EXTRA_MESSAGE, -1));
			else if (intent.hasExtra(EXTRA_MESSAGES))
				setFlag(MessageFlag.SEEN, intent.getLongArrayExtra(EXTRA_MESSAGES));
			
	    	// The account's notifications are cancelled even when neither message extra was sent,
	    	// so the action still clears the notification.
	    	NotificationService.cancelAccountNotifications(intent.getLongExtra(EXTRA_ACCOUNT, -1));
			
		// mark message flagged/unflagged event
		} else if (ACTION_MARK_MSG_FLAG.equals(intent.getAction())) {
			if (intent.hasExtra(EXTRA_MESSAGE)) 
				setFlag(MessageFlag.FLAGGED, intent.getLongExtra(EXTRA_MESSAGE, -1));
			else if (intent.hasExtra(EXTRA_MESSAGES))
				setFlag(MessageFlag.FLAGGED, intent.getLongArrayExtra(EXTRA_MESSAGES));
				
	    	NotificationService.cancelAccountNotifications(intent.getLongExtra(EXTRA_ACCOUNT, -1));
	    	
		// mark message spam event
		} else if (ACTION_MARK_MSG_SPAM.equals(intent.getAction())) {
			
			if (intent.hasExtra(EXTRA_MESSAGE)) {
				// A message reported as spam is also marked seen before being handed to
				// markMessagesAsSpam.
				setFlag(MessageFlag.SEEN, intent.getLongExtra(EXTRA_MESSAGE, -1));
				MessagingService.markMessagesAsSpam(new long[] { intent.getLongExtra(EXTRA_MESSAGE, -1) });
					
			} else if (intent.hasExtra(EXTRA_MESSAGES)) {
				setFlag(MessageFlag.SEEN, intent.getLongArrayExtra(EXTRA_MESSAGES));
				MessagingService.markMessagesAsSpam(intent.getLongArrayExtra(EXTRA_MESSAGES));
			}
					
	    	NotificationService.cancelAccountNotifications(intent.getLongExtra(EXTRA_ACCOUNT, -1));
	    
		// mark message archive event
		} else if (ACTION_MARK_MSG_ARCHIVE.equals(intent.getAction())) {

			if (intent.hasExtra(EXTRA_MESSAGE)) {
				// The message is marked seen before it is archived; the array branch keeps the
				// same order.
				setFlag(MessageFlag.SEEN, intent.getLongExtra(EXTRA_MESSAGE, -1));
				MessagingService.archiveMessages(new long[] { intent.getLongExtra(EXTRA_MESSAGE, -1) });
							
			} else if (intent.hasExtra(EXTRA_MESSAGES)) {
				setFlag(MessageFlag.SEEN, intent.getLongArrayExtra(EXTRA_MESSAGES));
				MessagingService.archiveMessages(intent.getLongArrayExtra(EXTRA_MESSAGES));
			}
		    	
	    	NotificationService.cancelAccountNotifications(intent.getLongExtra(EXTRA_ACCOUNT, -1));	    	
	    }
	}

	/**
	 * The service toggles flags, so only the messages that lack the flag are passed: a message read or flagged
	 * elsewhere keeps it.
	 */
	private static void setFlag(MessageFlag flag, long... messageIds) {
		MessageDao messageDao = MMApp.instance.getService(MessageDao.class);
		// The array is sized for the case where every id qualifies, and count tracks how many
		// slots are filled. Example: ids {5, 7, 9} where 7 is already seen gives ids [5, 9, 0]
		// with count 2, trimmed to {5, 9}.
		long[] ids = new long[messageIds.length];
		int count = 0;
		for (long id : messageIds) {
			MailMessage message = messageDao.findById(id);
			// An id with no stored message (findById returned null) is skipped rather than
			// toggled.
			if (message != null && !message.isSet(flag)) ids[count++] = id;
		}
		// No service call is made for empty input or when every message already has the flag.
		if (count > 0) MessagingService.toggleMessagesFlag(flag, Arrays.copyOf(ids, count));
	}
	
    public static final String ACTION_CANCEL_NOTIFICATION = "com.appsropos.brasarex.NotificationReceiver.ACTION_CANCEL_NOTIFICATION";
    public static final String ACTION_MARK_MSG_READ       = "com.appsropos.brasarex.NotificationReceiver.ACTION_MARK_MSG_READ";
    public static final String ACTION_MARK_MSG_FLAG       = "com.appsropos.brasarex.NotificationReceiver.ACTION_MARK_MSG_FLAG";
    public static final String ACTION_MARK_MSG_SPAM       = "com.appsropos.brasarex.NotificationReceiver.ACTION_MARK_MSG_SPAM";
    public static final String ACTION_MARK_MSG_ARCHIVE    = "com.appsropos.brasarex.NotificationReceiver.ACTION_MARK_MSG_ARCHIVE";

    /**
     * Extras carry the account id as a long; EXTRA_MESSAGE holds one long id and EXTRA_MESSAGES a
     * long array.
     */
    public static final String EXTRA_ACCOUNT    = "com.appsropos.brasarex.NotificationReceiver.account.id";
    public static final String EXTRA_MESSAGE    = "com.appsropos.brasarex.NotificationReceiver.message.id";
    public static final String EXTRA_MESSAGES   = "com.appsropos.brasarex.NotificationReceiver.message.ids";
}
