/*
 * Refreshes a message view after one attachment becomes available. If the cache file exists and
 * the fragment can replace the attachment's content-id reference in the HTML body with that file,
 * the body is shown again. The attachment view is rebound in every case and is told whether the
 * HTML changed.
 */
package unnamed;

import com.brasarex.MMApp;

import java.io.File;

class AttachmentOpenRunnable implements Runnable {
    final MessageDetailFragment view;

    private final Attachment attachment;

    AttachmentOpenRunnable(MessageDetailFragment fragment, Attachment attachment) {
        this.view = fragment;
        this.attachment = attachment;
    }
    @Override
    public void run() {
        File file = MMApp.getAttachmentCacheFile(attachment.getTypedId());
        // Stays false when the file is missing or no reference was replaced.
        boolean htmlChanged = false;
        if (file.exists()) {
            if (view.replaceContentIdWithFile(attachment, file)) {
                view.showBody(view.htmlBody);
                htmlChanged = true;
            }
        }
        // The file is passed even when it does not exist; the accountId of the fragment's message
        // is passed along with it.
        MessageDetailFragment.bindAttachmentView(view.activity, view.attachmentScrollView, view.attachmentContainer, view.getPrimaryColor(), attachment, view.downloadAllButton, view.message.getAccountId(), file, htmlChanged, null);
    }
}
