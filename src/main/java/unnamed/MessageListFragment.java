/*
 * Shows one contact's message thread in a bottom-anchored list with a quick-compose box below it,
 * and hands user actions to a MessageListController that it creates in onCreate and that reaches
 * back through package-visible fields. The contact comes from setContact or is reloaded from a
 * saved id, and it must be present before the view is built, because the avatar, menu items,
 * adapter and draft loading all read it. One draft message is shared with the helper listeners
 * through the draft field. loadDraft fills it from the contact's stored messages, the text watcher
 * and picture button switch between contact, send and discard icons based on it, and it is saved
 * or discarded on pause, refresh and state save. Each helper listener holds this fragment and
 * reads its fields directly.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.MessagesActivity;
import com.brasarex.activity.SettingsActivity;
import com.brasarex.service.MessagingService;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

public class MessageListFragment extends BaseSetupFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared by every instance; it is reloaded from assets on each attach and applied to the
     * compose text in onCreateView.
     */
    private static Typeface robotoTypeface;
    RecyclerView messageList;
    MessagesAdapter adapter;
    MessagesActivity activity;
    ContactSummary contact;
    LinearLayoutManager layoutManager;
    FrameLayout quickComposeContainer;
    View quickComposeSpacer;
    EditText composeText;
    LinearLayout recipientsView;
    /**
     * Records which compose background is set, so updateComposeBackground swaps the resource only
     * when the state flips.
     */
    private boolean composeShadowShown;
    private Toolbar composeToolbar;
    private ImageView contactPicture;
    /**
     * The avatar drawable first placed on the picture, kept so that the picture can return to it
     * when the compose text is cleared and there is no draft.
     */
    private Drawable contactDrawable;
    /**
     * The send and discard icons come from the contact's own resource choices; they are set in
     * setContact or when saved state is restored in onActivityCreated.
     */
    private Drawable sendDrawable;
    private Drawable discardDrawable;
    /**
     * True while the compose box holds text, so the send animation runs once per empty-to-nonempty
     * change rather than on every keystroke.
     */
    private boolean hasComposedText;
    boolean searchExpanded;
    /**
     * The quick-compose draft currently shown, or null; it is nulled on view destruction and on
     * state save so that the next loadDraft reads it again.
     */
    MailMessage draft;
    private SearchView searchView;
    private MenuItem searchItem;
    MessageListController presenter;
    /**
     * Created once per fragment instance and reused when the view is recreated; the watcher and
     * focus listener are attached in onStart and removed in onStop.
     */
    private TextWatcher textWatcher = new QuickComposeTextWatcher(this);
    private View.OnFocusChangeListener focusChangeListener = new ComposeFocusChangeListener(this);
    private MessageActions actionsListener = new MessageActionsListener(this);
    private SearchView.OnQueryTextListener queryTextListener = new SearchQueryListener2(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The contact may already be set through setContact, so it is reloaded by its saved id
        // only when it is missing; onCreateView repeats the same check.
        if (contact == null && savedInstanceState != null && savedInstanceState.containsKey("com.appsropos.mailmeld.MessageListFragment.contact")) {
            this.contact = getComponent(ContactDao.class).findById(savedInstanceState.getLong("com.appsropos.mailmeld.MessageListFragment.contact"));
        }
        setHasOptionsMenu(true);
        // The controller is built here, before any view exists, and view-dependent setup waits for
        // initView in onActivityCreated.
        presenter = new MessageListController(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MessagesActivity) context;
        robotoTypeface = FontLoader.load(context, "fonts/Roboto-Regular.ttf");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; updateRecipientsVisibility checks for this null before touching
        // views.
        activity = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After the framework handles the change, a runnable posted to the main looper clears the
        // adapter's selection 100 ms later.
        super.onConfigurationChanged(newConfig);
        (new Handler(Looper.getMainLooper())).postDelayed(new AdapterRefreshRunnable(this), 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contact == null && savedInstanceState != null && savedInstanceState.containsKey("com.appsropos.mailmeld.MessageListFragment.contact")) {
            this.contact = getComponent(ContactDao.class).findById(savedInstanceState.getLong("com.appsropos.mailmeld.MessageListFragment.contact"));
        }
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        quickComposeContainer = (FrameLayout) view.findViewById(R.id.quick_compose_container);
        quickComposeSpacer = view.findViewById(R.id.quick_compose_spacer);
        contactPicture = (ImageView) view.findViewById(R.id.contact_picture);
        // The avatar is generated from the account's own address, not from the contact's, and the
        // resulting drawable is kept as the picture's resting image.
        Bitmap image = MMApp.instance.getAvatarGenerator().getAvatar(getAppInstance().getAccount(contact.getAccountId()).getAddress());
        contactPicture.setImageBitmap(image);
        contactDrawable = contactPicture.getDrawable();
        contactPicture.setOnClickListener(new ContactPictureClickListener(this));
        composeText = (EditText) view.findViewById(R.id.compose_message_text);
        composeText.setTypeface(robotoTypeface);
        composeToolbar = (Toolbar) view.findViewById(R.id.compose_toolbar);
        // The recipients row is inflated against the toolbar to get layout parameters but attached
        // with addView, so it is added once per view creation.
        recipientsView = (LinearLayout) inflater.inflate(R.layout.compose_toolbar_recipients, composeToolbar, false);
        recipientsView.setOnClickListener(new RecipientsClickListener(this));
        composeToolbar.addView(recipientsView);
        messageList = (RecyclerView) view.findViewById(R.id.message_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The navigation button carries an expand icon and opens the full composer through
        // NavigationClickListener.
        composeToolbar.setNavigationIcon(new IconicsDrawable(activity, FontAwesome.Icon.faw_expand).colorRes(android.R.color.white).sizeDp(16).color(activity.getPrimaryColorDark()));
        composeToolbar.setNavigationContentDescription(R.string.quick_compose_full_compose);
        composeToolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        composeToolbar.inflateMenu(R.menu.compose_quick_options_menu);
        MenuItem item = composeToolbar.getMenu().findItem(R.id.subject);
        item.setIcon((new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_subject)).sizeDp(16).color(activity.getPrimaryColorDark()));
        item.setShowAsAction(2);
        item = composeToolbar.getMenu().findItem(R.id.recepients);
        item.setIcon((new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_group_add)).sizeDp(26).color(activity.getPrimaryColorDark()));
        item.setShowAsAction(2);
        item = composeToolbar.getMenu().findItem(R.id.send_as);
        item.setIcon((new IconicsDrawable(activity, CommunityMaterial.Icon.cmd_account_edit)).sizeDp(18).color(activity.getPrimaryColorDark()));
        // The send-as item appears only when the account has two or more identities; with zero or
        // one identity it is hidden.
        if (MMApp.instance.getAccount(contact.getAccountId()).getIdentities().size() <= 1) {
            item.setVisible(false);
        } else {
            item.setShowAsAction(2);
        }
        item = composeToolbar.getMenu().findItem(R.id.attach);
        item.setIcon((new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_attach_file)).sizeDp(18).color(activity.getPrimaryColorDark()));
        item.setShowAsAction(2);
        composeToolbar.setOnMenuItemClickListener(new ToolbarMenuItemClickListener(this));
        composeToolbar.setTitle(null);
        composeToolbar.setSubtitle(null);
        composeToolbar.setSubtitleTextColor(activity.getPrimaryColorDark());
        layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end anchors the list's last items at the bottom, next to the compose
        // box.
        layoutManager.setStackFromEnd(true);
        layoutManager.setSmoothScrollbarEnabled(false);
        messageList.setLayoutManager(layoutManager);
        messageList.setHasFixedSize(false);
        // Each scroll step re-checks whether the compose box needs its shadow.
        messageList.addOnScrollListener(new MessageListScrollListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only while attached. The activity's swipe-to-refresh is routed to onRefresh but
        // stays disabled while this list is shown, and onDestroyView turns it back on.
        if (getActivity() != null) {
            // On restore this reloads the contact even if one is already set, and it also rebuilds
            // the send and discard icons, which onCreate and onCreateView do not.
            if (savedInstanceState != null && savedInstanceState.containsKey("com.appsropos.mailmeld.MessageListFragment.contact")) {
                this.contact = getComponent(ContactDao.class).findById(savedInstanceState.getLong("com.appsropos.mailmeld.MessageListFragment.contact"));
                sendDrawable = ContextCompat.getDrawable(getActivity(), this.contact.getSendDrawable(getActivity()));
                discardDrawable = ContextCompat.getDrawable(getActivity(), this.contact.getDiscardDrawable(getActivity()));
            }
            ((MessagesActivity) getActivity()).getSwipeRefresh().setOnRefreshListener(this);
            ((MessagesActivity) getActivity()).getSwipeRefresh().setEnabled(false);
            adapter = new MessagesAdapter((MessagesActivity) getActivity(), layoutManager, actionsListener, contact);
            messageList.setAdapter(adapter);
            // The draft is loaded before initView, so the presenter starts with the draft field
            // already set when a usable draft exists.
            loadDraft();
            presenter.initView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadDraft does nothing while a draft is held; it matters once onDestroyView or
        // onSaveInstanceState has nulled the field.
        loadDraft();
        presenter.maybeShowNewDraft();
        // The listeners are attached only while the fragment is started, and the explicit
        // updateSendIcon call below syncs the picture with the current text in every case.
        composeText.addTextChangedListener(textWatcher);
        composeText.setOnFocusChangeListener(focusChangeListener);
        updateSendIcon(composeText.getText());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Non-empty text is written into the draft on every pause; an empty box leaves the draft
        // untouched here.
        if (!TextUtils.isEmpty(composeText.getText())) {
            presenter.saveDraftText(composeText.getText().toString(), false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        composeText.removeTextChangedListener(textWatcher);
        composeText.setOnFocusChangeListener(null);
    }

    @Override
    public void onDestroyView() {
        // Teardown order: the presenter is stopped, the draft dropped and swipe refresh re-enabled
        // for the activity, then the list is detached from its adapter and the adapter released.
        if (presenter != null) {
            presenter.onStop();
        }
        draft = null;
        if (getActivity() != null) {
            ((MessagesActivity) getActivity()).getSwipeRefresh().setEnabled(true);
        }
        if (messageList != null) {
            messageList.setItemAnimator(null);
            messageList.setAdapter(null);
            messageList = null;
        }
        if (adapter != null) {
            adapter.release();
        }
        adapter = null;
        layoutManager = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the menu only when the host has not already filled it, so the items are not
        // added twice.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.messages_menu, menu);
        }
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setIcon((new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_search)).sizeDp(20).color(-1));
        MenuItemCompat.setOnActionExpandListener(searchItem, new SearchExpandListener(this));
        // The search view reports query text changes, while SearchExpandListener handles expanding
        // and collapsing the item.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(queryTextListener);
        menu.findItem(R.id.action_refresh).setIcon((new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_sync)).sizeDp(20).color(-1));
        menu.findItem(R.id.action_settings).setIcon((new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_settings)).sizeDp(20).color(-1));
        menu.findItem(R.id.action_delete_all).setIcon((new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_delete_sweep)).sizeDp(20).color(-1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_refresh:
                // The refresh menu item asks the presenter to update the unread count, whereas
                // pull-to-refresh goes through onRefresh instead.
                presenter.updateUnreadCount();
                return true;
            case R.id.action_settings:
                Intent intent = new Intent();
                intent.setClass(activity, SettingsActivity.class);
                // Settings open for this contact's typed id with request code 2; a result code of
                // 20 then recreates the activity in onActivityResult.
                intent.putExtra("settingsContactId", contact.getTypedId());
                startActivityForResult(intent, 2);
                return true;
            case R.id.action_delete_all:
                DialogUtils.showDeleteAllDialog(activity, contact);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (contact != null) {
            // Only the contact's typed id is saved, and the contact is reloaded from ContactDao on
            // restore.
            outState.putLong("com.appsropos.mailmeld.MessageListFragment.contact", contact.getTypedId());
        }
        if (messageList != null && messageList.getLayoutManager() != null) {
            // The list's scroll position is saved as layout manager state under its own key and
            // reapplied in onViewStateRestored.
            outState.putParcelable("contacts.recycler.layout", messageList.getLayoutManager().onSaveInstanceState());
        }
        // A held draft is settled on save: text is written into it, an empty box discards it, and
        // the field is nulled so that loadDraft reads it again later.
        if (draft != null) {
            if (!TextUtils.isEmpty(composeText.getText())) {
                presenter.saveDraftText(composeText.getText().toString(), false);
            } else {
                presenter.discardDraft();
            }
            draft = null;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable layout = savedInstanceState.getParcelable("contacts.recycler.layout");
            // The layout state is reapplied only when both the list's layout manager and the saved
            // parcel exist.
            if (messageList.getLayoutManager() != null && layout != null) {
                messageList.getLayoutManager().onRestoreInstanceState(layout);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For any request, result code 20 rebuilds the activity; any other result closes the
        // activity when the adapter holds exactly one item.
        if (resultCode == 20) {
            getActivity().recreate();
        } else if (adapter.getItemCount() == 1) {
            activity.finish();
        }
    }

    @Override
    public void onRefresh() {
        presenter.refreshMessages();
    }

    /**
     * Stops a visible refresh spinner, then settles the compose text into the draft: an empty box
     * discards the draft, otherwise the text is saved with true. It always returns false.
     */
    public boolean refreshMessages() {
        if (getActivity() != null && ((MessagesActivity) getActivity()).getSwipeRefresh().isRefreshing()) {
            ((MessagesActivity) getActivity()).getSwipeRefresh().setRefreshing(false);
        }
        if (TextUtils.isEmpty(composeText.getText())) {
            presenter.discardDraft();
        } else {
            presenter.saveDraftText(composeText.getText().toString(), true);
        }
        return false;
    }

    /**
     * Sets the contact and loads its send and discard icons with the given context; it should run
     * before the view is created, since onCreateView reads the contact.
     */
    public void setContact(Context context,ContactSummary contact) {
        this.contact = contact;
        this.sendDrawable = ContextCompat.getDrawable(context,this.contact.getSendDrawable(context));
        this.discardDrawable = ContextCompat.getDrawable(context,this.contact.getDiscardDrawable(context));
    }

    /**
     * When visible is true, a background task loads the recipient picture and count while the
     * label appears at once. When false, the picture, count and label are all set INVISIBLE, which
     * keeps their space in the toolbar. Nothing happens without an activity or toolbar.
     */
    void updateRecipientsVisibility(boolean visible) {
        if (activity != null && composeToolbar != null) {
            if (visible) {
                (new RecipientPictureTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                ((TextView) recipientsView.findViewById(R.id.recepient_count_label)).setVisibility(View.VISIBLE);
            } else {
                ((RoundedImageView) recipientsView.findViewById(R.id.contact_picture_recipients)).setVisibility(View.INVISIBLE);
                ((TextView) recipientsView.findViewById(R.id.recepient_count_recipients)).setVisibility(View.INVISIBLE);
                ((TextView) recipientsView.findViewById(R.id.recepient_count_label)).setVisibility(View.INVISIBLE);
            }
        }
    }

    // The compose box gets a shadow unless the list is scrolled to its last item
    final void updateComposeBackground() {
        // With 10 items, contentPosition is 9, and the shadow is removed when item 9 is fully
        // visible. If no item is fully visible, both positions are -1, for example with one item
        // taller than the list, and the shadow is still removed when the partly visible last item
        // is 9.
        final int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        final int contentPosition = adapter.getItemCount() - 1;
        if (lastPosition == contentPosition || -1 == lastPosition && -1 == layoutManager.findFirstCompletelyVisibleItemPosition() && contentPosition == layoutManager.findLastVisibleItemPosition()) {
            if (composeShadowShown) {
                composeShadowShown = false;
                quickComposeContainer.setBackgroundResource(R.drawable.compose_background_no_shadow);
            }
        } else if (!composeShadowShown) {
            composeShadowShown = true;
            quickComposeContainer.setBackgroundResource(R.drawable.compose_background);
        }
    }

    void updateSendIcon(Editable text) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!TextUtils.isEmpty(text)) {
                // Animates to the send icon only on the empty-to-nonempty change, guarded by
                // hasComposedText.
                if (!hasComposedText) {
                    //animate change
                    ViewUtils.animateImage(activity,contactPicture,BitmapUtils.toBitmap(sendDrawable));
                    hasComposedText = true;
                }
            } else {
                // An empty box animates every time: to the discard icon when a draft exists,
                // otherwise back to the contact picture.
                if (draft!=null) {
                    ViewUtils.animateImage(activity,contactPicture,BitmapUtils.toBitmap(discardDrawable));
                } else {
                    ViewUtils.animateImage(activity,contactPicture,BitmapUtils.toBitmap(contactDrawable));
                }
                hasComposedText = false;
            }
            // Recipients are shown exactly while the box holds text, so clearing the text hides
            // them even while the box still has focus.
            updateRecipientsVisibility(hasComposedText);
        }
    }

    private void loadDraft() {
        if (draft == null) {     //reload draft
            // Takes the first usable draft in the order returned; if there is none, draft stays
            // null.
            for (MailMessage message: MessagingService.getContactMessages(contact.getTypedId())) {
                // A usable draft is a draft that is not deleted, not waiting for a delete sync,
                // and has a pending-send status of zero or below.
                if (message.isDraft() && !message.isDeleted() && !message.isSyncPendingDelete() && message.getSyncPendingSendStatus() <= 0) { //load top message
                    draft = message;
                    // The watcher may or may not be attached at this point, so updateSendIcon is
                    // called directly to make the picture match the loaded text.
                    composeText.setText(draft.getTextContent());
                    updateSendIcon(composeText.getText());
                    break;
                }
            }
        }
    }

    public void setFilter(SearchFilter tag) {
        // The filter is stored as the presenter's list type.
        presenter.setListType(tag);
    }

    public SearchFilter getFilter() {
        // Reads the presenter's listType field, which setFilter writes.
        return presenter.listType;
    }

    /**
     * Reports the number of messages a sync that the user asked for brought in.
     */
    void showSyncResult(int count) {
        // The contact is read again so the toast shows the stored sync marker date rather than the
        // one in the held contact.
        ContactSummary synced = getComponent(ContactDao.class).findById(contact.getTypedId());
        // count fills the string's first placeholder and the abbreviated date-time fills the
        // second.
        Toast.makeText(activity, getString(R.string.sync_completed_count, count, DateUtils.formatDateTime(activity,
                synced.getSyncMarkerDate(), DateUtils.FORMAT_ABBREV_ALL)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The compose toolbar shows the draft's subject as its subtitle.
     */
    void onSubjectEdited(Editable subject) {
        composeToolbar.setSubtitle(subject);
    }

    /**
     * Marks the messages that waited for the account's spam folder to be chosen.
     */
    public void markPendingSpam() {
        // Each message in the adapter's pendingSpam list goes through onMarkSpam and so reaches
        // the presenter's markMessageAsSpam.
        for (MailMessage message : adapter.pendingSpam) {
            actionsListener.onMarkSpam(message);
        }
    }

    final void showKeyboard() {
        // Posted on the compose box 200 ms later, so focus and the soft keyboard are requested
        // after the current UI work; ShowKeyboardRunnable ignores any failure.
        composeText.postDelayed(new ShowKeyboardRunnable(this), 200);
    }

}
