/*
 * Runs a mail compose screen that binds recipient, subject, rich-text body, attachment and
 * quoted-parent views to the MailMessage held in draft. Data reaches the views through loadDraft,
 * which first tries to prefill the draft from the activity's intent (mailto links or share
 * extras), otherwise lists the stored attachments, and then calls populateFields. Data flows back
 * into the draft through saveFields, on pause and before sending. A new attachment gets a
 * placeholder row through AttachmentDao, is shown at once, and is handed to a background
 * AttachmentSaveTask. onCreateOptionsMenu and prefillFromIntent read draft without a null check,
 * so setMessage must run before the menu is built or an intent is applied.
 */
package unnamed;

import org.apache.commons.io.FileUtils;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.MessageThreadActivity;
import com.brasarex.service.MessagingService;
import com.brasarex.util.view.MessageWebView;
import com.brasarex.util.view.RecipientTokenView;
import com.onegravity.rteditor.RTEditText;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ComposeFragment extends BaseSetupFragment implements MessageFragment {

	/**
	 * Root view inflated in onCreateView, kept so that onViewStateRestored can find the editor
	 * toolbar inside it.
	 */
	private View contentView;
	
	private RecipientTokenView toRecipients;
	private RecipientTokenView ccRecipients;
	private RecipientTokenView bccRecipients;
	
	private View ccSeparator;
	private View bccSeparator;
	
	private ImageButton recipientsToggle;
	
	private LinearLayout attachmentContainer;
	/**
	 * Package-private so that AttachmentToggleListener can show or hide it.
	 */
	LinearLayout attachmentHolder;
	ImageButton attachmentToggle;
	/**
	 * Its Boolean tag records whether the attachment list is expanded, where true means expanded.
	 */
	RelativeLayout attachmentInfoWrapper;
	private TextView attachmentTitle;
	
	private LinearLayout forwardHolder;
	private MessageWebView forwardedMessageView;
	
	private EditText subjectField;
	
	private RTEditText messageEditor;
	private RichTextManager editorController;
	private RichTextToolbar editorToolbar;
	
	/**
	 * Set when subject, body, intent prefill or a new attachment differ from the stored draft; it
	 * is only ever ORed with true, and saveFields copies it into the draft's updated flag.
	 */
	boolean hasChanges;
	
	/**
	 * The message being composed, supplied by setMessage and updated in place by prefillFromIntent
	 * and saveFields.
	 */
	MailMessage draft;
	
	// Open the attachment picker on the next resume.
    private boolean pendingAttach;
    // Show the send-as dialog on the next resume.
    private boolean pendingSendAs;
    // The activity's intent already applied to the draft; a new one (onNewIntent) is applied to the new draft.
    private Intent consumedIntent;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setHasOptionsMenu(true);
		if ( state!=null ) {
			// A Bundle cannot hold the Intent, so the flag saved in onSaveInstanceState is turned
			// back into a reference to the current activity intent.
			consumedIntent = state.getBoolean("intent_consumed") ? getActivity().getIntent() : null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		contentView = inflater.inflate(R.layout.fragment_compose, container, false);
		
		recipientsToggle = (ImageButton) contentView.findViewById(R.id.recepients_toggle);
		recipientsToggle.setImageDrawable(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_expand_more).colorRes(R.color.divider_color).sizeDp(16));
		// A tag of false means the cc and bcc rows are collapsed; toggleRecipientsVisibility flips
		// it.
		recipientsToggle.setTag(false);
		recipientsToggle.setOnClickListener(new RecipientsToggleListener(this));
		
		toRecipients = (RecipientTokenView) contentView.findViewById(R.id.recepient_to);
        setupRecipientView(toRecipients, getString(R.string.recepient_to));
        
        ccRecipients = (RecipientTokenView) contentView.findViewById(R.id.recepient_cc);
        setupRecipientView(ccRecipients, getString(R.string.recepient_cc));
        
        bccRecipients = (RecipientTokenView) contentView.findViewById(R.id.recepient_bcc);
        setupRecipientView(bccRecipients, getString(R.string.recepient_bcc));
        
        ccSeparator = contentView.findViewById(R.id.cc_separator);
        bccSeparator = contentView.findViewById(R.id.bcc_separator);
        
        attachmentContainer = (LinearLayout) contentView.findViewById(R.id.attachment_container);
        attachmentHolder = (LinearLayout) contentView.findViewById(R.id.attachment_holder);
        
        attachmentToggle = (ImageButton) contentView.findViewById(R.id.attachment_toggle);
        attachmentToggle.setImageDrawable(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_expand_more).colorRes(R.color.divider_color).sizeDp(16));
        // The button and the wrapper share one listener, so a tap on either one toggles the list.
        attachmentToggle.setOnClickListener(attachmentClickListener);
        
        attachmentInfoWrapper = (RelativeLayout) contentView.findViewById(R.id.attachment_info_wrapper);
        attachmentInfoWrapper.setTag(false);
        attachmentInfoWrapper.setOnClickListener(attachmentClickListener);
        
        attachmentTitle = (TextView) contentView.findViewById(R.id.attachment_title);
        
        forwardHolder = (LinearLayout) contentView.findViewById(R.id.forward_holder);
        forwardedMessageView = (MessageWebView) contentView.findViewById(R.id.forwarded_message);
        
        subjectField = (EditText) contentView.findViewById(R.id.subject);
        messageEditor = (RTEditText) contentView.findViewById(R.id.message);
        messageEditor.setPadding(10, 10, 10, 10);
        
		return contentView;
	}
	
	/**
	 * Field initializers run when the fragment is constructed, so this listener exists before
	 * onCreateView attaches it.
	 */
	private View.OnClickListener attachmentClickListener = new AttachmentToggleListener(this);
	
	// After the views restored their own state, so that the draft's fields are what they show: a
	// compose page the pager rebuilds for a new draft would otherwise show the old draft's texts.
	@Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The editor is built here rather than in onCreateView so that RichTextManager receives
        // the saved state it wrote in onSaveInstanceState.
        setupEditor(contentView, savedInstanceState);
        // With only one account the send-as dialog never runs, so the draft loads now even when
        // pendingSendAs is set. reloadDraft lets later callers run the same loading.
        if ( !pendingSendAs || MMApp.instance.getAccountCount()==1 ) {
            // With several accounts the send-as dialog is shown first from onResume.
        	loadDraft();
        }
    }

	@Override
	public void onStart() {
		 super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if ( pendingAttach ) {
			// The flag is cleared before the picker opens, because onResume runs again when the
			// picker returns and would otherwise reopen it.
			pendingAttach = false;
			openAttachmentPicker();
		}
		if ( pendingSendAs && MMApp.instance.getAccountCount()>1 ) {
			pendingSendAs = false;
			showSendAsDialog();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Removes items that were already inflated into the shared menu, so only the compose
		// actions show.
		menu.clear();
		inflater.inflate(R.menu.compose_action_mode_menu, menu);
		
		menu.findItem(R.id.action_attach).setIcon(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_attachment).colorRes(android.R.color.white).actionBar());
		menu.findItem(R.id.action_send).setIcon(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_send).colorRes(android.R.color.white).actionBar());
		MenuItem sendAs = menu.findItem(R.id.action_send_as);
		sendAs.setIcon(new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_account_edit).colorRes(android.R.color.white).sizeDp(18));
		
		// Send-as is hidden when the draft's account has one identity or none; otherwise the
		// account address is shown as the action bar subtitle.
		if (MMApp.instance.getAccount(draft.getAccountId()).getIdentities().size() <= 1) { 
			sendAs.setVisible(false);
		}
		else {
			((MessageThreadActivity) getActivity()).getSupportActionBar().setSubtitle(MMApp.instance.getAccount(draft.getAccountId()).getEmail());
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three compose actions and defers to the superclass for any other
        // item.
        boolean handlerResult = true;
        if (R.id.action_send == item.getItemId()) {
            sendMessage();
        } 
        else if (R.id.action_attach == item.getItemId()) {
        	openAttachmentPicker();
        } 
        else if (R.id.action_send_as == item.getItemId()) {
        	new SendAsDialogFragment(this).show(getFragmentManager(), "send_as_dialog");
        } 
        else {
            handlerResult = super.onOptionsItemSelected(item);
        }
        return handlerResult;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Copies the views into the draft whenever the fragment leaves the foreground, so that the
		// draft object holds the user's latest input.
		saveFields();
	}
	
	@Override
	public boolean handleBackPressed() {
		// Never consumes the back press, so the host activity always handles it.
		return false;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only whether the current intent was already applied; onCreate reads this flag
        // back.
        outState.putBoolean("intent_consumed", consumedIntent == getActivity().getIntent());
        editorController.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // editorController is created only in onViewStateRestored. The check covers destruction
        // before that step.
        if (editorController != null) {
            editorController.onDestroy(true);
        }
    }
	
	/**
	 * Shared token settings for the to, cc and bcc fields: duplicates are refused, typed text
	 * splits into tokens on comma, semicolon or space, suggestions start after one character, and
	 * -1 sets no token limit.
	 */
	public static final void setupRecipientView(RecipientTokenView view, String prefix) {
		view.allowDuplicates(false);
		view.setPrefix(prefix);
		view.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
		view.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
		view.performBestGuess(false);
		view.setSplitChar(new char[]{',',';',' '});
		view.setThreshold(1);
		view.setTokenLimit(-1);
	}
	
	private void loadDraft() {
		if ( draft!=null ) {
			// Contacts for autocompletion come from the draft's account, or from the activity's
			// account when there is no draft yet.
			loadRecipients(getActivity(), draft.getAccountId(), toRecipients, ccRecipients, bccRecipients);
		}
		else if (((MessageThreadActivity)getActivity()).getAccount()!=null) {
			loadRecipients(getActivity(), ((MessageThreadActivity)getActivity()).getAccount().getTypedId(), toRecipients, ccRecipients, bccRecipients);
		}
		
		// Stored attachments are only shown when the intent supplied no content
		Intent intent = getActivity().getIntent();
		// The short-circuit applies each intent only once. After it is consumed, later loads skip
		// prefillFromIntent and fall through to the stored attachments.
		boolean prefilled = intent!=consumedIntent && prefillFromIntent(intent);
		if ( prefilled ) { consumedIntent = intent; }
		if ( !prefilled && draft!=null ) {
			// Only a draft that has been saved (it has an id) can own attachment rows.
			if ( draft.getId()!=null ) {
				// Load uploading attachments
				List<Attachment> attachments = getComponent(AttachmentDao.class)
						.getAttachmentsForMessage(draft.getTypedId());
				for (Attachment attachment : attachments) {
					addAttachmentView(attachment);
				}
			}
		}
		
		// Runs after the prefill, so values taken from the intent reach the views.
		if ( draft!=null ) { populateFields(); }
	}
	
	private void setupEditor(View contentView, Bundle savedInstanceState) {
        RichTextApi editorConfig = new RichTextApi(getActivity(), new RichTextProxy(getActivity()), new RichTextMediaFactory(getActivity(), true));
		// Each call builds a new manager, and onDestroy releases the current one.
		editorController = new RichTextManager(editorConfig, savedInstanceState);
        ViewGroup rteView = (ViewGroup) contentView.findViewById(R.id.rte_toolbar_container);
        editorToolbar = (RichTextToolbar) contentView.findViewById(R.id.rte_toolbar);
        editorController.registerToolbar(rteView, editorToolbar);
        editorController.registerEditor(messageEditor, true);
    }
	
	@Override
	public void setMessage(MailMessage message) {
		this.draft = message;
	}
	
	@Override
	public void handleBroadcast(Context context, Intent intent) {}
	
	public void setPendingAttach(boolean pendingAttach) { this.pendingAttach = pendingAttach; }
	
	public void setPendingSendAs(boolean pendingSendAs) { this.pendingSendAs = pendingSendAs; }
	
	public void showSendAsDialog() {
		new AccountChooserDialogFragment(this).show(getFragmentManager(), "send_as_dialog");
	}
	
	public void reloadDraft() {
		loadDraft();
	}
	
	public static EmailAddress[] toRecipientArray(List<Recipient> recipients) {
		if (recipients==null || recipients.isEmpty()) { return EmailAddress.EMPTY; }
		List<EmailAddress> result = new ArrayList<EmailAddress>(recipients.size());
		for ( Recipient recipient : recipients ) {
			String email = recipient.getEmail();
			if ( Patterns.EMAIL_ADDRESS.matcher(email).matches() ) {
				result.add(new EmailAddress(email, recipient.getName()));
			}
		}
		return result.toArray(new EmailAddress[result.size()]);
	}
	
	/**
	 * Null entries are skipped, and each address becomes a token built from its name and address.
	 */
	public static void fillRecipients(RecipientTokenView recipientView, EmailAddress[] addresses) {
		if ( addresses==null || addresses.length < 1 ) { return; }
		for ( EmailAddress address : addresses ) {
			if ( address==null ) { continue; }
			Recipient recipient = new Recipient(address.getName(), address.getAddress());
			recipientView.addObject(recipient);
		}
	}
	
	public void populateFields() {
		subjectField.setText(draft.getSubject());
		
		// Set the message body in the editor
        if (!TextUtils.isEmpty(draft.getHtmlContent())) {
        	messageEditor.setRichTextEditing(true, draft.getHtmlContent());
            draft.setTextContent(messageEditor.getText(RichTextFormat.PLAIN_TEXT));
        } else if (!TextUtils.isEmpty(draft.getTextContent())) {
        	messageEditor.setRichTextEditing(false, draft.getTextContent());
            draft.setTextContent(messageEditor.getText(RichTextFormat.PLAIN_TEXT));
        } else {
        	// A draft with no body still opens in rich-text mode with an empty editor.
        	messageEditor.setRichTextEditing(true, "");
        }
        
        messageEditor.setSelection(0);

        // populate fields
        toRecipients.clear();
        if ( draft.getTo()!=null && draft.getTo().length > 0 ) {
        	fillRecipients(toRecipients, draft.getTo());
        }
        ccRecipients.clear();
        if ( draft.getCc()!=null && draft.getCc().length > 0 ) {
            fillRecipients(ccRecipients, draft.getCc());
        }
        bccRecipients.clear();
        if ( draft.getBcc()!=null && draft.getBcc().length > 0 ) {
        	fillRecipients(bccRecipients, draft.getBcc());
        }
        
        // Expands the cc and bcc rows when the draft has either kind, but only while they are
        // collapsed, because toggleRecipientsVisibility flips the current state.
        if ((draft.getCc().length > 0 || draft.getBcc().length > 0) && recipientsToggle.getTag().equals(false)) {
        	toggleRecipientsVisibility();
        }
        
        // The parent message is shown read-only and without focus, using its HTML when present and
        // its text otherwise.
        if ( draft.getParentMessageHtml()!=null || draft.getParentMessageText()!=null ) {
        	forwardHolder.setVisibility(View.VISIBLE);
        	forwardedMessageView.configure();
        	forwardedMessageView.setFocusable(false);
        	forwardedMessageView.setFocusableInTouchMode(false);
        	forwardedMessageView.setInteractive(false);
        	if ( draft.getParentMessageHtml() != null ) {
        		forwardedMessageView.setText(draft.getParentMessageHtml());
        	} else {
        		forwardedMessageView.setText(draft.getParentMessageText());
        	}
        } else {
        	forwardHolder.setVisibility(View.GONE);
        }
        // ORed so that a change already recorded in this session is kept.
        hasChanges |= draft.isDraftUpdated();
	}
	
	public void saveFields() {
		if (draft!=null) {
			// The recipients are replaced with the current tokens, which drops invalid addresses
			// through toRecipientArray.
			draft.setTo(toRecipientArray(toRecipients.getObjects()));
			draft.setCc(toRecipientArray(ccRecipients.getObjects()));
			draft.setBcc(toRecipientArray(bccRecipients.getObjects()));
			// A subject change is counted when it goes from empty to text, from text to empty, or
			// from one text to another. For example, "Hi" to "Hi" adds nothing, while "" to "Hi"
			// sets the flag.
			hasChanges |= (TextUtils.isEmpty(draft.getSubject()) && !TextUtils.isEmpty(subjectField.getText())) 
					|| (!TextUtils.isEmpty(draft.getSubject()) && TextUtils.isEmpty(subjectField.getText())) 
					|| (!TextUtils.isEmpty(draft.getSubject()) && !TextUtils.isEmpty(subjectField.getText()) && !draft.getSubject().equals(subjectField.getText().toString()));
			draft.setSubject( subjectField.getText() == null ? "" : subjectField.getText().toString() );
			
			// The editor's HTML is always wrapped in a paragraph element before it is stored.
			String htmlContent = "<p>" + messageEditor.getText(RichTextFormat.HTML) + "</p>";
			String textContent = messageEditor.getText(RichTextFormat.PLAIN_TEXT);
			draft.setHtmlContent(htmlContent);
			
			// A body counts as changed only when the new text is non-empty, and texts are compared
			// after trimming, so "hi " against "hi" is no change.
			if (!TextUtils.isEmpty(textContent)) {
				String trimmedText = textContent.trim();
				hasChanges |= (TextUtils.isEmpty(draft.getTextContent()) && !TextUtils.isEmpty(trimmedText)) || !draft.getTextContent().trim().equals(trimmedText);
			}
			draft.setTextContent(textContent);
			
			// Once the draft is marked updated it stays so, and a false hasChanges cannot clear
			// it.
			if (!draft.isDraftUpdated()) {
				draft.setDraftUpdated(hasChanges);
			}
		}
	}
	
	private void sendMessage() {
		// Saving first lets validation count the recipients the user just typed.
		saveFields();
		if ( validateRecipients(getActivity(), draft) ) {
			((MessageThreadActivity)getActivity()).onMessageSent(draft);
		}
	}
	
	@TargetApi(18)
    private void openAttachmentPicker() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        // Multiple selection is requested only on API 18 and later; @TargetApi marks the extra as
        // guarded by this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        i.addCategory(Intent.CATEGORY_OPENABLE);

        // Accept files of any type
        i.setType("*/*");

        Intent chooser = Intent.createChooser(i, getString(R.string.message_compose_attach));
        // Request code 1 is the value onActivityResult matches.
        startActivityForResult(chooser, 1);
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without data are ignored.
        if (resultCode != Activity.RESULT_OK) return;
        else if (data == null) return;
        else {
            switch (requestCode) {
                case 1: {
                	addAttachmentsFromIntent(data);
                    break;
                }
                default:
                    break;
            }
        }
    }
	
    private void addAttachmentsFromIntent(Intent data) {
        // On API 19 and later, multi-select results arrive as ClipData; when that is present, each
        // item with a URI is attached and getData is not read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                int attachmentNum = clipData.getItemCount();
                for (int i = 0; i < attachmentNum; i++) {
                    final Uri uri = clipData.getItemAt(i).getUri();
                    if (uri != null) {
                        addAttachment(uri, null);
                    }
                }
                return;
            }
        }
        // No clip data, get the uri directly
        final Uri uri = data.getData();
        if (uri != null) {
            addAttachment(uri, null);
        }
    }
	
	final void toggleRecipientsVisibility() {
		// A tag of true means expanded. Cc, bcc and both separators are always shown or hidden
		// together.
		if (recipientsToggle.getTag().equals(false)) {
			recipientsToggle.setTag(true);
    		recipientsToggle.setImageDrawable(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_expand_less).colorRes(R.color.divider_color).sizeDp(16));
    		ccRecipients.setVisibility(View.VISIBLE);
    		bccRecipients.setVisibility(View.VISIBLE);
    		ccSeparator.setVisibility(View.VISIBLE);
    		bccSeparator.setVisibility(View.VISIBLE);
		} 
		else {
			recipientsToggle.setTag(false);
			recipientsToggle.setImageDrawable(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_expand_more).colorRes(R.color.divider_color).sizeDp(16));
			ccRecipients.setVisibility(View.GONE);
    		bccRecipients.setVisibility(View.GONE);
    		ccSeparator.setVisibility(View.GONE);
    		bccSeparator.setVisibility(View.GONE);
		}
	}
	
	private boolean prefillFromIntent(Intent intent) {
        String action = intent.getAction();
        // A mailto link can arrive with VIEW or SENDTO, and only when the intent carries a data
        // URI.
        if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)) && intent.getData() != null) {
            Uri uri = intent.getData();
            if ("mailto".equals(uri.getScheme())) {
                // Recipient before '?', further fields in the query part
                String schemeSpecific = uri.getSchemeSpecificPart();
                int end = schemeSpecific.indexOf('?');
                String to = Uri.decode(schemeSpecific.substring(0, (end == -1) ? schemeSpecific.length() : end));
                // A mailto URI is opaque, so its encoded query is attached to a hierarchical URI
                // that UriParamReader can read.
                uri = Uri.parse("foo://bar?" + uri.getEncodedQuery());
                UriParamReader params = new UriParamReader(uri);
                List<EmailAddress> addresses = new ArrayList<EmailAddress>(params.getQueryAddresses("to"));
                if (to != null && to.length() != 0) {
                    // The address before '?' goes first, ahead of any "to" parameters.
                    addresses.add(0, new EmailAddress(to));
                }
                
                // Mailto values replace the draft's to, cc and bcc outright.
                draft.setTo(addresses.toArray(new EmailAddress[addresses.size()]));
                List<EmailAddress> ccAddresses = params.getQueryAddresses("cc");
                draft.setCc(ccAddresses.toArray(new EmailAddress[ccAddresses.size()]));
                List<EmailAddress> bccAddresses = params.getQueryAddresses("bcc");
                draft.setBcc(bccAddresses.toArray(new EmailAddress[bccAddresses.size()]));
                List<String> subject = params.getQueryValues("subject");
                if (!subject.isEmpty()) {
                    draft.setSubject(subject.get(0));
                }
                List<String> message = params.getQueryValues("body");
                if (!message.isEmpty()) {
    				// The body parameter is stored as given for HTML, and with its markup removed
    				// for plain text.
    				draft.setTextContent(Html.fromHtml(message.get(0)).toString());
    				draft.setHtmlContent(message.get(0));
                }
            }
        }
        
        boolean isFromOtherApp = false;
        // VIEW and SENDTO also enter this branch, so a mailto intent returns true as well.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
        		|| Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            // Shared text fills the body only while the draft has none. The HTML copy is escaped
            // and has its newlines turned into line breaks.
            if (text != null && TextUtils.isEmpty(draft.getTextContent())) {
				draft.setTextContent(text.toString());
				draft.setHtmlContent(TextUtils.htmlEncode(text.toString()).replace("\n", "<br>"));
            }

            String type = intent.getType();
            // SEND carries at most one stream, while the other actions are read as a list.
            if (Intent.ACTION_SEND.equals(action)) {
                Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // URIs that point into this app's own storage are never attached.
                if (stream != null && !isAppPrivateUri(stream)) {
                   	addAttachment(stream, type);
                }
            } 
            else {
                List<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) {
                	for (Parcelable parcelable : list) {
                		Uri stream = (Uri) parcelable;
                		if (stream != null && !isAppPrivateUri(stream)) {
                			addAttachment(stream, type);
                		}
                	}
                }
            }
            
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            // A shared subject is used only when the draft has none.
            if (subject != null && TextUtils.isEmpty(draft.getSubject())) {
            	draft.setSubject(subject);
            }

            // Read extras containing message address list(s).
            String[] extraValue;
            List<EmailAddress> addressList;
            extraValue = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
            if (extraValue != null) {
            	// Addresses from the extras are added after the ones the draft already has, taking
            	// the first parsed address of each string.
            	addressList = new ArrayList<EmailAddress>(Arrays.asList(draft.getTo()));
            	for (String address : extraValue) {
            		addressList.add(EmailAddress.parse(address)[0]);
            	}
            	draft.setTo(addressList.toArray(new EmailAddress[addressList.size()]));
            }
            extraValue = intent.getStringArrayExtra(Intent.EXTRA_CC);
            if (extraValue != null) {
            	addressList = new ArrayList<EmailAddress>(Arrays.asList(draft.getCc()));
            	for (String address : extraValue) {
            		addressList.add(EmailAddress.parse(address)[0]);
            	}
            	draft.setCc(addressList.toArray(new EmailAddress[addressList.size()]));
            }
            extraValue = intent.getStringArrayExtra(Intent.EXTRA_BCC);
            if (extraValue != null) {
            	addressList = new ArrayList<EmailAddress>(Arrays.asList(draft.getBcc()));
            	for (String address : extraValue) {
            		addressList.add(EmailAddress.parse(address)[0]);
            	}
            	draft.setBcc(addressList.toArray(new EmailAddress[addressList.size()]));
            }
            // Any of these actions marks the draft changed and counts as prefilled, even when it
            // carries no extras.
            this.hasChanges = true;
            isFromOtherApp = true;
        }
        return isFromOtherApp;
    }
	
	/**
	 * Returns true when a file URI resolves inside this app's data directory, or when a content
	 * URI's provider belongs to this package; any other scheme returns false.
	 */
	private boolean isAppPrivateUri(Uri uri) {
		Context context = getActivity();
		String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			String path = uri.getPath();
			if (path == null) { return true; }
			try {
				// Canonical paths resolve ".." and symbolic links before the prefix test. With
				// data dir /data/data/app, the path /data/data/app/files/a is private, and the
				// added separator keeps /data/data/app2/a from matching.
				String target = new File(path).getCanonicalPath();
				String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
				return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
			} catch (IOException e) {
				// A path that cannot be resolved is treated as private, so it is not attached.
				return true;
			}
		}
		if (ContentResolver.SCHEME_CONTENT.equals(scheme) && uri.getAuthority() != null) {
			ProviderInfo info = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
			return info != null && context.getPackageName().equals(info.packageName);
		}
		return false;
	}
	
	private void addAttachment(Uri uri, String mimeType) {
		hasChanges = true;
		
		Attachment attachment = new Attachment();
		// An unsaved draft is saved first so that the attachment row can point to its id.
		if ( draft.getId()==null ) {
			MessagingService.saveDraft(draft, false);
			draft.setDraftUpdated(true);
		}
		attachment.setMessageId(draft.getTypedId());
		attachment.setContentDisposition("attachment");
		// Placeholder name and zero size, shown until the background task fills them in.
		attachment.setName(getString(R.string.message_attachment_loading));
		attachment.setSize(0);
		
		// The row is inserted before the view is added, because addAttachmentView updates the row
		// and tags the view with its id.
		getComponent(AttachmentDao.class).insert(attachment);
		addAttachmentView(attachment);
		
		// save attachment in background
		AttachmentSaveTask saveTask = new AttachmentSaveTask(this, uri, attachment);
		saveTask.execute(new Void[0]);
	}
	
	/**
	 * Reuses the child view tagged with the attachment's id to refresh its name and size, and
	 * otherwise inflates a new row and counts it on the draft.
	 */
	void addAttachmentView(Attachment attachment) {
		RelativeLayout _attachmentView = null;
		int count = 0;
		for ( ; count<attachmentHolder.getChildCount(); count++) {
			View view = attachmentHolder.getChildAt(count);
			if ( view.getTag()!=null && view.getTag().equals(attachment.getTypedId()) ) {
				_attachmentView = (RelativeLayout)view;
				break;
			}
		}
		
		// The part id is the child index plus 2. A new attachment after two existing rows gets
		// "4", and a match at index 0 gets "2".
		attachment.setPartId(String.valueOf(count+2));
		getComponent(AttachmentDao.class).update(attachment);
		
		final RelativeLayout attachmentView;
		
		if ( _attachmentView==null ) {
			attachmentView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.list_item_attachment_compose, attachmentHolder, false);
			attachmentView.setTag(attachment.getTypedId());
			
			ImageView thumb = (ImageView)attachmentView.findViewById(R.id.attachment_thumb);
			thumb.setImageDrawable(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_attach_file).sizeDp(24).paddingDp(4).color(getAccentColor()));
			
			ImageView remove = (ImageView)attachmentView.findViewById(R.id.attachment_remove);
			remove.setImageDrawable(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_close).sizeDp(24).paddingDp(4).color(Color.GRAY));
			remove.setOnClickListener(new AttachmentClickListener(this, attachment));
			
			attachmentHolder.addView(attachmentView);
			
			// The count rises only for a newly added view, not for a refreshed one.
			draft.setAttachmentCount(draft.getAttachmentCount()+1);
			// The first attachment reveals the container and opens the list expanded.
			if ( draft.getAttachmentCount()==1 ) {
				attachmentContainer.setVisibility(View.VISIBLE);
				attachmentInfoWrapper.setTag(true);
				attachmentToggle.setImageDrawable(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_expand_less).colorRes(R.color.divider_color).sizeDp(16));
				attachmentHolder.setVisibility(View.VISIBLE);
			}
			if ( draft.getAttachmentCount()==1 ) {
				attachmentTitle.setText(getString(R.string.message_compose_attachments_one, draft.getAttachmentCount()));
			} else {
				attachmentTitle.setText(getString(R.string.message_compose_attachments_many, draft.getAttachmentCount()));
			}
		} else {
			attachmentView = _attachmentView;
		}

		((TextView)attachmentView.findViewById(R.id.attachment_info)).setText(attachment.getName());
		((TextView)attachmentView.findViewById(R.id.attachment_size)).setText(FileUtils.byteCountToDisplaySize(attachment.getSize()));
	}
	
	/**
	 * Removes the tagged row, lowers the draft's count, collapses the section when no rows remain,
	 * and deletes the database row and any cached file.
	 */
	void removeAttachment(Long attachmentId) {
		for (int count=0; count<attachmentHolder.getChildCount(); count++) {
			View view = attachmentHolder.getChildAt(count);
			if ( view.getTag()!=null && view.getTag().equals(attachmentId) ) {
				attachmentHolder.removeView(view);
				break;
			}
		}
		
		draft.setAttachmentCount(draft.getAttachmentCount()-1);
		if ( draft.getAttachmentCount()==0 ) {
			attachmentInfoWrapper.setTag(false);
			attachmentToggle.setImageDrawable(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_expand_more).colorRes(R.color.divider_color).sizeDp(16));
			attachmentHolder.setVisibility(View.GONE);
			attachmentContainer.setVisibility(View.GONE);
		}
		if ( draft.getAttachmentCount()==1 ) {
			attachmentTitle.setText(getString(R.string.message_compose_attachments_one, draft.getAttachmentCount()));
		} else {
			attachmentTitle.setText(getString(R.string.message_compose_attachments_many, draft.getAttachmentCount()));
		}

		getComponent(AttachmentDao.class).deleteById(attachmentId);
		
		// Delete the cached attachment file in a background thread.
		final File attachmentFile = MMApp.getAttachmentCacheFile(attachmentId);
		if (attachmentFile.exists()) {
			// The cache file is deleted on a separate thread, away from the UI thread.
			new FileDeleteThread(this, attachmentFile).start();
	    }
	}
	
	public static final boolean validateRecipients(Context context, MailMessage draft) {
        boolean valid = true;
        // Shows a long toast and returns false when the draft has no recipients in any field.
        if (draft.getTotalRecipients() == 0) {
        	Toast.makeText(context, context.getString(R.string.message_compose_validation_recepients), Toast.LENGTH_LONG).show();
        	valid = false;
        }
        return valid;
    }
	
	public static void loadRecipients(Context context, long accountId, 
			RecipientTokenView to, RecipientTokenView cc, RecipientTokenView bcc) {
		// The thread-pool executor lets contact loading run alongside other AsyncTasks instead of
		// waiting in the default serial queue.
		new ContactsLoadTask(context, accountId, to, cc, bcc)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	static Set<Recipient> queryContacts(Context context) {
		Set<Recipient> recipients = new HashSet<Recipient>();
		
		ContentResolver contentResolver = context.getContentResolver();
		
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String[] projection = new String[] {ContactsContract.CommonDataKinds.Email._ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.PHOTO_ID, 
							   ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.CONTACT_ID};
		// Rows with an empty address are excluded.
		String selection = ContactsContract.CommonDataKinds.Email.DATA+" NOT LIKE ''";
		String[] selectionArgs = null;
		// Rows whose display name contains no '@' come first, then rows are ordered by name and
		// then by address.
		String sortOrder = "CASE WHEN "+ContactsContract.Data.DISPLAY_NAME+" NOT LIKE '%@%' THEN 1 ELSE 2 END, "+ContactsContract.Data.DISPLAY_NAME+", "+ContactsContract.CommonDataKinds.Email.DATA+" COLLATE NOCASE"; // Sort in a case insensitive manner
		
		Cursor c = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
		if ( c.moveToFirst() ) {
			do {
				// Indexes 1 and 3 are the display name and address columns from the projection
				// above.
				String name = c.getString(1);
				String mail = c.getString(3);
				recipients.add(new Recipient(name, mail));
			} while (c.moveToNext());
		}
		c.close();
		return recipients;
	}
	
	private int getAccentColor() {
		// Attachment icons take the host activity's primary color.
		return ((MessageThreadActivity)getActivity()).getPrimaryColor();
	}
}
