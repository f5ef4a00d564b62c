package unnamed;

import android.view.View;

class AttachmentClickListener implements View.OnClickListener {
    private final Attachment attachment;

    AttachmentClickListener(ComposeFragment fragment, Attachment attachment) {
        this.fragment = fragment;
        this.attachment = attachment;
    }

    final ComposeFragment fragment;

    /**
     * Removes the attachment from the draft and flags the draft as changed.
     */
    @Override
    public void onClick(View v) {
        fragment.removeAttachment(attachment.getTypedId());
        fragment.hasChanges = true;

    }
}
