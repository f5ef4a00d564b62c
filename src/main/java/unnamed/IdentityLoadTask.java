/*
 * Loads the user's identity in the background to prefill the sender name on the finish step. The
 * first non-empty address replaces the text set in onViewCreated; only then are the change watcher
 * and a word-capitalizing key listener attached, so the prefill does not reach the watcher.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.method.TextKeyListener;

class IdentityLoadTask extends AsyncTask<Void, Void, IdentityList> {
    final AccountSetupFinishFragment fragment;

    IdentityLoadTask(AccountSetupFinishFragment accountSetupFinishFragment) {
        fragment = accountSetupFinishFragment;
    }

    protected IdentityList loadIdentities(Void... params) {
        Thread.currentThread().setName("CUPTask");
        return IdentityLoader.load(fragment.getActivity());
    }

    protected void onIdentitiesLoaded(IdentityList users) {
        // A null result leaves the field as it was.
        if (users != null) {
            for (String address : users.getAddresses()) {
                if (!TextUtils.isEmpty(address)) {
                    fragment.userNameInput.setText(address);
                    break;
                }
            }
        }
        fragment.userNameInput.addTextChangedListener(new UserNameWatcher(this));
        fragment.userNameInput.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS));
    }

    @Override
    protected IdentityList doInBackground(Void... params) {
        return loadIdentities(params);
    }

    protected void onPostExecute(IdentityList users) {
        onIdentitiesLoaded(users);
    }
}
