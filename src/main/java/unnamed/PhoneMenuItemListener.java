/*
 * Handles the context menu for a phone number found in a message. Item 1 opens a tel: URI with
 * ACTION_VIEW, which shows the number in a dialer rather than calling it. Item 2 adds the number
 * to the contacts, and item 3 copies it to the clipboard.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.brasarex.MMApp;
import com.brasarex.R;

class PhoneMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final MessageDetailFragment fragment;

    private final String phone;

    PhoneMenuItemListener(MessageDetailFragment fragment, String phone) {
        this.fragment = fragment;
        this.phone = phone;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                // The number is appended as it is, e.g. "+15550100" becomes "tel:+15550100".
                Uri uri = Uri.parse("tel:" + phone);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MessageDetailFragment.startActivitySafely(fragment.getContext(), intent);
                break;
            }

            case 2: {
                MMApp.instance.getContactManager().addPhoneToContacts(phone);
                break;
            }

            case 3: {
                String label = fragment.getContext().getString(R.string.webview_contextmenu_phone_clipboard_label);
                fragment.contactCache.copyToClipboard(label, phone);
                break;
            }
        }
        // True for every id, so the click always counts as handled.
        return true;
    }
}
