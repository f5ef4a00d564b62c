/*
 * Handles a click on the download-all button. On click it reads the task's current container and
 * button and passes them, with the message id, to MessageDetailFragment.downloadAllAttachments.
 */
package unnamed;

import android.view.View;

class DownloadAllClickListener implements View.OnClickListener {
    final AttachmentLoadTask task;
    private final MailMessage message;

    DownloadAllClickListener(AttachmentLoadTask task, MailMessage message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        MessageDetailFragment.downloadAllAttachments(task.adapter.activity, task.attachmentContainer, task.downloadAllButton, message.getTypedId().longValue());
    }
}
