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
import unnamed.AccountHeaderBuilder;
import unnamed.ProfileDrawerItem;
import unnamed.DividerDrawerItem;
import unnamed.DrawerBadge;
import unnamed.DrawerBuilder;
import unnamed.SectionDrawerItem;
import unnamed.Drawer;
import unnamed.IProfile;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

public class MessagesActivity extends ToolbarActivity {

    /**
     * Key under which the contact's id is kept across recreation; both onCreate and
     * onRestoreInstanceState read it.
     */
    private static final String STATE_CONTACT = "com.appsropos.mailmeld.MessagesActivity.contact";

    private SwipeRefreshLayout swipeRefresh;
    private MessageListFragment messageFragment;
    private Drawer drawer;
    /**
     * Indexed 0 to 20; the int each item gets through a(...) equals its index, and
     * applyDrawerSelection uses the same numbering, so all three must change together.
     */
    private DrawerBadge[] drawerItems;
    private ContactSummary contact;

    private int primaryColor;
    private int primaryColorDark;
    private int accentColor;

    /**
     * One worker thread with room for two waiting tasks. A further request is rejected and
     * loadMessages drops it, so at most one run plus two queued exist at a time.
     */
    private ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(2), new CountsThreadFactory(this));

    /**
     * These static accessors give other classes read access to private state. Each returns null
     * until onCreate has set it up, and stays null if onCreate ended early for a missing contact.
     */
    public static Drawer getDrawer(MessagesActivity activity) {
        return activity.drawer;
    }

    public static DrawerBadge[] getDrawerItems(MessagesActivity activity) {
        return activity.drawerItems;
    }

    public static ContactSummary getContactOf(MessagesActivity activity) {
        return activity.contact;
    }

    @TargetApi(21)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Check for a contact
        if (savedInstanceState != null) {
            // A saved state without the key yields 0 here, and that value is passed to load
            // unchanged.
            long id = savedInstanceState.getLong(STATE_CONTACT);
            contact = getService(ContactDao.class).findById(id);
        } else  {
            // Only positive ids are looked up; a missing extra gives -1 and leaves contact null.
            long id = getIntent().getLongExtra("contactId", -1);
            if (id > 0) {
                contact = getService(ContactDao.class).findById(id);
            }
        }
        if (contact == null) {
            // Return to the contacts activity if no contact was found
            super.onCreate(savedInstanceState);
            // The rest of onCreate is skipped, so drawer, swipeRefresh and messageFragment stay
            // null for this instance.
            finish();
            ActivityLauncher.startActivity(this, ContactsActivity.class);
            return;
        }

        // Get colors
        this.setTheme(contact.getContactTheme());
        // setTheme above must come before super.onCreate inflates the layout and before these
        // attributes are read, so the colours are the contact's. The single TypedValue is
        // overwritten by each resolveAttribute, so each value is copied out before the next call.
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        primaryColor = typedValue.data;
        this.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        primaryColorDark = typedValue.data;
        this.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;


        // Now inflate activity
        super.onCreate(savedInstanceState);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);

        // Setup drawer
        this.drawer = new DrawerBuilder().a(this).c(true).a(getToolbar()).a(false).b(false).b();
        drawer.a(false);
        // Runs once the drawer exists, because it fills the drawer and then queues the counts
        // task.
        this.setupDrawer(contact, contact.getContactBg());

        // The fragment is created only on a fresh start. After recreation the fragment manager
        // restores its own copy, which is looked up again.
        if (savedInstanceState == null) {
            // Open messages
            messageFragment = new MessageListFragment();
            messageFragment.setContact(this, getService(ContactDao.class).findById(contact.getTypedId()));
            // This does not throw if state was already saved, but the transaction may then be lost
            // on restore.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_frame, messageFragment).commitAllowingStateLoss();
        } else {
            messageFragment = (MessageListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super runs first so the base class stores its view state; the id is added only when a
        // contact was loaded.
        super.onSaveInstanceState(outState);
        if (contact != null) {
            // getTypedId is unboxed here; onCreate reads the value back through STATE_CONTACT.
            outState.putLong(STATE_CONTACT, contact.getTypedId());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reloads the contact that onCreate already loaded. The containsKey guard keeps the
        // current contact when no id was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CONTACT)) {
            contact = getService(ContactDao.class).findById(savedInstanceState.getLong(STATE_CONTACT));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10: the spam folder was chosen for the selected messages (SelectionCallbackImpl).
        if (requestCode == 10 && resultCode == RESULT_OK && messageFragment != null) {
            messageFragment.markPendingSpam();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow finish so the custom exit animation replaces the default one. It also
        // applies when onCreate finishes for a missing contact.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onDestroy() {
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
        // Back is consumed in order: first by the drawer, then by the message fragment, and only
        // then by the default handling that leaves the activity.
        if (drawer.c()) {
            drawer.b();
            return;
        } else if (messageFragment != null) {
            if (messageFragment.refreshMessages()) {
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Both lock methods check for null because the drawer is never built when onCreate ends early.
     */
    public void lockDrawer() {
        if (drawer != null) {
            drawer.b();
            // The lock mode is set on the DrawerLayout that the drawer returns.
            drawer.a().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void unlockDrawer() {
        if (drawer != null) {
            drawer.a().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void onDrawerOpened() {
    }

    public void onDrawerClosed() {
    }

    public SearchFilter getCurrentFolder() {
        return messageFragment != null ? messageFragment.getComposeIdentity() : null;
    }

    private void setupDrawer(ContactSummary contact, int bgResId) {
        // Without a name the email becomes the title and no subtitle is set. With a name, the
        // email moves to the subtitle.
        if (TextUtils.isEmpty(contact.getContactName())) {
            setTitle(contact.getEmail());
        } else {
            setTitle(contact.getContactName());
            getSupportActionBar().setSubtitle(contact.getEmail());
        }

        AccountHeaderBuilder headerBuilder = new AccountHeaderBuilder().a(this)
                .a(bgResId).g(false).e(false).j(false).d(true).f(false).a(true).b(true).h(false).c(false);

        List<IProfile> profiles = new ArrayList<>();
        // intValue keeps only the low 32 bits of the id, so 4294967297 becomes 1 and distinct
        // large ids can share a value.
        ProfileDrawerItem profile = new ProfileDrawerItem().b(contact.getEmail()).a(!contact.isBlocked()).a(contact.getTypedId().intValue()).c(true);
        // A stored picture is used first; otherwise an avatar is generated from the email and
        // name.
        if (contact.getContactPicture() != null) {
            profile.a(BitmapUtils.toBitmap(contact.getContactPicture()));
        } else {
            EmailAddress address = new EmailAddress(contact.getEmail(), contact.getContactName());
            profile.a(MMApp.instance.getAvatarGenerator().getAvatar(address));
        }
        if (!TextUtils.isEmpty(contact.getContactName())) {
            profile.a(contact.getContactName());
        }
        profiles.add(profile);

        headerBuilder.a(profiles.toArray(new IProfile[profiles.size()]));
        headerBuilder.a(drawer).a();

        drawerItems = new DrawerBadge[21];
        drawerItems[0] = new DrawerBadge().b(R.string.messages_drawer_direct_messages).a(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_forum).colorRes(R.color.holo_blue_dark)).a(0).c(true);
        drawerItems[1] = new DrawerBadge().b(R.string.messages_drawer_threads).a(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_people).colorRes(R.color.holo_blue_bright)).a(1).c(true);
        drawerItems[2] = new DrawerBadge().b(R.string.messages_drawer_draft).a(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_drafts).colorRes(R.color.blue_grey_primary)).a(2).c(true);
        drawerItems[3] = new DrawerBadge().b(R.string.messages_drawer_flagged).a(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_flag).colorRes(R.color.holo_orange_dark)).a(3).c(true);
        drawerItems[4] = new DrawerBadge().b(R.string.messages_drawer_unread).a(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_email).colorRes(R.color.holo_green_dark)).a(4).c(true);
        drawerItems[5] = new DrawerBadge().b(R.string.messages_drawer_unreplied).a(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_pencil_off).colorRes(R.color.holo_purple)).a(5).c(true);
        drawerItems[6] = new DrawerBadge().b(R.string.messages_drawer_forwarded).a(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_forward).colorRes(R.color.holo_blue_light)).a(6).c(true);
        drawerItems[7] = new DrawerBadge().b(R.string.messages_drawer_important).a(new IconicsDrawable(this, FontAwesome.Icon.faw_exclamation_circle).colorRes(R.color.holo_red_dark)).a(7).c(true);
        drawerItems[8] = new DrawerBadge().b(R.string.messages_drawer_to_me).a(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_account).colorRes(R.color.holo_green_dark)).a(8).c(true);
        drawerItems[9] = new DrawerBadge().b(R.string.messages_drawer_cc_me).a(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_account_multiple).colorRes(R.color.holo_orange_light)).a(9).c(true);
        drawerItems[10] = new DrawerBadge().b(R.string.messages_drawer_bcc_me).a(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_account_multiple_outline).colorRes(R.color.holo_red_light)).a(10).c(true);
        drawerItems[11] = new DrawerBadge().b(R.string.messages_drawer_by_me).a(new IconicsDrawable(this, FontAwesome.Icon.faw_reply).colorRes(R.color.holo_green_light)).a(11).c(true);
        drawerItems[12] = new DrawerBadge().b(R.string.messages_drawer_any).a(new IconicsDrawable(this, FontAwesome.Icon.faw_file_o).colorRes(R.color.holo_purple)).a(12).c(true);
        drawerItems[13] = new DrawerBadge().b(R.string.messages_drawer_word).a(new IconicsDrawable(this, FontAwesome.Icon.faw_file_word_o).colorRes(R.color.holo_blue_dark)).a(13).c(true);
        drawerItems[14] = new DrawerBadge().b(R.string.messages_drawer_excel).a(new IconicsDrawable(this, FontAwesome.Icon.faw_file_excel_o).colorRes(R.color.holo_green_dark)).a(14).c(true);
        drawerItems[15] = new DrawerBadge().b(R.string.messages_drawer_powerpoint).a(new IconicsDrawable(this, FontAwesome.Icon.faw_file_powerpoint_o).colorRes(R.color.holo_orange_dark)).a(15).c(true);
        drawerItems[16] = new DrawerBadge().b(R.string.messages_drawer_pdf).a(new IconicsDrawable(this, FontAwesome.Icon.faw_file_pdf_o).colorRes(R.color.holo_red_dark)).a(16).c(true);
        drawerItems[17] = new DrawerBadge().b(R.string.messages_drawer_images).a(new IconicsDrawable(this, FontAwesome.Icon.faw_file_image_o).colorRes(R.color.holo_red_light)).a(17).c(true);
        drawerItems[18] = new DrawerBadge().b(R.string.messages_drawer_video).a(new IconicsDrawable(this, FontAwesome.Icon.faw_file_video_o).colorRes(R.color.holo_blue_light)).a(18).c(true);
        drawerItems[19] = new DrawerBadge().b(R.string.messages_drawer_audio).a(new IconicsDrawable(this, FontAwesome.Icon.faw_file_audio_o).colorRes(R.color.holo_green_light)).a(19).c(true);
        drawerItems[20] = new DrawerBadge().b(R.string.messages_drawer_archive).a(new IconicsDrawable(this, FontAwesome.Icon.faw_file_archive_o).colorRes(R.color.contact_list_icon_gray)).a(20).c(true);
        drawer.i();
        // Section headers and dividers sit between the items, so a row's place in this list is not
        // its drawerItems index.
        drawer.a(
                new SectionDrawerItem().b(R.string.messages_drawer_messages).c(false),
                drawerItems[0],
                drawerItems[1],
                drawerItems[2],
                drawerItems[3],
                drawerItems[4],
                new DividerDrawerItem(),
                new SectionDrawerItem().b(R.string.messages_drawer_sent).c(false),
                drawerItems[8],
                drawerItems[9],
                new DividerDrawerItem(),
                new SectionDrawerItem().b(R.string.messages_drawer_attachments).c(false),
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
        drawer.b(0);
        drawer.a(new ItemSelectListener(this));

        // Queued last, once drawer and drawerItems are filled.
        loadMessages();
    }

    /**
     * Static entry point for other classes to apply a drawer selection.
     */
    public static boolean selectDrawerItem(MessagesActivity activity, int position) {
        return activity.applyDrawerSelection(position);
    }

    // Returns true when the position is not a known drawer entry
    private boolean applyDrawerSelection(int position) {
        // With no fragment nothing changes and false is returned, the same as for a handled
        // position.
        if (messageFragment != null) {
            switch (position) {
                // Cases follow the drawerItems indices. Position 0 shows the email as subtitle and
                // the others show a label; position 12 uses the section label rather than the
                // item's own.
                case 0:
                    messageFragment.setComposeIdentity(SearchFilter.MESSAGES);
                    getSupportActionBar().setSubtitle(contact.getEmail());
                    break;

                case 1:
                    messageFragment.setComposeIdentity(SearchFilter.THREADS);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_threads);
                    break;

                case 2:
                    messageFragment.setComposeIdentity(SearchFilter.DRAFT);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_draft);
                    break;

                case 3:
                    messageFragment.setComposeIdentity(SearchFilter.FLAGGED);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_flagged);
                    break;

                case 4:
                    messageFragment.setComposeIdentity(SearchFilter.UNREAD);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_unread);
                    break;

                case 5:
                    messageFragment.setComposeIdentity(SearchFilter.UNREPLIED);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_unreplied);
                    break;

                case 6:
                    messageFragment.setComposeIdentity(SearchFilter.FORWARDED);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_forwarded);
                    break;

                case 7:
                    messageFragment.setComposeIdentity(SearchFilter.IMPORTANT);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_important);
                    break;

                case 8:
                    messageFragment.setComposeIdentity(SearchFilter.TO_ME);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_to_me);
                    break;

                case 9:
                    messageFragment.setComposeIdentity(SearchFilter.CC_ME);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_cc_me);
                    break;

                case 10:
                    messageFragment.setComposeIdentity(SearchFilter.BCC_ME);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_bcc_me);
                    break;

                case 11:
                    messageFragment.setComposeIdentity(SearchFilter.BY_ME);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_by_me);
                    break;

                case 12:
                    messageFragment.setComposeIdentity(SearchFilter.ATT_ANY);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_attachments);
                    break;

                case 13:
                    messageFragment.setComposeIdentity(SearchFilter.ATT_WORD);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_word);
                    break;

                case 14:
                    messageFragment.setComposeIdentity(SearchFilter.ATT_EXCEL);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_excel);
                    break;

                case 15:
                    messageFragment.setComposeIdentity(SearchFilter.ATT_PPT);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_powerpoint);
                    break;

                case 16:
                    messageFragment.setComposeIdentity(SearchFilter.ATT_PDF);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_pdf);
                    break;

                case 17:
                    messageFragment.setComposeIdentity(SearchFilter.ATT_IMG);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_images);
                    break;

                case 18:
                    messageFragment.setComposeIdentity(SearchFilter.ATT_VID);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_video);
                    break;

                case 19:
                    messageFragment.setComposeIdentity(SearchFilter.ATT_AUD);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_audio);
                    break;

                case 20:
                    messageFragment.setComposeIdentity(SearchFilter.ATT_ZIP);
                    getSupportActionBar().setSubtitle(R.string.messages_drawer_archive);
                    break;


                default:
                    return true;
            }
        }

        return false;
    }

    public void loadMessages() {
        try {
            // A rejection is swallowed, so a call made while two runs are already queued is
            // dropped.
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
        drawer.a(position, false);
    }
}
