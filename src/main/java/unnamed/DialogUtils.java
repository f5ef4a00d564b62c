/*
 * Builds and shows two confirmation dialogs, one for deleting all messages of contacts and one for
 * blocking contacts. Each dialog uses a singular message naming the one contact's email, or a
 * plural message with the count. Only the positive button carries a listener that does the work;
 * cancel has none and just dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;

import java.util.List;

public final class DialogUtils {

	public static void showDeleteAllDialog(final Activity context, ContactSummary... contacts) {

		String message;

		// Called with no varargs, length is 0, so the plural message is shown with a count of 0.
		if (contacts.length == 1) {
			message = context.getString(R.string.delete_all_messages_message_one, contacts[0].getEmail());
		} else {
			message = context.getString(R.string.delete_all_messages_message_many, contacts.length);
		}

		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.delete_all_messages_title))
				.setMessage(message)
				.setPositiveButton(R.string.contact_delete_all_messages, new DeleteAllClickListener(context, contacts))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Block sender/s dialog
	 */
	public static void showBlockContactDialog(final ContactsActivity activity, final RecyclerView anchorView, final List<ContactSummary> contacts) {

		// Build message
		String message;
		// Same rule as the delete dialog: one contact gives the email form, every other size gives
		// the count form.
		if (contacts.size() == 1) {
			message = activity.getString(R.string.block_contact_dialog_message_one, contacts.get(0).getEmail());
		} else {
			message = activity.getString(R.string.block_contact_dialog_message_many, contacts.size());
		}

		// Block senders dialog
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.block_contact_dialog_title))
				.setMessage(message)
				.setPositiveButton(R.string.contact_block, new BlockContactClickListener(contacts, activity, anchorView))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
