/*
 * Builds a guide strip for one package offer. init picks the title, a detail line from the
 * subscription state or price, the thumbnail and a click action. The thumbnail comes from a
 * drawable named in the configured free package, resolved by getImageResource, or else from the
 * backend URL loaded by setThumbnailPack. When the backend has no image, setThumbnailPack falls
 * back to a yellow default. A click opens the package detail guide and, 500 ms later, the package
 * item guide, both built from the same offer pair.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.handlers.PackageDetailHandler;
import com.symerex.client.tv.backend.handlers.PackageItemHandler;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.images.UrlImageViewCallback;
import com.symerex.common.images.UrlImageViewHelper;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * A guide strip of packages and trials.
 */
public class GuideStripPack extends GuideStrip {
	public static String TAG = "GuideStripPack";

	public GuideStripPack(Context c, final BoOffer offer) {
		super(c, R.drawable.thumbnail_package, offer.id);
		init(c, offer);
	}

	/**
	 * Sets the stock package thumbnail first, so the strip shows something while the backend image
	 * for this id loads asynchronously.
	 */
	protected void setThumbnailPack(String GuideStrip_ID) {
		setThumbnailResource(R.drawable.thumbnail_package);


		String url = BackendUtils.getThumbnailPackImageUrl(GuideStrip_ID);
		Log.d(TAG + "Logo url", url);

		ImageView imageView = (ImageView) view.findViewById(R.id.logo);
		UrlImageViewHelper.setUrlDrawable(imageView, url, new UrlImageViewCallback() {

			@Override
			public void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache) {

				if (loadedDrawable != null) {
					// The fade-in runs only for freshly downloaded images and only when the server
					// configuration enables animations; cached images appear at once.
					if (!loadedFromCache && DataServerCommunication.getInstance().getConfiguration().enableAnimations) {
						Animation a = AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.fade_in);
						imageView.setAnimation(a);
					}
				} else { // there is no image in backend
					// When loading yields no drawable, the strip switches to the yellow default
					// instead of keeping the package placeholder.
					if (loadedDrawable == null)
						setThumbnailResource(R.drawable.thumbnail_default_yellow);
				}

			}
		});
	}

	public void init(Context c, final BoOffer offer) {
		
		// The configured free package is recognised by its name. Its configured title replaces the
		// offer name only when that title is non-empty.
		if (offer.name.equals(DataServerCommunication.getInstance().getConfiguration().freePackage.name) && !StrUtil.isNullOrEmpty(DataServerCommunication.getInstance().getConfiguration().freePackage.packageTitle)) {
			setTitle(DataServerCommunication.getInstance().getConfiguration().freePackage.packageTitle);
		} else {
			setTitle(offer.name);
		}

		if (offer.xPromotionPitch != null && !offer.xPromotionPitch.equals("")) {
			setPromotionPitch(offer.xPromotionPitch);
		}

		if (offer.xSubscribed) {
			// Subscribed offers show remaining time by type. Trials and paid subscriptions count
			// whole days, while free packages show none and get three title lines instead.
			if (offer.offer_type.equals("trial")) {
				// The cast binds before the divisions, so this divides whole seconds into whole
				// days: 200000 seconds gives 2 days, 100000 gives 1, and anything under 86400
				// gives 0.
				long days = (long) offer.subscription_remaining_duration / 60 / 60 / 24;
				if (days > 1) {
					setDetails(String.format(Statics.getText(c, R.raw.dictionary, "subscriptions_trial_last_x_day"), days));
				} else if (days == 1) {
					setDetails(Statics.getText(c, R.raw.dictionary, "trial_last1"));
				} else { // days == 0
					setDetails(Statics.getText(c, R.raw.dictionary, "trial_last_less"));
				}
			}
			else if (offer.offer_type.equals("free")) {
				// free packages show no remaining days
				setTitleMaxLines(3);
			} else {
				// A remaining duration of zero or less falls through to the plain subscribed
				// label.
				if (offer.subscription_remaining_duration > 0) {
					Date d = new Date();
					// This divides as a double, then truncates: 90000 seconds gives 1.04, which
					// becomes 1 day and takes the singular text.
					long days = (long) (offer.subscription_remaining_duration / 86400.0);
					if (days > 1) {
						setDetails(String.format(Statics.getText(c, R.raw.dictionary,"subscriptions_subscription_last_x_day"), days));
					} else if (days == 1)
						setDetails(Statics.getText(c, R.raw.dictionary, "subscription_last1"));
					else // days == 0
						setDetails(Statics.getText(c, R.raw.dictionary, "subscription_last_less"));
				} else {
					setDetails(Statics.getText(c, R.raw.dictionary, "subscriptions_subscribed"));
				}
			}
		} else if (offer.price > 0) { // price paid (subscription)
			setDetails(String.format(Statics.getText(c, R.raw.dictionary, "fmt_money_per_month"), offer.price));
		} else if ("trial".equals(offer.offer_type)) { // trial available to subscribe
			setDetails(Statics.getText(c, R.raw.dictionary, "detail_subscribe_trial"));
		}

		setIcon(Icon.info, null);
		
		// A named local drawable is used only for the free package. If the name does not resolve,
		// getImageResource returns thumbnail_default and the backend URL thumbnail is used
		// instead.
		if (offer.name.equals(DataServerCommunication.getInstance().getConfiguration().freePackage.name) && !StrUtil.isNullOrEmpty(DataServerCommunication.getInstance().getConfiguration().freePackage.thumbnailId)){
			int imageResourceId = getImageResource(DataServerCommunication.getInstance().getConfiguration().freePackage.thumbnailId, R.drawable.thumbnail_default);
			if (imageResourceId != R.drawable.thumbnail_default){
				setThumbnailResource(imageResourceId);
			}
			else{
				setThumbnailPack(offer.id);
			}
		}
		else{
			setThumbnailPack(offer.id);
		}
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// showDetail page preparations
				final Pair<String, Serializable> pair = new Pair<String, Serializable>("offer", offer);
				// Both guides receive the same offer pair, so the detail page and the item list
				// describe the same package.
				ServicePopulator sp = new ServicePopulator(MainActivity.getInstance(), PackageDetailHandler.class.getName(), true, pair);

				MainActivity.getInstance().showNextGuide(true, 1, 0, sp);

				// show the package items after a short delay
				Runnable r = new Runnable() {

					@Override
					public void run() {
						ServicePopulator sp = new ServicePopulator(MainActivity.getInstance(), PackageItemHandler.class.getName(), false, pair);

						MainActivity.getInstance().showNextGuide(false, 1, 0, sp);
					}
				};

				// new Handler() binds to the looper of the calling thread. Because the click runs
				// on the UI thread, the delayed item guide is also shown there.
				Handler uiThreadHandler = new Handler();
				uiThreadHandler.postDelayed(r, 500);
			}

		});

		setBgColor(R.drawable.guide_strip_over);
	}

	/**
	 * Provides image resource id for a given filename.
	 * 
	 * @param filename
	 * @param defaultResource --use this if getting the image resource id from the filename isn't possible.
	 * @return the image resource id.
	 */
	public static int getImageResource(String filename, int defaultResource) {
			try {
				// Looks up a static field of R.drawable by the given name through reflection and
				// reads its int value. A null or unknown name, or any reflection failure, is
				// logged as a warning and the default is returned.
				Field f = R.drawable.class.getField(filename);
				return f.getInt(R.drawable.class);
			} catch (Exception e) {
				Log.w(GuideStripPack.class.getName(), StrUtil.safeStr(e.getMessage()), e);
			}
			return defaultResource;
	}
}
