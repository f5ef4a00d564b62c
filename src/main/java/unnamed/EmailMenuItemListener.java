/*
 * Handles the context menu for an email address in a message. Item 1 opens a mailto: URI through
 * startActivitySafely, item 2 adds the address to the contacts, and item 3 copies it to the
 * clipboard under a localized label.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.brasarex.MMApp;
import com.brasarex.R;

class EmailMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final MessageDetailFragment fragment;

    private final String email;

    EmailMenuItemListener(MessageDetailFragment fragment, String email) {
        this.fragment = fragment;
        this.email = email;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only ids 1, 2 and 3 do anything; any other id is still reported as handled.
        switch (item.getItemId()) {
            case 1: {
                Uri uri = Uri.parse("mailto:" + email);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MessageDetailFragment.startActivitySafely(fragment.getContext(), intent);
                break;
            }

            case 2: {
                MMApp.instance.getContactManager().addEmailToContacts(new EmailAddress(email));
                break;
            }

            case 3: {
                String label = fragment.getContext().getString(R.string.webview_contextmenu_email_clipboard_label);
                fragment.contactCache.copyToClipboard(label, email);
                break;
            }
        }
        // True for every id, so the menu treats each click as consumed.
        return true;
    }
}
