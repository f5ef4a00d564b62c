/*
 * Reacts to a profile chosen in the drawer's account header. One entry starts adding an account,
 * and any other entry switches the contacts screen to an existing account.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.view.View;

import com.brasarex.MMApp;
import com.brasarex.activity.AccountSetupActivity;
import com.brasarex.activity.ContactsActivity;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

public class ContactsItemClickHandler implements AccountHeader.OnAccountHeaderListener {
    final ContactsActivity activity;

    public ContactsItemClickHandler(ContactsActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onProfileChanged(View view, IProfile selectionEvent, boolean b) {
        // Identifier -1 marks the add-account entry; any other identifier is taken as an account's
        // id.
        switch(selectionEvent.getIdentifier()) {

            // Add account entry
            case -1:
                // Adding an account needs a paid license; without one, the purchase dialog is
                // shown and setup isn't started.
                if (MMApp.instance.hasPaidLicense()) {
                    ActivityLauncher.startActivity(activity, AccountSetupActivity.class);
                } else {
                    BillingHelper.showPurchaseDialog(activity);
                }
                break;

            default:
                AccountTable accountTable= activity.getService(AccountTable.class);
                // An id with no matching row gives null, and then the click changes nothing.
                Account2 specifiedAccount = accountTable.findById(Integer.valueOf(selectionEvent.getIdentifier()));
                if (specifiedAccount != null) {
                    ContactsActivity.setAccount(activity, specifiedAccount);
                    ContactsActivity.openAccount(activity, specifiedAccount);
                }
                break;
        }

        return false;
    }
}
