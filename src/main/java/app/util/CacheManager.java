package app.util;

import s.e_2;

public class CacheManager {

    public static CacheManager instance;
    public e_2<Object, Object> cache = new e_2<>(5242880);

    /**
     * Created on first call; the field is public, so callers can replace it.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public e_2<Object, Object> getCache() {
        return cache;
    }

}
