/*
 * Worker thread that asks MessagingService to delete the messages of each contact in turn, keeping
 * that work off the calling thread.
 */
package unnamed;

import com.brasarex.service.MessagingService;

class DeleteMessagesThread extends Thread {

	private final ContactSummary[] contacts;
	final DeleteAllClickListener parent;
	
	DeleteMessagesThread(DeleteAllClickListener parent, ContactSummary[] contacts) {
		super();
		this.parent = parent;
		this.contacts = contacts;
	}

	@Override
	public void run() {
		
		for (ContactSummary contact : this.contacts) {
			MessagingService.deleteContactMessages(contact.getTypedId());
		}
	}
}
