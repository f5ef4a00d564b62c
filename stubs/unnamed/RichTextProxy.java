package unnamed;

import android.app.Activity;

/** Stand-in for Android-RTEditor's RTProxyImpl (not served): the activity the editor works for. */
public class RichTextProxy {

    final Activity activity;

    public RichTextProxy(Activity activity) {
        this.activity = activity;
    }
}
