/*
 * Asks for the subject of the host fragment's draft in a single text field inside a padded
 * vertical layout. onCreateDialog gets the host from the target fragment, fills the field with the
 * draft's subject when one is set, and attaches SubjectClickListener to the Add button, which
 * writes the result back. Cancel closes the dialog without changes.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brasarex.R;

public class SubjectDialogFragment extends DialogFragment {

    /**
     * Null until onCreateDialog reads the target fragment. SubjectClickListener reaches the draft
     * and the compose text field through it.
     */
    MessageListFragment compose;

    public SubjectDialogFragment() {
    }

    SubjectDialogFragment(MessageListFragment compose) {
        // Kept as the target fragment, so the dialog finds its host again when the system
        // recreates it.
        setTargetFragment(compose, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        compose = (MessageListFragment) getTargetFragment();
        LinearLayout llView = new LinearLayout(this.compose.activity);
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llView.setOrientation(LinearLayout.VERTICAL);
        llView.setLayoutParams(llLayoutParams);
        llView.setGravity(Gravity.CLIP_VERTICAL);
        // 16 dp converted to pixels for the screen density, used on every side.
        int padding = ViewUtils.dpToPx(getResources(), 16);
        llView.setPadding(padding, padding, padding, padding);

        final EditText subjectInput = new EditText(this.compose.activity);
        subjectInput.setHint(getString(R.string.quick_compose_subject_add_hint));
        // Plain text, with the keyboard capitalising the first letter of each sentence.
        subjectInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // A draft with an empty or null subject leaves the field blank, so the add hint shows.
        if (this.compose.draft != null && !TextUtils.isEmpty(this.compose.draft.getSubject())) {
            subjectInput.setText(this.compose.draft.getSubject());
        }

        llView.addView(subjectInput);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.compose.activity);
        builder.setTitle(R.string.quick_compose_subject).setView(llView);
          builder.setPositiveButton(R.string.quick_compose_subject_add, new SubjectClickListener(this, subjectInput));
        builder.setNegativeButton(R.string.quick_compose_subject_cancel, null);

        return builder.create();
    }



}
