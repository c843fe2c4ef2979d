/*
 * A lazily created, shared LruCache. Its size limit counts entries, because the default sizing
 * gives each entry a size of 1.
 */
package app.util;

import androidx.collection.LruCache;

public class CacheManager {

    public static CacheManager instance;
    public LruCache<Object, Object> cache = new LruCache<>(5242880);

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public LruCache<Object, Object> getCache() {
        return cache;
    }

}
