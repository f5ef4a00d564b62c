/*
 * On confirmation, starts a background thread that deletes the messages of each given contact. If
 * the host is a MessagesActivity, it closes it at once, without waiting for the deletion to
 * finish.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.brasarex.activity.MessagesActivity;

class DeleteAllClickListener implements DialogInterface.OnClickListener {

	private final Activity	activity;
	private final ContactSummary[]		contacts;

	DeleteAllClickListener(Activity activity, ContactSummary[] contacts) {
		this.activity = activity;
		this.contacts = contacts;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		new DeleteMessagesThread(this, this.contacts).start();

		if (this.activity instanceof MessagesActivity) {
			this.activity.finish();
		}
	}
}
