/*
 * Broadcast receiver that keeps the thread screen's messages and pages current. It reads the event
 * type from the intent. It then either passes the intent to every live pager fragment, or first
 * refreshes the matching thread message from the database.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasarex.activity.MessageThreadActivity;

import java.util.Iterator;

public class MessageReceiver extends BroadcastReceiver {

    final MessageThreadActivity activity;

    public MessageReceiver(final MessageThreadActivity messageThreadActivity) { 
        activity = messageThreadActivity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Event type 2 refreshes a message, 9 (attachment downloaded) goes to every live fragment. A
        // missing extra reads as -1 and is ignored.
        switch (intent.getIntExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", -1)) {
            case 9: {
                for (MessageFragment fragment : MessageThreadActivity.getPagerAdapter(activity).getActiveFragments()) {
                    fragment.handleBroadcast(context, intent);
                }
                break;
            }
            case 2: {
                // Defaults to -1 when the id extra is absent.
                final long longExtra = intent.getLongExtra("Brasarex.ContactsService.message.id", -1L);
                final MailMessage[] threadMessages = MessageThreadActivity.getThreadMessages(activity);
                final int length = threadMessages.length;
                int n = 0;
                // n and n2 advance together, so n is the index of the slot being checked.
                int n2 = 0;
                while (true) {
                    if (n2 >= length) {
                        break;
                    }
                    final MailMessage mailMessage = threadMessages[n2];
                    // Slots that are null or whose message has no id yet are skipped.
                    if (mailMessage != null && mailMessage.getId() != null && longExtra == mailMessage.getTypedId()) {
                        final MailMessage byId = activity.getService(MessageDao.class).findById(longExtra);
                        // The stored copy replaces the slot only while it is still a non-draft
                        // message that is neither deleted nor pending deletion. Otherwise the scan
                        // moves on to the next slot.
                        if (byId != null && !byId.isDraft() && !byId.isDeleted() && !byId.isSyncPendingDelete()) {
                            MessageThreadActivity.getThreadMessages(activity)[n] = byId;
                            final Iterator<MessageFragment> iterator = MessageThreadActivity.getPagerAdapter(activity).getActiveFragments().iterator();
                            while (iterator.hasNext()) {
                                iterator.next().handleBroadcast(context, intent);
                            }
                            // Stops after the first replaced slot, so each broadcast refreshes at
                            // most one message.
                            break;
                        }
                    }
                    ++n2;
                    ++n;
                }
                break;
            }
        }
    }
}
