/*
 * Default load callback that shows the target view centered while an image loads. Once the
 * drawable arrives, it puts back the scale type the view had and sets the drawable. Construction
 * must happen before loading starts, because the constructor is what switches the view to CENTER.
 */
package com.symerex.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

/**
 * A default UrlImageViewCallback implementation: centers the view while loading, then sets the loaded drawable with the original scale type
 */
public class UrlImageViewCallbackImpl implements UrlImageViewCallback {
    public static String TAG= "UrlImageViewCallbackImpl";
    ImageView view;
    ImageView.ScaleType scaleType;
    public UrlImageViewCallbackImpl(Context context, ImageView iv) {
        // The view's current scale type is read here, before the other constructor overwrites it
        // with CENTER, so the original can be restored later.
        this(context,iv,iv.getScaleType());
    }
    public UrlImageViewCallbackImpl(Context context, ImageView iv, ImageView.ScaleType scale) {
        this.view=iv;
        this.scaleType=scale;
        view.setScaleType(ImageView.ScaleType.CENTER);
    }
    /**
     * Acts on the view given at construction, not on the imageView argument. It clears any running
     * animation first, then restores the saved scale type before setting the drawable.
     */
    public void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache) {
        Log.d(TAG+"image loaded",url);
        Log.d(TAG+"from cache",""+loadedFromCache);
        view.setAnimation(null);
        view.setScaleType(this.scaleType);
        view.setImageDrawable(loadedDrawable);
    }
}
