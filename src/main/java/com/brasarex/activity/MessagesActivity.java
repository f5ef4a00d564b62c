/*
 * Shows one contact's messages under a navigation drawer whose entries switch the message list's
 * filter. onCreate finds the contact from saved state or the "contactId" extra. It does this
 * before super.onCreate so the contact's theme is in place when the layout inflates; with no
 * contact it finishes and opens ContactsActivity instead. setupDrawer builds the profile header
 * and the filter items, then loadMessages submits a FolderCountsTask to a one-thread executor.
 * Drawer clicks go to an ItemSelectListener. The static accessors and selectDrawerItem let outside
 * code reach the drawer, its items, the contact and applyDrawerSelection, which maps an item
 * identifier to a SearchFilter and a toolbar subtitle.
 */
package com.brasarex.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.ToolbarActivity;
import unnamed.CountsThreadFactory;
import unnamed.ItemSelectListener;
import unnamed.FolderCountsTask;
import unnamed.MessageListFragment;
import unnamed.ContactDao;
import unnamed.EmailAddress;
import unnamed.ContactSummary;
import unnamed.SearchFilter;
import unnamed.ActivityLauncher;
import unnamed.BitmapUtils;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

public class MessagesActivity extends ToolbarActivity {

    /**
     * Bundle key for the contact id; onSaveInstanceState writes it and both onCreate and
     * onRestoreInstanceState read it.
     */
    private static final String STATE_CONTACT = "com.appsropos.mailmeld.MessagesActivity.contact";

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onCreate on a fresh start, or looked up from the fragment manager after
     * recreation; every use checks it for null.
     */
    private MessageListFragment messageFragment;
    private Drawer drawer;
    /**
     * Indexed 0 to 20; the int each item gets through withIdentifier(...) equals its index, and
     * applyDrawerSelection uses the same numbering, so all three must change together.
     */
    private PrimaryDrawerItem[] drawerItems;
    /**
     * Stays null only when onCreate finishes early; the drawer, title and subtitle code all read
     * it without a check.
     */
    private ContactSummary contact;

    /**
     * The three colours are resolved in onCreate after the contact's theme is set, so they follow
     * that theme rather than the manifest default.
     */
    private int primaryColor;
    private int primaryColorDark;
    private int accentColor;

