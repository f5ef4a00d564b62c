/*
 * Dispatches the quick-compose toolbar's menu items to the presenter: subject, recipients and
 * send-as each open their dialog, and attach opens the full thread composer with true. Every
 * click, including unknown ids, is reported as handled.
 */
package unnamed;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.brasarex.R;

class ToolbarMenuItemClickListener implements Toolbar.OnMenuItemClickListener {

    final MessageListFragment fragment;

    ToolbarMenuItemClickListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.subject:
                fragment.presenter.showSubjectDialog();
                break;
            case R.id.recepients:
                fragment.presenter.showRecipientsDialog();
                break;
            case R.id.send_as:
                fragment.presenter.showSendAsDialog();
                break;
            case R.id.attach:
                fragment.presenter.openThread(true);
                break;
        }
        return true;
    }

}
