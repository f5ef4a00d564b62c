/*
 * Holds one contact's summary for one account: the name, details of the last message, message
 * counts by state, status flags and notification preferences, mostly behind plain accessors.
 * Identity is the account id plus the email address compared without case, and both equals and
 * hashCode rely on it. A numeric theme seed is built from the email and the name. That seed picks
 * entries from resource arrays by modulo. Three of the picks are cached in fields that
 * computeTheme clears and that are filled on first read, while the send and discard icons are
 * looked up on every call. isVisuallyModified reports whether any of a chosen set of displayed
 * fields differs between two summaries.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.provider.Settings;
import android.text.TextUtils;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.io.Serializable;
import java.util.Locale;

public class ContactSummary extends Entity implements Serializable {
	private long addressBookId;
	private long accountId;
	private String email;
	private String contactName;
	private String lastMessageSubject;
	private String lastMessagePreview;
	private long lastMessageTime;
	private long lastMessageSize;
	private long lastMessageId;
	/**
	 * The no-argument constructor sets this to -1, and the two-argument constructor runs it too,
	 * so every instance built here reads -1 until setSyncMarkerDate is called.
	 */
	private long syncMarkerDate;
	private int timesContacted;
	private int timesContactedAddressbook;
	private boolean favourite;
	private boolean muted;
	private boolean blocked;
	private boolean starred;
	private boolean showPictures;
	private boolean archived;
	private boolean deleted;
	private boolean lastMessageDownloaded;
	private int lastMessageAttachmentCount;
	private int lastMessageRecipientCount;
	private long lastMessageNotifiedTime;
	private boolean accountContact;
	private boolean primaryAccountContact;

	// preferences
	private String prefRingtone;
	private int prefDefaultView;
	private boolean prefNoVibrate;

	private boolean lastMessageRead;
	private boolean lastMessageDraft;
	private boolean lastMessageSent;
	private boolean lastMessageFlagged;
	private byte[] contactPicture;
	private long flaggedMessageCount;
	private long unreadMessageCount;
	private long unrepliedMessageCount;
	private long attachmentMessageCount;
	private long draftMessageCount;

	// theme seed and resource ids resolved lazily from it
	private int theme;
	/**
	 * A value of -1 means not yet resolved. Each getter calls updateThemeResources when it sees a
	 * negative value, and computeTheme writes -1 back so that a new seed takes effect on the next
	 * read.
	 */
	private int __contactTheme = -1;
	private int __contactBg = -1;
	private int __contactBubble = -1;

	/**
	 * Email stays null here, and computeTheme, equals and hashCode all dereference email, so they
	 * need it set to a non-null value first.
	 */
	public ContactSummary() {
		this.syncMarkerDate = -1;
	}

	public ContactSummary(long accountId, String emailAddress) {
		// Chaining to the no-argument constructor first gives this object the -1 sync marker as
		// well.
		this();
		this.accountId = accountId;
		email = emailAddress;

		// set default prefs
		this.prefRingtone = Settings.System
				.getUriFor(Settings.System.NOTIFICATION_SOUND).toString();
		this.prefDefaultView = 0;
		this.prefNoVibrate = false;

		// Runs last, while contactName is still null, so the seed here comes from the email hash
		// alone.
		computeTheme();
	}

	public String getEmail() {
		return email;
	}

	public long getAccountId() {
		return accountId;
	}

	public long getAddressBookId() {
		return addressBookId;
	}

	public void setAddressBookId(long addressBookId) {
		this.addressBookId = addressBookId;
	}

	public byte[] getContactPicture() {
		return contactPicture;
	}

	public void setContactPicture(byte[] contactPicture) {
		this.contactPicture = contactPicture;
	}

	public void setLastMessageSize(long lastMessageSize) {
		this.lastMessageSize = lastMessageSize;
	}

	public long getLastMessageTime() {
		return lastMessageTime;
	}

	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}

	public String getLastMessagePreview() {
		return lastMessagePreview;
	}

	public void setLastMessagePreview(String lastMessagePreview) {
		this.lastMessagePreview = lastMessagePreview;
	}

	public String getLastMessageSubject() {
		return lastMessageSubject;
	}

	public void setLastMessageSubject(String lastMessageSubject) {
		this.lastMessageSubject = lastMessageSubject;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public int getThemeId() {
		return theme;
	}

	/**
	 * The first call to any of the three theme getters resolves all three cached ids in one pass.
	 */
	public int getContactTheme() {
		if (__contactTheme < 0)
			updateThemeResources();
		return __contactTheme;
	}

	public int getContactBg() {
		if (__contactBg < 0)
			updateThemeResources();
		return __contactBg;
	}

	public int getContactBubble() {
		if (__contactBubble < 0)
			updateThemeResources();
		return __contactBubble;
	}

	public boolean isLastMessageRead() {
		return lastMessageRead;
	}

	public void setLastMessageRead(boolean lastMessageRead) {
		this.lastMessageRead = lastMessageRead;
	}

	public boolean isLastMessageDraft() {
		return lastMessageDraft;
	}

	public void setLastMessageDraft(boolean lastMessageDraft) {
		this.lastMessageDraft = lastMessageDraft;
	}

	public boolean isLastMessageSent() {
		return lastMessageSent;
	}

	public void setLastMessageSent(boolean lastMessageSent) {
		this.lastMessageSent = lastMessageSent;
	}

	public boolean isLastMessageFlagged() {
		return lastMessageFlagged;
	}

	public void setLastMessageFlagged(boolean lastMessageFlagged) {
		this.lastMessageFlagged = lastMessageFlagged;
	}

	public long getFlaggedMessageCount() {
		return flaggedMessageCount;
	}

	public void setFlaggedMessageCount(long flaggedMessageCount) {
		this.flaggedMessageCount = flaggedMessageCount;
	}

	public long getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public void setUnreadMessageCount(long unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	public long getUnrepliedMessageCount() {
		return unrepliedMessageCount;
	}

	public void setUnrepliedMessageCount(long unrepliedMessageCount) {
		this.unrepliedMessageCount = unrepliedMessageCount;
	}

	public long getAttachmentMessageCount() {
		return attachmentMessageCount;
	}

	public void setAttachmentMessageCount(long attachmentMessageCount) {
		this.attachmentMessageCount = attachmentMessageCount;
	}

	public long getDraftMessageCount() {
		return draftMessageCount;
	}

	public void setDraftMessageCount(long draftMessageCount) {
		this.draftMessageCount = draftMessageCount;
	}

	public void setLastMessageId(long lastMessageId) {
		this.lastMessageId = lastMessageId;
	}

	public long getLastMessageId() {
		return lastMessageId;
	}

	public long getSyncMarkerDate() {
		return syncMarkerDate;
	}

	public void setSyncMarkerDate(long syncMarkerDate) {
		this.syncMarkerDate = syncMarkerDate;
	}

	/**
	 * No setter for timesContacted is shown, so this increment is the only way this class changes
	 * it.
	 */
	public void incrementTimesContacted() {
		this.timesContacted++;
	}

	public int getTimesContacted() {
		return timesContacted;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public int getTimesContactedAddressbook() {
		return timesContactedAddressbook;
	}

	public void setTimesContactedAddressbook(int timesContactedAddressbook) {
		this.timesContactedAddressbook = timesContactedAddressbook;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public boolean isShowPictures() {
		return showPictures;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isLastMessageDownloaded() {
		return lastMessageDownloaded;
	}

	public void setLastMessageDownloaded(boolean lastMessageDownloaded) {
		this.lastMessageDownloaded = lastMessageDownloaded;
	}

	public int getLastMessageAttachmentCount() {
		return lastMessageAttachmentCount;
	}

	public void setLastMessageAttachmentCount(int lastMessageAttachmentCount) {
		this.lastMessageAttachmentCount = lastMessageAttachmentCount;
	}

	public int getLastMessageRecipientCount() {
		return lastMessageRecipientCount;
	}

	public void setLastMessageRecipientCount(int lastMessageRecipientCount) {
		this.lastMessageRecipientCount = lastMessageRecipientCount;
	}

	public long getLastMessageNotifiedTime() {
		return lastMessageNotifiedTime;
	}

	public boolean isAccountContact() {
		return accountContact;
	}

	public void setAccountContact(boolean accountContact) {
		this.accountContact = accountContact;
	}

	public boolean isPrimaryAccountContact() {
		return primaryAccountContact;
	}

	public void setPrimaryAccountContact(boolean primaryAccountContact) {
		this.primaryAccountContact = primaryAccountContact;
	}

	public boolean isPrefNoVibrate() {
		return prefNoVibrate;
	}

	public String getPrefRingtone() {
		return prefRingtone;
	}

	public int getPrefDefaultView() {
		return prefDefaultView;
	}

	@Override
	public boolean equals(Object o) {
		// The account id must match exactly and the email matches ignoring case. For example,
		// "Bob@x" and "bob@x" on account 3 are equal, but the same address on accounts 3 and 4 is
		// not.
		return (o instanceof ContactSummary)
				&& (getAccountId() == ((ContactSummary) o).getAccountId())
				&& getEmail().equalsIgnoreCase(
						((ContactSummary) o).getEmail());
	}

	@Override
	public int hashCode() {
		// case-insensitive to match equals()
		return getEmail().toLowerCase(Locale.ROOT).hashCode();
	}

	/**
	 * Returns true if the identity differs or if any listed field differs. Fields not listed, such
	 * as the sent flag, the times contacted or the other counts, never cause a true result on
	 * their own.
	 */
	public boolean isVisuallyModified(ContactSummary o) {
		return !equals(o)
				|| (getLastMessageId() != o.getLastMessageId())
				|| (!TextUtils.isEmpty(o.getLastMessagePreview()) && ((getLastMessagePreview() == null) || !getLastMessagePreview()
						.equals(o.getLastMessagePreview())))
				|| (!TextUtils.isEmpty(o.getLastMessageSubject()) && ((getLastMessageSubject() == null) || !getLastMessageSubject()
						.equals(o.getLastMessageSubject())))
				|| (!TextUtils.isEmpty(o.getContactName()) && ((getContactName() == null) || !getContactName()
						.equals(o.getContactName())))
				|| (isLastMessageRead() != o.isLastMessageRead())
				|| (isLastMessageDraft() != o.isLastMessageDraft())
				|| (getFlaggedMessageCount() != o.getFlaggedMessageCount())
				|| (getUnreadMessageCount() != o.getUnreadMessageCount())
				|| (isArchived() != o.isArchived())
				|| (isMuted() != o.isMuted())
				|| (isBlocked() != o.isBlocked())
				|| (isLastMessageDownloaded() != o
						.isLastMessageDownloaded())
				|| (o.getContactPicture() != null && (getContactPicture() == null || contactPicture.length != o
						.getContactPicture().length));
	}

	/**
	 * The seed is the email hash plus three times the name hash, with int overflow wrapping. For
	 * example, an email hash of 10 and a name hash of 4 give 22. Call this again after changing
	 * the name so the seed and the cleared caches follow it.
	 */
	public void computeTheme() {
		theme = email.hashCode();
		if (contactName != null) {
			theme += contactName.hashCode() * 3;
		}
		__contactTheme = -1;
		__contactBg = -1;
		__contactBubble = -1;
	}

	/**
	 * Uses the application-wide context held by MMApp.instance. For each of the three arrays, the
	 * resource ids are copied into an int array before recycle releases the TypedArray. The index
	 * is then abs(theme) modulo the array length. Each array must have at least one entry, because
	 * modulo by a zero length throws ArithmeticException.
	 */
	private void updateThemeResources() {
		Context c = MMApp.instance;
		TypedArray arr = c.getResources().obtainTypedArray(
				R.array.contact_themes);
		int[] themes = new int[arr.length()];
		for (int i = 0; i < themes.length; ++i)
			themes[i] = arr.getResourceId(i, 0);
		arr.recycle();

		// For example, a seed of 22 with 5 themes gives index 22 % 5 = 2, and a seed of -7 gives 7
		// % 5 = 2 as well.
		__contactTheme = themes[Math.abs(theme) % themes.length];

		arr = c.getResources().obtainTypedArray(R.array.profile_bg_drawables);
		themes = new int[arr.length()];
		for (int i = 0; i < themes.length; ++i)
			themes[i] = arr.getResourceId(i, 0);
		arr.recycle();

		__contactBg = themes[Math.abs(theme) % themes.length];

		arr = c.getResources().obtainTypedArray(R.array.contact_bubbles);
		themes = new int[arr.length()];
		for (int i = 0; i < themes.length; ++i)
			themes[i] = arr.getResourceId(i, 0);
		arr.recycle();

		__contactBubble = themes[Math.abs(theme) % themes.length];
	}

	/**
	 * Uses the same index rule as the cached theme ids, so the icon follows the same seed. It
	 * reads the caller's context and re-reads the array on every call, with nothing cached.
	 */
	public int getSendDrawable(Context c) {
		TypedArray arr = c.getResources().obtainTypedArray(
				R.array.send_drawables);
		int[] ires = new int[arr.length()];
		for (int i = 0; i < ires.length; ++i)
			ires[i] = arr.getResourceId(i, 0);
		arr.recycle();

		return ires[Math.abs(theme) % ires.length];
	}

	/**
	 * Same lookup as getSendDrawable over the discard array. If both arrays have the same length,
	 * the two icons come from the same position.
	 */
	public int getDiscardDrawable(Context c) {
		TypedArray arr = c.getResources().obtainTypedArray(
				R.array.discard_drawables);
		int[] ires = new int[arr.length()];
		for (int i = 0; i < ires.length; ++i)
			ires[i] = arr.getResourceId(i, 0);
		arr.recycle();

		return ires[Math.abs(theme) % ires.length];
	}
}
