/*
 * Keeps per-account contact summaries in step with mail messages and the device address book, and
 * relays the resulting changes to the rest of the app as local broadcasts. Message callbacks from
 * the base service resolve each message to a counterpart address with getCounterpartAddress and
 * map it to a stored contact with findOrCreateContact. They then refresh the contact's
 * last-message fields and counts through updateFromMessage and save through the DAO returned by
 * getManager. A full sync walks every stored contact and merges address book data in
 * syncAddressBookEntry, while queued work arrives as intents whose integer action extra
 * onHandleIntent dispatches, passing unknown actions to the superclass. findOrCreateContact and
 * addIdentityForAddress are static synchronized and also lock the contact DAO, so contact creation
 * through them is serialised.
 */
package com.brasarex.service;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AccountTable;
import unnamed.AddressType;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.BitmapUtils;
import unnamed.ContactDao;
import unnamed.ContactSummary;
import unnamed.ContactSyncIntentService;
import unnamed.ContactSyncTask;
import unnamed.EmailAddress;
import unnamed.Identity;
import unnamed.MailMessage;
import unnamed.MessageAddressDao;
import unnamed.MessageDao;
import unnamed.MessageFlag;
import unnamed.BaseDao;
import unnamed.ContactManager;
import unnamed.SearchFilter;

/**
 * Runs on the intent service's worker; static helpers can also be called from other threads, which
 * is why contact creation takes locks.
 */
