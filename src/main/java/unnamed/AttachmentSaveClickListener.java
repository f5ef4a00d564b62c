/*
 * Save handler for a message attachment: it hands the activity, the stored id, the attachment's
 * name and its file to MessageDetailFragment.saveAttachmentBytes.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import java.io.File;

class AttachmentSaveClickListener implements View.OnClickListener {
    private final Activity activity;
    /**
     * Passed through unchanged as the second argument of saveAttachmentBytes.
     */
    private final long id;
    private final Attachment attachment;
    private final File file;

    AttachmentSaveClickListener(Activity activity, long id, Attachment attachment, File file) {

        this.activity = activity;
        this.id = id;
        this.attachment = attachment;
        this.file = file;
    }

    @Override
    public void onClick(View v)
    {
        MessageDetailFragment.saveAttachmentBytes(activity, id, attachment.getName(), file, null);
    }
}
