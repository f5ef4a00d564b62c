package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-evaluates Next on the finish screen while the sender name is edited.
 */
class UserNameWatcher implements TextWatcher {

    final IdentityLoadTask task;

    UserNameWatcher(IdentityLoadTask task) {
        this.task = task;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        task.fragment.submitUserName();
    }
}
