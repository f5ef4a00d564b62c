package unnamed;

import com.brasarex.service.ContactsService;

/**
 * Job which triggers a contact update for the given contact.
 */
public class ContactSyncTask implements Runnable {
	
	private final ContactSummary contact;
	
	/**
	 * This contact is handed to ContactsService.updateFromAddressBook when the task runs.
	 */
	public ContactSyncTask(final ContactSummary contact) {
		this.contact = contact;
	}

	@Override
	public void run() {
		ContactsService.updateFromAddressBook(contact);
	}

}
