/*
 * Full-size, black-backed layout that shows a marketing tile's image, with a progress bar until it
 * appears. The constructor checks the image cache for the tile's JPEG URL, then its plain image
 * URL; if either is cached that image shows at once. Otherwise it loads the JPEG URL and, if that
 * yields no drawable, retries once with the plain image URL through the same callback. On success
 * the progress bar hides, a fade-in plays for freshly downloaded images when enabled, and the
 * image is stretched to fill. A null tile leaves the inflated layout untouched.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoMarketingTile;
import com.symerex.common.images.UrlImageCache;
import com.symerex.common.images.UrlImageViewCallback;
import com.symerex.common.images.UrlImageViewHelper;

/**
 * 
 * Class that is used when huge image should be loaded.
 * 
 */
public class ViewImageLoading extends RelativeLayout {
    /** Default TAG value that is using for logging. */
    public static final String TAG = "ViewImageLoading";

    /**
     * Root view inflated from the layout.
     */
    protected View view = null;

    /**
     * @param context
     *            Base context of UI.
     * @param attrs
     *            Attributes.
     * @param defStyle
     *            Not used.
     * @param tile
     *            Instance of Marketing Tile.
     */
    @SuppressWarnings("deprecation")
    public ViewImageLoading(Context context, AttributeSet attrs, int defStyle,
            BoMarketingTile tile) {
        // defStyle is accepted but not passed on to the superclass.
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fills the parent in both directions.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.setLayoutParams(lp);

        this.setBackgroundColor(this.getResources().getColor(R.color.black));

        view = layoutInflater.inflate(R.layout.view_image_loading, this);

        final ProgressBar pb = (ProgressBar) findViewById(R.id.loading_progress_bar);
        final ImageView result = (ImageView) view
                .findViewById(R.id.view_image_image);
        // Final copy so the callback can compare the failed URL against the tile's plain image
        // URL.
        final BoMarketingTile mTile = tile;
        if (tile != null) {
            Log.d(TAG, "Logo url:" + tile.jpgImageUrl);
            // Cache lookup only, with no download, deciding which branch below runs.
            boolean jpgImage = UrlImageCache.getInstance().get(
                    tile.jpgImageUrl) != null;

            // Neither URL is cached: hide the image and start loading with the JPEG URL.
            if (!jpgImage && UrlImageCache.getInstance().get(tile.imageUrl) == null) {
                Log.d(TAG, "Logo url is not in cache:" + tile.jpgImageUrl);
                result.setVisibility(ImageView.INVISIBLE);
                UrlImageViewHelper.setUrlDrawable(result, tile.jpgImageUrl,
                        new UrlImageViewCallback() {
                            @Override
                            public void onLoaded(ImageView imageView,
                                    Drawable loadedDrawable, String url,
                                    boolean loadedFromCache) {
                                // Retries with imageUrl only when the failed URL was not already
                                // imageUrl, so a second failure falls into the else branch instead
                                // of looping; passing this reuses the same callback.
                                if(loadedDrawable == null && !url.equals(mTile.imageUrl)) {
                                    Log.d(TAG, "Logo url:" + mTile.imageUrl);
                                    UrlImageViewHelper.setUrlDrawable(result, mTile.imageUrl, this);
                                } else {
                                    imageView.invalidateDrawable(loadedDrawable);
                                    Log.d(TAG, "Log url onLoaded loadedFromCache "
                                            + loadedFromCache + ": " + url);
                                    // The progress bar is hidden only on the first successful
                                    // load, so any later load skips the fade-in.
                                    if (pb.getVisibility() == View.VISIBLE) {
                                        pb.setVisibility(View.GONE);
                                        // Fades in only images that were not served from cache,
                                        // and only when the server configuration enables
                                        // animations.
                                        if (!loadedFromCache && DataServerCommunication
                                                .getInstance().getConfiguration().enableAnimations) {
                                            Animation a = AnimationUtils
                                                    .loadAnimation(
                                                            MainActivity
                                                                    .getInstance(),
                                                            R.anim.fade_in);
                                            imageView.setAnimation(a);
                                        }
                                    }
                                    imageView
                                            .setVisibility(ImageView.VISIBLE);
                                    imageView
                                            .setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                                
                            }
                        });
            } else {
                Log.d(TAG, "Logo url is in cache:"
                        + (jpgImage ? tile.jpgImageUrl : tile.imageUrl));
                // Prefers the JPEG when both URLs are cached.
                if (jpgImage) {
                    UrlImageViewHelper.setUrlDrawable(result, tile.jpgImageUrl);
                } else {
                    UrlImageViewHelper.setUrlDrawable(result, tile.imageUrl);
                }
                // Hides the progress bar without waiting for a callback, since one of the URLs was
                // found in the cache.
                pb.setVisibility(View.GONE);
                result.setVisibility(ImageView.VISIBLE);
                result.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    }
}
