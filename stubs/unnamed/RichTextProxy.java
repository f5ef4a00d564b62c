package unnamed;

import android.app.Activity;

/** Stand-in for Android-RTEditor's RTProxyImpl (not served): the activity the editor works for, which the stand-in does not need. */
public class RichTextProxy {

    public RichTextProxy(Activity activity) {
    }
}
