/*
 * Posts and updates the app's status-bar notifications: one mail notification per account, plus
 * separate notices for certificate, authentication and send failures. The static methods put a
 * numeric "what" code and ids into an intent for this service. onHandleIntent then branches on
 * that code. A per-account preference holds the comma-separated contact ids that the account's
 * mail notification covers. That record decides between a single-contact notification and an inbox
 * summary; both builders rewrite it, and cancelling clears it. Mail notifications are posted under
 * the account id and problem notifications under the negated account id, so the two never replace
 * each other.
 */
package com.brasarex.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat.BigPictureStyle;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.support.v4.app.NotificationCompat.InboxStyle;
import android.support.v4.app.NotificationCompat.WearableExtender;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat.Builder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.activity.DeleteConfirmActivity;
import com.brasarex.activity.MessagesActivity;
import com.brasarex.activity.SettingsActivity;
import com.brasarex.receiver.NotificationReceiver;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.AppConfig;
import unnamed.Account2;
import unnamed.AttachmentDao;
import unnamed.BitmapUtils;
import unnamed.ContactSummary;
import unnamed.ContactDao;
import unnamed.ContactManager;
import unnamed.EmailAddress;
import unnamed.Attachment;
import unnamed.MailMessage;
import unnamed.MessageDao;
import unnamed.MessageDetailFragment;
import unnamed.PreferencesHelper;
import unnamed.WakefulIntentService;

import org.apache.commons.io.FilenameUtils;

public class NotificationService extends WakefulIntentService {

	/**
	 * Prefix of the per-account preference key; the account id is appended, so account 3 stores
	 * its shown contact ids under this prefix followed by "3".
	 */
	private static final String P_NOTIFICATION_ID = "com.appsropos.brasarex.notification.id.";
	public static final String NOTIFICATION_LAUNCHED_MESSAGE_ID = "com.appsropos.brasarex.notification.launched_from_notification";
	public static final String EXTRA_CONTACT_ID = "com.appsropos.brasarex.notification.contact.id";
	public static final String EXTRA_ACCOUNT_ID = "com.appsropos.brasarex.notification.account.id";
	private static final String EXTRA_MESSAGE_ID = "com.appsropos.brasarex.notification.message.id";

	/**
	 * Created lazily by getTitleSpan and getBodySpan, and shared by every later call in the
	 * process because they are static.
	 */
	private static TextAppearanceSpan titleSpan;
	private static TextAppearanceSpan bodySpan;

	/**
	 * Vibration patterns alternate off and on durations in milliseconds, starting with an off time
	 * of 0: the urgent one buzzes 400, pauses 200 and buzzes 400; the short one uses 100 for each
	 * step.
	 */
	private static final long urgentVibratePattern[] = {0, 400, 200, 400};
	private static final long shortVibratePattern[] = {0, 100, 100, 100};

	public NotificationService() {
		super("Brasarex.NS");
	}

