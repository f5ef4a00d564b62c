/*
 * Supplies the pages of a message thread screen, one page per slot of the activity's thread
 * message array. The last slot is always a compose page and every earlier slot is a message detail
 * page. If the last slot is empty when its page is built, a draft is created and stored back into
 * the array. Instantiated fragments are tracked by position through weak references. Other code
 * can reach live pages through getCachedFragment and getActiveFragments without keeping destroyed
 * ones alive.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.brasarex.R;
import com.brasarex.activity.MessageThreadActivity;
import com.brasarex.service.MessagingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MessagePagerAdapter extends FragmentStatePagerAdapter {

   final MessageThreadActivity activity;

    /**
     * Maps position to fragment. Entries are added in instantiateItem and removed in destroyItem,
     * and a cleared reference reads as absent.
     */
    private SparseArray<WeakReference<MessageFragment>> fragmentCache = new SparseArray<>();

    public MessagePagerAdapter(final MessageThreadActivity messageThreadActivity, final FragmentManager fragmentManager) { 
        super(fragmentManager);
        this.activity = messageThreadActivity;
    }

    @Override
    public int getCount() {
        return MessageThreadActivity.getThreadMessages(activity).length;
    }

    @Override
    public Fragment getItem(final int n) {
        // A live fragment still cached for this position is reused and given the current message,
        // instead of a new one being built.
        MessageFragment instance = getCachedFragment(n);
        MailMessage mailMessage = MessageThreadActivity.getThreadMessages(activity)[n];
        if (n == MessageThreadActivity.getThreadMessages(activity).length - 1) {
            if (mailMessage == null) {
                MailMessage[] threadMessages = MessageThreadActivity.getThreadMessages(activity);
                int length = threadMessages.length;
                // reply to the first message of the thread that was not sent by the user
                MailMessage mailMessage2 = null;
                for (int i = 0; i < length; i++) {
                    if (threadMessages[i] != null && !threadMessages[i].isSent()) {
                        mailMessage2 = threadMessages[i];
                        break;
                    }
                }
                // Example: for [sent S1, received R1, null] the draft replies all to R1. For [S1,
                // S2, null], where both were sent, a blank draft is made instead.
                if (mailMessage2 != null) {
                    mailMessage = MessagingService.createComposeDraft(MessageThreadActivity.getContact(activity).getAccountId(), MessageThreadActivity.getContact(activity).getTypedId(), mailMessage2.getTypedId(), ReplyType.ReplyAll);
                } else {
                    // A blank draft has reply id 0 and no reply type, and its subject and all
                    // recipient fields are cleared.
                    mailMessage = MessagingService.createComposeDraft(MessageThreadActivity.getContact(activity).getAccountId(), MessageThreadActivity.getContact(activity).getTypedId(), 0L, null);
                    mailMessage.setSubject(null);
                    mailMessage.setTo(EmailAddress.EMPTY);
                    mailMessage.setCc(EmailAddress.EMPTY);
                    mailMessage.setBcc(EmailAddress.EMPTY);
                }
                // Storing the draft makes later calls for this position reuse it. The
                // pending-changes flag marks the thread as modified.
                MessageThreadActivity.getThreadMessages(activity)[n] = mailMessage;
                MessageThreadActivity.setHasPendingChanges(activity, true);
            }
            if (instance == null) {
                instance = new ComposeFragment();
                instance.setMessage(mailMessage);
            } else {
                // A reused compose fragment reloads its draft so that it shows the message just
                // set.
                instance.setMessage(mailMessage);
                ((ComposeFragment)instance).reloadDraft();
            }
            // The attach request is used once: its flag is cleared after the compose page takes
            // it. The send-as flag below is left set.
            if (MessageThreadActivity.isFromAttachment(activity)) {
                ((ComposeFragment)instance).setPendingAttach(true);
                MessageThreadActivity.setFromAttachment(activity, false);
            }
            if (MessageThreadActivity.isRestartToContacts(activity)) {
                ((ComposeFragment)instance).setPendingSendAs(true);
            }
        } else {
            if (instance == null) {
                instance = new MessageDetailFragment();
            }
            instance.setMessage(mailMessage);
            System.out.println("getting position: " + n + " for message: " + mailMessage.getTypedId());
        }
        return (Fragment)instance;
    }

    @Override
    public Object instantiateItem(final ViewGroup viewGroup, final int n) {
        // The superclass returns either a restored fragment or one from getItem, and both are
        // recorded here.
        final MessageFragment messageFragment = (MessageFragment)super.instantiateItem(viewGroup, n);
        fragmentCache.put(n, new WeakReference<>(messageFragment));
        return messageFragment;
    }

    @Override
    public void destroyItem(final ViewGroup viewGroup, final int n, final Object o) {
        // The entry is removed before the superclass destroys the fragment, so the cache does not
        // hand out a page that is being torn down.
        fragmentCache.remove(n);
        super.destroyItem(viewGroup, n, o);
    }

    @Override
    public CharSequence getPageTitle(final int n) {
        final MailMessage mailMessage = MessageThreadActivity.getThreadMessages(activity)[n];
        // A null slot is the compose page before its draft exists, so it is titled as a draft too.
        if (mailMessage == null || mailMessage.isDraft()) {
            return activity.getString(R.string.contacts_drawer_draft);
        }
        if (TextUtils.isEmpty((CharSequence)mailMessage.getSubject())) {
            return activity.getString(R.string.general_no_subject);
        }
        return mailMessage.getSubject();
    }

    public MessageFragment getCachedFragment(final int n) {
        final WeakReference<MessageFragment> weakReference = fragmentCache.get(n);
        if (weakReference == null) {
            return null;
        }
        return weakReference.get();
    }

    public List<MessageFragment> getActiveFragments() {
        final List<MessageFragment> list = new ArrayList<>();
        // Iterates by index over the SparseArray. References already cleared by the garbage
        // collector are skipped.
        for (int i = 0; i < fragmentCache.size(); ++i) {
            final WeakReference<MessageFragment> weakReference = fragmentCache.valueAt(i);
            if (weakReference != null && weakReference.get() != null) {
                list.add(weakReference.get());
            }
        }
        return list;
    }
}
