// Stand-in for the Amplify set-up (Amplify.initSharedInstance(app).setFeedbackEmailAddress(..).applyAllDefaultRules()),
// which no registry here serves. It keeps the feedback address; its prompt rules are never met (see PromptManager).
package unnamed;

import android.app.Application;

public final class SupportContact {

    String email;

    public static SupportContact init(Application app) {
        return new SupportContact();
    }

    public SupportContact setEmail(String email) {
        this.email = email;
        return this;
    }

    public void apply() {
    }
}
