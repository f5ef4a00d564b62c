// Stand-in for the Amplify rate-the-app prompt (Amplify.getSharedInstance().promptIfReady), which no registry
// here serves. No prompt rule is ever met, so an attached prompt view stays hidden.
package unnamed;

import android.view.View;

import com.github.pellafen.amplify.prompt.DefaultLayoutPromptView;

public final class PromptManager {

    private static final PromptManager instance = new PromptManager();

    public static PromptManager getInstance() {
        return instance;
    }

    public void attachTo(DefaultLayoutPromptView view) {
        view.setVisibility(View.GONE);
    }
}
