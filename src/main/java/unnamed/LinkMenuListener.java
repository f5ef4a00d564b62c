/*
 * Runs a link's context-menu action, chosen by item ID: 1 opens the URL in a viewer, 2 shares it
 * as plain text, and 3 copies it to the clipboard through the controller's contact cache.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.brasarex.R;

class LinkMenuListener implements MenuItem.OnMenuItemClickListener {
        final MessageDetailFragment controller;
        private final String url;

        LinkMenuListener(MessageDetailFragment controller, String url) {
            this.controller = controller;
            this.url = url;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent;
            switch (item.getItemId()) {
                case 1: // open link
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MessageDetailFragment.startActivitySafely(controller.getContext(), intent);
                    break;
                case 2: // share link
                    // Share sends the URL as extra text rather than as intent data, so any app
                    // that accepts plain text can receive it.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    MessageDetailFragment.startActivitySafely(controller.getContext(), intent);
                    break;
                case 3: // copy link address
                    String label = controller.getContext().getString(R.string.webview_contextmenu_link_clipboard_label);
                    controller.contactCache.copyToClipboard(label, url);
                    break;
            }
            // The click counts as handled even for IDs other than 1 to 3.
            return true;
        }
    }
