package unnamed;

import android.util.LruCache;

/**
 * Memory cache of decoded thumbnails, least recently used evicted first.
 */
public class ThumbnailCache<K, V> extends LruCache<K, V> {

    public ThumbnailCache(int maxSize) {
        super(maxSize);
    }
}
