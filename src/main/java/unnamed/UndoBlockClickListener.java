/*
 * Undoes a block from the snackbar. It restores the activity's fragment menu and unlocks the
 * drawer, then toggles the block flag once more for each contact. The second toggle returns each
 * flag to its state before the block.
 */
package unnamed;

import android.view.View;

import com.brasarex.activity.ContactsActivity;

import java.util.List;

class UndoBlockClickListener implements View.OnClickListener {

	private final ContactsActivity activity;
	final BlockContactClickListener parent;
	/**
	 * Same list instance the block listener iterated, so both toggle exactly the same contacts.
	 */
	private final List contacts;
	
	UndoBlockClickListener(BlockContactClickListener parent, ContactsActivity activity, List contacts) {
		this.parent = parent;
		this.activity = activity;
		this.contacts = contacts;
	}

	@Override
	public void onClick(View v) {
		this.activity.showFragmentMenu();
		this.activity.unlockDrawer();

		// Undo by toggling the block flag again
		for (ContactSummary contact : ((List<ContactSummary>) this.contacts)) {
			this.activity.toggleContactFlag(contact.getTypedId(), SenderAction.BLOCK);
		}
	}
}
