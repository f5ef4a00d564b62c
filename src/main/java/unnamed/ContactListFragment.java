/*
 * Shows one account's contacts in a RecyclerView and keeps the list current. A pull on the
 * activity's swipe container, or a click on the refresh listener, starts a sync through
 * MessagingService; the onSync* and onContact* callbacks then update the adapter, the refresh
 * indicator and a fading modal background. A floating compose menu holds up to five quick-contact
 * buttons, which updateQuickContacts fills from important and most-contacted contacts. Row swipes
 * reach showUndoSnackbar, which applies archive or delete locally at once and tells the server
 * only after the snackbar is dismissed without undo.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.service.MessagingService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Future;

public class ContactListFragment extends BaseSetupFragment implements ContactActionListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * A pending or running sync. It is cancelled without interruption in onStop and onDestroyView.
     */
    private Future<?> syncTask;

    private RecyclerView contactsView;
    /**
     * Null from onDestroyView until the next onViewCreated. SwipeActionCallback also reads it to
     * decide whether pull-to-refresh may be enabled.
     */
    LinearLayoutManager layoutManager;
    /**
     * Created in onActivityCreated only when an account is known, so it can be null even while the
     * view exists; most uses check for that.
     */
    ContactListAdapter adapter;

    /**
     * Set in onAttach and cleared in onDetach. The cast in onAttach means attaching to any other
     * activity type throws ClassCastException.
     */
    ContactsActivity activity;

    private View modalBackground;
    FloatingActionMenu composeMenu;
    private FloatingActionButton fabContact1;
    private FloatingActionButton fabContact2;
    private FloatingActionButton fabContact3;
    private FloatingActionButton fabContact4;
    private FloatingActionButton fabContact5;
    Drawable addIcon;
    Drawable composeIcon;
    private SearchView searchView;
    private MenuItem searchItem;
    /**
     * The current account. One given through setAccount before onActivityCreated is kept there;
     * otherwise the activity's current account is used. It is reloaded from the account store
     * after a sync or a folder choice, so its sync marker and folders stay current.
     */
    Account2 account;
    MenuItem accountSwitchItem;
    /**
     * Set by startSync. A true value makes the next onSyncFinished for this account show the
     * result toast and then clear the flag.
     */
    private boolean syncRequested;

    /**
     * A single instance is handed to the adapter; each click starts a full, user-requested sync.
     */
    private View.OnClickListener refreshListener = new RefreshClickListener(this);

    /**
     * Set by the snackbar's undo button and read when that snackbar is dismissed. showUndoSnackbar
     * resets it to false for each new swipe.
     */
    boolean actionPending = false;

    public ContactListFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        activity = (ContactsActivity) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // These views live until onDestroyView. updateQuickContacts fills the five quick-contact
        // buttons in reverse order, starting with fabContact5.
        modalBackground = view.findViewById(R.id.modal_background);
        composeMenu = (FloatingActionMenu) view.findViewById(R.id.fab_compose_menu);
        fabContact1 = (FloatingActionButton) view.findViewById(R.id.fab_contact_1);
        fabContact2 = (FloatingActionButton) view.findViewById(R.id.fab_contact_2);
        fabContact3 = (FloatingActionButton) view.findViewById(R.id.fab_contact_3);
        fabContact4 = (FloatingActionButton) view.findViewById(R.id.fab_contact_4);
        fabContact5 = (FloatingActionButton) view.findViewById(R.id.fab_contact_5);

        addIcon = ContextCompat.getDrawable(getContext(), R.drawable.fab_add);
        composeIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_action_compose_rotated);

        composeMenu.setOnMenuToggleListener(new NavigationIconListener(this));
        composeMenu.setOnMenuButtonClickListener(new MessageThreadClickListener(this));

        contactsView = (RecyclerView) view.findViewById(R.id.contacts_view);
        layoutManager = new LinearLayoutManager(getActivity());
        contactsView.setLayoutManager(layoutManager);
        contactsView.addOnScrollListener(new FastScrollListener(this));
        // modalColor must be read before fadeModalBackground, which splits it into channels to
        // build the show and hide animators.
        modalColor = ContextCompat.getColor(getContext(), R.color.modal_background_color);
        fadeModalBackground(modalBackground);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // An account passed earlier through setAccount is kept instead of being replaced by the
        // activity's current account.
        if (account == null) {
            this.account = activity.getCurrentAccount();
        }

        // Without an account, no adapter, swipe helper or quick contacts are set up, and the list
        // stays empty.
        if (account != null) {
            updateQuickContacts();

            // The swipe container belongs to the activity; registering here sends pull gestures to
            // onRefresh.
            activity.getSwipeContainer().setOnRefreshListener(this);

            adapter = new ContactListAdapter(activity, contactsView, layoutManager, this, refreshListener);
            contactsView.setAdapter(adapter);
            contactsView.setHasFixedSize(true);

            // The ItemTouchHelper enables left and right swipe functionalities.
            attachSwipeHelper();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Pull-to-refresh is allowed only when the first row is fully visible. An empty list
        // reports no position (-1), which also disables it.
        activity.getSwipeContainer().setEnabled(
                layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (syncTask != null) {
            // cancel(false) stops a task that has not started yet but lets a running one finish.
            syncTask.cancel(false);
        }
    }

    @Override
    public void onDestroyView()
    {
        if (syncTask != null) {
            syncTask.cancel(false);
        }

        // Re-enables the activity's shared swipe container, which this fragment or its swipe
        // callback may have left disabled.
        if (activity != null && activity.getSwipeContainer() != null) {
            activity.getSwipeContainer().setEnabled(true);
        }
        if (contactsView != null) {
            // Clearing the animator and the adapter detaches the adapter from the RecyclerView
            // before the view reference is dropped.
            contactsView.setItemAnimator(null);
            contactsView.setAdapter(null);
            contactsView = null;
        }
        adapter = null;
        layoutManager = null;

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if (activity != null) {
            // Inflates only into an empty menu, so items already present are looked up by id
            // rather than added twice.
            if (menu.size() == 0) {
                inflater.inflate(R.menu.contacts_menu, menu);
            }

            searchItem = menu.findItem(R.id.action_search);
            searchItem.setIcon(
                    new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_search)
                            .sizeDp(20)
                            .color(Color.WHITE));
            MenuItemCompat.setOnActionExpandListener(searchItem, new SearchMenuItemListener(this));
            searchView =
                    (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchQueryListener(this));
            searchView.setQueryHint(getString(R.string.contact_search_query_hint));

            accountSwitchItem = menu.findItem(R.id.action_cycle_accout);
            // The account switch item is shown only when there are two or more accounts; with one
            // or none there is nothing to cycle to.
            if (MMApp.accountStore.getAccountCount() <= 1) {
                accountSwitchItem.setVisible(false);
            }
            else {
                accountSwitchItem.setVisible(true);
                accountSwitchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                accountSwitchItem.setIcon(
                        new IconicsDrawable(activity, CommunityMaterial.Icon.cmd_account_switch)
                                .sizeDp(20)
                                .color(Color.WHITE));
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.action_cycle_accout);
        // Runs each time the menu is prepared, so the switch item follows changes in the account
        // count made after the menu was created.
        if (MMApp.accountStore.getAccountCount() <= 1) {
            menuItem.setVisible(false);
        }
        else {
            menuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_cycle_accout:
                activity.showNextAccount();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (layoutManager != null) {
            // Saves the scroll position under a key that onViewStateRestored reads back.
            outState.putParcelable(
                    "contacts.recycler.layout", layoutManager.onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable recyclerViewState =
                    savedInstanceState.getParcelable("contacts.recycler.layout");
            // layoutManager already exists here, because onViewCreated runs before
            // onViewStateRestored. The key is missing when layoutManager was null at save time.
            if (layoutManager != null && recyclerViewState != null) {
                layoutManager.onRestoreInstanceState(recyclerViewState);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Locks the orientation on the main thread 100 ms after the change instead of inside this
        // callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Request code 1 is the one SwipeActionCallback uses to start the folder chooser for a
            // missing archive or trash folder.
            case 1:
                // Returned from the folder chooser: reload the account so the
                // chosen folder is known.
                if (Activity.RESULT_OK == resultCode) {
                    account = MMApp.accountStore.getAccount(account.getTypedId());
                }
                break;
            default:
                // NOOP
        }
    }

    @Override
    public void onRefresh()
    {
        // Manual incremental sync by gesture in UI
        startSync(false);
    }

    /**
     * Takes effect in onActivityCreated only when it is called before that method; after that it
     * changes only what later reads of the field see.
     */
    public void setAccount(Account2 account)
    {
        this.account = account;
    }

    public void resetAdapterSelection()
    {
        // The selection tracker may be null, so both the adapter and the tracker are checked
        // before clearing.
        if (adapter != null && adapter.getSelectionTracker() != null) {
            adapter.getSelectionTracker().clearSelection();
        }
    }

    public boolean isSelectionActive()
    {
        // Returns false while there is no adapter yet.
        return adapter != null && adapter.getSelectionTracker().isActive();
    }

    /**
     * Ends the selection of the list that is being replaced.
     */
    public void release()
    {
        // Finishing the action mode ends the selection; nothing happens when no selection is
        // active.
        if (isSelectionActive()) {
            adapter.getSelectionTracker().actionMode.finish();
        }
    }

    public boolean handleBackPress()
    {
        // Returns true only when it closed an open compose menu. Stopping a running refresh
        // indicator still returns false, so the back press goes on to be handled elsewhere.
        if (composeMenu.isOpened()) {
            composeMenu.close(true);
            return true;
        }
        else if (activity != null && activity.getSwipeContainer().isRefreshing()) {
            activity.getSwipeContainer().setRefreshing(false);
        }
        return false;
    }

    public boolean isComposeMenuOpen()
    {
        return composeMenu != null && composeMenu.isOpened();
    }

    public void closeComposeMenu()
    {
        if (composeMenu != null) {
            composeMenu.close(true);
        }
    }

    public void hideComposeMenu(boolean animate)
    {
        if (composeMenu != null) {
            composeMenu.hideMenu(animate);
        }
    }

    /**
     * The same flag also serves as the animate argument: hiding animates (hideMenu(true)) and
     * showing does not (showMenu(false)).
     */
    public void setComposeMenuHidden(boolean hidden)
    {
        if (composeMenu != null) {
            if (hidden) {
                composeMenu.hideMenu(hidden);
            }
            else {
                composeMenu.showMenu(hidden);
            }
        }
    }

    /**
     * Builds an ordered map from a score to a contact, then shows its first five values on the
     * quick-contact buttons. Important contacts score their contact count plus a falling bonus of
     * 5, 4, 3 and so on. Most-contacted contacts score their count, capped below the smallest
     * important count, minus the remaining bonus. A TreeMap keeps one value per key that its
     * comparator finds equal, so a contact whose score equals an earlier one replaces it.
     */
    private void updateQuickContacts()
    {
        // Sorted list of contacts to display in fab menu to help with most
        // common messaging interaction cases.
        Map<Integer, ContactSummary> contactsMap = new TreeMap<>(new DescendingIntegerComparator(this));
        Set<Long> contactIds = new HashSet<>();
        int points = 5;
        int minCount = 0;
        int maxCount;
        // Important contacts come first and seed the slots of the quick contacts menu.
        List<ContactSummary> importantContacts =
                getComponent(ContactDao.class).findImportantContacts(account.getTypedId());
        for (ContactSummary contact : importantContacts) {
            contactsMap.put(contact.getTimesContacted() + points, contact);
            contactIds.add(contact.getTypedId());
            points--;
            // minCount starts at 0, which also means not yet set: the first contact's count sets
            // it and later, smaller counts lower it.
            if (minCount == 0) {
                minCount = contact.getTimesContacted();
            }
            else if (contact.getTimesContacted() < minCount){
                minCount = contact.getTimesContacted();
            }
        }
        // Adjust the max count of the most contacted candidates to be always
        // less than the least count of the important contacts
        maxCount = minCount;
        // Most-contacted contacts are consulted only while fewer than five slots are filled;
        // contacts already chosen as important are skipped by id.
        if (contactsMap.size() < 5) {
            List<ContactSummary> contacts =
                    getComponent(ContactDao.class).getTopContacted(account.getTypedId());
            for (ContactSummary contact : contacts) {
                if (!contactIds.contains(contact.getTypedId())) {
                    int count = contact.getTimesContacted();
                    if (maxCount < count) {
                        // Example: important counts 10 and 7 give keys 15 and 11, leaving points
                        // at 3 and maxCount at 7. A contact with count 20 is capped to 6 and gets
                        // key 6-3=3. Then count 4 gets key 4-2=2 and count 2 gets key 2-1=1. With
                        // no important contacts, maxCount is 0, so each positive count becomes -1.
                        count = maxCount - 1;
                    }
                    contactsMap.put(count - points, contact);
                    points--;
                    // points drops once per insertion, important ones included, so this stops
                    // after five in all.
                    if (points == 0) {
                        break;
                    }
                }
            }
        }

        // i is the 1-based slot. Slot 1 is fabContact5 and slot 5 is fabContact1, so the map's
        // first value lands on the fifth button.
        int i = 1;
        // Display the most important contacts on the fab menu, starting at the fifth button.
        for (ContactSummary contact: contactsMap.values()) {
            String text;
            // Contacts without a name are labelled with their email address.
            if (TextUtils.isEmpty(contact.getContactName())) {
                text = contact.getEmail();
            }
            else {
                text = contact.getContactName();
            }
            ContactClickListener listener =
                    new ContactClickListener(this, contact);

            switch (i) {
                case 1:
                    fabContact5.setVisibility(View.VISIBLE);
                    fabContact5.setLabelText(text);
                    fabContact5.setOnClickListener(listener);
                    // Without a picture, the button shows the compose icon instead.
                    if (contact.getContactPicture() != null) {
                        fabContact5.setImageBitmap(
                                BitmapUtils.toFabIcon(
                                        BitmapUtils.decodeBitmap(contact.getContactPicture())));
                    }
                    else {
                        fabContact5.setImageResource(R.drawable.ic_action_compose);
                    }
                    break;
                case 2:
                    fabContact4.setVisibility(View.VISIBLE);
                    fabContact4.setLabelText(text);
                    fabContact4.setOnClickListener(listener);
                    if (contact.getContactPicture() != null) {
                        fabContact4.setImageBitmap(
                                BitmapUtils.toFabIcon(
                                        BitmapUtils.decodeBitmap(contact.getContactPicture())));
                    }
                    else {
                        fabContact4.setImageResource(R.drawable.ic_action_compose);
                    }
                    break;
                case 3:
                    fabContact3.setVisibility(View.VISIBLE);
                    fabContact3.setLabelText(text);
                    fabContact3.setOnClickListener(listener);
                    if (contact.getContactPicture() != null) {
                        fabContact3.setImageBitmap(
                                BitmapUtils.toFabIcon(
                                        BitmapUtils.decodeBitmap(contact.getContactPicture())));
                    }
                    else {
                        fabContact3.setImageResource(R.drawable.ic_action_compose);
                    }
                    break;
                case 4:
                    fabContact2.setVisibility(View.VISIBLE);
                    fabContact2.setLabelText(text);
                    fabContact2.setOnClickListener(listener);
                    if (contact.getContactPicture() != null) {
                        fabContact2.setImageBitmap(
                                BitmapUtils.toFabIcon(
                                        BitmapUtils.decodeBitmap(contact.getContactPicture())));
                    }
                    else {
                        fabContact2.setImageResource(R.drawable.ic_action_compose);
                    }
                    break;
                case 5:
                    fabContact1.setVisibility(View.VISIBLE);
                    fabContact1.setLabelText(text);
                    fabContact1.setOnClickListener(listener);
                    if (contact.getContactPicture() != null) {
                        fabContact1.setImageBitmap(
                                BitmapUtils.toFabIcon(
                                        BitmapUtils.decodeBitmap(contact.getContactPicture())));
                    }
                    else {
                        fabContact1.setImageResource(R.drawable.ic_action_compose);
                    }
                    break;
            }

            i++;
            // At most five contacts are shown; further map entries are ignored.
            if (i > 5) {
                break;
            }
        }
        // Hide all remaining buttons
        switch (i) {
            // The cases fall through. i is the first unused slot, so i=3 after two contacts hides
            // fabContact3, fabContact2 and fabContact1, while i=6 after five contacts leaves all
            // of them visible.
            case 1:
                fabContact5.setVisibility(View.GONE);
            case 2:
                fabContact4.setVisibility(View.GONE);
            case 3:
                fabContact3.setVisibility(View.GONE);
            case 4:
                fabContact2.setVisibility(View.GONE);
            case 5:
                fabContact1.setVisibility(View.GONE);
                break;
            default:
                // NOOP
        }
    }

    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    private int modalColor;

    /**
     * Builds both fade animators once per view. Show runs from 0 up to the modal color's alpha and
     * hide runs back down, each over 300 ms, while the listeners keep the RGB fixed. onSyncStarted
     * and onSyncFinished start them.
     */
    private void fadeModalBackground(final View view)
    {
        final int alpha = Color.alpha(modalColor);
        final int red = Color.red(modalColor);
        final int green = Color.green(modalColor);
        final int blue = Color.blue(modalColor);

        showAnimator = ValueAnimator.ofInt(0, alpha);
        showAnimator.setDuration(300);
        showAnimator.addUpdateListener(new ShowModalUpdateListener(this, view, red, green, blue));
        hideAnimator = ValueAnimator.ofInt(alpha , 0);
        hideAnimator.setDuration(300);
        hideAnimator.addUpdateListener(new HideModalUpdateListener(this, view, red, green, blue));
    }

    private void attachSwipeHelper()
    {
        // Drag directions are 0, so rows can only be swiped, toward left/start or right/end.
        ItemTouchHelper.Callback swipeCallback = new SwipeActionCallback(this,
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.START | ItemTouchHelper.END);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(contactsView);
    }

    public void onSyncStarted(long accountId)
    {
        // There might be more sync tasks running but in any case we need
        // to update the UI if this notification is about the current account.
        if (accountId == account.getTypedId()) {
            activity.getSwipeContainer().setRefreshing(true);
            if (adapter != null) {
                // The adapter is told selection mode is on while a sync of this account runs, and
                // off again in onSyncFinished.
                adapter.onSelectionModeChanged(true);
            }
            // Fades the modal background in; onSyncFinished fades it back out.
            showAnimator.start();
        }
    }

    public void onSyncFinished(long accountId, long newCount)
    {
        // There might be more sync tasks running but in any case we need
        // to update the UI if this notification is about the current account.
        if (accountId == account.getTypedId()) {
            // Reload the account to get the updated sync marker.
            account = MMApp.accountStore.getAccount(accountId);
            activity.getSwipeContainer().setRefreshing(false);
            if (adapter != null) {
                adapter.onSelectionModeChanged(false);
            }
            hideAnimator.start();
            // Rebuilds the quick-contact buttons from the store after each sync of the current
            // account.
            updateQuickContacts();
            // If this was a full sync requested by the user then we need to show
            // an informative message about the sync result
            if (syncRequested) {
                // The flag is cleared first, so each user request gives a single toast showing the
                // new message count and the reloaded account's sync marker date.
                syncRequested = false;
                String message = getString(R.string.sync_completed_count,
                        newCount,
                        DateUtils.formatDateTime(getActivity(),
                                account.getSyncMarkerDate(),
                                DateUtils.FORMAT_ABBREV_ALL));
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }
        // Inform the adapter to augment its partial contacts if that might be the case.
        if (adapter != null) {
            // Runs for a sync of any account, not only the current one.
            adapter.fetchPartialMessages(accountId);
        }
    }

    public void onContactAdded(ContactSummary contact, int oldPosition)
    {
        if (AppConfig.DEBUG) Log.d("Postbox", "onContactAdded: " + contact.getEmail() + " at position: " + oldPosition);
        if (adapter != null) {
            adapter.insertItem(contactsView, layoutManager, contact, oldPosition);
            // Fetches the contact's newest message only when it is not yet downloaded and no sync
            // of that account is running.
            if (!contact.isLastMessageDownloaded() && !MessagingService.isAccountSyncing(contact.getAccountId())) {
                MessagingService.downloadMessage(contact.getLastMessageId());
            }
        }
    }

    public void onContactUpdated(ContactSummary contact, int oldPosition)
    {
        if (AppConfig.DEBUG) Log.d("Postbox", "onContactUpdated: " + contact.getEmail() + " at position: " + oldPosition);
        if (adapter != null) {
            adapter.updateItem(contact, oldPosition);
            if (!contact.isLastMessageDownloaded() && !MessagingService.isAccountSyncing(contact.getAccountId())) {
                MessagingService.downloadMessage(contact.getLastMessageId());
            }
        }
    }

    public void onContactRemoved(ContactSummary contact, int oldPosition)
    {
        if (AppConfig.DEBUG) Log.d("Postbox", "onContactRemoved: " + contact.getEmail() + " at position: " + oldPosition);
        if (adapter != null) {
            // A removal needs no message download, unlike add, update and move.
            adapter.removeItem(contact, oldPosition);
        }
    }

    public void onContactMoved(ContactSummary contact, int oldPosition, int newPosition)
    {
        if (AppConfig.DEBUG) Log.d("Postbox", "onContactMoved: " + contact.getEmail() +
                " from position: " + oldPosition + " to position: " + newPosition);
        if (adapter != null) {
            adapter.moveItem(contactsView, layoutManager, contact, oldPosition, newPosition);
            if (!contact.isLastMessageDownloaded() && !MessagingService.isAccountSyncing(contact.getAccountId())) {
                MessagingService.downloadMessage(contact.getLastMessageId());
            }
        }
    }

    /**
     * Only empties the adapter; nothing is reloaded here.
     */
    public void refreshList()
    {
        if (adapter != null) {
            adapter.clearItems();
        }
    }

    void startSync(boolean userRequested)
    {
        // Stored so onSyncFinished knows whether to show the result toast; onRefresh passes false
        // and the refresh click listener passes true.
        this.syncRequested = userRequested;
        // The request id returned by the service is boxed and handed to trackRequest.
        trackRequest(Integer.valueOf(MessagingService.startAccountSync(account.getTypedId(), userRequested)));
    }

    // Swipe action codes: 1 archives, 5 deletes
    int getSwipeActionText(int direction)
    {
        // Returns 0 for any direction other than 1 or 5.
        int message = 0;
        switch (direction) {
            case 1:
                // In the archived view a right swipe unarchives, so the text reads unarchived.
                message = MailboxFilter.ARCHIVED.equals(activity.getCurrentFilter())
                    ? R.string.contact_action_unarchived
                    : R.string.contact_action_archived;
                break;
            case 5:
                message = R.string.contact_action_deleted;
                break;
            default:
        }
        return message;
    }

    final void showUndoSnackbar(int message, final int direction, final ContactSummary contact,
                   final int originPosition)
    {
        // Each swipe starts with no undo pending and with the compose menu hidden at once, without
        // animation.
        actionPending = false;
        composeMenu.hideMenu(false);
        // Read before the archive toggle below, so the dismiss callback knows whether the contact
        // was archived when it was swiped.
        final boolean wasArchived = contact.isArchived();
        // Remove the archived contact from the list
        if (this.activity != null && contact != null) {
            switch (direction) {
                case 1:
                    activity.toggleContactFlag(contact.getTypedId(), SenderAction.ARCHIVE);
                    break;
                case 5:
                    // Only marked here; the server is told when the snackbar goes without undo.
                    MessageDao messages = getComponent(MessageDao.class);
                    messages.markEachDeleted(messages.findByIds(new Long[]{contact.getLastMessageId()}));
                    break;
                default:
                    // NOOP
            }
        }
        // The undo click only sets actionPending; the snackbar then dismisses itself and
        // onDismissed performs the revert.
        Snackbar snackbar = Snackbar.make(contactsView, message, Snackbar.LENGTH_LONG)
            .setAction(R.string.contact_action_undo, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The undo is carried out once the snackbar is dismissed
                    actionPending = true;
                }
            })
            .setCallback(new Snackbar.Callback()
            {
                @Override
                public void onDismissed(Snackbar snackbar, int event)
                {
                    // Either branch calls notifyDataSetChanged, so the list redraws the swiped row
                    // whether the action was kept or reverted.
                    if (actionPending) {
                        // Revert the swipe action
                        switch (direction) {
                            case 1:
                                activity.toggleContactFlag(
                                        contact.getTypedId(), SenderAction.ARCHIVE);
                                break;
                            case 5:
                                MessagingService.unmarkMessageDeleted(contact.getLastMessageId());
                                break;
                            default:
                                // NOOP
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // This will commit the archive status on the local contact too
                        if (event != DISMISS_EVENT_MANUAL) {
                            switch (direction) {
                                case 1:
                                    // Send the action message to the server
                                    if (!wasArchived) {
                                        MessagingService.archiveMessages(contact.getLastMessageId());
                                    }
                                    break;
                                case 5:
                                    // Send a delete message to the server
                                    MessagingService.deleteMessages(contact.getLastMessageId());
                                    break;
                                default:
                                    // NOOP
                            }
                        }
                    }
                }
            });
        View snackbarView = snackbar.getView();
        // Colors the snackbar with the primary color and sets white text and action.
        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
        TextView text =
                (TextView) snackbarView.findViewById(R.id.snackbar_text);
        text.setTextColor(Color.WHITE);
        TextView action =
                (TextView) snackbarView.findViewById(R.id.snackbar_action);
        action.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /* ------------------------------------------------
     * Contact item actions
     * ------------------------------------------------ */
    @Override
    public void toggleNotifications(ContactSummary contact)
    {
        // Single-contact actions go through the activity's toggleContactFlag with the matching
        // SenderAction.
        activity.toggleContactFlag(contact.getTypedId(), SenderAction.MUTE);
    }

    @Override
    public void block(ContactSummary contact)
    {
        activity.toggleContactFlag(contact.getTypedId(), SenderAction.BLOCK);
    }

    @Override
    public void archive(ContactSummary contact)
    {
        activity.toggleContactFlag(contact.getTypedId(), SenderAction.ARCHIVE);
    }

    public void onDeleteContact(ContactSummary contact)
    {
        // Deletes only the contact's last message, with no undo snackbar.
        MessagingService.deleteMessage(contact.getLastMessageId());
    }

    @Override
    public void archiveAll(List<ContactSummary> contacts)
    {
        // Batch actions act on each contact's last message id.
        MessagingService.archiveMessages(toMessageIds(contacts));
    }

    @Override
    public void delete(List<ContactSummary> contacts)
    {
        MessagingService.deleteMessages(toMessageIds(contacts));
    }

    @Override
    public void markSpam(List<ContactSummary> contacts)
    {
        MessagingService.markMessagesAsSpam(toMessageIds(contacts));
    }

    @Override
    public void setFlagged(List<ContactSummary> contacts)
    {
        MessagingService.toggleMessagesFlag(
                MessageFlag.FLAGGED,
                toMessageIds(contacts));
    }

    @Override
    public void setRead(List<ContactSummary> contacts)
    {
        MessagingService.toggleMessagesFlag(
                MessageFlag.SEEN,
                toMessageIds(contacts));
    }

    private long[] toMessageIds(List<ContactSummary> contacts)
    {
        // One id per contact in list order; an empty list yields an empty array.
        long[] messageIds = new long[contacts.size()];
        int i = 0;
        for (ContactSummary contact : contacts) {
            messageIds[i] = contact.getLastMessageId();
            i++;
        }
        return messageIds;
    }
}
