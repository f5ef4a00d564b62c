/*
 * Keeps the current account's contacts in a set sorted newest first, and mirrors each change in it
 * to the list fragment by posting numbered events to a main-looper handler. start() must run
 * before the other methods, since it sets the store, the broadcast receiver and the handler;
 * stop() posts a clear and then nulls them. A full reload runs on the shared executor, while
 * single-contact changes from the receiver update the set in place, both under the set's lock.
 * Which contacts are listed depends on the search query when one is set, and otherwise on the
 * mailbox filter.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.service.MessagingService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class ContactListController {

    final ContactsActivity activity;
    /**
     * Set in start() and nulled in stop(); postEvent posts through it, so events can only be
     * posted in between. Being volatile, the executor's reload sees the value start() wrote.
     */
    private volatile Handler handler;
    private BroadcastReceiver contactEventReceiver;
    private String searchQuery;

    /**
     * Event codes read by ContactUpdateTask's switch; the receiver posts the same values as
     * literals, so the numbers must match.
     */
    private final int EVENT_ACCOUNT_CHANGED = 1;
    private final int EVENT_COUNT_CHANGED = 2;
    private final int EVENT_ITEM_ADDED = 3;
    private final int EVENT_ITEM_UPDATED = 4;
    private final int EVENT_ITEM_MOVED = 5;
    private final int EVENT_ITEM_REMOVED = 6;
    private final int EVENT_LIST_CLEARED = 7;
    private final int EVENT_REFRESH = 8;
    private final Comparator<ContactSummary> comparator = new ContactComparator(this);
    /**
     * Positions sent in events are indexes in this set's order, counted with headSet or by
     * iterating.
     */
    final TreeSet<ContactSummary> contacts = new TreeSet<>(comparator);
    /**
     * Starts unfiltered; setFilter also turns null into this value.
     */
    private MailboxFilter filter = MailboxFilter.NON_FILTERED;

    /**
     * Looked up from the activity in start(); the receiver uses it to find changed contacts by id.
     */
    ContactDao contactStore;


    private ContactListController(final ContactsActivity activity) {
        this.activity = activity;
    }


    /**
     * The second argument is ignored; this only delegates to the private constructor.
     */
    public ContactListController(final ContactsActivity activity, final ContactListController unused) {
        this(activity);
    }


    public static MailboxFilter filterOf(final ContactListController controller) {
        return controller.filter;
    }


    public void start() {
        contactStore = activity.getService(ContactDao.class);
        contactEventReceiver = new ContactEventReceiver(this);
        LocalBroadcastManager.getInstance(activity).registerReceiver(contactEventReceiver, new IntentFilter("com.appsropos.brasarex.service.ContactsService.ACTION_CONTACT_EVENT"));
        handler = new Handler(Looper.getMainLooper());

        // The first full load runs off the main thread, after the handler it posts to exists.
        MMApp.instance.getExecutor().submit(new ContactRefreshTask(this));
    }


    public void stop() {
        // Posted before the handler is nulled below, since postEvent needs it.
        postEvent(EVENT_LIST_CLEARED, null, 0, 0, 0);

        // Unregistered before the handler and store are dropped, so no later broadcast reaches a
        // controller without them.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(contactEventReceiver);
        contactEventReceiver = null;
        handler = null;
        contacts.clear();
        contactStore = null;
    }


    public static void runRefresh(final ContactListController controller) {
        controller.reloadContacts();
    }


    /**
     * Rebuilds the set from the store for the current account: it clears the set, posts a clear,
     * adds each contact that passes the search or filter while posting an added event with its
     * running index, and finally asks the service to fetch last messages not yet downloaded.
     */
    private void reloadContacts() {
        // Runs on the executor too, so the spinner is set on the main looper.
        final boolean syncing = MessagingService.isAccountSyncing(activity.getCurrentAccount().getTypedId().longValue());
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.getSwipeContainer().setRefreshing(syncing);
            }
        });

        synchronized (contacts) {
            contacts.clear();
            postEvent(EVENT_LIST_CLEARED, null, 0, 0, 0);

            final List<Long> newContactIds = new ArrayList<Long>();
            // A non-empty query replaces the filter test; a null or empty query means only the
            // mailbox filter applies.
            boolean filtering = !TextUtils.isEmpty(searchQuery);
            int counter = 0;

            List<ContactSummary> list =
                    activity.getService(ContactDao.class).getContactsForAccount(activity.getCurrentAccount().getTypedId().longValue());
            for (ContactSummary contact : list)
            {
                // With a query, the email is matched as stored but the name is lower-cased in the
                // default locale; as the query is already lower-case, an email with "Ann" does not
                // match "ann", while a name "Anna" does.
                if (filtering && (contact.getEmail().contains(searchQuery)
                        || !TextUtils.isEmpty(contact.getContactName())
                        && contact.getContactName().toLowerCase(Locale.getDefault()).contains(searchQuery))
                        || !filtering && matchesFilter(contact)) {

                    try {
                        contacts.add(contact);
                        // The index posted is the number of matches so far minus one, so the third
                        // match is posted at 2.
                        counter ++;
                        try {
                            postEvent(EVENT_ITEM_ADDED, contact, counter - 1, 0, 0);
                            // Ids of last messages not yet downloaded are gathered for a single
                            // fetch after the loop.
                            if (!contact.isLastMessageDownloaded()) {
                                newContactIds.add(contact.getLastMessageId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }



            // While the account is syncing the fetch is skipped, and the local id list is
            // discarded with it.
            if (!newContactIds.isEmpty() && !MessagingService.isAccountSyncing(activity.getCurrentAccount().getTypedId().longValue())) {
                MessagingService.fetchMessages(MessageIds.toLongArray(newContactIds));
                newContactIds.clear();
            }
        }
    }


    public static void onContactChanged(final ContactListController controller, final ContactSummary contact) {
        // Under the set's lock, as the reload on the executor is.
        synchronized (controller.contacts) {
            controller.updateContact(contact);
        }
    }


    /**
     * Applies one changed contact: it is removed if it no longer passes the filter, otherwise it
     * replaces its stored copy or is inserted, and the event says whether its index changed.
     */
    private void updateContact(final ContactSummary updatedContact) {
        if (!matchesFilter(updatedContact)) {
            removeContactFromList(updatedContact);
        } else {

            // Stays 0 when no stored copy is found; otherwise it is the copy's index before
            // removal.
            int oldPosition = 0;

            ContactSummary oldContact = null;
            Object[] searchResult = findContact(updatedContact);
            if (searchResult != null) {
                oldPosition = (Integer) searchResult[0];
                oldContact = (ContactSummary) searchResult[1];
            }

            if (oldContact != null) {
                // The old copy leaves before the new one enters, since their times, and so their
                // places in the set, may differ.
                contacts.remove(oldContact);
                contacts.add(updatedContact);
                // headSet size counts the contacts sorting before it, which is its new index.
                // Example: found at index 4, it now has a newer time and three contacts precede
                // it, so a move from 4 to 3 is posted.
                int newPosition = contacts.headSet(updatedContact).size();
                if (newPosition != oldPosition) {
                    postEvent(EVENT_ITEM_MOVED, updatedContact, newPosition, oldPosition, 0);
                    if (AppConfig.DEBUG) Log.d("Brasarex", "Moved Contact: " + updatedContact.getEmail() + " from position: " + oldPosition + " to position: " + newPosition);
                } else {
                    postEvent(EVENT_ITEM_UPDATED, updatedContact, oldPosition, 0, 0);
                    if (AppConfig.DEBUG) Log.d("Brasarex", "Updated list Contact: " + updatedContact.getEmail() + " at same position: " + newPosition);
                }
            } else {
                // If a message or contact is archived and read, we don't add it back into the list unless it's new.
                if (!updatedContact.isArchived() || !updatedContact.isLastMessageRead()) {
                    contacts.add(updatedContact);
                    int newPosition = contacts.headSet(updatedContact).size();
                    if (AppConfig.DEBUG) Log.d("Brasarex", "Added to list previously non-existing Contact: " + updatedContact.getEmail() + " at position: " + newPosition);
                    postEvent(EVENT_ITEM_ADDED, updatedContact, newPosition, 0, 0);
                }
            }
        }
    }


    public static void onContactRemoved(final ContactListController controller, final ContactSummary contact) {
        synchronized (controller.contacts) {
            controller.removeContactFromList(contact);
        }
    }


    private void removeContactFromList(final ContactSummary contact) {
        // The stored copy is found by equals(), because its last message time, the sort key, may
        // differ from the given contact's. The event is posted only if the set held the contact.
        Object[] found = findContact(contact);
        if (found != null && contacts.remove(found[1])) {
            int index = (Integer) found[0];
            postEvent(EVENT_ITEM_REMOVED, contact, index, 0, 0);
            if (AppConfig.DEBUG) Log.d("Brasarex", "Removed from list Contact: " + contact.getEmail() + " at position: " + index);
        }
    }


    /**
     * Linear scan in sort order; returns {index, stored contact} for the first element equal to
     * cont, or null when none is.
     */
    private Object[] findContact(final ContactSummary cont) {
        int counter = 0;
        for (ContactSummary contact : contacts) {
            if (contact.equals(cont)) {
                if (AppConfig.DEBUG) Log.d("Brasarex", "Found Contact: " + cont.getEmail() + " at position: " + counter);
                return new Object[]{ counter, contact };
            }
            counter++;
        }
        return null;
    }


    /**
     * Returns true only when the filter changed, in which case the set has been reloaded on the
     * calling thread; a null filter counts as NON_FILTERED.
     */
    public final boolean setFilter(MailboxFilter newFilter) {
        if (newFilter == null) {
            newFilter = MailboxFilter.NON_FILTERED;
        }

        boolean needRefresh;
        if (!newFilter.equals(filter)) {
            filter = newFilter;
            needRefresh = true;
        } else {
            needRefresh = false;
        }

        if (needRefresh) {
            contacts.clear();
            reloadContacts();
        }

        return needRefresh;
    }


    public MailboxFilter getFilter() {
        return filter;
    }


    /**
     * Wraps the event in a ContactUpdateTask and queues it on the main looper; counter and
     * position carry an index or a count, depending on the event.
     */
    void postEvent(final int event, final ContactSummary contact, final int counter, final int position, final long accountId) {
        handler.post(new ContactUpdateTask(this, event, accountId, counter, contact, position));
    }


    /**
     * For every filter, rejects deleted contacts, account contacts that are not primary, and
     * contacts with no last message time, then applies the filter's own test.
     */
    private boolean matchesFilter(final ContactSummary contact) {
        if (contact.isDeleted() || contact.isAccountContact() && !contact.isPrimaryAccountContact() || contact.getLastMessageTime() == 0) {
            return false;
        }

        switch (filter) {
            case ALL:
                return true;
            case NON_FILTERED:
                return !contact.isArchived() && !contact.isBlocked();
            case FAVOURITES:
                return contact.isFavourite() || contact.isStarred();
            case IN_ADDRESS_BOOK:
                return contact.getAddressBookId() > 0;
            case NOT_IN_ADDRESS_BOOK:
                return contact.getAddressBookId() == 0;
            case DRAFT:
                return contact.isLastMessageDraft();
            case UNREAD:
                return contact.getUnreadMessageCount() > 0;
            case FLAGGED:
                return contact.getFlaggedMessageCount() > 0;
            case UNREPLIED:
                return !contact.isLastMessageSent();
            case ATTACHMENT:
                return contact.getLastMessageAttachmentCount() > 0;
            case ARCHIVED:
                return contact.isArchived();
            case MUTED:
                return contact.isMuted() && !contact.isBlocked();
            case BLOCKED:
                return contact.isBlocked();
        }

        // Reached only for a filter value with no case above.
        return false;
    }


    public static void setSearchQuery(final ContactListController controller, final String search) {
        controller.applySearchQuery(search);
    }


    /**
     * An empty query restores NON_FILTERED. A non-empty one is lower-cased and switches to ALL; if
     * the filter was already ALL, setFilter does not reload, so the list is cleared and reloaded
     * here, which makes each new query rerun the search.
     */
    private void applySearchQuery(String search) {
        if (TextUtils.isEmpty(search)) {
            searchQuery = null;
            setFilter(MailboxFilter.NON_FILTERED);
        } else {
            // Lower-cased once here so reloadContacts can compare it with lower-cased names.
            searchQuery = search.toLowerCase(Locale.getDefault());
            boolean changed = setFilter(MailboxFilter.ALL);
            if (!changed) {
                contacts.clear();
                postEvent(EVENT_LIST_CLEARED, null, 0, 0, 0);
                reloadContacts();
            }
        }
    }
}
