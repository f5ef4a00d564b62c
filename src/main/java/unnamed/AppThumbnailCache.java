package unnamed;

import android.graphics.Bitmap;

import com.brasarex.MMApp;

/**
 * The app's thumbnail cache; its size is counted in KiB, like the limit MMApp gives it.
 */
public class AppThumbnailCache extends ThumbnailCache<String, Bitmap> {

    public AppThumbnailCache(MMApp app, int maxSizeKiB) {
        super(maxSizeKiB);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
