package unnamed;

import android.content.Context;

/** Stand-in for Android-RTEditor's RTApi (not served): what a RichTextManager works with. */
public class RichTextApi {

    final Context context;
    final RichTextProxy proxy;
    final RichTextMediaFactory mediaFactory;

    public RichTextApi(Context context, RichTextProxy proxy, RichTextMediaFactory mediaFactory) {
        this.context = context;
        this.proxy = proxy;
        this.mediaFactory = mediaFactory;
    }
}
