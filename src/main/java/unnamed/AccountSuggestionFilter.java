/*
 * Narrows the suggestion adapter to what is typed, computing matches on the filter's worker thread
 * and publishing them on the UI thread.
 */
package unnamed;

import android.widget.Filter;

import java.util.List;
import java.util.Locale;

class AccountSuggestionFilter extends Filter {
    final AccountSuggestionAdapter adapter;

    AccountSuggestionFilter(AccountSuggestionAdapter accountSuggestionAdapter) {
        adapter = accountSuggestionAdapter;
    }

    protected FilterResults performFiltering(CharSequence charSequence) {
        FilterResults results = new FilterResults();
        String filterExpr = null;
        if (!(charSequence == null || charSequence.length() == 0)) {
            // Null or empty input means no filter; other input is lowercased with the default
            // locale before the prefix test.
            filterExpr = charSequence.toString().toLowerCase(Locale.getDefault());
        }
        List<String> matchedAccounts = adapter.filterAccounts(filterExpr);
        results.values = matchedAccounts;
        results.count = matchedAccounts.size();
        return results;
    }

    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        // performFiltering here always sets values, so this full-list fallback only covers results
        // from elsewhere.
        if (filterResults.values == null) {
            adapter.visibleAccounts = adapter.filterAccounts(null);
            adapter.notifyDataSetInvalidated();
            return;
        }
        adapter.visibleAccounts = (List) filterResults.values;
        adapter.notifyDataSetChanged();
    }
}
