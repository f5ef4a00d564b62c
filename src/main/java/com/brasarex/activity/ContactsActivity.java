/*
 * Shows the contacts of one mail account at a time. onCreate decides which account to show and
 * builds a navigation drawer with an account header and filter entries. onStart attaches a
 * ContactListFragment, starts a ContactListController and queues a ContactsCountsTask on a small
 * executor. Drawer clicks go to ContactsMenuHandler and ContactsItemClickHandler, which use the
 * static accessors at the end to change the filter, rebuild the drawer or switch accounts. The
 * account field is the shared state that the fragment, header, subtitle, notification cancelling
 * and the app's shown account id all follow. getCurrentFilter, setFilter and toggleContactFlag use
 * the controller, so onStart must have run first.
 */
package com.brasarex.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Fade;
import android.util.Log;

import com.github.pellafen.amplify.prompt.DefaultLayoutPromptView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.service.NotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.AccountOpener;
import unnamed.AccountTable;
import unnamed.AccountUtils;
import unnamed.Account2;
import unnamed.ActivityLauncher;
import unnamed.BillingHelper;
import unnamed.ContactDao;
import unnamed.ContactListController;
import unnamed.ContactListFragment;
import unnamed.ContactsCountsTask;
import unnamed.ContactsItemClickHandler;
import unnamed.ContactsMenuHandler;
import unnamed.ContactsThreadFactory;
import unnamed.ContactSummary;
import unnamed.EmailAddress;
import unnamed.MailboxFilter;
import unnamed.PreferencesHelper;
import unnamed.PromptManager;
import unnamed.SenderAction;
import unnamed.ToolbarActivity;

/**
 * Contacts activity with drawer and fragments.
 */
public class ContactsActivity extends ToolbarActivity {

    /**
     * Request code matched in onActivityResult so that the result goes to BillingHelper instead of
     * the default handling.
     */
    public static final int REQUEST_LICENSE_INTENT = 6908265;

    /**
     * Account whose contacts are shown. It is set in onCreate and later replaced by onNewIntent,
     * switchAccount or the static setAccount. onStart, onResume and onSaveInstanceState read its
     * id directly, so they rely on it being non-null once onCreate has built the UI.
     */
    private Account2 account;

	/**
	 * Assigned only when onCreate found an account; it is handed out through getSwipeContainer.
	 */
	private SwipeRefreshLayout swipeContainer;
	/**
	 * Fragment shown in R.id.fragment_frame; switchAccount swaps in a new instance on each account
	 * change.
	 */
	private ContactListFragment listFragment;
	private Drawer drawer;
	/**
	 * ContactListController that holds the current MailboxFilter and search query. It is null
	 * until the first onStart creates and starts it, and onDestroy stops it.
	 */
	private ContactListController messageFilter;
	/**
	 * Filter entries indexed by their drawer identifier, so drawerItems[n] has identifier n and
	 * matches case n in selectFilter.
	 */
	private PrimaryDrawerItem[] drawerItems;
	/**
	 * Account header built in setupDrawer, kept so switchAccount can move its active profile.
	 */
	private AccountHeader drawerResult;

