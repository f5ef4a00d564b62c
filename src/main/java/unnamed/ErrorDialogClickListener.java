/*
 * Dialog button handler that sends account setup back to the incoming (IMAP) or outgoing server
 * form, chosen by the imap flag, where the details can be edited.
 */
package unnamed;

import android.content.DialogInterface;

import com.brasarex.activity.AccountSetupActivity;

public class ErrorDialogClickListener implements DialogInterface.OnClickListener{
    final AccountSetupActivity activity;
    private final boolean imap;
    public ErrorDialogClickListener(AccountSetupActivity activity, boolean imap) {
        this.activity = activity;
        this.imap = imap;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The pressed button isn't looked at; every button on the dialog leads to the same form.
        if (imap) {
            activity.replaceFragment(new AccountSetupIncomingFragment());
        } else {
            activity.replaceFragment(new AccountSetupOutgoingFragment());
        }
    }
}
