/*
 * Opens an info dialog for the fragment's current message, built from that message and the
 * activity and shown under the tag "message_detail_info_dialog".
 */
package unnamed;

import android.view.View;

class MessageDetailClickListener implements View.OnClickListener {
    final MessageDetailFragment fragment;

    MessageDetailClickListener(MessageDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        // fragment.message is read at click time, so the dialog shows whichever message is current
        // then.
        MessageInfoDialogFragment dialog = new MessageInfoDialogFragment(fragment.message, fragment.activity);
        dialog.show(fragment.getFragmentManager(), "message_detail_info_dialog");

    }
}
