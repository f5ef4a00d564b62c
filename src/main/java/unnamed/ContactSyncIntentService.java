package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.service.ContactsService;

/**
 * <p>Base class for a {@link WakefulIntentService} service used to keep contact information
 * in sync with message, thread, account and attachment events.</p>
 */
public abstract class ContactSyncIntentService extends WakefulIntentService {

	/**
	 * Every subclass runs under this one worker name. Each queue method below sends an integer
	 * event type under the "what" extra, and onHandleIntent switches on that type.
	 */
	public ContactSyncIntentService() {
		super("Brasarex.ContactsService");
	}
	
	/**
	 * Queues event type 10 without a contact id extra. onHandleIntent therefore runs onFullSync and
	 * then onContactChanged with the default -1.
	 */
	public static void syncAddressBook() {
		//get the application instance as context
		Context ctx = MMApp.instance;
		Intent intent = new Intent(ctx, ContactsService.class);
		// full sync event, also reports a contact change
		intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 10);
        ContactsService.startWakefulService(ctx, intent);
	}
	
	public static void queueSavedMessage(long messageId) {
        queueMessageIntent(1, messageId);
	}
	
	public static void queueUpdatedMessage(long messageId) {
        queueMessageIntent(2, messageId);
	}
	
	/**
	 * Resolves the contact from the counterpart address before queuing. If the address or the
	 * contact is not found, the event is still queued, with contact id -1.
	 */
	public static void queueMessageContact(MailMessage message) {
        long contactId = -1;

        EmailAddress addr  = ContactsService.getCounterpartAddress(message);
        if(addr != null) {
        	// The lookup is keyed by account and address, so the same address in two accounts
        	// gives two different contacts.
        	ContactSummary contact = MMApp.instance.getService(ContactDao.class).getByAccountAndEmail(message.getAccountId(), addr.getAddress());
        	if(contact != null) {
        		contactId = contact.getTypedId();
        	}
        	else {
        		if (AppConfig.DEBUG) Log.d("Brasarex", "Did not find contact for account: " + message.getAccountId() + " with email: " + addr.getAddress());
        	}
        }
        else {
        	if (AppConfig.DEBUG) Log.d("Brasarex", "Did not get contact to update for message: " + message.getMessageId());
        }
		
		//get the application instance as context
		Context ctx = MMApp.instance;
        Intent intent = new Intent(ctx, ContactsService.class);
        intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 3);
        intent.putExtra("Brasarex.ContactsService.account.id", message.getAccountId());
        intent.putExtra("Brasarex.ContactsService.contact.id", contactId);
        intent.putExtra("Brasarex.ContactsService.message.id", message.getTypedId());
        intent.putExtra("Brasarex.ContactsService.thread.id", message.getThreadId());
        ContactsService.startWakefulService(ctx, intent);
	}
	
	/**
	 * The message must still be in the database when this is called, because it is read by id
	 * here. Nothing is queued if the message, its counterpart or the contact is missing.
	 */
	public static void removeContactForMessage(final long messageId) {
		//get message from the database
		MailMessage message = MMApp.instance.getService(MessageDao.class).findById(messageId);
		if(message != null) {
			//get the counterpart
			EmailAddress counterpart = ContactsService.getCounterpartAddress(message);
			if(counterpart != null) {
				ContactSummary contact = MMApp.instance.getService(ContactDao.class).getByAccountAndEmail(message.getAccountId(), counterpart.getAddress());
				if(contact != null) {
					Context ctx = MMApp.instance;
					Intent intent = new Intent(ctx, ContactsService.class);
					// Type 11 reaches only onContactChanged, while type 10 also runs a full sync
					// first.
					intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 11);
					intent.putExtra("Brasarex.ContactsService.contact.id", contact.getTypedId());
					ContactsService.startWakefulService(ctx, intent);
				}
			}
		}
	}
	
	public static void queueThreadChange(long messageId, long previousThreadId, long newThreadId) {
		//get the application instance as context
		Context ctx = MMApp.instance;
		
        Intent intent = new Intent(ctx, ContactsService.class);
        intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 4);
        intent.putExtra("Brasarex.ContactsService.message.id", messageId);
        intent.putExtra("Brasarex.ContactsService.thread.id", newThreadId);
        // The old thread id goes under its own key so the handler receives both thread ids.
        intent.putExtra("Brasarex.ContactsService.thread.id.old", previousThreadId);
        ContactsService.startWakefulService(ctx, intent);
	}
	
	public static void queueAttachment(long attachmentId) {
        Intent intent = new Intent(MMApp.instance, ContactsService.class);
        intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 9);
        intent.putExtra("Brasarex.ContactsService.attachment.id", attachmentId);
        ContactsService.startWakefulService(MMApp.instance, intent);
	}

	/**
	 * Queues a sync of the given account
	 * @param accountId
	 */
	public static void queueAccountSync(long accountId) {
		Context ctx = MMApp.instance;
		Intent intent = new Intent(ctx, ContactsService.class);
        intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 5);
        intent.putExtra("Brasarex.ContactsService.account.id", accountId);
        ContactsService.startWakefulService(ctx, intent);
	}
	
	/**
	 * Queues a count update for the given account
	 * @param accountId
	 * @param count
	 */
	public static void queueAccountSyncCount(long accountId, long count) {
		Context ctx = MMApp.instance;
        Intent intent = new Intent(ctx, ContactsService.class);
        intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 6);
        intent.putExtra("Brasarex.ContactsService.account.id", accountId);
        intent.putExtra("Brasarex.ContactsService.count", count);
        ContactsService.startWakefulService(ctx, intent);
	}
	
	/**
	 * Queues a sync of the given contact
	 * @param contactId
	 */
	public static void queueContactSync(long contactId) {
		Context ctx = MMApp.instance;
        Intent intent = new Intent(ctx, ContactsService.class);
        intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 7);
        intent.putExtra("Brasarex.ContactsService.contact.id", contactId);
        ContactsService.startWakefulService(ctx, intent);
	}
	
	/**
	 * Queues a count update for the given contact
	 * @param contactId
	 * @param count
	 */
	public static void queueContactCount(long contactId, long count) {
		Context ctx = MMApp.instance;
        Intent intent = new Intent(ctx, ContactsService.class);
        intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 8);
        intent.putExtra("Brasarex.ContactsService.contact.id", contactId);
        intent.putExtra("Brasarex.ContactsService.count", count);
        ContactsService.startWakefulService(ctx, intent);
	}
	
	/**
	 * Used for simple message events
	 * @param intentType
	 * @param messageId
	 */
	private static void queueMessageIntent(int intentType, long messageId) {
		//get the application instance as context
		Context ctx = MMApp.instance;
		
        // Only types 1 and 2 come through here. Both reload the message by id when handled, so a
        // message deleted in between is only logged.
        Intent intent = new Intent(ctx, ContactsService.class);
        intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", intentType);
        intent.putExtra("Brasarex.ContactsService.message.id", messageId);
        ContactsService.startWakefulService(ctx, intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			// A missing or unknown type matches no case and is ignored. Type 10 is handled after
			// 11, so case order does not matter.
			final int type = intent.getIntExtra("com.appsropos.brasarex.service.WakefulIntentService.what", -1);
			if(AppConfig.DEBUG) Log.d("Brasarex.ContactsService", "Processing contact sync event: " + type);
			
			switch(type) {
				//saved message
				case 1:
					// The message is reloaded when the event is handled, so the subclass sees its
					// state at that time rather than at queue time.
					long id = intent.getLongExtra("Brasarex.ContactsService.message.id", -1);
					MailMessage msg = MMApp.instance.getService(MessageDao.class).findById(id);
					if(msg != null) {
						onMessageSaved(msg);
					}
					else {
						if(AppConfig.DEBUG) Log.d("Brasarex", "Saved message not found when processing contact event: " + id);
					}
				break;
				
				//updated message
				case 2:
					id = intent.getLongExtra("Brasarex.ContactsService.message.id", -1);
					msg = MMApp.instance.getService(MessageDao.class).findById(id);
					if(msg != null) {
						onMessageUpdated(msg);
					}
					else {
						if(AppConfig.DEBUG) Log.d("Brasarex", "Updated message not found when processing contact event: " + id);
					}
				break;
				
				//message contact changed
				case 3:
					// Absent ids arrive as -1, so subclasses must read -1 as "no id".
					// queueMessageContact sends -1 when no contact was found.
					onMessageContactChanged(intent.getLongExtra("Brasarex.ContactsService.account.id", -1),
							intent.getLongExtra("Brasarex.ContactsService.message.id", -1),
							intent.getLongExtra("Brasarex.ContactsService.thread.id", -1),
							intent.getLongExtra("Brasarex.ContactsService.contact.id", -1));
				break;
					
				//thread changed
				case 4:
					onThreadChanged(intent.getLongExtra("Brasarex.ContactsService.message.id", -1),
							intent.getLongExtra("Brasarex.ContactsService.thread.id.old", -1),
							intent.getLongExtra("Brasarex.ContactsService.thread.id", -1));
				break;
				
				//account sync
				case 5:
					onAccountSync(intent.getLongExtra("Brasarex.ContactsService.account.id", -1));
				break;
				
				//account count
				case 6:
					// A missing count defaults to 0, not -1.
					onAccountCount(intent.getLongExtra("Brasarex.ContactsService.account.id", -1),
						intent.getLongExtra("Brasarex.ContactsService.count", 0));
				break;
				
				//contact sync
				case 7:
					onContactRequested(intent.getLongExtra("Brasarex.ContactsService.contact.id", -1));
				break;
				
				//contact count
				case 8:
					onContactCount(intent.getLongExtra("Brasarex.ContactsService.contact.id", -1),
						intent.getLongExtra("Brasarex.ContactsService.count", 0));
				break;
				
				//attachment sync
				case 9:
					onAttachmentSync(intent.getLongExtra("Brasarex.ContactsService.attachment.id", -1));
				break;
				
				//contact removed
				case 11:
					onContactChanged(intent.getLongExtra("Brasarex.ContactsService.contact.id", -1));
				break;
				
				//full sync
				case 10:
					// The full sync runs before the contact change callback.
					onFullSync();
					onContactChanged(intent.getLongExtra("Brasarex.ContactsService.contact.id", -1));
				break;
			}
		}
	}

	/**
	 * Called when a message has been saved
	 * @param message
	 */
	protected abstract void onMessageSaved(MailMessage message);
	
	/**
	 * Called when a message has been updated
	 * @param message
	 */
	protected abstract void onMessageUpdated(MailMessage message);
	
	/**
	 * Called when the contact of the given message is changed
	 * @param accountId
	 * @param messageId
	 * @param threadId
	 * @param contactId
	 */
	protected abstract void onMessageContactChanged(long accountId, long messageId, long threadId, long contactId);
	
	/**
	 * Called when the thread of the given message is changed
	 * @param messageId
	 * @param oldThreadId
	 * @param newThreadId
	 */
	protected abstract void onThreadChanged(long messageId, long oldThreadId, long newThreadId);
	
	/**
	 * Called when a sync is required for the given account
	 * @param accountId
	 */
	protected abstract void onAccountSync(long accountId);
	
	/**
	 * Called when an count update is required for the given account
	 * @param accountId
	 * @param count
	 */
	protected abstract void onAccountCount(long accountId, long count);
	
	/**
	 * Called when a sync is required for the given contact
	 * @param contactId
	 */
	protected abstract void onContactRequested(long contactId);
	
	/**
	 * Called when an count update is required for the given contact
	 * @param contactId
	 * @param count
	 */
	protected abstract void onContactCount(long contactId, long count);
	
	/**
	 * Called when an attachment is changed
	 * @param attId
	 */
	protected abstract void onAttachmentSync(long attId);
	
	/**
	 * Called when a contact is to be updated, e.g. when removing a message
	 * @param contactId
	 */
	protected abstract void onContactChanged(long contactId);
	
	/**
	 * Called when a full sync is requested
	 */
	protected abstract void onFullSync();

}
