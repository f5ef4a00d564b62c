/*
 * Supplies autocomplete suggestions for the email field from device accounts not yet set up in the
 * app. It reads the fragment's deviceAccounts and existingEmails directly, so both must be filled
 * before construction; AccountSuggestionFilter replaces the visible list as the user types.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AccountSuggestionAdapter extends ArrayAdapter implements Filterable {
    final AccountSetupEmailFragment fragment;
    /**
     * getCount and getItem read this list instead of ArrayAdapter's own storage.
     */
    List<String> visibleAccounts;

    public String getAccountName(int position) {
        return (String) visibleAccounts.get(position);
    }

    public Object getItem(int position) {
        return getAccountName(position);
    }

    public AccountSuggestionAdapter(AccountSetupEmailFragment accountSetupEmailFragment, Context context) {
        super(context, 17367043);
        fragment = accountSetupEmailFragment;
        visibleAccounts = filterAccounts(null);
    }

    public int getCount() {
        return visibleAccounts.size();
    }

    public Filter getFilter() {
        return new AccountSuggestionFilter(this);
    }

    /**
     * Null keeps every unused account; otherwise only names starting with the expression, compared
     * case-sensitively. The HashSet drops duplicate names and leaves the order unspecified.
     */
    List<String> filterAccounts(String filterExpr) {
        Set<String> filteredAccounts = new HashSet();
        for (Account account : fragment.deviceAccounts) {
            if (!fragment.existingEmails.contains(account.name) && (filterExpr == null || account.name.startsWith(filterExpr))) {
                filteredAccounts.add(account.name);
            }
        }
        return new ArrayList(filteredAccounts);
    }
}
