/*
 * Handles the Add button of the subject dialog. Text that is not empty becomes the draft's
 * subject, creating a draft first if needed, and is shown as the compose field's hint. Empty text
 * clears the subject and restores the no-subject hint, but only when a draft already exists, so no
 * draft is created for an empty subject. Either way the host is told of the edit before the dialog
 * closes.
 */
package unnamed;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.brasarex.R;

class SubjectClickListener implements DialogInterface.OnClickListener {

    final SubjectDialogFragment fragment;

    private final EditText subjectInput;

    SubjectClickListener(SubjectDialogFragment fragment, EditText subjectInput) {
        this.fragment = fragment;

        this.subjectInput = subjectInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!TextUtils.isEmpty(subjectInput.getText())) {
            if (this.fragment.compose.draft == null) this.fragment.compose.presenter.createDraft();
            this.fragment.compose.draft.setSubject(subjectInput.getText().toString());

            this.fragment.compose.composeText.setHint(subjectInput.getText().toString());
        } else if (this.fragment.compose.draft != null) {
            this.fragment.compose.draft.setSubject(null);

            this.fragment.compose.composeText.setHint(R.string.general_no_subject);
        }

        this.fragment.compose.onSubjectEdited(subjectInput.getText());

        this.fragment.dismiss();
    }
}
