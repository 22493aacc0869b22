package com.symerex.common.images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Called once an image is ready, immediately on a cache hit and otherwise after download.
 */
public interface UrlImageViewCallback {
    /**
     * Image loaded asynchronous
     * @param imageView The loaded (target) image view
     * @param loadedDrawable The loaded drawable
     * @param url The loaded url
     * @param loadedFromCache If true, the drawable was an immediate callback (from cache), if false, the drawable was downloaded from the web
     */
    public void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache);
}