	/**
	 * Requests a new-mail check for one contact (code 1); all decisions about whether to show
	 * anything are made later in onHandleIntent.
	 */
	public static void scheduleContactNotification(long contactId) {
		Intent intent = new Intent(MMApp.instance, NotificationService.class);
		intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 1);
		intent.putExtra(EXTRA_CONTACT_ID, contactId);
		startWakefulService(MMApp.instance, intent);
	}

	/**
	 * Code 2 drops one contact from its account's notification, rebuilding or cancelling it as
	 * needed.
	 */
	public static void cancelContactNotification(long accountId, long contactId) {
		Intent intent = new Intent(MMApp.instance, NotificationService.class);
		intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 2);
		intent.putExtra(EXTRA_CONTACT_ID, contactId);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		startWakefulService(MMApp.instance, intent);
	}

	/**
	 * Code 3 cancels the account's mail notification and clears its record of contact ids.
	 */
	public static void cancelAccountNotifications(long accountId) {
		Intent intent = new Intent(MMApp.instance, NotificationService.class);
		intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 3);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		startWakefulService(MMApp.instance, intent);
	}

	/**
	 * Deletes only the stored contact-id record and leaves any posted notification alone; the next
	 * new mail for the account is then treated as a single-contact notification.
	 */
	public static void removeNotificationRecord(long accountId) {
		PreferencesHelper.removePreference(MMApp.instance, NotificationService.class.getSimpleName(), P_NOTIFICATION_ID + accountId);
	}

	/** The tapped notification cancelled itself, so only its record of contact ids is left to clear. */
	public static void onLaunchedFromNotification(long accountId) {
		removeNotificationRecord(accountId);
	}

	/**
	 * Goes through code 3, so the record is cleared as well as the notification.
	 */
	public static void clearNotifications(long accountId) {
		cancelAccountNotifications(accountId);
	}

	/**
	 * Code 5 carries a message id rather than an account id; the account is taken from the message
	 * when the intent is handled.
	 */
	public static void notifySendFailed(long messageId) {
		Intent intent = new Intent(MMApp.instance, NotificationService.class);
		intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 5);
		intent.putExtra(EXTRA_MESSAGE_ID, messageId);
		startWakefulService(MMApp.instance, intent);
	}

	public static void notifyCertificateProblem(long accountId) {
		Intent intent = new Intent(MMApp.instance, NotificationService.class);
		intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 4);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		startWakefulService(MMApp.instance, intent);
	}

	public static void notifyAuthenticationProblem(long accountId) {
		Intent intent = new Intent(MMApp.instance, NotificationService.class);
		intent.putExtra("com.appsropos.brasarex.service.WakefulIntentService.what", 6);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		startWakefulService(MMApp.instance, intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing code reads as -1 and is ignored. Codes above 6 match no case and also do
		// nothing.
		int what = intent.getIntExtra("com.appsropos.brasarex.service.WakefulIntentService.what", -1);
		if (what < 0) return;

		switch (what) {
			case 1: {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				// The global switch defaults to on when the user has never set it.
				boolean notificationEnabled = sharedPreferences.getBoolean("pref_notifications", true);

				if (!notificationEnabled) {
					// Do not notify.
					if (AppConfig.DEBUG) Log.d("Brasarex", "Skipping notification, notification disabled.");
				} else {
					// A missing contact extra reads as -1, and the request is dropped.
					long contactId = intent.getLongExtra(EXTRA_CONTACT_ID, -1);
					if (contactId < 0) break;

					ContactDao contactDao = MMApp.instance.getService(ContactDao.class);
					MessageDao messageDao = MMApp.instance.getService(MessageDao.class);

					ContactSummary contact = contactDao.findById(contactId);

					if (contact == null) break;

					if (contact.isMuted()) {
						if (AppConfig.DEBUG) Log.d("Brasarex", "Skipping notification for muted contact: " + contact.getEmail() );
						break;
					}

					Account2 account = MMApp.instance.getAccount(contact.getAccountId());
					if (account == null) {
						if (AppConfig.DEBUG)
							Log.d("Brasarex", "Skipping notification for contact: " + contact.getEmail() + ", account null for id: " + contact.getAccountId());
						break;
					}

					if (!account.isNotifyNewMail()) {
						if (AppConfig.DEBUG)
							Log.d("Brasarex", "Skipping notification for contact: " + contact.getEmail() + ", notifications turned off for account: " + contact.getAccountId());
						break;
					}

					// The notified time is written at the end of this case after posting. Once the
					// contact's newest message has been announced, later requests for the same
					// message stop here until a newer message raises getLastMessageTime.
					if ((contact.getLastMessageNotifiedTime() >= contact.getLastMessageTime()) ) {
						if (AppConfig.DEBUG)
							Log.d("Brasarex", "Skipping notification for contact: " + contact.getEmail() + ", already notified for a newer message.");
						break;// Already notified.
					}

					// shouldShowNotification repeats the notify-new-mail check and adds the read,
					// draft, sent, blocked, sync and shown-account conditions.
					if (!shouldShowNotification(account, contact)) {
						if (AppConfig.DEBUG) Log.d("Brasarex", "Skipping notification for contact: " + contact.getEmail());
						break;
					}

					// If the last message is not yet downloaded, nothing is posted and the
					// notified time is left unchanged, so a later request for the same message can
					// still notify.
					if (contact.isLastMessageDownloaded()) {
						MailMessage lastMessage = messageDao.findById(contact.getLastMessageId());

						if (lastMessage == null) {
							if (AppConfig.DEBUG)
								Log.d("Brasarex", "last contact message null for id: " + contact.getLastMessageId());
							break;
						}

						// Check if contact is open, if so, exit.
						if (MMApp.instance.getOpenContactId() == contactId) {
							if (AppConfig.DEBUG)
								Log.d("Brasarex", "Not displaying notification as contact is open: " + contactId);
							break;
						}

						// When the app is active, no sound is chosen, vibration is off, and
						// buildContactNotification skips the ticker.
						boolean isOpen = MMApp.isActive();

						// Vibration needs all three: the app inactive, the global vibrate
						// preference (default on), and no per-contact opt-out.
						boolean notifyVibrate = !isOpen && sharedPreferences.getBoolean("pref_vibrate", true) && !contact.isPrefNoVibrate();

						String lastNotificationId = PreferencesHelper.getPreference(this, NotificationService.class.getSimpleName(), P_NOTIFICATION_ID + contact.getAccountId());

						// Single mode applies only when the account has no record, or when the
						// record is exactly this contact. For contact 7: a record "" or "7" gives
						// single mode, while "9" or "7,9" gives the inbox summary.
						boolean singleNotification = TextUtils.isEmpty(lastNotificationId) || (lastNotificationId.indexOf(',') == -1 && lastNotificationId.equals(String.valueOf(contactId)));
						android.support.v4.app.NotificationManagerCompat notificationManager = android.support.v4.app.NotificationManagerCompat.from(this);

						android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this);

						if (!isOpen) {
							// Choose the notification sound.
							String defaultUri = Settings.System.getUriFor(Settings.System.NOTIFICATION_SOUND).toString();
							String contactSound = contact.getPrefRingtone();

                            // Three-step choice. A contact sound that differs from the system
                            // default is used as is, and an empty or null one leaves the
                            // notification silent. A contact sound equal to the default falls back
                            // to the app's "pref_ringtone" if that differs from the default;
                            // otherwise the system default sound flag is set.
                            if (!defaultUri.equals(contactSound)) {
								// Use the contact specific sound.
								if (!TextUtils.isEmpty(contactSound))
									builder.setSound(Uri.parse(contactSound));
							} else {
								String accountSound = sharedPreferences.getString("pref_ringtone", defaultUri);

								if (!defaultUri.equals(accountSound)) {
									// Use the sound chosen in the app settings.
									builder.setSound(Uri.parse(accountSound));
								} else {
									// Use the default sound.
									if (!TextUtils.isEmpty(accountSound)) {
										builder.setDefaults(Notification.DEFAULT_SOUND);
									}
								}
							}
						}

						// Both builders write the new contact-id record for the account; the
						// single builder replaces it with this contact alone, and the inbox
						// builder adds this contact to the stored ids.
						if (singleNotification) {
							buildContactNotification(builder, lastNotificationId, account, contact, contactId, contactDao, messageDao, lastMessage, isOpen, notifyVibrate);
						} else {
							buildInboxNotification(builder, lastNotificationId, account, contact, contactId, contactDao, notifyVibrate);
						}

						builder.setAutoCancel(true);
						applyWearableExtender(builder);

						// The account id is the notification id, so this replaces the account's
						// earlier mail notification; a single-contact notification becomes a
						// summary in place. Account ids beyond the int range are truncated by the
						// cast.
						notificationManager.notify((int) contact.getAccountId(), builder.build());
						// Recording the time only after posting is what the check above compares
						// against.
						contactDao.setLastMessageNotifiedTime(contactId, contact.getLastMessageTime());

						if (AppConfig.DEBUG)
							Log.d("Brasarex", "Notification for contact: " + contact.getEmail() + " displayed successfully.");
					}
				}

				break;
			}

			case 2: {
				long contactId = intent.getLongExtra(EXTRA_CONTACT_ID, -1);
				if (contactId < 0) break;

				// The account id defaults to -1 when absent; that value is then used for the
				// preference key and the notification id.
				long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
				ContactDao contactDao = MMApp.instance.getService(ContactDao.class);
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

				String lastNotificationId = PreferencesHelper.getPreference(this, NotificationService.class.getSimpleName(), P_NOTIFICATION_ID + accountId);

				// With no record, there is no mail notification for the account to change.
				if (TextUtils.isEmpty(lastNotificationId)) {
					// No notification.
					break;
				}

				// A record with one id covers only that contact. The notification is cancelled
				// only when that id is the removed contact; otherwise nothing changes.
				if (lastNotificationId.indexOf(',') == -1) {
					// Single contact notification.
					if (lastNotificationId.equals(String.valueOf(contactId))) {
						PreferencesHelper.removePreference(this, NotificationService.class.getSimpleName(), P_NOTIFICATION_ID + accountId);
						notificationManager.cancel((int)accountId);
					}
					break;
				}

				// Remove the contact from the list of ids.
				Set<String> newIdSet = new HashSet<String>();
				// Rebuilds the id list without the removed contact; the HashSet drops duplicates,
				// and the joined order need not match the stored order.
				String[] ids = TextUtils.split(lastNotificationId, ",");
				for (String id : ids) {
					if (!String.valueOf(contactId).equals(id)) {
						newIdSet.add(id);
					}
				}

				String newIds = TextUtils.join(",", newIdSet);
				android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this);

				// Both rebuilds stay silent: they bypass the sound selection of case 1 and do not vibrate.
				if (newIdSet.size() == 1) {
					// Stored ids are decimal strings written by the builders, so they parse back
					// to the contact id.
					long newContactId = Long.parseLong(newIdSet.iterator().next());

					// Build notification for this one.
					ContactSummary contact = contactDao.findById(newContactId);

					MessageDao messageDao = MMApp.instance.getService(MessageDao.class);
					MailMessage lastMessage = messageDao.findById(contact.getLastMessageId());

					if (lastMessage == null) {
						Log.d("Brasarex", "message null for id: " + contact.getLastMessageId());
						break;
					}

					// Passing isOpen as true suppresses the ticker, and notifyVibrate as false
					// suppresses vibration. The builder then rewrites the record to the one
					// remaining id.
					buildContactNotification(builder, newIds, MMApp.instance.getAccount(accountId), contact, newContactId, contactDao, messageDao, lastMessage, true, false);

				} else {

					// Rebuild inbox notification.
					buildInboxNotification(builder, newIds, MMApp.instance.getAccount(accountId), null, 0,contactDao,false);
				}

				builder.setAutoCancel(true);
				applyWearableExtender(builder);

				// Uses the same account id as the original post, so the rebuilt notification
				// replaces the old one.
				notificationManager.notify((int)accountId, builder.build());

				if (AppConfig.DEBUG) Log.d("Brasarex", "Notification for contact id: " + contactId + " removed successfully.");
				break;
			}
			case 3: {
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
				long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);

				// Cancelling and then removing the record means the next new mail for this account
				// starts again in single mode.
				notificationManager.cancel((int)accountId);
				PreferencesHelper.removePreference(MMApp.instance, NotificationService.class.getSimpleName(), P_NOTIFICATION_ID + accountId);

				break;
			}

			case 4: {
				long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
				Account2 account = MMApp.instance.getAccount(accountId);

				Intent settingsIntent = new Intent(NotificationService.this, SettingsActivity.class);
				settingsIntent.putExtra("settingsManageAccounts", true);
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The request code is the account id, and FLAG_UPDATE_CURRENT refreshes the extras
				// of an existing matching PendingIntent instead of creating a second one.
				PendingIntent settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) accountId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Cases 4 and 6 build the same settings intent and differ only in the message
				// string that names the account's email.
				showAccountProblem(account, getString(R.string.notification_certificate_problem, account.getEmail()), settingsPendingIntent);
				break;
			}

			case 5: {
				long messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);

				MessageDao messageDao = MMApp.instance.getService(MessageDao.class);
				MailMessage message = (MailMessage) messageDao.findById(messageId);

				// Only a message that still exists and is neither deleted nor waiting for a delete
				// to sync triggers the notice.
				if (message != null && !message.isDeleted() && !message.isSyncPendingDelete()) {
					Account2 account = MMApp.instance.getAccount(message.getAccountId());

					// Contact id 0 opens the account's contact list with no contact selected.
					showAccountProblem(account, getString(R.string.notification_send_failed, account.getEmail()), createContactIntent(message.getAccountId(),0));
				}

				break;
			}

			case 6: {
				long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
				Account2 account = MMApp.instance.getAccount(accountId);

				Intent settingsIntent = new Intent(NotificationService.this, SettingsActivity.class);
				settingsIntent.putExtra("settingsManageAccounts", true);
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) accountId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				showAccountProblem(account, getString(R.string.notification_authentication_problem, account.getEmail()), settingsPendingIntent);
				break;
			}
		}
	}

	/**
	 * Returns false when any listed condition holds. It also returns false when the account equals
	 * MMApp's shown account. Item 6 is rechecked here even though case 1 already checked it.
	 */
	private boolean shouldShowNotification(Account2 account, ContactSummary contact) {
		// Don't show when:
		// 1) No last message.
		// 2) It is a draft.
		// 3) It was sent by us.
		// 4) Have read the message.
		// 5) It is a blocked contact.
		// 6) Account notifications are turned off.
		// 7) Account has not synced yet.
		// 8) Contact is open.
		if ( contact.getLastMessageId() == 0
			|| contact.isLastMessageDraft()
			|| contact.isLastMessageSent()
			|| contact.isLastMessageRead()
			|| contact.isBlocked()
			|| !account.isNotifyNewMail()
			|| account.getSyncMarkerDate() <= 0
			|| account.getTypedId().equals(MMApp.instance.getShownAccountId())
			|| contact.getTypedId().equals(MMApp.instance.getOpenContactId())) {
			return false;
		}

		return true;
	}

	@TargetApi(21)
	private void showAccountProblem(Account2 account, String issue, PendingIntent pendingIntent) {
		// The large icon is a round letter avatar showing "!" on a fixed red, so problem notices
		// look different from mail ones.
		int color = Color.parseColor("#d50000");
		Bitmap letter = MMApp.instance.getAvatarGenerator().createLetterAvatar("!", color);
		android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this);
		builder.setContentTitle(getString(R.string.app_name))
				.setContentText(issue)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapUtils.roundBitmap(letter))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.setPriority(Notification.PRIORITY_HIGH);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Set color of the notification.
			builder.setColor(ContextCompat.getColor(NotificationService.this, R.color.primary));
		}

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

		applyWearableExtender(builder);
		// The negated account id keeps this notice apart from the mail notification posted under
		// the positive id; account 5's problem uses id -5.
		notificationManager.notify((int) (-1L * account.getTypedId().longValue()), builder.build());
	}

	private void buildContactNotification(android.support.v7.app.NotificationCompat.Builder builder, String lastNotificationId, Account2 account, ContactSummary contact, long contactId, ContactDao contactDao, MessageDao messageDao, MailMessage lastMessage, boolean isOpen, boolean notifyVibrate) {
		CharSequence sender = getSenderName(contact);
		String subject = contact.getLastMessageSubject();

		// The ticker needs a subject; a message with only a preview gets no ticker.
		if (!isOpen && !TextUtils.isEmpty(subject)) {
			builder.setTicker(buildTicker(sender, subject));
		}

		BigPictureStyle bigPictureStyle = null;

		// Attachments are searched only when the contact's last message reports at least one.
		if (contact.getLastMessageAttachmentCount() > 0) {
			AttachmentDao attachmentDao = MMApp.instance.getService(AttachmentDao.class);
			List<Attachment> attachments = attachmentDao.getAttachmentsForMessage(contact.getLastMessageId());
			// Try to create a big picture style.
			for (Attachment att : attachments) {
				String name = att.getName();

				if (!TextUtils.isEmpty(name)) {
					try {
						// The extension is lowercased, so "PHOTO.JPG" matches "jpg".
						String extension = FilenameUtils.getExtension(name).toLowerCase(Locale.getDefault());
						if ("jpg".equals(extension) || "jpeg".equals(extension) || "jpe".equals(extension)
								|| "png".equals(extension) || "bmp".equals(extension)) {
							// File cache.
							File cacheFile = MMApp.getAttachmentCacheFile(att.getTypedId());
							// Only an image already in the attachment cache is used; nothing is
							// downloaded here, and an empty cache file is skipped.
							if (cacheFile.exists() && cacheFile.length() > 0) {

								Bitmap bitmap = MessageDetailFragment.loadThumbnail(att, cacheFile, false);

								if (bitmap != null) {
									// The first attachment whose thumbnail decodes wins, and the
									// loop stops.
									bigPictureStyle = new BigPictureStyle(builder).bigPicture(bitmap);
									break;
								}
							}
						}
					} catch (Exception ex) {
						// A failure on one attachment is printed, and the loop moves on to the
						// next one.
						ex.printStackTrace();
					}
				}
			}
		}

		BigTextStyle bigTextStyle = null;

		// Text style is the fallback whenever no picture was found; without a preview it is
		// attached with no big text set.
		if (bigPictureStyle == null) {
			bigTextStyle = new BigTextStyle(builder);

			if (!TextUtils.isEmpty(contact.getLastMessagePreview()))
				bigTextStyle.bigText(buildBigText(contact.getLastMessageSubject(), contact.getLastMessagePreview()));
		}

		builder.setContentTitle(sender);
		builder.setContentText(buildContentText(subject, contact.getLastMessagePreview()));
		// The sub text prefers the account's friendly name and falls back to its outgoing name
		// when that is empty.
		builder.setSubText(TextUtils.isEmpty(account.getFriendlyName()) ? account.getOutgoingName() : account.getFriendlyName());
		builder.setStyle(bigPictureStyle != null ? bigPictureStyle : bigTextStyle);
		// The badge number is the unread count for this contact only, cast down to int.
		builder.setNumber((int) messageDao.countUnread(contact.getAccountId(), contactId));
		builder.setWhen(contact.getLastMessageTime());

		// Set color of the notification.
		builder.setColor(ContextCompat.getColor(NotificationService.this, R.color.primary));

		builder.setSmallIcon(R.drawable.ic_notification);

		// A stored contact picture is decoded and rounded; otherwise an avatar is generated from
		// the email and name.
		if (contact.getContactPicture() != null) {
			// Use contact picture.
			builder.setLargeIcon(BitmapUtils.roundBitmap(BitmapUtils.decodeBitmap(contact.getContactPicture())));
		} else {
			// Use avatar generator.
			builder.setLargeIcon(BitmapUtils.roundBitmap(MMApp.instance.getAvatarGenerator().getAvatar(new EmailAddress(contact.getEmail(), contact.getContactName()))));
		}

		boolean important = false;
		// A contact is important if any holds: flagged messages, an important last message,
		// favourite status, or a link to the address book.
		if (contact.getFlaggedMessageCount() > 0
				|| lastMessage.isImportant() || contact.isFavourite() || contact.getAddressBookId() > 0) {
			important = true;
		}

		if (!important) {
			// If none of those hold, membership in either top-contacted list for the account also
			// makes the contact important, matched by typed id.
			List<ContactSummary> topContacts = contactDao.getTopContacted(contact.getAccountId());
			for (ContactSummary c : topContacts) {
				if (c.getTypedId().equals(contact.getTypedId())) {
					important = true;
					break;
				}
			}
		}

		if (!important) {
			List<ContactSummary> topAddressBookContacts = contactDao.getTopContactedAddressbook(contact.getAccountId());
			for (ContactSummary c : topAddressBookContacts) {
				if (c.getTypedId().equals(contact.getTypedId())) {
					important = true;
					break;
				}
			}
		}

		// Important mail gets high priority, dark-colour lights (2000 ms on, 3000 ms off) and the
		// urgent vibration pattern.
		if (important) {
			builder.setPriority(Notification.PRIORITY_HIGH);
			builder.setLights(ContextCompat.getColor(NotificationService.this, R.color.primary_dark), 2000, 3000);

			if (notifyVibrate) {
				builder.setVibrate(urgentVibratePattern);
			}

		} else {
			// Mail where the user is only in cc or bcc gets low priority and a slower light (1000
			// ms on, 8000 ms off). Other mail keeps default priority with 1000 ms on and 5000 ms
			// off.
			if (lastMessage.isCcMe() || lastMessage.isBccMe()) {
				// Message to me in cc or bcc, lower priority.
				builder.setLights(ContextCompat.getColor(NotificationService.this, R.color.primary), 1000, 8000);
				builder.setPriority(Notification.PRIORITY_LOW);

				if (notifyVibrate) {
					builder.setVibrate(shortVibratePattern);
				}
			} else {
				builder.setLights(ContextCompat.getColor(NotificationService.this, R.color.primary), 1000, 5000);

				if (notifyVibrate) {
					builder.setVibrate(shortVibratePattern);
				}
			}
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Mail addressed to the user as its only recipient is marked as a message; everything
			// else is marked as email.
			if (lastMessage.isToMe() && lastMessage.getTotalRecipients() == 1) {
				builder.setCategory(Notification.CATEGORY_MESSAGE);
			} else {
				builder.setCategory(Notification.CATEGORY_EMAIL);
			}
		}

		// Looks up the address-book entry by email and attaches the first match's lookup URI as a
		// person. Lookup errors are printed and ignored, and the cursor is always closed.
		if (contact.getAddressBookId() > 0) {
			Cursor cursor = null;
			try {
				// Attach the address book contact to the notification.
				ContactManager contactManager = MMApp.instance.getContactManager();
				cursor = contactManager.lookupByEmail(contact.getEmail());
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					long cId = contactManager.getContactId(cursor);
					String key = contactManager.getLookupKey(cursor);
					Uri contactUri = ContactsContract.Contacts.getLookupUri(cId, key);
					builder.addPerson(contactUri.toString());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursor != null) cursor.close();
			}
		}

		// Dismissing the notification sends the cancel broadcast for this account to
		// NotificationReceiver.
		builder.setDeleteIntent(createCancelIntent(contact.getAccountId()));
		builder.setContentIntent(createContactIntent(account.getTypedId(), contactId));

		// A non-null contact selects single-message actions, which include reply; no message id
		// array is needed.
		addNotificationActions(builder, account, contact, null);

		// Overwrites the account's record with this contact alone, which marks the notification as
		// single-contact for the next check in case 1.
		PreferencesHelper.putPreference(NotificationService.this, NotificationService.class.getSimpleName(),
				P_NOTIFICATION_ID + contact.getAccountId(), String.valueOf(contactId));
	}

	private void buildInboxNotification(android.support.v7.app.NotificationCompat.Builder builder, String lastNotificationId, Account2 account, ContactSummary latestContact, long latestContactId, ContactDao contactDao, boolean notifyVibrate) {
		// The split ids come from the stored record; the latest contact may or may not already be
		// among them.
		String[] ids = TextUtils.split(lastNotificationId, ",");

		builder.setContentText(TextUtils.isEmpty(account.getFriendlyName()) ? account.getOutgoingName() : account.getFriendlyName());

		InboxStyle inboxStyle = new InboxStyle(builder);
		inboxStyle.setSummaryText(TextUtils.isEmpty(account.getFriendlyName()) ? account.getOutgoingName() : account.getFriendlyName());

		// Only contacts that getContactsByIds returns get a line, so the title count reflects
		// found contacts, not stored ids.
		List<ContactSummary> contacts = contactDao.getContactsByIds(ids);
		long[] messageIds = new long[latestContact != null ? contacts.size() + 1 : contacts.size()];

		int index = 0;

		// The newest contact's line goes first; the loop below skips it by id so it does not
		// appear twice.
		if (latestContact != null) {
			inboxStyle.addLine(buildInboxLine(getSenderName(latestContact), latestContact.getLastMessagePreview()));
			messageIds[index] = latestContact.getLastMessageId();
			index++;
		}

		for (ContactSummary c : contacts) {
			if (c.getTypedId() == latestContactId) {
				continue;
			}

			inboxStyle.addLine(buildInboxLine(getSenderName(c), c.getLastMessagePreview()));
			messageIds[index] = c.getLastMessageId();
			index++;
		}
		// The title counts the listed contacts. Stored "4,9" with contact 12 arriving gives "3"
		// followed by the new-messages text; the slot kept for a stored latest contact is dropped.
		builder.setContentTitle(index + " " + getString(R.string.notification_new_messages));
		messageIds = Arrays.copyOf(messageIds, index);

		builder.setStyle(inboxStyle);
		// Unlike the single builder, the badge counts unread mail across the whole account.
		builder.setNumber((int) contactDao.countUnread(account.getTypedId()));
		// The timestamp is the build time, not a message time, because the summary covers several
		// messages.
		builder.setWhen(System.currentTimeMillis());

		// Set color of the notification.
		builder.setColor(ContextCompat.getColor(NotificationService.this, R.color.primary));

		builder.setSmallIcon(R.drawable.ic_notification);

		// Set light.
		builder.setLights(ContextCompat.getColor(NotificationService.this, R.color.primary), 1000, 5000);

		if (notifyVibrate) {
			builder.setVibrate(shortVibratePattern);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			builder.setCategory(Notification.CATEGORY_EMAIL);
		}

		builder.setDeleteIntent(createCancelIntent(account.getTypedId()));
		// Contact id 0 opens the account's contact list rather than a single contact.
		builder.setContentIntent(createContactIntent(account.getTypedId(), 0));

		// A null contact makes every chosen action act on the collected message ids; reply is left
		// out.
		addNotificationActions(builder, account, null, messageIds);

		Set<String> idSet = new HashSet<String>();
		// Case 2 passes 0, which keeps a placeholder out of the record; case 1 passes the real
		// contact id.
		if (latestContactId > 0) {
			idSet.add(String.valueOf(latestContactId));
		}

		// Record "4,9" with contact 12 becomes a set of 4, 9 and 12 in whatever order the HashSet
		// iterates.
		for (String id : TextUtils.split(lastNotificationId, ",")) {
			idSet.add(id);
		}

		String newLastNotificationId = TextUtils.join(",", idSet);

		PreferencesHelper.putPreference(NotificationService.this, NotificationService.class.getSimpleName(),
				P_NOTIFICATION_ID + account.getTypedId(), newLastNotificationId);
	}

	/**
	 * Hides the app icon on wearables and sets a background bitmap from a drawable; applied to
	 * every notification this service posts.
	 */
	private void applyWearableExtender(Builder builder) {
		WearableExtender extender = new WearableExtender()
				.setHintHideIcon(true)
				.setBackground(BitmapUtils.toBitmap(ContextCompat.getDrawable(this, R.drawable.wearable_bg)));
		builder.extend(extender);
	}

	private CharSequence getSenderName(ContactSummary contact) {
		// Falls back to the email address when the contact has no display name.
		return TextUtils.isEmpty(contact.getContactName()) ? contact.getEmail() : contact.getContactName();
	}

	private TextAppearanceSpan getTitleSpan() {
		// Built once with this service as context and then reused, including by later instances of
		// the service.
		if (titleSpan == null) {
			titleSpan = new TextAppearanceSpan(this, R.style.TextAppearance_StatusBar_EventContent_Bold);
		}

		return titleSpan;
	}

	private TextAppearanceSpan getBodySpan() {
		if (bodySpan == null) {
			bodySpan = new TextAppearanceSpan(this, R.style.TextAppearance_StatusBar_EventContent_Normal);
		}

		return bodySpan;
	}

	private CharSequence buildTicker(CharSequence sender, CharSequence subject) {
		// Sender in the title span, followed by the subject.
		CharSequence ticker = subject;
		if (sender != null) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(sender);
			builder.append(" ");
			builder.append(subject);
			// Only the sender's characters get the title style. For "Ann" and "Lunch", the text is
			// "Ann Lunch" and the span covers 0 to 3.
			builder.setSpan(getTitleSpan(), 0, sender.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ticker = builder;
		}
		return ticker;
	}

	/**
	 * The subject keeps a normal appearance and the preview gets the body span. Subject "Hi" with
	 * preview "see you" gives "Hi see you", spans 0 to 2 and 2 to 10.
	 */
	private CharSequence buildContentText(CharSequence subject, CharSequence preview) {
		if (TextUtils.isEmpty(subject))
			subject = "";
		if (TextUtils.isEmpty(preview))
			preview = "";

		if (subject.length() > 0 && preview.length() > 0) {
			preview = " " + preview;
		}

		// When both parts are empty, the placeholder string fills the whole text; the subject span
		// then covers 0 to 0.
		if (preview.length() == 0 && subject.length() == 0) {
			preview = getString(R.string.notification_empty_message);
		}

		Spannable spannable = new SpannableString(subject.toString() + preview.toString());
		spannable.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance_StatusBar_EventContent_Normal), 0, subject.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(getBodySpan(), subject.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	private CharSequence buildInboxLine(CharSequence sender, CharSequence preview) {
		// Sender "Ann" with preview "hello" gives "Ann hello": title span 0 to 3, body span 3 to
		// 9; an empty preview leaves only the sender.
		String tail = TextUtils.isEmpty(preview) ? "" : " " + preview;
		Spannable spannable = new SpannableString("" + sender + tail);
		spannable.setSpan(getTitleSpan(), 0, sender.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(getBodySpan(), sender.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * Four cases: both empty gives the placeholder; one empty gives the other alone; both present
	 * gives the subject, a newline, then the preview, with the body span over the subject.
	 */
	private CharSequence buildBigText(String subject, String preview) {
		CharSequence text;
		if (TextUtils.isEmpty(subject) && TextUtils.isEmpty(preview)) {
			text = getString(R.string.message_empty);
		} else if (TextUtils.isEmpty(subject)) {
			text = preview;
		} else if (TextUtils.isEmpty(preview)) {
			text = subject;
		} else {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(subject);
			builder.append('\n');
			builder.append(preview);
			builder.setSpan(getBodySpan(), 0, subject.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text = builder;
		}
		return text;
	}

	private void addNotificationActions(Builder builder, Account2 account, ContactSummary contact, long[] messageIds) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The chosen actions come from a string set preference whose default comes from
		// SettingsActivity. Entries are matched against localized action labels, and buttons
		// appear in the set's iteration order.
		Set<String> actions = sharedPreferences.getStringSet("pref_notification_actions", SettingsActivity.getNotificationActions(this));

		for (String s : actions) {
			// Reply is offered only for a single-contact notification, because it opens the
			// conversation for one contact.
			if (contact != null && s.equals(getString(R.string.notification_action_reply))) {
				builder.addAction(R.drawable.ic_stat_reply, getString(R.string.notification_action_reply), createReplyIntent(account.getTypedId(),contact.getTypedId(),contact.getLastMessageId()));
			}

			if (s.equals(getString(R.string.notification_action_mark_read))) {
				if (contact != null) {
					builder.addAction(R.drawable.ic_stat_read, getString(R.string.notification_action_mark_read), createMarkReadIntent(account.getTypedId(), contact.getLastMessageId()));
				} else {
					builder.addAction(R.drawable.ic_stat_read, getString(R.string.notification_action_mark_read), createMarkReadIdsIntent(account.getTypedId(), messageIds));
				}
			}

            // Archive, delete and spam are offered only when the account has the matching folder.
            if (s.equals(getString(R.string.notification_action_archive)) && account.hasArchiveFolder()) {
				if (contact != null) {
					builder.addAction(R.drawable.ic_stat_archive, getString(R.string.notification_action_archive), createArchiveIdsIntent(account.getTypedId(), contact.getLastMessageId()));
				} else {
					builder.addAction(R.drawable.ic_stat_archive, getString(R.string.notification_action_archive), createArchiveIdsIntent(account.getTypedId(), messageIds));
				}
			}

			if (s.equals(getString(R.string.notification_action_flag))) {
				if (contact != null) {
					builder.addAction(R.drawable.ic_stat_flag, getString(R.string.notification_action_flag), createFlagIdsIntent(account.getTypedId(), contact.getLastMessageId()));
				} else {
					builder.addAction(R.drawable.ic_stat_flag, getString(R.string.notification_action_flag), createFlagIdsIntent(account.getTypedId(), messageIds));
				}
			}

			if (s.equals(getString(R.string.notification_action_delete)) && account.hasTrashFolder()) {
				if (contact != null) {
					// A single message's delete goes through a confirmation screen; the summary's
					// delete also opens that screen, with the id array.
					builder.addAction(R.drawable.ic_stat_delete_forever, getString(R.string.notification_action_delete), createDeleteConfirmIntent(account.getTypedId(), contact.getLastMessageId()));
				} else {
					builder.addAction(R.drawable.ic_stat_delete_forever, getString(R.string.notification_action_delete), createDeleteIdsIntent(account.getTypedId(), messageIds));
				}
			}

			if (s.equals(getString(R.string.notification_action_spam)) && account.hasSpamFolder()) {
				if (contact != null) {
					builder.addAction(R.drawable.ic_stat_warning, getString(R.string.notification_action_spam), createSpamIdsIntent(account.getTypedId(), contact.getLastMessageId()));
				} else {
					builder.addAction(R.drawable.ic_stat_warning, getString(R.string.notification_action_spam), createSpamIdsIntent(account.getTypedId(), messageIds));
				}
			}
		}
	}

	/**
	 * The request code is the account id. Its action differs from the mark-read, archive, flag and
	 * spam broadcasts, so each action gets its own PendingIntent.
	 */
	private PendingIntent createCancelIntent(long accountId) {
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.setAction("com.appsropos.brasarex.NotificationReceiver.ACTION_CANCEL_NOTIFICATION");
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.account.id", accountId);
		return PendingIntent.getBroadcast(getApplicationContext(), (int) accountId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The launcher action and category are set on the intent, and the contact extra is added only
	 * for a positive contact id.
	 */
	private PendingIntent createContactIntent(long accountId, long contactId) {
		Intent intent = new Intent(NotificationService.this, ContactsActivity.class);
		intent.putExtra(NOTIFICATION_LAUNCHED_MESSAGE_ID, true);
		intent.putExtra("com.appsropos.mailmeld.HomeActivity.account.id", accountId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		if (contactId > 0) {
			intent.putExtra("contactId", contactId);
		}

		// Without a contact the request code is the negated account id, so the send-failed intent
		// does not overwrite the contact extra of the mail notification's intent.
		return PendingIntent.getActivity(getApplicationContext(), (int) (contactId > 0 ? accountId : -accountId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens the conversation for the contact; the request code is the account id.
	 */
	private PendingIntent createReplyIntent(long accountId, long contactId, long messageId) {
		Intent intent = new Intent(NotificationService.this, MessagesActivity.class);
		intent.putExtra("contactId", contactId);
		intent.putExtra(NOTIFICATION_LAUNCHED_MESSAGE_ID, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(getApplicationContext(), (int) accountId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Sends one message id under the single-id extra key; the ids variants below use the array
	 * key.
	 */
	private PendingIntent createMarkReadIntent(long accountId, long messageId) {
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.setAction("com.appsropos.brasarex.NotificationReceiver.ACTION_MARK_MSG_READ");
		intent.putExtra(NOTIFICATION_LAUNCHED_MESSAGE_ID, true);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.account.id", accountId);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.message.id", messageId);
		return PendingIntent.getBroadcast(getApplicationContext(), (int) accountId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Shares its action and account-based request code with createMarkReadIntent;
	 * FLAG_UPDATE_CURRENT makes whichever is built later set the extras.
	 */
	private PendingIntent createMarkReadIdsIntent(long accountId, long... messageIds) {
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.setAction("com.appsropos.brasarex.NotificationReceiver.ACTION_MARK_MSG_READ");
		intent.putExtra(NOTIFICATION_LAUNCHED_MESSAGE_ID, true);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.account.id", accountId);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.message.ids", messageIds);
		return PendingIntent.getBroadcast(getApplicationContext(), (int) accountId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens a confirmation activity instead of deleting directly, passing the account and message
	 * ids.
	 */
	private PendingIntent createDeleteConfirmIntent(long accountId, long messageId) {
		Intent confirmIntent = new Intent(NotificationService.this, DeleteConfirmActivity.class);
		confirmIntent.putExtra(NOTIFICATION_LAUNCHED_MESSAGE_ID, true);
		confirmIntent.putExtra("com.appsropos.brasarex.NotificationReceiver.account.id", accountId);
		confirmIntent.putExtra("com.appsropos.brasarex.NotificationReceiver.message.id", messageId);
		return PendingIntent.getActivity(getApplicationContext(), (int) accountId, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The varargs parameter lets single-message notifications pass one id, wrapped in an array
	 * under the same ids extra.
	 */
	private PendingIntent createArchiveIdsIntent(long accountId, long... messageIds) {
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.setAction("com.appsropos.brasarex.NotificationReceiver.ACTION_MARK_MSG_ARCHIVE");
		intent.putExtra(NOTIFICATION_LAUNCHED_MESSAGE_ID, true);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.account.id", accountId);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.message.ids", messageIds);
		return PendingIntent.getBroadcast(getApplicationContext(), (int) accountId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createFlagIdsIntent(long accountId, long... messageIds) {
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.setAction("com.appsropos.brasarex.NotificationReceiver.ACTION_MARK_MSG_FLAG");
		intent.putExtra(NOTIFICATION_LAUNCHED_MESSAGE_ID, true);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.account.id", accountId);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.message.ids", messageIds);
		return PendingIntent.getBroadcast(getApplicationContext(), (int) accountId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createSpamIdsIntent(long accountId, long... messageIds) {
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.setAction("com.appsropos.brasarex.NotificationReceiver.ACTION_MARK_MSG_SPAM");
		intent.putExtra(NOTIFICATION_LAUNCHED_MESSAGE_ID, true);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.account.id", accountId);
		intent.putExtra("com.appsropos.brasarex.NotificationReceiver.message.ids", messageIds);
		return PendingIntent.getBroadcast(getApplicationContext(), (int) accountId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Uses the same confirmation activity as createDeleteConfirmIntent but passes the id array
	 * under the ids key.
	 */
	private PendingIntent createDeleteIdsIntent(long accountId, long... messageIds) {
		Intent confirmIntent = new Intent(NotificationService.this, DeleteConfirmActivity.class);
		confirmIntent.putExtra(NOTIFICATION_LAUNCHED_MESSAGE_ID, true);
		confirmIntent.putExtra("com.appsropos.brasarex.NotificationReceiver.account.id", accountId);
		confirmIntent.putExtra("com.appsropos.brasarex.NotificationReceiver.message.ids", messageIds);
		return PendingIntent.getActivity(getApplicationContext(), (int) accountId, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
