/*
 * Runs, as a Runnable, the steps taken when the contacts screen switches to an account: it
 * refreshes the screen, clears that account's notifications and stores the account's id as a
 * preference.
 */
package unnamed;

import com.brasarex.activity.ContactsActivity;
import com.brasarex.service.NotificationService;

public class AccountOpener implements Runnable {
    final ContactsActivity activity;
    private final Account2 account;

    public AccountOpener(ContactsActivity activity, Account2 account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void run() {
        ContactsActivity.startRefresh(activity);
        NotificationService.clearNotifications(account.getTypedId());
        PreferencesHelper.putPreference(activity,
                ContactsActivity.class.getName(),
                "com.appsropos.mailmeld.HomeActivity.account",
                account.getTypedId());

    }
}
