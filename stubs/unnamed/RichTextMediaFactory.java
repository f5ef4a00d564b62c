package unnamed;

import android.content.Context;

/**
 * Stand-in for Android-RTEditor's RTMediaFactoryImpl (not served). The stand-in inserts no media, so it keeps
 * nothing.
 */
public class RichTextMediaFactory {

    public RichTextMediaFactory(Context context, boolean externalStorage) {
    }
}
