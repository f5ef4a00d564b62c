package unnamed;

import android.content.Context;

/**
 * Stand-in for Android-RTEditor's RTApi (not served): what a RichTextManager is made with. The stand-in's editor
 * needs neither the activity nor a media store, so it keeps nothing.
 */
public class RichTextApi {

    public RichTextApi(Context context, RichTextProxy proxy, RichTextMediaFactory mediaFactory) {
    }
}
