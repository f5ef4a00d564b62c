/*
 * Runs when the user confirms the block dialog. It first flips the block flag of every contact in
 * the list through the activity, then shows a snackbar whose undo action gets the same list and
 * activity. The undo listener flips the flags back, so the order is block first, then offer undo.
 * The snackbar text names the single contact's email, or gives the count when there are several.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;

import java.util.List;

class BlockContactClickListener implements DialogInterface.OnClickListener {

	private final ContactsActivity activity;
	/**
	 * Raw list whose elements are cast to ContactSummary when read; the same instance is handed to
	 * the undo listener, so later changes to it also change what undo acts on.
	 */
	private final List contacts;
	private final RecyclerView anchorView;

	BlockContactClickListener(List contacts, ContactsActivity activity, RecyclerView anchorView) {
		this.contacts = contacts;
		this.activity = activity;
		this.anchorView = anchorView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		for (ContactSummary contact : ((List<ContactSummary>) this.contacts)) {
			this.activity.toggleContactFlag(contact.getTypedId(), SenderAction.BLOCK);
		}

		String message;
		// Exactly one contact selects the message with that contact's email; any other size,
		// including zero, falls to the count form.
		if (this.contacts.size() == 1) {
			message = this.activity.getString(R.string.block_contact_undo_one, ((ContactSummary) this.contacts.get(0)).getEmail());
		} else {
			message = this.activity.getString(R.string.block_contact_undo_many, this.contacts.size());
		}

		Snackbar snackbar = Snackbar
				.make(this.anchorView, message, 0)
				.setAction(R.string.contact_action_undo, new UndoBlockClickListener(this, this.activity, this.contacts));

		// Set Snackbar background color dynamically
		View snackbarView = snackbar.getView();
		snackbarView.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.primary));

		// Set Snackbar text color dynamically
		TextView text    = (TextView) snackbarView.findViewById(R.id.snackbar_text);
		// Both views are looked up by id inside the snackbar's own layout and are recolored so the
		// text stays white on the primary background set above.
		TextView action  = (TextView) snackbarView.findViewById(R.id.snackbar_action);
		text.setTextColor(Color.WHITE);
		action.setTextColor(Color.WHITE);

		snackbar.show();
	}
}
