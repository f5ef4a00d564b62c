/*
 * Reacts to the thread pager settling on a page. It records the position, retitles the action bar
 * and marks an unread non-draft message as seen. It also sets the indicator and keyboard according
 * to whether the compose page is showing.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brasarex.activity.MessageThreadActivity;
import com.brasarex.service.MessagingService;

public class PageChangeListener implements ViewPager.OnPageChangeListener {

    final MessageThreadActivity activity;

    public PageChangeListener(final MessageThreadActivity messageThreadActivity) { 
        activity = messageThreadActivity;
    }

    @Override
    public void onPageSelected(final int i)
    {
        MessageThreadActivity.setCurrentPosition(activity, i);
        final MailMessage mailMessage = MessageThreadActivity.getThreadMessages(activity)[MessageThreadActivity.getCurrentPosition(activity)];
        MessageThreadActivity.updateActionBarTitleFor(activity, mailMessage);
        if (mailMessage != null && !mailMessage.isDraft() && !mailMessage.isRead()) {
            // Reached only when the message is unread and not a draft, so the compose page's draft
            // is never flagged.
            MessagingService.toggleMessageFlag(mailMessage.getTypedId(), MessageFlag.SEEN);
        }
        // The last page is the compose page: the indicator is hidden there and the keyboard is
        // left as it is.
        if (MessageThreadActivity.getCurrentPosition(activity) == MessageThreadActivity.getThreadMessages(activity).length - 1) {
            MessageThreadActivity.getIndicator(activity).setVisibility(View.GONE);
            return;
        }
        // On any other page the keyboard is hidden. "input_method" is
        // Context.INPUT_METHOD_SERVICE, and flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
        final InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(MessageThreadActivity.getPager(activity).getWindowToken(), 2);
        }
        MessageThreadActivity.getIndicator(activity).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrolled(final int n, final float n2, final int n3) {
    }

    @Override
    public void onPageScrollStateChanged(final int n) {
    }
}
