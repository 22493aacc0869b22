package com.symerex.common.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets an image view's drawable from a URL. A cached image is set at once; otherwise the image is
 * downloaded off the UI thread, cached in UrlImageCache and set on the UI thread. The callback,
 * when given, runs on the UI thread after the view was set, with a null drawable when the image
 * could not be loaded (the view then keeps what it showed).
 */
public final class UrlImageViewHelper {
    private static final String TAG = "UrlImageViewHelper";

    private static final ExecutorService executor = Executors.newFixedThreadPool(4);

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The URL last asked for each view. A download that finishes after the view was given another
     * URL is not applied to it.
     */
    private static final Map<ImageView, String> pendingViews = new WeakHashMap<ImageView, String>();

    private UrlImageViewHelper() {
    }

    public static void setUrlDrawable(ImageView imageView, String url) {
        setUrlDrawable(imageView, url, null);
    }

    /**
     * Shows defaultResource until the image of url is loaded; it stays when the load fails.
     */
    public static void setUrlDrawable(ImageView imageView, String url, int defaultResource) {
        if (UrlImageCache.getInstance().get(url) == null) {
            imageView.setImageResource(defaultResource);
        }
        setUrlDrawable(imageView, url, null);
    }

    public static void setUrlDrawable(final ImageView imageView, final String url, final UrlImageViewCallback callback) {
        Drawable cached = UrlImageCache.getInstance().get(url);
        synchronized (pendingViews) {
            pendingViews.put(imageView, url);
        }
        if (cached != null) {
            imageView.setImageDrawable(cached);
            if (callback != null) {
                callback.onLoaded(imageView, cached, url, true);
            }
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = download(imageView, url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pendingViews) {
                            if (!Objects.equals(url, pendingViews.get(imageView))) {
                                return;
                            }
                        }
                        if (drawable != null) {
                            imageView.setImageDrawable(drawable);
                        }
                        if (callback != null) {
                            callback.onLoaded(imageView, drawable, url, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * @return the image, now cached, or null when it could not be loaded
     */
    private static Drawable download(ImageView imageView, String url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                return null;
            }
            Drawable drawable = new BitmapDrawable(imageView.getResources(), bitmap);
            UrlImageCache.getInstance().put(url, drawable);
            return drawable;
        } catch (Exception e) {
            Log.d(TAG, "loading " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