    /**
     * One worker thread and a queue that holds at most two waiting tasks. With one task running
     * and two queued, a fourth submission throws RejectedExecutionException, which loadMessages
     * swallows. A burst of refreshes therefore leaves at most three tasks pending, and the rest
     * are dropped.
     */
    private ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(2), new CountsThreadFactory(this));

    /**
     * Static accessors return the fields as they are, so each may be null before onCreate has set
     * it or after an early finish.
     */
    public static Drawer getDrawer(MessagesActivity activity) {
        return activity.drawer;
    }

    public static PrimaryDrawerItem[] getDrawerItems(MessagesActivity activity) {
        return activity.drawerItems;
    }

    public static ContactSummary getContactOf(MessagesActivity activity) {
        return activity.contact;
    }

    /**
     * The order matters. First the contact is resolved, then its theme is set and the colours are
     * read, then super.onCreate inflates the layout, then the drawer and fragment are built.
     */
    @TargetApi(21)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Check for a contact
        if (savedInstanceState != null) {
            // getLong returns 0 when the key is absent, which happens when the contact was null at
            // save time.
            long id = savedInstanceState.getLong(STATE_CONTACT);
            contact = getService(ContactDao.class).findById(id);
        } else  {
            // A missing extra yields -1, and only ids above zero are looked up, so -1 or 0 leaves
            // contact null and takes the early exit below.
            long id = getIntent().getLongExtra("contactId", -1);
            if (id > 0) {
                contact = getService(ContactDao.class).findById(id);
            }
        }
        // super.onCreate must still run before finish, because Android throws
        // SuperNotCalledException when an activity's onCreate skips it.
        if (contact == null) {
            // Return to the contacts activity if no contact was found
            super.onCreate(savedInstanceState);
            finish();
            ActivityLauncher.startActivity(this, ContactsActivity.class);
            return;
        }

        // Get colors
        this.setTheme(contact.getContactTheme());
        // A single TypedValue is reused for all three lookups; passing true resolves attribute
        // references down to the final colour int held in data.
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        primaryColor = typedValue.data;
        this.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        primaryColorDark = typedValue.data;
        this.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;


        // Now inflate activity
        super.onCreate(savedInstanceState);

        // The swipe container comes from activity_home, so this must follow super.onCreate, which
        // inflates that layout.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);

        // Setup drawer
        this.drawer = new DrawerBuilder().withActivity(this).withActionBarDrawerToggle(true).withToolbar(getToolbar()).withTranslucentStatusBar(false).withDisplayBelowStatusBar(false).build();
        drawer.setFullscreen(false);
        // setupDrawer adds the header and items to the drawer built just above, so the two calls
        // can't be swapped.
        this.setupDrawer(contact, contact.getContactBg());

        // The fragment is created only on a fresh start. After recreation the fragment manager
        // restores its own copy, which is looked up again.
        if (savedInstanceState == null) {
            // Open messages
            messageFragment = new MessageListFragment();
            // The fragment gets a freshly loaded copy of the contact, fetched again by its id,
            // rather than the instance held in the field.
            messageFragment.setContact(this, getService(ContactDao.class).findById(contact.getTypedId()));
            // Allowing state loss lets the commit go through even after state has been saved, at
            // the cost that the transaction may be lost if the activity is then restored.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_frame, messageFragment).commitAllowingStateLoss();
        } else {
            // Can be null if the fragment manager holds no fragment in that frame; the later null
            // checks cover this.
            messageFragment = (MessageListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (contact != null) {
            // Nothing is written when contact is null, so a restore then finds no key.
            outState.putLong(STATE_CONTACT, contact.getTypedId());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onStart, so the contact loaded here replaces the one onCreate
        // loaded from the same saved id.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CONTACT)) {
            contact = getService(ContactDao.class).findById(savedInstanceState.getLong(STATE_CONTACT));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10: the spam folder was chosen for the selected messages (SelectionCallbackImpl).
        if (requestCode == 10 && resultCode == RESULT_OK && messageFragment != null) {
            // Skipped when the fragment is missing, so a result that arrives then is ignored.
            messageFragment.markPendingSpam();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation also plays on the early finish in onCreate.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets a running or queued count task finish but rejects new ones, so
        // loadMessages becomes a silent no-op after this point.
        executor.shutdown();
        super.onDestroy();
    }

    public ContactSummary getContact() {
        return contact;
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    @Override
    public Toolbar getToolbar() {
        return super.getToolbar();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: it closes an open drawer, then lets the fragment consume
        // it when refreshMessages returns true, and otherwise falls through to the default.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
            return;
        } else if (messageFragment != null) {
            if (messageFragment.refreshMessages()) {
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * The drawer is closed before locking; otherwise it could stay locked open. The null check
     * covers calls made after an early finish.
     */
    public void lockDrawer() {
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
     * Empty hooks; opening or closing the drawer has no effect here.
     */
    public void onDrawerOpened() {
    }

    public void onDrawerClosed() {
    }

    /**
     * Returns null when there is no fragment, so callers must handle a missing filter.
     */
    public SearchFilter getCurrentFolder() {
        return messageFragment != null ? messageFragment.getFilter() : null;
    }

    private void setupDrawer(ContactSummary contact, int bgResId) {
        // With no name, the email becomes the title and the subtitle is left unchanged; with a
        // name, the email moves to the subtitle.
        if (TextUtils.isEmpty(contact.getContactName())) {
            setTitle(contact.getEmail());
        } else {
            setTitle(contact.getContactName());
            getSupportActionBar().setSubtitle(contact.getEmail());
        }

        // A compact, single-profile header with the account switch list turned off, attached to
        // the drawer built in onCreate.
        AccountHeaderBuilder headerBuilder = new AccountHeaderBuilder().withActivity(this)
                .withHeaderBackground(bgResId).withDividerBelowHeader(false).withSelectionSecondLineShown(false).withSelectionListEnabled(false).withSelectionFirstLineShown(true).withPaddingBelowHeader(false).withCompactStyle(true).withCurrentProfileHiddenInList(true).withTranslucentStatusBar(false).withSelectionFistLineShown(false);

        List<IProfile> profiles = new ArrayList<>();
        // The profile identifier is the contact id narrowed to an int, and the profile is disabled
        // when the contact is blocked.
        ProfileDrawerItem profile = new ProfileDrawerItem().withEmail(contact.getEmail()).withEnabled(!contact.isBlocked()).withIdentifier(contact.getTypedId().intValue()).withSelectable(true);
        // A stored picture is decoded and used as the icon; without one, an avatar is generated
        // from the email and name.
        if (contact.getContactPicture() != null) {
            profile.withIcon(BitmapUtils.decodeBitmap(contact.getContactPicture()));
        } else {
            EmailAddress address = new EmailAddress(contact.getEmail(), contact.getContactName());
            profile.withIcon(MMApp.instance.getAvatarGenerator().getAvatar(address));
        }
        if (!TextUtils.isEmpty(contact.getContactName())) {
            profile.withName(contact.getContactName());
        }
        profiles.add(profile);

        // The list holds exactly one profile, the current contact.
        headerBuilder.addProfiles(profiles.toArray(new IProfile[profiles.size()]));
        headerBuilder.withDrawer(drawer).build();

        // Each item's array index equals its identifier, and applyDrawerSelection switches on that
        // identifier, so adding an item means changing the array size, the identifier and the
        // switch together.
        drawerItems = new PrimaryDrawerItem[21];
        drawerItems[0] = new PrimaryDrawerItem().withName(R.string.messages_drawer_direct_messages).withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_forum).colorRes(R.color.holo_blue_dark)).withIdentifier(0).withSelectable(true);
        drawerItems[1] = new PrimaryDrawerItem().withName(R.string.messages_drawer_threads).withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_people).colorRes(R.color.holo_blue_bright)).withIdentifier(1).withSelectable(true);
        drawerItems[2] = new PrimaryDrawerItem().withName(R.string.messages_drawer_draft).withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_drafts).colorRes(R.color.blue_grey_primary)).withIdentifier(2).withSelectable(true);
        drawerItems[3] = new PrimaryDrawerItem().withName(R.string.messages_drawer_flagged).withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_flag).colorRes(R.color.holo_orange_dark)).withIdentifier(3).withSelectable(true);
        drawerItems[4] = new PrimaryDrawerItem().withName(R.string.messages_drawer_unread).withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_email).colorRes(R.color.holo_green_dark)).withIdentifier(4).withSelectable(true);
        drawerItems[5] = new PrimaryDrawerItem().withName(R.string.messages_drawer_unreplied).withIcon(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_pencil_off).colorRes(R.color.holo_purple)).withIdentifier(5).withSelectable(true);
        drawerItems[6] = new PrimaryDrawerItem().withName(R.string.messages_drawer_forwarded).withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_forward).colorRes(R.color.holo_blue_light)).withIdentifier(6).withSelectable(true);
        drawerItems[7] = new PrimaryDrawerItem().withName(R.string.messages_drawer_important).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_exclamation_circle).colorRes(R.color.holo_red_dark)).withIdentifier(7).withSelectable(true);
        drawerItems[8] = new PrimaryDrawerItem().withName(R.string.messages_drawer_to_me).withIcon(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_account).colorRes(R.color.holo_green_dark)).withIdentifier(8).withSelectable(true);
        drawerItems[9] = new PrimaryDrawerItem().withName(R.string.messages_drawer_cc_me).withIcon(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_account_multiple).colorRes(R.color.holo_orange_light)).withIdentifier(9).withSelectable(true);
        drawerItems[10] = new PrimaryDrawerItem().withName(R.string.messages_drawer_bcc_me).withIcon(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_account_multiple_outline).colorRes(R.color.holo_red_light)).withIdentifier(10).withSelectable(true);
        drawerItems[11] = new PrimaryDrawerItem().withName(R.string.messages_drawer_by_me).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_reply).colorRes(R.color.holo_green_light)).withIdentifier(11).withSelectable(true);
        drawerItems[12] = new PrimaryDrawerItem().withName(R.string.messages_drawer_any).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_file_o).colorRes(R.color.holo_purple)).withIdentifier(12).withSelectable(true);
        drawerItems[13] = new PrimaryDrawerItem().withName(R.string.messages_drawer_word).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_file_word_o).colorRes(R.color.holo_blue_dark)).withIdentifier(13).withSelectable(true);
        drawerItems[14] = new PrimaryDrawerItem().withName(R.string.messages_drawer_excel).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_file_excel_o).colorRes(R.color.holo_green_dark)).withIdentifier(14).withSelectable(true);
        drawerItems[15] = new PrimaryDrawerItem().withName(R.string.messages_drawer_powerpoint).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_file_powerpoint_o).colorRes(R.color.holo_orange_dark)).withIdentifier(15).withSelectable(true);
        drawerItems[16] = new PrimaryDrawerItem().withName(R.string.messages_drawer_pdf).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_file_pdf_o).colorRes(R.color.holo_red_dark)).withIdentifier(16).withSelectable(true);
        drawerItems[17] = new PrimaryDrawerItem().withName(R.string.messages_drawer_images).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_file_image_o).colorRes(R.color.holo_red_light)).withIdentifier(17).withSelectable(true);
        drawerItems[18] = new PrimaryDrawerItem().withName(R.string.messages_drawer_video).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_file_video_o).colorRes(R.color.holo_blue_light)).withIdentifier(18).withSelectable(true);
        drawerItems[19] = new PrimaryDrawerItem().withName(R.string.messages_drawer_audio).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_file_audio_o).colorRes(R.color.holo_green_light)).withIdentifier(19).withSelectable(true);
        drawerItems[20] = new PrimaryDrawerItem().withName(R.string.messages_drawer_archive).withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_file_archive_o).colorRes(R.color.contact_list_icon_gray)).withIdentifier(20).withSelectable(true);
        // Clearing first means a repeat call rebuilds the list instead of appending duplicates.
        drawer.removeAllItems();
        // Items are grouped under three section headers marked not selectable, with dividers
        // between groups; an item's list position differs from its identifier, for example
        // drawerItems[8] sits after a divider and a header.
        drawer.addItems(
                new SectionDrawerItem().withName(R.string.messages_drawer_messages).withSelectable(false),
                drawerItems[0],
                drawerItems[1],
                drawerItems[2],
                drawerItems[3],
                drawerItems[4],
                new DividerDrawerItem(),
                new SectionDrawerItem().withName(R.string.messages_drawer_sent).withSelectable(false),
                drawerItems[8],
                drawerItems[9],
                new DividerDrawerItem(),
                new SectionDrawerItem().withName(R.string.messages_drawer_attachments).withSelectable(false),
                drawerItems[12],
                drawerItems[13],
                drawerItems[14],
                drawerItems[15],
                drawerItems[16],
                drawerItems[17],
                drawerItems[18],
                drawerItems[19],
                drawerItems[20]
        );
        // Starts on identifier 0, which applyDrawerSelection maps to the plain MESSAGES filter.
        drawer.setSelection(0);
        drawer.setOnDrawerItemClickListener(new ItemSelectListener(this));

        // Each drawer setup also queues a folder-count task on the executor.
        loadMessages();
    }

    /**
     * Bridges into the private mapping and returns its result, true for an unknown identifier.
     */
    public static boolean selectDrawerItem(MessagesActivity activity, int position) {
        return activity.applyDrawerSelection(position);
    }

    // Returns true when the position is not a known drawer entry
    private boolean applyDrawerSelection(int position) {
        // With no fragment, nothing changes and false is returned for any position. For example,
        // position 25 returns true when a fragment exists and false when none does.
        if (messageFragment != null) {
            switch (position) {
                case 0:
                    messageFragment.setFilter(SearchFilter.MESSAGES);
                    // Case 0 restores the contact's email as the subtitle, matching what
                    // setupDrawer shows, instead of a label string.
                    getSupportActionBar().setSubtitle(contact.getEmail());
                    break;

                case 1:
                    messageFragment.setFilter(SearchFilter.THREADS);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_threads);
                    break;

                case 2:
                    messageFragment.setFilter(SearchFilter.DRAFT);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_draft);
                    break;

                case 3:
                    messageFragment.setFilter(SearchFilter.FLAGGED);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_flagged);
                    break;

                case 4:
                    messageFragment.setFilter(SearchFilter.UNREAD);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_unread);
                    break;

                case 5:
                    messageFragment.setFilter(SearchFilter.UNREPLIED);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_unreplied);
                    break;

                case 6:
                    messageFragment.setFilter(SearchFilter.FORWARDED);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_forwarded);
                    break;

                case 7:
                    messageFragment.setFilter(SearchFilter.IMPORTANT);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_important);
                    break;

                case 8:
                    messageFragment.setFilter(SearchFilter.TO_ME);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_to_me);
                    break;

                case 9:
                    messageFragment.setFilter(SearchFilter.CC_ME);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_cc_me);
                    break;

                case 10:
                    messageFragment.setFilter(SearchFilter.BCC_ME);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_bcc_me);
                    break;

                case 11:
                    messageFragment.setFilter(SearchFilter.BY_ME);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_by_me);
                    break;

                case 12:
                    messageFragment.setFilter(SearchFilter.ATT_ANY);
                    // The generic attachment filter uses the section title as its subtitle rather
                    // than its own item label.
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_attachments);
                    break;

                case 13:
                    messageFragment.setFilter(SearchFilter.ATT_WORD);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_word);
                    break;

                case 14:
                    messageFragment.setFilter(SearchFilter.ATT_EXCEL);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_excel);
                    break;

                case 15:
                    messageFragment.setFilter(SearchFilter.ATT_PPT);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_powerpoint);
                    break;

                case 16:
                    messageFragment.setFilter(SearchFilter.ATT_PDF);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_pdf);
                    break;

                case 17:
                    messageFragment.setFilter(SearchFilter.ATT_IMG);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_images);
                    break;

                case 18:
                    messageFragment.setFilter(SearchFilter.ATT_VID);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_video);
                    break;

                case 19:
                    messageFragment.setFilter(SearchFilter.ATT_AUD);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_audio);
                    break;

                case 20:
                    messageFragment.setFilter(SearchFilter.ATT_ZIP);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_archive);
                    break;


                default:
                    return true;
            }
        }

        return false;
    }

    /**
     * A rejected submission, because the queue is full or the executor has been shut down, just
     * skips that refresh.
     */
    public void loadMessages() {
        try {
            new FolderCountsTask(this).executeOnExecutor(executor);
        } catch (RejectedExecutionException e) {}
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryColorDark() {
        return primaryColorDark;
    }

    public void selectDrawerPosition(int position) {
        // Takes an identifier; passing false means the click listener does not fire, so the
        // highlight moves without running applyDrawerSelection again.
        drawer.setSelection(position, false);
    }
}
