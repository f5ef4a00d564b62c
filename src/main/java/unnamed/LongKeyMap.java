package unnamed;

import android.util.LongSparseArray;

/**
 * A map keyed by primitive longs.
 */
public class LongKeyMap<V> extends LongSparseArray<V> {

    public LongKeyMap() {
    }

    public LongKeyMap(int initialCapacity) {
        super(initialCapacity);
    }
}