public final class ContactsService extends ContactSyncIntentService
{
	/**
	 * Packs action 42, the contact id, the filter's enum name and the search text into an intent,
	 * and onHandleIntent turns it back into a loadContactMessages call. The type must not be null,
	 * since its name() is read here; the name is later restored with valueOf.
	 */
	public static final void queueMessageLoad(long contactId, SearchFilter type, String search)
	{
		Intent loadMessages = new Intent(MMApp.instance, ContactsService.class);
		loadMessages.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 42);
		loadMessages.putExtra("Brasarex.ContactsService.contact.id", contactId);
		loadMessages.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_FILTER", type.name());
		loadMessages.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_SEARCH_KEY", search);
		startWakefulService(MMApp.instance, loadMessages);
	}
	
	/**
	 * Queues action 43, which onHandleIntent answers with a contact-updated broadcast (22) for
	 * this id, and that broadcast also schedules the grouped unread notification.
	 */
	public static final void queueContactRefresh(long contactId)
	{
		Intent refresh = new Intent(MMApp.instance, ContactsService.class);
		refresh.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 43);
		refresh.putExtra("Brasarex.ContactsService.contact.id", contactId);
		startWakefulService(MMApp.instance, refresh);
	}
	
	/**
	 * Contacts without an email are deleted outright, because syncAddressBookEntry has nothing to
	 * look up for them. Every other contact is merged with the address book, and a contact-updated
	 * event is broadcast only when something was saved. The elapsed time is kept only for the
	 * debug log.
	 */
	@Override
	protected final void onFullSync()
	{
		long time = System.currentTimeMillis();
		
		List<ContactSummary> allContacts = getManager(ContactDao.class).findAll();
		for(ContactSummary ce : allContacts)
		{
			if(TextUtils.isEmpty(ce.getEmail()))
			{
				getManager(ContactDao.class).delete(ce);
				continue;
			}
			
			if(syncAddressBookEntry(ce))
			{
				// 22: contact updated.
				broadcastContactEvent(22, ce.getTypedId());
			}
		}
		
		if(AppConfig.debug)
		{
			Log.d("Brasarex", "Total time to sync address book: " + (System.currentTimeMillis() - time));
		}
	}
	
	/**
	 * Public entry to the private merge; returns true only when at least one field changed and the
	 * contact was saved.
	 */
	public static boolean updateFromAddressBook(ContactSummary contact) 
	{
		return syncAddressBookEntry(contact);
	}

	/**
	 * Looks up the contact's email in the address book and compares the address book id, display
	 * name, times contacted, starred flag and avatar with the stored values. Each difference sets
	 * one of five flags, so updateContact is told exactly which fields to write. Returns true only
	 * when a flag was set and the save happened.
	 */
	private static final boolean syncAddressBookEntry(ContactSummary ce)
	{
		long time = System.currentTimeMillis();
		ContactManager ab = MMApp.instance.getContactManager();
		String queryEmail = ce.getEmail();
		
		// A null email returns false without querying; onFullSync has already deleted contacts
		// with empty emails before calling this.
		if(queryEmail == null)
		{
			return false;
		}
		
		// The cursor is opened inside the try so the finally block closes it on every return path
		// and on exceptions.
		Cursor resultSet = null;
		try
		{
			resultSet = ab.lookupByEmail(queryEmail);
			
			boolean id = false;
			boolean name = false;
			boolean times = false;
			boolean star = false;
			boolean image = false;
			
			if(resultSet != null && resultSet.getCount() > 0)
			{
				// Update contact details from result set.
				resultSet.moveToFirst();
				
				// Only the first matching row is used when several address book entries share the
				// email.
				long abId = ab.getContactId(resultSet);
				if(ce.getAddressBookId() != abId)
				{
					ce.setAddressBookId(abId);
					id = true;
				}
				
				String abName = ab.getDisplayName(resultSet);
				// A null address book name never clears a stored name; the theme is recomputed
				// whenever the name is replaced.
				if(abName != null && (ce.getContactName() == null || !ce.getContactName().equals(abName)))
				{
					ce.setContactName(abName);
					ce.computeTheme();
					name = true;
				}
				
				int tc = ab.getTimesContacted(resultSet);
				// Times contacted only ever rises: a stored 7 with an address book value of 5
				// stays 7, and an address book value of 9 replaces it with 9.
				if(ce.getTimesContactedAddressbook() < tc)
				{
					ce.setTimesContactedAddressbook(tc);
					times = true;
				}
				
				boolean s = ab.isStarred(resultSet);
				// True exactly when the stored and address book starred flags differ.
				if((ce.isStarred() && !s) || (s && !ce.isStarred()))
				{
					ce.setStarred(s);
					star = true;
				}
				
				// Update the picture from the avatar manager.
				Bitmap avatar = MMApp.instance.getAvatarGenerator().getAvatar(new EmailAddress(queryEmail, ce.getContactName()), abId);
				if(avatar != null)
				{
					byte[] aBytes = BitmapUtils.toBytes(avatar);
					// A new picture replaces the stored one only when none is stored or the byte
					// lengths differ; images of equal encoded length count as unchanged.
					if(aBytes != null && (ce.getContactPicture() == null || aBytes.length != ce.getContactPicture().length))
					{
						ce.setContactPicture(aBytes);
						image = true;
					}
				}
			}
			else
			{
				// Generate fallback image for non-existant contacts.
				if(ce.getContactPicture() == null)
				{
					// Contacts not in the address book get a generated picture only once, when
					// none is stored yet, via the overload without an address book id.
					Bitmap avatar = MMApp.instance.getAvatarGenerator().getAvatar(new EmailAddress(queryEmail, ce.getContactName()));
					if(avatar != null)
					{
						byte[] aBytes = BitmapUtils.toBytes(avatar);
						if(aBytes != null)
						{
							if(AppConfig.debug)
							{
								Log.d("Brasarex", "Calculated fallback for non-existant contact: " + ce.getEmail());
							}
							
							ce.setContactPicture(aBytes);
							image = true;
						}
					}
				}
			}
			
			// The flags go to updateContact in the fixed order id, name, times, star, image.
			if(id || name || times || star || image)
			{
				// Save any updates.
				getManager(ContactDao.class).updateContact(ce, id, name, times, star, image);
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Time to sync contact: " + ce.getEmail() + " with addressbook: " + (System.currentTimeMillis() - time));
				}
				
				return true;
			}
			
			if(AppConfig.debug)
			{
				Log.d("Brasarex", "No address book changes for contact: " + ce.getEmail());
			}
			
			return false;
		}
		finally
		{
			if(resultSet != null)
			{
				resultSet.close();
			}
		}
	}
	
	/**
	 * Returns the contact for this account and address, creating it when none exists. The address
	 * is lowercased with Locale.US, so differently cased spellings map to one row. An existing
	 * deleted contact is revived, and an existing contact that now matches an account identity is
	 * flagged and announced as removed.
	 */
	public static final synchronized ContactSummary findOrCreateContact(long accountId, EmailAddress addy)
	{
		// Check for a contact using this email address.
		String email = addy.getAddress().toLowerCase(Locale.US);
		ContactSummary contact = null;
		ContactDao contacts = getManager(ContactDao.class);
		// Holding the DAO lock across the lookup and the insert keeps two callers from both
		// missing the row and inserting the same contact twice.
		synchronized(contacts)
		{
			contact = contacts.getByAccountAndEmail(accountId, email);
			
			// Create it if not found.
			if(contact == null)
			{
				// The name from the message address is only a starting value; an address book
				// match below overrides it.
				contact = new ContactSummary(accountId, email);
				
				if(!TextUtils.isEmpty(addy.getName()))
				{
					contact.setContactName(addy.getName());
				}
				
				// See if it's an account contact.
				Account2 account = MMApp.instance.getAccount(accountId);
				List<Identity> accountIdentities = account.getIdentities();
				// The index counts identities in list order, and only a match at position 0 marks
				// the contact as primary. With identities A then B, address B becomes an account
				// contact but not primary, while A becomes both.
				int index = 0;
				for(Identity id : accountIdentities)
				{
					if(id.getEmail().equalsIgnoreCase(email))
					{
						contact.setAccountContact(true);
						if(index == 0)
						{
							// Mark primary contact.
							contact.setPrimaryAccountContact(true);
						}
						break;
					}
					index++;
				}
				
				// Update from address book.
				Cursor resultSet = null;
				try
				{
					ContactManager ab = MMApp.instance.getContactManager();
					resultSet = ab.lookupByEmail(email);
					if(resultSet != null && resultSet.getCount() > 0)
					{
						resultSet.moveToFirst();
						contact.setAddressBookId(ab.getContactId(resultSet));
						// When the address book knows the email, its display name takes precedence
						// over the name carried in the message.
						contact.setContactName(ab.getDisplayName(resultSet));
					}
				}
				finally
				{
					if(resultSet != null)
					{
						resultSet.close();
					}
				}
				
				// The theme is computed once the final name is settled and before the insert, so
				// the stored row already has it.
				contact.computeTheme();
				contacts.insert(contact);
				
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Added new contact: " + contact.getEmail());
				}
				
				// A sync task for the new contact is submitted to the app executor, and the method
				// returns without waiting for it.
				MMApp.instance.getExecutor().submit(new ContactSyncTask(contact));
				
				return contact;
			}
			
			// If it's deleted, undelete it.
			if(contact.isDeleted())
			{
				// Resetting the last message time to 0 makes the next message of any positive time
				// count as newer, both in updateFromMessage and in the name check in
				// onMessageSaved.
				contact.setDeleted(false);
				contact.setLastMessageTime(0);
				
				// Mark update.
				contacts.update(contact);
			}
			else
			{
				// See if it's an existing contact that was just added as an account contact.
				if(!contact.isAccountContact())
				{
					// This path sets only the account-contact flag, never the primary flag, and
					// queues action 44, which onHandleIntent turns into a contact-removed
					// broadcast (23) with the contact and account ids.
					Account2 account = MMApp.instance.getAccount(accountId);
					List<Identity> accountIdentities = account.getIdentities();
					for(Identity id : accountIdentities)
					{
						if(id.getEmail().equalsIgnoreCase(email))
						{
							contact.setAccountContact(true);
							
							// Mark update.
							contacts.update(contact);
							
							// Queue a contact removed event for this contact.
							Intent up = new Intent(MMApp.instance, ContactsService.class);
							up.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 44);
							up.putExtra("Brasarex.ContactsService.contact.id", contact.getTypedId());
							up.putExtra("Brasarex.ContactsService.account.id", accountId);
							startWakefulService(MMApp.instance, up);
							
							break;
						}
					}
				}
			}
		}
		
		return contact;
	}

	/**
	 * Works in two modes. When the message is neither the contact's current last message nor at
	 * least as new as it, and allowOldUpdate is false, only the five aggregate counts are
	 * re-queried and the contact is saved only if one differs. Otherwise the message becomes the
	 * last message: its fields, subject and preview are copied, all counts are re-queried, the
	 * contact is saved and true is returned.
	 */
	private final boolean updateFromMessage(ContactSummary contact, MailMessage m, boolean allowOldUpdate)
	{
		boolean changed = false;
		
		// With both dates zero there is nothing to order the message by, so the contact is left
		// alone; this is logged even outside debug.
		if(m.getInternalDate() == 0 && m.getDate() == 0)
		{
			Log.d("Brasarex", "Not updating contact " + contact.getEmail() + " from message: " + m.getTypedId() + ", invalid date.");
			return changed;
		}
		
		long msgTime = 0;
		// The internal date is preferred and the header date is the fallback; an internal date of
		// 0 and a header date of 1000 give 1000.
		if(m.getInternalDate() == 0)
		{
			msgTime = m.getDate();
		}
		else
		{
			msgTime = m.getInternalDate();
		}
		
		// With a last message id of 10 at time 500, message 11 at time 400 only refreshes counts.
		// Message 10 at any time, or message 11 at 500 or later, takes the full branch.
		// allowOldUpdate true always forces the full branch.
		if(m.getTypedId() != contact.getLastMessageId() && msgTime < contact.getLastMessageTime() && !allowOldUpdate)
		{
			// Update flagged counts for the contact.
			long count = getManager(MessageDao.class).countFlagged(contact.getAccountId(), contact.getTypedId());
			if(count != contact.getFlaggedMessageCount())
			{
				changed = true;
				contact.setFlaggedMessageCount(count);
			}
			
			// Update the unread message count for the contact.
			count = getManager(MessageDao.class).countUnread(contact.getAccountId(), contact.getTypedId());
			if(count != contact.getUnreadMessageCount())
			{
				changed = true;
				contact.setUnreadMessageCount(count);
			}
			
			// Update the unreplied message count for the contact.
			count = getManager(MessageDao.class).countUnanswered(contact.getAccountId(), contact.getTypedId());
			if(count != contact.getUnrepliedMessageCount())
			{
				changed = true;
				contact.setUnrepliedMessageCount(count);
			}
			
			// Update the attachment count for the contact.
			count = getManager(MessageDao.class).countWithAttachments(contact.getAccountId(), contact.getTypedId());
			if(count != contact.getAttachmentMessageCount())
			{
				changed = true;
				contact.setAttachmentMessageCount(count);
			}
			
			// Update the draft count for the contact.
			count = getManager(MessageDao.class).countDraftsTo(contact.getAccountId(), contact.getEmail());
			if(count != contact.getDraftMessageCount())
			{
				changed = true;
				contact.setDraftMessageCount(count);
			}
			
			if(changed)
			{
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Updating counts for contact: " + contact.getEmail());
				}
				
				getManager(ContactDao.class).update(contact);
			}
			else if(AppConfig.debug)
			{
				Log.d("Brasarex", "No counts changed for contact: " + contact.getEmail());
			}
		}
		else
		{
			// Only a strictly newer message unarchives; re-saving the current last message at the
			// same time leaves the archive flag alone.
			if(msgTime > contact.getLastMessageTime() && contact.isArchived())
			{
				// If we get a more recent message than the detected last one, unarchive this contact.
				contact.setArchived(false);
			}
			
			// If the last message is now read, cancel grouped unread notifications.
			if(m.getTypedId() == contact.getLastMessageId() && !contact.isLastMessageRead() && m.isRead())
			{
				NotificationService.cancelContactNotification(contact.getAccountId(), contact.getTypedId());
			}
			
			// Update last message stats on contact.
			changed = true;
			contact.setLastMessageId(m.getTypedId());
			contact.setLastMessageSize(m.getSize());
			contact.setLastMessageTime(msgTime);
			// The message counts as downloaded when it was fetched either fully or partially.
			contact.setLastMessageDownloaded(m.isSet(MessageFlag.X_DOWNLOADED_FULL) || m.isSet(MessageFlag.X_DOWNLOADED_PARTIAL));
			contact.setLastMessageRead(m.isRead());
			contact.setLastMessageDraft(m.isDraft());
			contact.setLastMessageSent(m.isSent());
			contact.setLastMessageFlagged(m.isFlagged());
			contact.setLastMessageRecipientCount(m.getTotalRecipients());
			contact.setLastMessageAttachmentCount(m.getAttachmentCount());
			
			// Update the flagged message count for the contact.
			long count = getManager(MessageDao.class).countFlagged(contact.getAccountId(), contact.getTypedId());
			contact.setFlaggedMessageCount(count);
			
			// Update the unread message count for the contact.
			count = getManager(MessageDao.class).countUnread(contact.getAccountId(), contact.getTypedId());
			contact.setUnreadMessageCount(count);
			
			// Update the draft count for the contact.
			count = getManager(MessageDao.class).countDraftsTo(contact.getAccountId(), contact.getEmail());
			contact.setDraftMessageCount(count);
			
			// Update the unreplied message count for the contact.
			count = getManager(MessageDao.class).countUnanswered(contact.getAccountId(), contact.getTypedId());
			contact.setUnrepliedMessageCount(count);
			
			// Update the attachment count for the contact.
			count = getManager(MessageDao.class).countWithAttachments(contact.getAccountId(), contact.getTypedId());
			contact.setAttachmentMessageCount(count);
			
			// Update the last message subject.
			contact.setLastMessageSubject(m.getSubject());
			
			// Compute the last message preview.
			String content = m.getPreview();
			// Preview fallback order: stored preview, then plain text body, then the HTML body
			// rendered to text, then a string built from the attachment count or the generic
			// empty-message string.
			if(TextUtils.isEmpty(content))
			{
				if(!TextUtils.isEmpty(m.getTextContent()))
				{
					content = m.getTextContent();
				}
			}
			
			// If there's still no preview, get one from the HTML content.
			if(TextUtils.isEmpty(content))
			{
				if(!TextUtils.isEmpty(m.getHtmlContent()))
				{
					content = Html.fromHtml(m.getHtmlContent()).toString();
				}
			}
			
			// If there's still no preview, build one from the message state.
			if(TextUtils.isEmpty(content))
			{
				if(m.getAttachmentCount() > 0)
				{
					if(m.getAttachmentCount() == 1)
					{
						// The singular string is chosen only for exactly one attachment; both
						// strings receive the count as their format argument, after a leading
						// newline.
						content = "\n" + getString(R.string.contact_message_attachments_one, m.getAttachmentCount());
					}
					else
					{
						content = "\n" + getString(R.string.contact_message_attachments_many, m.getAttachmentCount());
					}
				}
				else
				{
					content = MMApp.instance.getString(R.string.message_empty);
				}
			}
			
			// Only the first matching state adds a prefix: pending send beats failed, draft, sent
			// and forwarded, so a sent message that is also forwarded shows "You: ".
			if(m.isPendingSend())
			{
				content = "Sending: " + content;
			}
			else if(m.isSendFailed())
			{
				content = "Failed to send: " + content;
			}
			else if(m.isDraft())
			{
				content = "Draft: " + content;
			}
			else if(m.isSent())
			{
				content = "You: " + content;
			}
			else if(m.isForwarded())
			{
				content = "Fwd: " + content;
			}
			
			contact.setLastMessagePreview(content);
			
			// In this branch the contact is always saved and changed is always true.
			getManager(ContactDao.class).update(contact);
			
			if(AppConfig.debug)
			{
				Log.d("Brasarex", "Updated contact from message " + m.getTypedId() + " for contact: " + contact.getEmail());
			}
		}
		
		return changed;
	}
	
	/**
	 * Picks the address a message is filed under. A sent message with one recipient uses the first
	 * To, else Cc, else Bcc address, replaced by the account address when it is one of the
	 * account's identities. A sent non-draft message with any other recipient count uses the
	 * account address. A received message uses its first From address, replaced by the account
	 * address when it is the account's own email or an identity. Returns null for a sent draft
	 * whose recipient count is not one and for a received message without From.
	 */
	public static final EmailAddress getCounterpartAddress(MailMessage m)
	{
		EmailAddress contactAddy = null;
		Account2 account = MMApp.instance.getAccount(m.getAccountId());
		
		if(m.isSent())
		{
			if(m.getTotalRecipients() == 1)
			{
				if(m.getTo() != null && m.getTo().length > 0)
				{
					contactAddy = m.getTo()[0];
				}
				else if(m.getCc() != null && m.getCc().length > 0)
				{
					contactAddy = m.getCc()[0];
				}
				else
				{
					contactAddy = m.getBcc()[0];
				}
				
				// Mail sent to one of the account's own identities is filed under the account
				// address, so it lands on the account contact with the account's name.
				String recipientEmail = contactAddy.getAddress();
				
				// Make sure this isn't an alias, in that case match up with the account address.
				List<Identity> accountIdentities = account.getIdentities();
				for(Identity id : accountIdentities)
				{
					if(id.getEmail().equalsIgnoreCase(recipientEmail))
					{
						// Don't use recipient name instead use account user name.
						contactAddy = account.getAddress();
						break;
					}
				}
			}
			else if(!m.isDraft())
			{
				// Use the account address.
				contactAddy = account.getAddress();
			}
		}
		else if(m.getFrom() != null && m.getFrom().length != 0)
		{
			contactAddy = m.getFrom()[0];
			String senderEmail = contactAddy.getAddress();
			
			if(!account.getEmail().equalsIgnoreCase(senderEmail))
			{
				// Make sure this isn't an alias, in that case match up with the account address.
				List<Identity> accountIdentities = account.getIdentities();
				for(Identity id : accountIdentities)
				{
					if(id.getEmail().equalsIgnoreCase(senderEmail))
					{
						// Don't use sender name instead use account user name.
						contactAddy = account.getAddress();
						break;
					}
				}
			}
			else
			{
				// Mail from the account's own email uses the account address, so the account's
				// configured name is used instead of the From display name.
				contactAddy = account.getAddress();
			}
		}
		
		return contactAddy;
	}
	
	/**
	 * Registers a new sending identity for an address the account does not yet list, unless the
	 * address is ignored, then creates or revives its contact. Only the passed account's id is
	 * used; the account is fetched again by that id before checking. A null address does nothing.
	 */
	public static final synchronized void addIdentityForAddress(Account2 account, EmailAddress addy)
	{
		if(addy == null)
		{
			return;
		}
		
		// Refresh account.
		account = MMApp.instance.getAccount(account.getTypedId());
		
		// Check if this account knows about this address already.
		String accountEmail = addy.getAddress().toLowerCase(Locale.US);
		Identity id = null;
		for(Identity acctId : account.getIdentities())
		{
			// Already known or ignored, nothing to do.
			if(acctId.getEmail().equalsIgnoreCase(accountEmail) || account.getIgnoredIdentities().contains(accountEmail))
			{
				return;
			}
		}
		
		// This is a new identity, add it.
		id = new Identity();
		id.setAccountId(account.getTypedId());
		id.setEmail(accountEmail);
		// The outgoing name is the text before the first '@', or the whole address when it has
		// none.
		id.setOutgoingName(accountEmail.split("@")[0]);
		id.setSignatureUse(true);
		id.setSignature(AppConfig.context.getString(R.string.default_signature));
		id.setFriendlyName(AppConfig.context.getString(R.string.other_identity_description));
		account.getIdentities().add(id);
		
		// Save the changes.
		AccountTable table = getManager(AccountTable.class);
		// The identity list was extended in place, so saving the account through its table
		// persists the new identity.
		table.update(account);
		
		// Create a contact for the new identity.
		findOrCreateContact(account.getTypedId(), addy);
	}

	/**
	 * Resolves the counterpart, makes sure its contact exists, and then either raises
	 * times-contacted counters for sent mail or, for other mail newer than the contact's last
	 * message, adopts the name from the message. It neither calls updateFromMessage nor
	 * broadcasts; exceptions are caught and printed so one bad message does not stop the service.
	 */
	@Override
	public void onMessageSaved(MailMessage m)
	{
		long time = System.currentTimeMillis();
		
		try
		{
			ContactSummary contact = null;
			
			// Figure out the target address for this message.
			EmailAddress eventAddy = getCounterpartAddress(m);
			
			// Check if we found it.
			if(eventAddy != null)
			{
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Processing message added for contact: " + eventAddy.getAddress());
				}
				
				contact = findOrCreateContact(m.getAccountId(), eventAddy);
				
				// Only sent messages raise the times contacted count: one to a contact that is not an
				// account contact, or one to several recipients (filed under the account address).
				if(m.isSent() && (!contact.isAccountContact() || m.getTotalRecipients() > 1))
				{
					// Increment the contact's contacted times.
					if(m.getTotalRecipients() == 1)
					{
						// One recipient, just add the one.
						contact.incrementTimesContacted();
						// With one recipient the counterpart contact itself is incremented and
						// saved.
						getManager(ContactDao.class).update(contact);
					}
					else
					{
						// Multiple recipients, increment the contacts for each listed address type.
						AddressType[] types = new AddressType[] { AddressType.To, AddressType.Cc, AddressType.Bcc };
						// With several recipients the counterpart is the account address, so each
						// To, Cc and Bcc address gets its own contact, created when needed, and
						// its own increment; an address listed twice is incremented twice.
						for(AddressType type : types)
						{
							EmailAddress[] targets = null;
							switch(type)
							{
								case To:
									targets = m.getTo();
									break;
								case Cc:
									targets = m.getCc();
									break;
								case Bcc:
									targets = m.getBcc();
									break;
							}
							
							if(targets != null)
							{
								for(EmailAddress target : targets)
								{
									ContactSummary targetContact = findOrCreateContact(m.getAccountId(), target);
									targetContact.incrementTimesContacted();
									getManager(ContactDao.class).update(targetContact);
								}
							}
						}
					}
				}
				else
				{
					// If the name of this message is different than the name of the contact, update.
					long msgTime = (m.getInternalDate() == 0 ? m.getDate() : m.getInternalDate());
					if(msgTime > contact.getLastMessageTime())
					{
						// An empty name in the message never replaces the stored one, and only
						// messages newer than the last known one may change it.
						if(!TextUtils.isEmpty(eventAddy.getName()) && !eventAddy.getName().equals(contact.getContactName()))
						{
							contact.setContactName(eventAddy.getName());
							getManager(ContactDao.class).update(contact);
						}
					}
				}
			}
			else
			{
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Did not get contact to update for message: " + m.getMessageId());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(AppConfig.debug)
		{
			Log.d("Brasarex", "ContactService: Time to process onMessageAdded: " + (System.currentTimeMillis() - time));
		}
	}
	
	/**
	 * Deleted messages are skipped. Otherwise the counterpart's contact is found or created and
	 * updated without allowOldUpdate; contact event 22 is broadcast only if it changed, while
	 * message event 2 is sent whenever a counterpart was found.
	 */
	@Override
	public void onMessageUpdated(MailMessage m)
	{
		// Ignore deleted messages and messages pending delete.
		if(m.isDeleted() || m.isSyncPendingDelete())
		{
			return;
		}
		
		long time = System.currentTimeMillis();

		try
		{
			// Figure out the target address for this message.
			EmailAddress eventAddy = getCounterpartAddress(m);
	
			// Check if we found it.
			if(eventAddy != null)
			{
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Processing message updated for contact: " + eventAddy.getAddress());
				}
				
				ContactSummary contact = findOrCreateContact(m.getAccountId(), eventAddy);
				if(updateFromMessage(contact, m, false))
				{
					// 22: contact updated.
					broadcastContactEvent(22, contact.getTypedId());
				}
				
				// 2: message updated.
				broadcastMessageEvent(2, m.getTypedId());
			}
			else
			{
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Did not get contact to update for message: " + m.getMessageId());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(AppConfig.debug)
		{
			Log.d("Brasarex", "ContactService: Time to process onMessageUpdated: " + (System.currentTimeMillis() - time));
		}
	}
	
	/**
	 * After a message leaves a contact, searches the contact's remaining messages for a
	 * replacement last message. If none qualifies, the contact is soft-deleted and event 23 is
	 * broadcast with the account id, which also cancels its grouped notification. Message event 3
	 * with the thread id is broadcast in every case, even for an invalid contact id.
	 */
	@Override
	protected void onMessageContactChanged(long accountId, long messageId, long threadId, long contactId)
	{
		long time = System.currentTimeMillis();

		if(contactId > 0)
		{
			ContactDao contacts = getManager(ContactDao.class);
			
			ContactSummary contact = contacts.findById(contactId);
			if(contact != null)
			{
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Processing message removed for contact: " + contact.getEmail() + " and message: " + messageId);
				}
				
				List<Long> messageIds = null;
				MessageAddressDao addresses = getManager(MessageAddressDao.class);
				// Account contacts draw candidates from messages where they are not the direct
				// sender, other contacts from their conversation; the first id in the returned
				// order that qualifies wins.
				if(contact.isAccountContact())
				{
					messageIds = addresses.getNonDirectSenderMessageIds(accountId, contact.getEmail());
				}
				else
				{
					messageIds = addresses.getConversationMessageIds(accountId, contact.getEmail());
				}
				
				MessageDao messages = getManager(MessageDao.class);
				boolean foundLastMessage = false;
				for(Long newLastId : messageIds)
				{
					// Skip the removed message.
					if(newLastId == messageId)
					{
						continue;
					}
					
					// Pick the next message, if it's not deleted or pending delete.
					MailMessage message = messages.findById(newLastId);
					if(message != null && !message.isDeleted() && !message.isSyncPendingDelete())
					{
						if(AppConfig.debug)
						{
							Log.d("Brasarex", "Found last message: " + message.getTypedId());
						}
						
						// Use it.
						if(updateFromMessage(contact, message, true))
						{
							// Fire last message changed event.
							broadcastContactEvent(22, contact.getTypedId());
							
							foundLastMessage = true;
							break;
						}
					}
				}
				
				// If there was no message to take the last message, delete this contact.
				if(!foundLastMessage)
				{
					if(AppConfig.debug)
					{
						Log.d("Brasarex", "Last message not found. Removing contact.");
					}
					
					// Mark deleted.
					contact.setDeleted(true);
					// The contact is only flagged deleted and kept; findOrCreateContact revives it
					// when a later message arrives for the address.
					contacts.update(contact);
					
					// Fire delete event.
					broadcastContactEvent(23, contact.getTypedId(), accountId);
				}
			}
			else if(AppConfig.debug)
			{
				Log.d("Brasarex", "Contact for message is null.");
			}
		}
		else if(AppConfig.debug)
		{
			Log.d("Brasarex", "Invalid contact id: " + contactId);
		}
		
		// 3: message removed.
		broadcastMessageEvent(3, messageId, threadId);
		
		if(AppConfig.debug)
		{
			Log.d("Brasarex", "ContactService: Time to process onMessageRemoved: " + (System.currentTimeMillis() - time));
		}
	}
	
	/**
	 * Reports the message as removed from its old thread through event 3 with the old thread id.
	 */
	@Override
	public void onThreadChanged(long messageId, long oldThreadId, long newThreadId)
	{
		broadcastMessageEvent(3, messageId, oldThreadId);
	}
	
	/**
	 * A found contact is soft-deleted and event 23 is sent with its account id, which also cancels
	 * its grouped notification; an unknown id does nothing.
	 */
	@Override
	protected void onContactChanged(long contactId)
	{
		ContactDao contacts = getManager(ContactDao.class);
		
		ContactSummary contact = contacts.findById(contactId);
		if(contact != null)
		{
			// Mark deleted and fire remove event.
			contact.setDeleted(true);
			contacts.update(contact);
			
			broadcastContactEvent(23, contact.getTypedId(), contact.getAccountId());
		}
	}
	
	/**
	 * These overrides relay base-service callbacks as local broadcasts, and receivers tell them
	 * apart only by the event type extra.
	 */
	@Override
	protected void onAccountSync(long accountId)
	{
		broadcastAccountEvent(25, accountId);
	}
	
	@Override
    protected void onAccountCount(long accountId, long count)
    {
	    broadcastAccountCount(26, accountId, count);
    }
	
	@Override
	protected void onContactRequested(long contactId)
	{
		broadcastMessageContactEvent(4, contactId);
	}
	
	@Override
	protected void onContactCount(long contactId, long count)
	{
		broadcastMessageCount(5, contactId, count);
	}
	
	@Override
	protected void onAttachmentSync(long attachmentId)
	{
		broadcastAttachmentEvent(9, attachmentId);
	}
	
	/**
	 * Fetches a DAO by class from the application; the generic bound returns it already typed as
	 * the requested class.
	 */
	private static final <E extends BaseDao<?>> E getManager(Class<E> cls)
	{
		return MMApp.instance.getService(cls);
	}
	
	/**
	 * id[0] is always the contact id. For type 22 the grouped unread notification is scheduled;
	 * for type 23 id[1] must carry the account id, and every caller passing 23 supplies it.
	 */
	private final void broadcastContactEvent(int type, long... id)
	{
		Intent intent = new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_CONTACT_EVENT");
		intent.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", type);
		intent.putExtra("Brasarex.ContactsService.contact.id", id[0]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		if(type == 22)
		{
			// Schedule unread grouped notify for unread emails.
			NotificationService.scheduleContactNotification(id[0]);
		}
		else if(type == 23)
		{
			// Cancel grouped notify for unread emails.
			NotificationService.cancelContactNotification(id[1], id[0]);
		}
	}
	
	private final void broadcastAccountEvent(int type, long accountId)
	{
		Intent intent = new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_CONTACT_EVENT");
		intent.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", type);
		intent.putExtra("Brasarex.ContactsService.account.id", accountId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private final void broadcastAccountCount(int type, long accountId, long count)
	{
		Intent intent = new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_CONTACT_EVENT");
		intent.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", type);
		intent.putExtra("Brasarex.ContactsService.account.id", accountId);
		intent.putExtra("Brasarex.ContactsService.count", count);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * The thread id extra is added only when a second value is passed.
	 */
	private final void broadcastMessageEvent(int type, long... id)
	{
		Intent intent = new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_MESSAGE_EVENT");
		intent.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", type);
		intent.putExtra("Brasarex.ContactsService.message.id", id[0]);
		if(id.length > 1)
		{
			intent.putExtra("Brasarex.ContactsService.thread.id", id[1]);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private final void broadcastMessageContactEvent(int type, long contactId)
	{
		Intent intent = new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_MESSAGE_EVENT");
		intent.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", type);
		intent.putExtra("Brasarex.ContactsService.contact.id", contactId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private final void broadcastMessageCount(int type, long contactId, long count)
	{
		Intent intent = new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_MESSAGE_EVENT");
		intent.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", type);
		intent.putExtra("Brasarex.ContactsService.contact.id", contactId);
		intent.putExtra("Brasarex.ContactsService.count", count);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private final void broadcastAttachmentEvent(int type, long attachmentId)
	{
		Intent intent = new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_MESSAGE_EVENT");
		intent.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", type);
		intent.putExtra("Brasarex.ContactsService.attachment.id", attachmentId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Brackets the work with events 7 and 8, and the finally block sends 8 even when the contact
	 * is missing or an exception escapes. Collects the contact's message ids, narrows them by
	 * filter and search, then broadcasts event 6 for each id, or starts a contact sync when none
	 * remain.
	 */
	private final void loadContactMessages(long contactId, SearchFilter filter, String search)
	{
		// 7: loading started.
		broadcastMessageContactEvent(7, contactId);
		try
		{
			ContactSummary contact = getManager(ContactDao.class).findById(contactId);
			if(contact == null)
			{
				return;
			}
			
			List<Long> messageIds = null;
			
			// Collect the message ids for this contact.
			if(contact.isPrimaryAccountContact())
			{
				// A primary account contact gathers messages for every identity of its account,
				// not just its own email.
				messageIds = new ArrayList<Long>();
				Account2 account = MMApp.instance.getAccount(contact.getAccountId());
				for(Identity id : account.getIdentities())
				{
					List<Long> identityIds = getManager(MessageAddressDao.class).getReplyToMessageIds(contact.getAccountId(), id.getEmail());
					messageIds.addAll(identityIds);
				}
			}
			else
			{
				messageIds = getManager(MessageAddressDao.class).getReplyToMessageIds(contact.getAccountId(), contact.getEmail());
			}
			
			if(AppConfig.debug)
			{
				Log.d("Brasarex", "Loaded " + messageIds.size() + " contact messages");
			}
			
			// Limit the message ids before loading their thread mates.
			if(SearchFilter.THREADS.equals(filter))
			{
				// The thread filter caps the base ids at 450 before thread mates are added, which
				// bounds the thread lookup; the combined list can exceed 450 afterwards.
				if(messageIds.size() > 450)
				{
					messageIds = messageIds.subList(0, 450);
				}
				
				// Get the thread mates for these messages.
				messageIds.addAll(getManager(MessageDao.class).findThreadMates(contact.getAccountId(), messageIds));
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Loaded " + messageIds.size() + " contact thread messages");
				}
			}
			
			// Filter for search matches.
			if(!TextUtils.isEmpty(search))
			{
				// The search result replaces the list, so the caps below apply to matches only.
				messageIds = getManager(MessageDao.class).searchInIds(search, messageIds);
				if(AppConfig.debug)
				{
					Log.d("Brasarex", "Loaded " + messageIds.size() + " contact search messages");
				}
			}
			
			// Filters other than MESSAGES and THREADS keep at most the first 200 ids; 350 matches
			// under such a filter broadcast only the first 200, while MESSAGES is never capped.
			if(!SearchFilter.MESSAGES.equals(filter) && !SearchFilter.THREADS.equals(filter))
			{
				// Trim message ids to the first 200 for other filters.
				if(messageIds.size() > 200)
				{
					messageIds = messageIds.subList(0, 200);
				}
			}
			
			if(messageIds.isEmpty())
			{
				// No messages found, start a sync of this contact.
				MessagingService.startContactSync(contact.getTypedId(), true);
			}
			else
			{
				// Fire contact messages processing.
				for(Long messageId : messageIds)
				{
					broadcastMessageEvent(6, messageId);
				}
			}
		}
		finally
		{
			// 8: loading finished.
			broadcastMessageContactEvent(8, contactId);
		}
	}
	
	/**
	 * The action comes from an int extra defaulting to -1; actions 42, 43 and 44 are handled here
	 * and anything else goes to the superclass. A missing contact or account id becomes -1, and a
	 * missing filter falls back to MESSAGES.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		int action = intent.getIntExtra("com.appsropos.brasarex.service.WakefulIntentService.what", -1);
		if(action == 42)
		{
			long contactId = intent.getLongExtra("Brasarex.ContactsService.contact.id", -1);
			SearchFilter filter = SearchFilter.MESSAGES;
			if(intent.hasExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_FILTER"))
			{
				// valueOf throws IllegalArgumentException for a name that matches no constant;
				// queueMessageLoad writes the name of a real constant.
				filter = SearchFilter.valueOf(intent.getStringExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_FILTER"));
			}
			String search = intent.getStringExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_SEARCH_KEY");
			loadContactMessages(contactId, filter, search);
		}
		else if(action == 43)
		{
			broadcastContactEvent(22, intent.getLongExtra("Brasarex.ContactsService.contact.id", -1));
		}
		else if(action == 44)
		{
			broadcastContactEvent(23, intent.getLongExtra("Brasarex.ContactsService.contact.id", -1), intent.getLongExtra("Brasarex.ContactsService.account.id", -1));
		}
		else
		{
			super.onHandleIntent(intent);
		}
	}
}
