package unnamed;

import android.content.Context;

/**
 * Stand-in for Android-RTEditor's RTMediaFactoryImpl (not served). The stand-in inserts no media, so it only
 * keeps where media would be stored.
 */
public class RichTextMediaFactory {

    final Context context;
    final boolean externalStorage;

    public RichTextMediaFactory(Context context, boolean externalStorage) {
        this.context = context;
        this.externalStorage = externalStorage;
    }
}
