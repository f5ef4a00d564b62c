/*
 * Holds one mail message's headers, bodies, recipient arrays, flags and local sync state. Flag
 * changes go through setFlag, which updates both the MessageFlag set and the matching boolean
 * fields. The two views stay aligned only when callers use the setters rather than editing the set
 * returned by getFlags. equals and hashCode use the Entity id alone, while isVisuallyModified
 * compares individual fields against another message. The inner MessageListFields object reads and
 * writes string forms of the list fields, which are stored apart from the arrays and sets.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MailMessage  extends Entity {
	// get some reusable comparator object.
	public static final Comparator<MailMessage> MSG_COMPARATOR_DESC = new MessageDateDescComparator();
	/**
	 * Both comparators order by getDisplayTime: the one above puts the newest first, this one the
	 * oldest first.
	 */
	public static final Comparator<MailMessage> MSG_COMPARATOR_ASC = new MessageDateAscComparator();
	
	private long accountId;
	private long folderId;
	private long threadId;
	
	private long uid;
	
	private long senderContactId;
	private String subject;
	
	private String messageId;
	
	/**
	 * Both dates are compared as plain longs, and getDisplayTime prefers internalDate whenever it
	 * is above zero.
	 */
	private long date;
	private long internalDate;
	
	// store it as EmailAddress
	private EmailAddress[] __from;
	private String apparentlyFrom;
	
	private EmailAddress[] __to;
	
	private EmailAddress[] __cc;
	
	private EmailAddress[] __bcc;
	
	private EmailAddress[] __replyTo;

	
	private String inReplyTo;
	
	/**
	 * Kept by reference as given, so getReferences returns null until setReferences stores a list.
	 */
	private List<String> __references;
	
	private String receivedIp;
	private String receivedDomain;

	private String contentType;
	private ContentTransferEncoding contentTransferEncoding;
	private String contentDescription;
	
	private String priority;
	private String mailer;
	private String spamFlag;
	private String spamScore;
	
	private String preview;
	
	// approximate size.
	private int size;
	
	private String textContent;
	private String htmlContent;
	
	private String parentMessageText;
	private String parentMessageHtml;
	
	/**
	 * Created lazily and null until getFlags or setFlag first runs. The six booleans below mirror
	 * DELETED, SEEN, FLAGGED, ANSWERED, DRAFT and FORWARDED in this set.
	 */
	private Set<MessageFlag> __flags;
	private boolean deleted;
	private boolean read;
	private boolean flagged;
	private boolean answered;
	private boolean forwarded;
	private boolean draft;
	
	/**
	 * Created lazily by getHeaderKeys; once it exists, setHeaderKeys merges into it instead of
	 * replacing it.
	 */
	private Set<String> __headerKeys;
	
	private boolean sent;
	
	// status: message is sending / sent failed
	private int syncPendingSendStatus;
	private boolean syncPendingDelete;
	private boolean syncPendingFlags;
	private String syncPendingMoveToFolder;
	private boolean syncPendingSave;
	
	private boolean localDraft;
	
	private boolean __draftUpdated;
	
	private ReplyType replyType;
	
	private boolean toMe;
	private boolean ccMe;
	private boolean bccMe;
	
	private boolean important;
	
	/**
	 * Here a value above zero makes isEmpty false; in the message passed to isVisuallyModified, a
	 * value above zero always reports a change.
	 */
	private int attachmentCount;
	
	/**
	 * These category booleans are set independently of attachmentCount; nothing in this class
	 * derives one from the other.
	 */
	private boolean attachmentWord;
	private boolean attachmentExcel;
	private boolean attachmentPowerpoint;
	private boolean attachmentPdf;
	private boolean attachmentImages;
	private boolean attachmentVideo;
	private boolean attachmentAudio;
	private boolean attachmentArchive;
	
	public int getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(int attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	/**
	 * Returns the live set, creating an empty one first; adding to it directly bypasses the
	 * boolean mirrors, so isRead and the like would not see the change.
	 */
	public Set<MessageFlag> getFlags() {
		if (__flags == null) {
			__flags = new HashSet<>();
		}
		return __flags;
	}

	/**
	 * Replaces rather than merges: clearFlags runs first, then each flag goes through setFlag so
	 * the booleans follow. A null argument throws on iteration after the clear has already
	 * happened.
	 */
	public void setFlags(Set<MessageFlag> flags) {
		clearFlags();
		for (MessageFlag flag : flags) {
			setFlag(flag, true);
		}
	}

	/**
	 * Empties the existing set in place and resets the six mirrored booleans; flags with no
	 * boolean, such as X_DOWNLOADED_PARTIAL, disappear only from the set.
	 */
	public void clearFlags() {
		if (__flags != null) {
			__flags.clear();
		}
		draft = false;
		read = false;
		answered = false;
		flagged = false;
		forwarded = false;
		deleted = false;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public long getSenderContactId() {
		return senderContactId;
	}

	public void setSenderContactId(long senderContactId) {
		this.senderContactId = senderContactId;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public EmailAddress[] getFrom() {
		return __from;
	}

	public void setFrom(EmailAddress[] fromAddresses) {
		__from = fromAddresses;
	}

	/**
	 * Allocates a one-slot array only when none exists, then writes slot 0. A second call replaces
	 * the first sender, and a longer array set earlier keeps its other entries.
	 */
	public void addFrom(EmailAddress fromAddress) {
		if (__from == null) {
			__from = new EmailAddress[1];
		}
		__from[0] = fromAddress;
	}

	public EmailAddress[] getTo() {
		return __to;
	}

	public void setTo(EmailAddress[] toAddresses) {
		__to = toAddresses;
	}

	/**
	 * Same slot-0 write as addFrom, so repeated calls leave a single To address rather than
	 * growing the list.
	 */
	public void addTo(EmailAddress toAddress) {
		if (__to == null) {
			__to = new EmailAddress[1];
		}
		__to[0] = toAddress;
	}

	public EmailAddress[] getCc() {
		return __cc;
	}

	public void setCc(EmailAddress[] ccRecipients) {
		__cc = ccRecipients;
	}

	public EmailAddress[] getBcc() {
		return __bcc;
	}

	public void setBcc(EmailAddress[] bccRecipients) {
		__bcc = bccRecipients;
	}

	public EmailAddress[] getReplyTo() {
		return __replyTo;
	}

	public void setReplyTo(EmailAddress[] replyToAddresses) {
		__replyTo = replyToAddresses;
	}

	public String getInReplyTo() {
		return inReplyTo;
	}

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getInternalDate() {
		return internalDate;
	}

	public void setInternalDate(long internalDate) {
		this.internalDate = internalDate;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId( String messageId) {
		this.messageId = messageId;
	}

	public String getReceivedIp() {
		return receivedIp;
	}

	public void setReceivedIp(String receivedIp) {
		this.receivedIp = receivedIp;
	}

	public String getReceivedDomain() {
		return receivedDomain;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContentTransferEncoding(ContentTransferEncoding contentTransferEncoding) {
		this.contentTransferEncoding = contentTransferEncoding;
	}

	public void setContentDescription(String contentDescription) {
		this.contentDescription = contentDescription;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getMailer() {
		return mailer;
	}

	public void setMailer(String mailer) {
		this.mailer = mailer;
	}

	public String getSpamFlag() {
		return spamFlag;
	}

	public void setSpamFlag(String spamFlag) {
		this.spamFlag = spamFlag;
	}

	public String getSpamScore() {
		return spamScore;
	}

	public void setSpamScore(String spamScore) {
		this.spamScore = spamScore;
	}

	public String getApparentlyFrom() {
		return apparentlyFrom;
	}

	public void setApparentlyFrom(String apparentlyFrom) {
		this.apparentlyFrom = apparentlyFrom;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Routed through setFlag so the DELETED entry and this boolean change together; the read,
	 * flagged, answered, forwarded and draft setters below work the same way.
	 */
	public void setDeleted(boolean deleted) {
		setFlag(MessageFlag.DELETED, deleted);
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * SEEN is the flag that backs the read boolean.
	 */
	public void setRead(boolean read) {
		setFlag(MessageFlag.SEEN, read);
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		setFlag(MessageFlag.FLAGGED, flagged);
	}

	public boolean isAnswered() {
		return answered;
	}

	public void setAnswered(boolean answered) {
		setFlag(MessageFlag.ANSWERED, answered);
	}

	public boolean isForwarded() {
		return forwarded;
	}

	public void setForwarded(boolean forwarded) {
		setFlag(MessageFlag.FORWARDED, forwarded);
	}

	public boolean isDraft() {
		return draft;
	}

	public void setDraft(boolean draft) {
		setFlag(MessageFlag.DRAFT, draft);
	}

	public Set<String> getHeaderKeys() {
		if (__headerKeys == null) {
			__headerKeys = new HashSet<>();
		}
		return __headerKeys;
	}

	/**
	 * With a set already present, the argument is merged in with addAll, so existing keys are
	 * never dropped, and a null argument throws. Otherwise the caller's set is adopted by
	 * reference, so later edits to it show through.
	 */
	public void setHeaderKeys(Set<String> headerKeys) {
		if (this.__headerKeys != null) {
			this.__headerKeys.addAll(headerKeys);
		} else {
			this.__headerKeys = headerKeys;
		}
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public List<String> getReferences() {
		return __references;
	}

	public void setReferences(List<String> references) {
		this.__references = references;
	}

	public boolean isSent() {
		return sent;
	}

	/**
	 * Independent of the flag set: no MessageFlag changes here.
	 */
	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public boolean isLocalDraft() {
		return localDraft;
	}

	/**
	 * Kept apart from the DRAFT flag and the draft boolean; setting one does not change the other.
	 */
	public void setLocalDraft(boolean localDraft) {
		this.localDraft = localDraft;
	}

	public void setReplyType(ReplyType replyType) {
		this.replyType = replyType;
	}

	public String getParentMessageText() {
		return parentMessageText;
	}

	public void setParentMessageText(String parentMessageText) {
		this.parentMessageText = parentMessageText;
	}

	public String getParentMessageHtml() {
		return parentMessageHtml;
	}

	public void setParentMessageHtml(String parentMessageHtml) {
		this.parentMessageHtml = parentMessageHtml;
	}

	public boolean isToMe() {
		return toMe;
	}

	public void setToMe(boolean toMe) {
		this.toMe = toMe;
	}

	public boolean isCcMe() {
		return ccMe;
	}

	public void setCcMe(boolean ccMe) {
		this.ccMe = ccMe;
	}

	public boolean isBccMe() {
		return bccMe;
	}

	public void setBccMe(boolean bccMe) {
		this.bccMe = bccMe;
	}

	public boolean isImportant() {
		return important;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}

	public boolean isAttachmentWord() {
		return attachmentWord;
	}

	public void setAttachmentWord(boolean attachmentWord) {
		this.attachmentWord = attachmentWord;
	}

	public boolean isAttachmentExcel() {
		return attachmentExcel;
	}

	public void setAttachmentExcel(boolean attachmentExcel) {
		this.attachmentExcel = attachmentExcel;
	}

	public boolean isAttachmentPowerpoint() {
		return attachmentPowerpoint;
	}

	public void setAttachmentPowerpoint(boolean attachmentPowerpoint) {
		this.attachmentPowerpoint = attachmentPowerpoint;
	}

	public boolean isAttachmentPdf() {
		return attachmentPdf;
	}

	public void setAttachmentPdf(boolean attachmentPdf) {
		this.attachmentPdf = attachmentPdf;
	}

	public boolean isAttachmentImages() {
		return attachmentImages;
	}

	public void setAttachmentImages(boolean attachmentImages) {
		this.attachmentImages = attachmentImages;
	}

	public boolean isAttachmentVideo() {
		return attachmentVideo;
	}

	public void setAttachmentVideo(boolean attachmentVideo) {
		this.attachmentVideo = attachmentVideo;
	}

	public boolean isAttachmentAudio() {
		return attachmentAudio;
	}

	public void setAttachmentAudio(boolean attachmentAudio) {
		this.attachmentAudio = attachmentAudio;
	}

	public boolean isAttachmentArchive() {
		return attachmentArchive;
	}

	public void setAttachmentArchive(boolean attachmentArchive) {
		this.attachmentArchive = attachmentArchive;
	}

	public String getSyncPendingMoveToFolder() {
		return syncPendingMoveToFolder;
	}

	public void setSyncPendingMoveToFolder(String syncPendingMoveToFolder) {
		this.syncPendingMoveToFolder = syncPendingMoveToFolder;
	}

	public void setSyncPendingFlags(boolean syncPendingFlags) {
		this.syncPendingFlags = syncPendingFlags;
	}

	public int getSyncPendingSendStatus() {
		return syncPendingSendStatus;
	}

	/**
	 * The status checks below group values: 2 and the sending codes count as pending, 3, 10 and 11
	 * as sending, and 4 to 7 plus 12 as failed. Any other value matches none of them.
	 */
	public void setSyncPendingSendStatus(int syncPendingSendStatus) {
		this.syncPendingSendStatus = syncPendingSendStatus;
	}

	public boolean isSyncPendingDelete() {
		return syncPendingDelete;
	}

	public void setSyncPendingDelete(boolean syncPendingDelete) {
		this.syncPendingDelete = syncPendingDelete;
	}

	public boolean isSyncPendingSave() {
		return syncPendingSave;
	}

	public void setSyncPendingSave(boolean syncPendingSave) {
		this.syncPendingSave = syncPendingSave;
	}

	public boolean isDraftUpdated() {
		return __draftUpdated;
	}

	public void setDraftUpdated(boolean draftUpdated) {
		this.__draftUpdated = draftUpdated;
	}

	/**
	 * Example: with internalDate 0 and date 1000 the result is 1000; with internalDate 1500 it is
	 * 1500, whatever date holds.
	 */
	public long getDisplayTime() {
		return getInternalDate() > 0 ? getInternalDate() : getDate();
	}

	/**
	 * Sums the To, Cc and Bcc lengths, skipping null arrays and ignoring From and Reply-To.
	 * Example: two To, one Cc and null Bcc give 3.
	 */
	public int getTotalRecipients() {
		int count = 0;
		if (getTo() != null)
			count += getTo().length;
		if (getCc() != null)
			count += getCc().length;
		if (getBcc() != null)
			count += getBcc().length;
		return count;
	}

	/**
	 * Returns false straight away for a null contact or an empty email, otherwise true on the
	 * first matching address.
	 */
	public boolean isContactSenderOrRecepient(ContactSummary contact) {
		if (contact == null || TextUtils.isEmpty(contact.getEmail())) {
			return false;
		}
		// Lowercasing both sides with the default locale makes the comparison case-insensitive.
		String address = contact.getEmail().toLowerCase(Locale.getDefault());
		// From, To, Cc and Bcc are scanned in that order; Reply-To addresses are never checked.
		EmailAddress[][] addressList = new EmailAddress[][]{getFrom(), getTo(), getCc(), getBcc()};
		for (EmailAddress[] aList : addressList) {
			// a message may have no addresses of a kind
			if (aList == null) {
				continue;
			}
			for (EmailAddress anAList : aList) {
				if (address.equals(anAList.getAddress().toLowerCase(Locale.getDefault()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads only the set, so it covers every MessageFlag, including those without a boolean
	 * mirror, and returns false before any flag has been set.
	 */
	public boolean isSet(MessageFlag flag) {
		return __flags != null && __flags.contains(flag);
	}

	/**
	 * Updates the set first, then the matching boolean. Flags outside the six mirrored ones take
	 * the default branch and live only in the set. Example: setFlag(SEEN, true) adds SEEN and
	 * makes isRead return true.
	 */
	public void setFlag(MessageFlag flag, boolean set) {
		if (__flags == null) {
			__flags = new HashSet<>();
		}
		if (set) {
			__flags.add(flag);
		} else {
			__flags.remove(flag);
		}

		switch (flag) {
			case DELETED:
				this.deleted = set;
				break;
			case SEEN:
				this.read = set;
				break;
			case FLAGGED:
				this.flagged = set;
				break;
			case ANSWERED:
				this.answered = set;
				break;
			case DRAFT:
				this.draft = set;
				break;
			case FORWARDED:
				this.forwarded = set;
				break;
			default:
				break;
		}
	}

	/**
	 * In this class, only MessageListFields.setPartiallyLoadedFromDb writes this marker.
	 */
	boolean __partiallyLoadedFromDb;
	public boolean isPartiallyLoadedFromDb() {
		return __partiallyLoadedFromDb;
	}

	/**
	 * Equal only when both messages carry the same non-null id, so a message without an id equals
	 * nothing but itself.
	 */
	@Override
	public boolean equals(Object o) {
		return o == this
				|| (o instanceof MailMessage && getId() != null && getId().equals(((MailMessage) o).getId()));
	}
	
	/**
	 * Every message without an id hashes to 0, which agrees with equals because such messages only
	 * equal themselves.
	 */
	@Override
	public int hashCode() {
		if (getId() == null)
			return 0;
		
		// Uses the entity id alone, matching equals.
		return getId().hashCode();
	}

	/**
	 * Returns true when msg has a different id or any checked field differs. Several checks are
	 * one-sided: X_DOWNLOADED_PARTIAL counts only when msg newly has it, and preview, text and
	 * HTML count only when msg's value is non-empty and differs. Any attachment on msg counts, so
	 * two otherwise identical messages with one attachment still report true.
	 */
	public boolean isVisuallyModified(MailMessage msg) {
		if(!equals(msg)) return true;
		if(isRead() != msg.isRead()
				|| isDraft() != msg.isDraft()
				|| isFlagged() != msg.isFlagged()
				|| msg.getAttachmentCount() > 0
				|| getThreadId() != msg.getThreadId()
				|| getDate() != msg.getDate()
				|| getInternalDate() != msg.getInternalDate()
				|| (!isSet(MessageFlag.X_DOWNLOADED_PARTIAL) && msg.isSet(MessageFlag.X_DOWNLOADED_PARTIAL))
				|| (!TextUtils.isEmpty(msg.getPreview()) && (getPreview() == null ||!getPreview().equals(msg.getPreview())))
				|| (!TextUtils.isEmpty(msg.getTextContent()) && (getTextContent() == null || !getTextContent().equals(msg.getTextContent())))
				|| (!TextUtils.isEmpty(msg.getHtmlContent()) && (getHtmlContent() == null || !getHtmlContent().equals(msg.getHtmlContent())))
				) return true;
		return false;
	}

	/**
	 * True only with no attachments, no To, Cc or Bcc entries, an empty subject and empty text
	 * content. From, Reply-To and HTML content are not checked, so a message with only an HTML
	 * body counts as empty.
	 */
	public boolean isEmpty() {
		boolean hasHeader = getAttachmentCount() > 0
				|| (getTo() != null && getTo().length > 0)
				|| (getCc() != null && getCc().length > 0)
				|| (getBcc() != null && getBcc().length > 0)
				|| !TextUtils.isEmpty(getSubject());
		boolean hasContent = !TextUtils.isEmpty(getTextContent());
		return !hasHeader && !hasContent;
	}

	public boolean isSending() {
		// send status codes of a message that is being sent
		return syncPendingSendStatus == 3
				|| syncPendingSendStatus == 10
				|| syncPendingSendStatus == 11;
	}

	/**
	 * Pending covers status 2 and every sending code, so any message that isSending reports is
	 * also pending.
	 */
	public boolean isPendingSend() {
		return syncPendingSendStatus == 2 || isSending();
	}
	
	/**
	 * None of these codes is in the pending group, so a status is never both failed and pending.
	 */
	public boolean isSendFailed() {
		return syncPendingSendStatus == 4
				|| syncPendingSendStatus == 5
				|| syncPendingSendStatus == 6
				|| syncPendingSendStatus == 7
				|| syncPendingSendStatus == 12;
	}

	// access to the raw list fields of the enclosing message
	public class MessageListFields {
		/**
		 * A non-static inner class, so it must be created from a message, as message.new
		 * MessageListFields(), and every accessor reads or writes that message's fields.
		 */
		public MessageListFields() {
			
		}
		
		/**
		 * These strings are stored apart from the address arrays: setFrom and the other array
		 * setters leave them alone, and these setters leave the arrays alone.
		 */
		public String getFromList() {
			return MailMessage.this.fromList;
		}
		
		public void setFromList(String fromList) {
			MailMessage.this.fromList = fromList;
		}

		public String getToList() {
			return MailMessage.this.toList;
		}
		
		public void setToList(String toList) {
			MailMessage.this.toList = toList;
		}

		public String getCcList() {
			return MailMessage.this.ccList;
		}
		
		public void setCcList(String ccList) {
			MailMessage.this.ccList = ccList;
		}

		public String getBccList() {
			return MailMessage.this.bccList;
		}
		
		public void setBccList(String bccList) {
			MailMessage.this.bccList = bccList;
		}

		public String getReplyToList() {
			return MailMessage.this.replyToList;
		}
		
		public void setReplyToList(String replyToList) {
			MailMessage.this.replyToList = replyToList;
		}
		
		/**
		 * Kept apart from the flag set and booleans, so changing this string leaves isRead and
		 * isSet unchanged.
		 */
		public String getFlagList() {
			return MailMessage.this.flagList;
		}
		
		public void setFlagList(String flagList) {
			MailMessage.this.flagList = flagList;
		}
		
		public String getHeaderKeysList() {
			return MailMessage.this.headerKeysList;
		}
		
		public void setHeaderKeysList(String headerKeysList) {
			MailMessage.this.headerKeysList = headerKeysList;
		}

		public String getReferencesList() {
			return MailMessage.this.referencesList;
		}
		
		public void setReferencesList(String referencesList) {
			MailMessage.this.referencesList = referencesList;
		}
		
		/**
		 * The enclosing message reads this value back through isPartiallyLoadedFromDb.
		 */
		public void setPartiallyLoadedFromDb(boolean partiallyLoadedFromDb) {
			MailMessage.this.__partiallyLoadedFromDb = partiallyLoadedFromDb;
		}
	}
	/**
	 * Package-private, so classes in this package can reach these strings directly as well as
	 * through MessageListFields.
	 */
	String fromList;
	String toList;
	String ccList;
	String bccList;
	String replyToList;
	String flagList;
	String headerKeysList;
	String referencesList;
}
