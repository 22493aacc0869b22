package com.symerex.common.images;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * In-memory cache of the images UrlImageViewHelper loaded, keyed by URL.
 */
public class UrlImageCache {
    private static final int MAX_ENTRIES = 100;

    private static UrlImageCache instance;

    private final LruCache<String, Drawable> cache = new LruCache<String, Drawable>(MAX_ENTRIES);

    public static synchronized UrlImageCache getInstance() {
        if (instance == null) {
            instance = new UrlImageCache();
        }
        return instance;
    }

    /**
     * @return the cached image of url, or null when it is not cached (or url is null)
     */
    public Drawable get(String url) {
        return url == null ? null : cache.get(url);
    }

    public void put(String url, Drawable drawable) {
        cache.put(url, drawable);
    }
}
