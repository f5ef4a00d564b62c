/*
 * Fills in the badge numbers of the contacts drawer. computeCounts runs on a background thread and
 * asks ContactDao for one count per drawer slot for the current account. applyCounts then runs on
 * the main thread and writes each number into its drawer item's badge. The number of slots is read
 * once, at construction, so both steps use the same length.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.brasarex.R;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.brasarex.activity.ContactsActivity;

import java.util.Arrays;

//This is the task to get the counts for each item in drawer
public class ContactsCountsTask extends AsyncTask<Void, Void, int[]> {
    final ContactsActivity activity;
    /**
     * Fixed when the task is made; the result array has exactly this many entries, and applyCounts
     * loops over the same range.
     */
    final int itemCount;

    public ContactsCountsTask(ContactsActivity activity) {
        this.activity = activity;
        this.itemCount = ContactsActivity.getDrawerItems(activity).length;
    }

    @Override
    protected int[] doInBackground(Void... params) {
        return computeCounts(params);
    }

    @Override
    protected void onPostExecute(int[] counts) {
        applyCounts(counts);
    }

    protected int[] computeCounts(Void... params) {
        // Naming the worker thread makes it easy to pick out in thread dumps and logs.
        Thread.currentThread().setName("CDCTask");

        int[] counts = new int[itemCount];
        // Java already zeroes new int arrays. Slots with no case below, such as 2, 3 and 7, stay 0
        // and so end up with an empty badge.
        Arrays.fill(counts, 0);

        // Query the database for the counts of the drawer items.
        ContactDao dao = activity.getService(ContactDao.class);
        Account2 currentAccount = activity.getCurrentAccount();
        Number acct = currentAccount.getTypedId();
        // Every query uses the same account id, taken once from the account that is current when
        // the task runs.
        long id = acct.longValue();

        // Index i matches drawer item i: 0 all, 1 favourites, 4 drafts, 5 unread, 6 flagged, 8
        // attachments, 9 archived, 10 muted, 11 blocked.
        for (int i = 0; i < itemCount; ++i) {
            switch (i) {
                case 0:
                    // The DAO's counts are cast to int, which keeps only the low 32 bits of a
                    // larger value.
                    counts[i] = (int) dao.countVisible(id);
                    break;

                case 1:
                    counts[i] = (int) dao.countFavourite(id);
                    break;

                case 4:
                    counts[i] = (int) dao.countDrafts(id);
                    break;

                case 5:
                    counts[i] = (int) dao.countUnread(id);
                    break;

                case 6:
                    counts[i] = (int) dao.countFlagged(id);
                    break;

                case 8:
                    counts[i] = (int) dao.countWithAttachments(id);
                    break;

                case 9:
                    counts[i] = (int) dao.countArchived(id);
                    break;

                case 10:
                    counts[i] = (int) dao.countMuted(id);
                    break;

                case 11:
                    counts[i] = (int) dao.countBlocked(id);
                    break;

            }
        }

        return counts;
    }

    protected void applyCounts(int[] counts) {
        // A null array leaves every badge untouched.
        if (counts != null) {
            Context context = activity;

            int white = ContextCompat.getColor(context, android.R.color.white);

            // Set the new badge values on the drawer.
            for (int i = 0; i < itemCount; ++i) {
                PrimaryDrawerItem badge;

                // Example: with counts[5] equal to 3, item 5 gets the badge text "3" on the teal
                // style. A count of 0 goes to the else branch instead.
                if (counts[i] > 0) {

                    switch (i) {
                        // Favourite, draft, unread and flagged badges get coloured backgrounds
                        // with white text. Other items change only their text and keep their
                        // earlier style.
                        case 1:
                            badge = ContactsActivity.getDrawerItems(activity)[i]
                                    .withBadge(String.valueOf(counts[i]))
                                    .withBadgeStyle(new BadgeStyle(ContextCompat.getColor(context, R.color.red_primary)
                                                    , ContextCompat.getColor(context, R.color.red_primary_dark))
                                            .withTextColor(white)
                                    );
                            break;

                        case 4:
                            badge = ContactsActivity.getDrawerItems(activity)[i]
                                    .withBadge(String.valueOf(counts[i]))
                                    .withBadgeStyle(new BadgeStyle(ContextCompat.getColor(context, R.color.blue_grey_primary)
                                                    , ContextCompat.getColor(context, R.color.blue_grey_primary_dark))
                                            .withTextColor(white)
                                    );
                            break;

                        case 5:
                            badge = ContactsActivity.getDrawerItems(activity)[i]
                                    .withBadge(String.valueOf(counts[i]))
                                    .withBadgeStyle(new BadgeStyle(ContextCompat.getColor(context, R.color.teal_primary)
                                                    , ContextCompat.getColor(context, R.color.teal_primary_dark))
                                            .withTextColor(white)
                                    );
                            break;

                        case 6:
                            badge = ContactsActivity.getDrawerItems(activity)[i]
                                    .withBadge(String.valueOf(counts[i]))
                                    .withBadgeStyle(new BadgeStyle(ContextCompat.getColor(context, R.color.orange_primary)
                                                    , ContextCompat.getColor(context, R.color.orange_primary_dark))
                                            .withTextColor(white)
                                    );
                            break;

                        default:
                            badge = ContactsActivity.getDrawerItems(activity)[i]
                                    .withBadge(String.valueOf(counts[i]));
                            break;
                    }

                } else {
                    // A zero count clears the text and resets the style to a default BadgeStyle,
                    // so a coloured background from an earlier nonzero count does not linger on
                    // the item.
                    badge = ContactsActivity.getDrawerItems(activity)[i]
                            .withBadge("")
                            .withBadgeStyle(new BadgeStyle());
                }

                // updateItem redraws the item in the drawer. It is skipped while the drawer is
                // showing its selection list, although withBadge has already been applied to the
                // item object above.
                if (!ContactsActivity.getDrawerResult(activity).isSelectionListShown()) {
                    ContactsActivity.getDrawer(activity).updateItem(badge);
                }
            }
        }
    }
}
