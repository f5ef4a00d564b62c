/*
 * Loads recipient suggestions in the background and attaches them to the To, Cc and Bcc token
 * fields. Device contacts from ComposeFragment.queryContacts are merged with the account's stored
 * contacts in one set, so repeats collapse according to Recipient's equality. On the main thread,
 * one RecipientSuggestAdapter is built from the merged list and shared by all three fields.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.util.view.RecipientTokenView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class ContactsLoadTask extends AsyncTask {
    private final Context context;
    private final long accountId;
    private final RecipientTokenView toView, ccView, bccView;

    ContactsLoadTask(Context context, long accountId, RecipientTokenView toView, RecipientTokenView ccView, RecipientTokenView bccView) {

        this.context = context;
        this.accountId = accountId;
        this.toView = toView;
        this.ccView = ccView;
        this.bccView = bccView;
    }
    @Override
    protected Object doInBackground(Object[] params) {
        return queryContacts();
    }

    @Override
    protected void onPostExecute(Object result) {
        populateViews((List<Recipient>) result);
    }



    protected List<Recipient> queryContacts(Void... params) {
        // Names the background thread "AdrQTask"; the logged time below covers both queries and
        // the merge.
        Thread.currentThread().setName("AdrQTask");
        long startTime = System.currentTimeMillis();

        Set<Recipient> recipientSet = ComposeFragment.queryContacts(context);
        ContactDao contactDao = MMApp.instance.getService(ContactDao.class);
        List<ContactSummary> contactList = contactDao.getContactsForAccount(accountId);
        // Entries go into the same set, so a contact already present as a device contact is not
        // added twice.
        for (ContactSummary summary : contactList) {
            recipientSet.add(new Recipient(summary.getContactName(), summary.getEmail()));
        }

        // The list keeps the set's iteration order.
        List<Recipient> recipients = new ArrayList<>(recipientSet);

        if (AppConfig.DEBUG) {
            Log.d("Brasarex", "Time to populate contacts adapter: " + (System.currentTimeMillis() - startTime) + "ms");
        }
        return recipients;
    }
    protected void populateViews(List<Recipient> recipients) {
        // One adapter instance serves all three fields, so they share the same suggestions and
        // filtering.
        RecipientSuggestAdapter suggestAdapter = new RecipientSuggestAdapter(this, context, android.R.layout.simple_list_item_1, recipients);
        toView.setAdapter(suggestAdapter);
        ccView.setAdapter(suggestAdapter);
        bccView.setAdapter(suggestAdapter);
    }
}
