package net.obretro.utils;

import android.util.LruCache;

import java.util.List;
import java.util.Set;

/**
 * LruCache that also gives out its keys and removes several keys at once.
 */
public class ExtLruCache<K, V> extends LruCache<K, V> {

    public ExtLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * A copy of the keys, least recently used first, so the cache may change while it is iterated.
     */
    public synchronized Set<K> keys() {
        return snapshot().keySet();
    }

    /**
     * Keys that are not in the cache are passed over.
     */
    public void remove(List<K> keys) {
        for (K key : keys) {
            // Each removal locks on its own, so another thread may see some keys gone and others
            // still there.
            remove(key);
        }
    }
}