	//Executors
	private ExecutorService loaderExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(2), new ContactsThreadFactory(this));

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// For an instance that is already running, an intent carrying an account id is handled in
		// this order: acknowledge a notification launch, open a contact's messages, then switch
		// accounts. Intents without the id leave the screen unchanged.
		if (intent != null && intent.hasExtra("com.appsropos.mailmeld.HomeActivity.account.id")) {
            if (intent.hasExtra("com.appsropos.brasarex.notification.launched_from_notification"))
                NotificationService.onLaunchedFromNotification(intent.getLongExtra("com.appsropos.mailmeld.HomeActivity.account.id", -1));

            // The whole intent, contactId included, is passed on so MessagesActivity reads the
            // same extras.
            if (intent.hasExtra("contactId"))
                ActivityLauncher.startActivityWithIntent(this, MessagesActivity.class, intent);

            // The switch happens only when the id differs, and an id that getAccountById can't
            // resolve keeps the current account.
            if (account.getTypedId() != intent
				.getLongExtra("com.appsropos.mailmeld.HomeActivity.account.id", -1)) {

				// switch to the account from the intent
				Account2 intentAccount = getApp().getAccountById(intent.getLongExtra("com.appsropos.mailmeld.HomeActivity.account.id", -1));
				if (intentAccount != null) {
					account = intentAccount;
					switchAccount(account);
				}
			}

		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        // When the launcher starts a second copy on top of an existing task, that copy finishes
        // and relaunches the intent with CLEAR_TOP and SINGLE_TOP. This reuses the existing
        // instance instead of stacking another one.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                Log.w("Brasarex", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return;
            }
        }

        // restore the account
        if (savedInstanceState != null && savedInstanceState.containsKey("com.appsropos.mailmeld.HomeActivity.account")) {
            // Lookup order is saved instance state, then the intent's account id extra, then the
            // id that onSaveInstanceState wrote to preferences. The first source present wins even
            // if its lookup returns null, in which case the primary-account fallback below
            // applies.
            account = getApp().getAccountById(savedInstanceState.getLong("com.appsropos.mailmeld.HomeActivity.account"));
        }
        else if (getIntent() != null && getIntent().hasExtra("com.appsropos.mailmeld.HomeActivity.account.id")){
            account = getApp().getAccountById(getIntent().getLongExtra("com.appsropos.mailmeld.HomeActivity.account.id", -1));

            if (account != null && getIntent().hasExtra("com.appsropos.brasarex.notification.launched_from_notification"))
                NotificationService.onLaunchedFromNotification(account.getTypedId());

            // Here MessagesActivity is started for a result with request code 88, whereas
            // onNewIntent starts it without expecting one.
            if (getIntent().hasExtra("contactId"))
                ActivityLauncher.startActivityForResult(this, MessagesActivity.class, getIntent(), 88);
        }
        else if (!TextUtils.isEmpty(PreferencesHelper.getPreference(this, ContactsActivity.class.getName(), "com.appsropos.mailmeld.HomeActivity.account"))){
            // The preference holds the id as a string, so it is parsed back to a long, and a
            // non-numeric value would throw NumberFormatException.
            long accountId = Long.parseLong(PreferencesHelper.getPreference(this, ContactsActivity.class.getName(), "com.appsropos.mailmeld.HomeActivity.account"));
            account = getApp().getAccountById(accountId);
        }

        // fall back to the default account
        if (account == null){
            // The primary account is used only when no earlier source gave an account. If its
            // setup isn't finished, the setup screen opens for that id and this activity ends
            // before any UI is built.
            account = getApp().getAccountById(getService(AccountTable.class).getPrimaryAccountId());
            if (account != null && !account.isSetupCompleted()) {
                Intent i = new Intent();
                i.putExtra("com.mailmeld.AccountSetup.account.id", account.getTypedId());
                ActivityLauncher.startActivityWithIntent(this, AccountSetupActivity.class, i);
                finish();
                return;
            }
        }

		// With no account at all, account setup opens and this screen ends, so the drawer, swipe
		// container and fragment stay unset.
		if (account == null) { //try to add account first
			ActivityLauncher.startActivity(this, AccountSetupActivity.class);
            finish();
        } else {

            //load UI
            swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            swipeContainer.setColorSchemeResources(R.color.blue_primary_dark,
                    R.color.teal_primary_dark, R.color.orange_primary_dark, R.color.purple_primary_dark);

            // Create the drawer
            drawer = new DrawerBuilder()
                    .withActivity(this)
                    .withActionBarDrawerToggle(true)
                    .withToolbar(getToolbar())
                    .withTranslucentStatusBar(false)
                    .withDisplayBelowStatusBar(false)
                    .build();
            drawer.setFullscreen(false);

            // setupDrawer needs drawer and account already set, and the saved state lets the
            // header restore its selection.
            setupDrawer(savedInstanceState);

            // The prompt view is attached only on a fresh start, not when the activity is
            // recreated from saved state.
            if (savedInstanceState == null)
                PromptManager.getInstance().attachTo((DefaultLayoutPromptView)findViewById(R.id.prompt_view));
        }
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_home;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onStart() {
		super.onStart();

        // After recreation the FragmentManager has already re-added the fragment, so it is looked
        // up in fragment_frame and given the current account instead of adding a second one.
        if (listFragment == null) {
            listFragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
            if (listFragment != null)
                listFragment.setAccount(account);
        }
        // When nothing is found, a fragment is created; commitAllowingStateLoss lets the add go
        // through even if state was already saved.
        if (listFragment == null){
            listFragment = new ContactListFragment();
            listFragment.setAccount(account);

            if (isLollipopOrLater()) {
                final Fade enter = new Fade(Fade.IN);
                final Fade exit = new Fade(Fade.OUT);
                listFragment.setEnterTransition(enter);
                listFragment.setExitTransition(exit);
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_frame, listFragment)
                    .commitAllowingStateLoss();
        }

        // The controller is created once per activity instance and keeps running across stop and
        // start until onDestroy.
        if (messageFilter == null) {
			messageFilter = new ContactListController(this, null);
			messageFilter.start();
		}

		// Counts reload on every start; startRefresh explains what happens when the executor is
		// busy.
		startRefresh();

		// Remove the account's notifications
		NotificationService.cancelAccountNotifications(account.getTypedId());

	}

	@Override
	protected void onResume() {
		super.onResume();

		// While this activity is in the foreground, the shown account id is the current account's.
		// onPause resets it to 0.
		MMApp.instance.setShownAccountId(account.getTypedId());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MMApp.instance.setShownAccountId(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (messageFilter != null)
			messageFilter.stop();
		// After shutdown, later startRefresh submissions are rejected, and startRefresh ignores
		// them.
		loaderExecutor.shutdown();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the drawer state for withSavedInstance in setupDrawer and the account id under the
		// key that onCreate and onRestoreInstanceState read. The same id also goes to preferences,
		// so a later cold start without an intent extra reopens this account.
		super.onSaveInstanceState(outState);
		//add the values which need to be saved from the drawer to the bundle
		drawer.saveInstanceState(outState);

		// Save Current User
		outState.putLong("com.appsropos.mailmeld.HomeActivity.account", account.getTypedId());
		if (account != null)
			PreferencesHelper.putPreference(this, ContactsActivity.class.getName(), "com.appsropos.mailmeld.HomeActivity.account", account.getTypedId());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore User
		if (savedInstanceState != null && account == null
				&& savedInstanceState.containsKey("com.appsropos.mailmeld.HomeActivity.account")) {
			// onRestoreInstanceState runs after onStart. It sets the account only if onCreate left
			// it null, since onCreate already read the same key.
			account = MMApp.instance.getAccountById(savedInstanceState.getLong("com.appsropos.mailmeld.HomeActivity.account"));
		}
	}



    /**
     * Gets the swipe container for when new content is downloaded
     *
     * @return SwipeRefreshLayout - the global container.
     */
    public SwipeRefreshLayout getSwipeContainer() {
        return swipeContainer;
    }

	@Override
	public Toolbar getToolbar() {
		return super.getToolbar();
	}

    @Override
	public void onBackPressed() {
        // A back press does one thing, in this order. An open drawer closes. An open compose menu
        // takes the press with no action here. An active filter is cleared back to all contacts,
        // with drawer entry 0 selected and the subtitle reset to the account's email. Only when
        // there is no filter does the default back run.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (listFragment == null || !listFragment.isComposeMenuOpen()) {

            if (!MailboxFilter.NON_FILTERED.equals(ContactListController.filterOf(messageFilter))) {
                messageFilter.setFilter(MailboxFilter.NON_FILTERED);
                drawer.setSelection(0);
                getSupportActionBar().setSubtitle(account.getEmail());
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the license request code goes to BillingHelper; every other result takes the
        // default path, except request 10 below.
        if (requestCode == REQUEST_LICENSE_INTENT)
            BillingHelper.onActivityResult(this, requestCode, resultCode, data);
        // The folder chosen for a selection action (request 10) reloads the list's account, as
        // the fragment's own request 1 does.
        else if (requestCode == 10 && listFragment != null)
            listFragment.onActivityResult(1, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Closes the drawer and locks it shut so swiping can't open it until unlockDrawer. Both
     * methods do nothing before the drawer exists.
     */
    public void lockDrawer() {
        // Close List Drawer
        if (drawer != null) {
            drawer.closeDrawer();
            drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void unlockDrawer() {
        if (drawer != null) {
            drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * True only while the list fragment exists and reports an active selection.
     */
    public boolean isSelectionMode(){
        return listFragment != null && listFragment.isSelectionActive();
    }

    public void clearSelection(){
        if (listFragment != null)
            listFragment.resetAdapterSelection();
    }

    public void hideFragmentOptions(){
        if (listFragment != null)
            listFragment.hideComposeMenu(false);
    }

    public void showFragmentMenu(){
        if (listFragment != null)
            listFragment.setComposeMenuHidden(false);
    }

    public Account2 getCurrentAccount(){
        return account;
    }

    /**
     * Builds the header and filter entries from scratch each time. removeAllItems below keeps a
     * second call through setupDrawerFor from duplicating entries.
     */
    private void setupDrawer(Bundle savedInstanceState){

        // Account Header
        AccountHeaderBuilder accountHeaderBuilder = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header)
                .withTranslucentStatusBar(true)
                .withOnAccountHeaderListener(new ContactsItemClickHandler(this));

        List<IProfile> profiles = new ArrayList<>();
        // The loop variable shadows the field, hence this.account when marking the selected
        // profile. Accounts with unfinished setup get no profile.
        for (Account2 account : getApp().getAccountList()){
            if (account.isSetupCompleted()) {

                // The display name is the friendly name, or the outgoing name when the friendly
                // name is null or empty.
                String fullname;
                if (TextUtils.isEmpty(account.getFriendlyName()))
                    fullname = account.getOutgoingName();
                else
                    fullname = account.getFriendlyName();

                // Profile identifiers are account ids narrowed to int, the same value
                // setActiveProfile uses below.
                profiles.add(new ProfileDrawerItem()
                        .withEmail(account.getEmail())
                        .withEnabled(account.isEnabled())
                        .withIdentifier(account.getTypedId().intValue())
                        .withIcon(MMApp.instance.getAvatarGenerator().getAvatar(new EmailAddress(account.getEmail(), fullname)))
                        .withName(fullname)
                        .withNameShown(true)
                        .withSelectable(true)
                        .withSetSelected(this.account.getTypedId().equals(account.getTypedId())));
            }
        }

        // Add Account Intent/Option
        profiles.add(new ProfileSettingDrawerItem()
                .withIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_add).colorRes(R.color.primary))
                .withName(getResources().getString(R.string.contacts_drawer_add_account))
                .withIdentifier(-1));

        IProfile[] profilesArray = profiles.toArray(new IProfile[profiles.size()]);
        accountHeaderBuilder.addProfiles(profilesArray);
        drawerResult = accountHeaderBuilder.withDrawer(drawer).withSavedInstance(savedInstanceState)
                .withProfileImagesClickable(true).withSelectionListEnabled(true).build();
        // Marks the current account's profile active by the int identifier given to its
        // ProfileDrawerItem.
        drawerResult.setActiveProfile(this.account.getTypedId().intValue());

        drawerItems = new PrimaryDrawerItem[]{
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_all)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_contacts).colorRes(R.color.primary))
                        .withIdentifier(0).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_favourites)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_favorite).colorRes(R.color.red_primary))
                        .withIdentifier(1).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_in_addr_book)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_contact_phone).colorRes(R.color.primary))
                        .withIdentifier(2).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_not_in_addr_book)
                        .withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_question).colorRes(R.color.primary))
                        .withIdentifier(3).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_draft)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_drafts).colorRes(R.color.blue_grey_primary))
                        .withIdentifier(4).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_unread)
                        .withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_envelope).colorRes(R.color.teal_primary))
                        .withIdentifier(5).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_flagged)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_flag).colorRes(R.color.orange_primary))
                        .withIdentifier(6).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_replied)
                        .withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_reply).colorRes(R.color.primary))
                        .withIdentifier(7).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_has_attachments)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_attachment).colorRes(R.color.primary))
                        .withIdentifier(8).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_archived)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_archive).colorRes(R.color.primary))
                        .withIdentifier(9).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_muted)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_notifications_off).colorRes(R.color.primary))
                        .withIdentifier(10).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_blocked)
                        .withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_ban).colorRes(R.color.primary))
                        .withIdentifier(11).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_settings)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_settings).colorRes(R.color.divider_color))
                        .withIdentifier(12).withSelectable(true),
                new PrimaryDrawerItem()
                        .withName(R.string.contacts_drawer_help_feedback)
                        .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_live_help).colorRes(R.color.divider_color))
                        .withIdentifier(13).withSelectable(true)
        };

        drawer.removeAllItems();

        // Section headers are non-selectable SecondaryDrawerItems, and filter entries are picked
        // from drawerItems by index. Settings (12) and help (13) go last; selectFilter returns
        // true for both.
        drawer.addItems(
                new SecondaryDrawerItem().withName(R.string.contacts_drawer_contacts).withSelectable(false),
                drawerItems[0], drawerItems[1],
                new DividerDrawerItem(),
                new SecondaryDrawerItem().withName(R.string.contacts_drawer_last_message).withSelectable(false),
                drawerItems[4], drawerItems[5],
                drawerItems[6], drawerItems[8],
                new DividerDrawerItem(),
                new SecondaryDrawerItem().withName(R.string.contacts_drawer_screened).withSelectable(false),
                drawerItems[9], drawerItems[10], drawerItems[11],
                new DividerDrawerItem(),
                drawerItems[12],
                drawerItems[13]
        );

        // The drawer starts on the all-contacts entry scrolled to the top; the controller's filter
        // is not touched here.
        drawer.setSelection(drawerItems[0]);
        drawer.setOnDrawerItemClickListener(new ContactsMenuHandler(this));
        drawer.getRecyclerView().getLayoutManager().scrollToPosition(0);


        setTitle(R.string.app_name);
        getSupportActionBar().setSubtitle(account.getEmail());
    }

    // returns true for positions that are not a filter
    private boolean selectFilter(int position){
        // Maps a drawer identifier to a MailboxFilter and a toolbar subtitle; identifier 0 shows
        // the account email instead of a filter title. Example: 6 sets FLAGGED with the flagged
        // title and returns false. 12 or 13 fall to default and return true without changing the
        // filter.
        boolean unknownPosition = false;
        switch (position){
            case 0:
                setFilter(MailboxFilter.NON_FILTERED);
                getSupportActionBar().setSubtitle(account.getEmail());
                break;

            case 1:
                setFilter(MailboxFilter.FAVOURITES);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_favourites);
                break;

            case 2:
                setFilter(MailboxFilter.IN_ADDRESS_BOOK);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_in_addr_book);
                break;

            case 3:
                setFilter(MailboxFilter.NOT_IN_ADDRESS_BOOK);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_not_in_addr_book);
                break;

            case 4:
                setFilter(MailboxFilter.DRAFT);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_draft);
                break;

            case 5:
                setFilter(MailboxFilter.UNREAD);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_unread);
                break;

            case 6:
                setFilter(MailboxFilter.FLAGGED);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_flagged);
                break;

            case 7:
                setFilter(MailboxFilter.UNREPLIED);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_replied);
                break;

            case 8:
                setFilter(MailboxFilter.ATTACHMENT);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_has_attachments);
                break;

            case 9:
                setFilter(MailboxFilter.ARCHIVED);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_archived);
                break;

            case 10:
                setFilter(MailboxFilter.MUTED);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_muted);
                break;

            case 11:
                setFilter(MailboxFilter.BLOCKED);
                getSupportActionBar().setSubtitle(R.string.contacts_drawer_blocked);
                break;

            default:
                unknownPosition = true;
                break;
        }

        return unknownPosition;
    }

    private void startRefresh(){
        try {
            // loaderExecutor has one thread and a queue of two, so at most one count task runs and
            // two wait. A fourth pending request throws RejectedExecutionException under the
            // default abort policy and is dropped here. Requests made after onDestroy's shutdown
            // are dropped the same way.
            new ContactsCountsTask(this).executeOnExecutor(loaderExecutor);
        }
        catch (RejectedExecutionException e){
             /* Ignore */
        }
    }

    /**
     * Moves to the account after the current one in the app's list, wrapping from the last back to
     * the first. Example: with ids 3, 5, 9 and 5 current, the loop matches at position 1 and
     * switches to index 2 (id 9); with 9 current, the first branch switches to id 3. Accounts with
     * unfinished setup are included, and switchAccount sends those to setup.
     */
    public void showNextAccount(){
        Long currentId = account.getTypedId();

        List<Account2> accounts = MMApp.instance.getAccountList();
        int position = 0;

        if (accounts.get(accounts.size() - 1).getTypedId().equals(currentId)) {
            switchAccount(accounts.get(0));
        }
        else {
            // currentId was read before the loop, so the switch made inside it can't cause a
            // second match. The last element never matches here, so position + 1 stays within the
            // list.
            for (Account2 account : accounts) {
                if (account.getTypedId().equals(currentId))
                    switchAccount(accounts.get(position + 1));

                position++;
            }
        }
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void switchAccount(Account2 account){
		// Handle Account Switch

		// Handle new Account Login
		if (!account.isSetupCompleted()){
			// An account with unfinished setup opens AccountSetupActivity for its id and ends this
			// screen instead of switching.
			Intent i = new Intent();
			i.putExtra("com.mailmeld.AccountSetup.account.id",  account.getTypedId());
			ActivityLauncher.startActivityWithIntent(this, AccountSetupActivity.class, i);
			finish();
        }
        else {

            // Updates the app's shown account id at once, so it names the new account without
            // waiting for onResume.
            MMApp.instance.setShownAccountId(account.getTypedId());

			this.account = account;

			// The false flag keeps the header's profile-change listener from firing again while
			// the header is synced to the new account.
			if (drawerResult != null)
				drawerResult.setActiveProfile(this.account.getTypedId().intValue(), false);

			// The old fragment is released before the new one replaces it below.
			if (listFragment != null)
				listFragment.release();

			setTitle(R.string.app_name);

            // The current filter carries over to the new account. setFilter reapplies it but,
            // unlike selectFilter, leaves the subtitle as it was.
            if (MailboxFilter.NON_FILTERED.equals(getCurrentFilter()))
                getSupportActionBar().setSubtitle(account.getEmail());
            else
                setFilter(getCurrentFilter());


            //refresh message list
            listFragment = new ContactListFragment();
            listFragment.setAccount(account);

            if (isLollipopOrLater()) {
                final Fade enter = new Fade(Fade.IN);
                final Fade exit = new Fade(Fade.OUT);
                listFragment.setEnterTransition(enter);
                listFragment.setExitTransition(exit);
            }
            if (listFragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The new fragment replaces the old one with a plain commit, unlike the
                // commitAllowingStateLoss used in onStart.
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_frame, listFragment)
                        .commit();
            }

            // Reloads through the running controller with its filter unchanged.
            ContactListController.runRefresh(messageFilter);

			// AccountOpener runs 300 ms later on the main handler, after the fragment transaction
			// has been queued.
			AccountUtils.getMainHandler().postDelayed(new AccountOpener(this, account), 300);
		}
	}

	/**
	 * Looks the contact up; an unknown id (null summary) does nothing. Otherwise one flag is
	 * flipped and the new value is persisted: ARCHIVE, MUTE and BLOCK each toggle their own flag,
	 * and any other action changes nothing but still notifies the controller. Example: a contact
	 * with muted false and MUTE gets true written through setContactFlag.
	 */
	public final void toggleContactFlag(long contactId, SenderAction senderAction) {
		ContactSummary contactSummary = getService(ContactDao.class).findById(contactId);
		if (contactSummary != null) {
			switch (senderAction){
				case ARCHIVE:
	                contactSummary.setArchived(!contactSummary.isArchived());
	                getService(ContactDao.class).setContactFlag(contactId, senderAction, contactSummary.isArchived());
	                break;
				case MUTE:
	                contactSummary.setMuted(!contactSummary.isMuted());
	                getService(ContactDao.class).setContactFlag(contactId, senderAction, contactSummary.isMuted());
	                break;
				case BLOCK:
	                contactSummary.setBlocked(!contactSummary.isBlocked());
	                getService(ContactDao.class).setContactFlag(contactId, senderAction, contactSummary.isBlocked());
	                break;
                default:
					break;
			}

            // The controller is told of a removal and then a change for the same contact, in that
            // order.
            ContactListController.onContactRemoved(messageFilter, contactSummary);
            ContactListController.onContactChanged(messageFilter, contactSummary);

		}
	}


	/**
	 * Throws NullPointerException until onStart has created the controller, and setFilter has the
	 * same precondition.
	 */
	public MailboxFilter getCurrentFilter() {
		return messageFilter.getFilter();
	}

	/**
	 * The parameter shadows the field, so this.messageFilter is the controller.
	 */
	public void setFilter(MailboxFilter messageFilter) {
		this.messageFilter.setFilter(messageFilter);
	}

	public void setSearchQuery(String queryText) {
        ContactListController.setSearchQuery(messageFilter, queryText);
	}



	// Accessors for the drawer, list and refresh helpers of this screen.
	public static ContactListFragment getListFragment(ContactsActivity activity) {
		// These return the fields as they are, so each may be null before onCreate or onStart
		// assigns it.
		return activity.listFragment;
	}

	public static PrimaryDrawerItem[] getDrawerItems(ContactsActivity activity) {
		return activity.drawerItems;
	}

	public static AccountHeader getDrawerResult(ContactsActivity activity) {
		return activity.drawerResult;
	}

	public static Drawer getDrawer(ContactsActivity activity) {
		return activity.drawer;
	}

	public static void setupDrawerFor(ContactsActivity activity, Bundle savedInstanceState) {
		// Rebuilds the drawer; setupDrawer's removeAllItems keeps repeated calls from duplicating
		// entries.
		activity.setupDrawer(savedInstanceState);
	}

	public static void startRefresh(ContactsActivity activity) {
		activity.startRefresh();
	}

	public static void setAccount(ContactsActivity activity, Account2 account) {
		// Sets the field only, without the fragment, header or subtitle updates that switchAccount
		// makes.
		activity.account = account;
	}

	public static void openAccount(ContactsActivity activity, Account2 account) {
		// Goes through switchAccount, including the hand-off to setup for accounts whose setup is
		// unfinished.
		activity.switchAccount(account);
	}

	public static boolean selectDrawerItemFor(ContactsActivity activity, int identifier) {
		// The identifier serves as selectFilter's position, which works because drawerItems
		// identifiers equal their indexes.
		return activity.selectFilter(identifier);
	}
}
