/*
 * A guide row that shows one show: logo or thumbnail, title, subtitle, detail line, live markers,
 * a status icon, progress bars and download status. getViewById caches child lookups for all the
 * setters. setSubscribed picks an icon pair through setIcon, and setPlaying shows one of them and
 * switches the background. Thumbnails load from an ordered URL list, falling back to the next URL
 * on failure. Clicks go only through doClick, which also logs a navigation event via the
 * MainActivity the row was built with.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.images.UrlImageCache;
import com.symerex.common.images.UrlImageViewCallback;
import com.symerex.common.images.UrlImageViewHelper;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.locals.bo.BoTopMenuElementExt;
import com.symerex.common.logging.bo.BoLogNavigation;
import com.symerex.common.utils.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideStrip extends GuideItem {
	public static String TAG = "GuideStrip";
	/**
	 * Set to true by every setPlaying call.
	 */
	protected boolean prevClick = false;
	protected String currentWhere = "";
	protected Context context;
	private View.OnClickListener clickListener = null;
	/**
	 * The icon currently shown, chosen by setPlaying from the playing or not-playing icon;
	 * isPlayable compares it with Icon.play.
	 */
	protected Icon iconState = null;
	private Icon iconStatePlaying = null;
	private Icon iconStateNotPlaying = null;
	/**
	 * Caches findViewById results per id, null included.
	 */
	private Map<Integer, View> mViews = new HashMap<Integer, View>();
	protected String showId;
	/**
	 * isMovie, isEpisode and fromShop are set only by the eight-argument setSubscribed, and later
	 * five-argument calls keep using them.
	 */
	private boolean isMovie;
	private boolean isEpisode;
	private boolean fromShop;
	ColorStateList textColorSpecial;

	public GuideStrip(Context context, int logo, String showId) {
		super(context, R.layout.view_guide_strip);
		((ImageView) getViewById(R.id.logo)).setImageResource(logo);
		this.context = context;
		this.showId = showId;
		this.isMovie = false;
	}

	/**
	 * The logo here is loaded from a URL rather than a drawable resource.
	 */
	protected GuideStrip(Context context, String logo, String title,
			String showId) {
		super(context, R.layout.view_guide_strip);

		this.context = context;
		UrlImageViewHelper.setUrlDrawable(
				(ImageView) getViewById(R.id.logo), logo);
		((TextView) getViewById(R.id.title)).setText(title);
		this.showId = showId;
		this.isMovie = false;
	}

	/**
	 * A missing id is cached as null, because containsKey is true once put, so each id is searched
	 * at most once.
	 */
	protected View getViewById(int id) {
		if (!mViews.containsKey(id)) {
			mViews.put(id, view.findViewById(id));
		}
		return mViews.get(id);
	}

	protected void setTitle(String title) {
		setTitle(title, false);
	}

	protected void setTitle(String title, boolean subscribed) {

		// Only non-empty titles are trimmed; null is passed to setText unchanged.
		if (title != null && title.length() > 0) {
			title = title.trim();
		}

		((TextView) getViewById(R.id.title)).setText(title);

	}

	protected void setTitleMaxLines(int maxLines) {
		((TextView) getViewById(R.id.title)).setSingleLine(false);
		((TextView) getViewById(R.id.title)).setMaxLines(maxLines);
	}

	protected void setSubTitle(String subTitle) {
		TextView tv;
		tv = (TextView) getViewById(R.id.subtitle);
		// A null subtitle hides the view (GONE) instead of showing it empty; setLiveOn below
		// follows the same rule.
		if (subTitle != null) {
			tv.setText(subTitle);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}

	}

	protected void setLiveOn(String subTitle) {
		TextView tv;
		tv = (TextView) getViewById(R.id.live);
		if (subTitle != null) {
			tv.setText(subTitle);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}

	}

	protected void setLiveLogoOn(boolean enabled) {
		ImageView iv;
		iv = (ImageView) getViewById(R.id.live_icon);

		if (enabled) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}
	}

	protected void setLogo(int logoId) {
		((ImageView) getViewById(R.id.logo)).setImageResource(logoId);
	}

	/**
	 * Shows the detail line: where goes to the channel view, or hides it when null or empty. With
	 * when "S1" and more "E2" the season view gets "  |  S1  |  " and more gets "E2". With only
	 * when, it gets "  |  S1" and the more view keeps its old text. With only more, it gets "  |
	 * " before "E2". With neither, both are cleared.
	 */
	protected void setDetails(String where, String when, String more) {
		getViewById(R.id.details).setVisibility(View.VISIBLE);

		if (StrUtil.isNullOrEmpty(where)) {
			((TextView) getViewById(R.id.channel)).setVisibility(View.GONE);
		} else {
			((TextView) getViewById(R.id.channel)).setVisibility(View.VISIBLE);
			((TextView) getViewById(R.id.channel)).setText(where);
		}

		if (!StrUtil.isNullOrEmpty(when)) {
			if (!StrUtil.isNullOrEmpty(more)) {
				((TextView) getViewById(R.id.season)).setText("  |  " + when
						+ "  |  ");
				((TextView) getViewById(R.id.more)).setText(more);
			} else {
				((TextView) getViewById(R.id.season)).setText("  |  " + when);
			}
		} else if (!StrUtil.isNullOrEmpty(more)) {
			((TextView) getViewById(R.id.season)).setText("  |  ");
			((TextView) getViewById(R.id.more)).setText(more);
		} else {
			((TextView) getViewById(R.id.season)).setText("");
			((TextView) getViewById(R.id.more)).setText("");
			currentWhere = where;
		}

	}

	protected void setSpecialColor() {
		// The channel text is white on a selected row and gray otherwise.
		if (isSelected()) {
			textColorSpecial = getResources().getColorStateList(R.color.white);

		} else {
			textColorSpecial = getResources().getColorStateList(R.color.gray);
		}

		((TextView) getViewById(R.id.channel)).setTextColor(textColorSpecial);
	}

	protected void setDetails(String where, String when) {
		setDetails(where, when, null);
	}

	protected void setDetails(String caption) {
		// A single caption is shown in the channel view, with no season or more text.
		setDetails(caption, null, null);
	}

	protected void setIcon(Icon icon, Icon iconPlaying) {
		setIcon(icon, iconPlaying, false);
	}

	/**
	 * Both icons are stored, then setPlaying applies the one matching inPlay.
	 */
	protected void setIcon(Icon icon, Icon iconPlaying, boolean inPlay) {

		iconStatePlaying = iconPlaying;

		iconStateNotPlaying = icon;
		setPlaying(inPlay);

	}

	protected void setIcon(Icon icon) {
		setIcon(icon, null);
	}

	/**
	 * Playing shows the playing icon's highlighted image in the play view and hides buy. Not
	 * playing puts a centred icon in the play view and any other icon in the buy view, hiding the
	 * other slot. A null icon hides both.
	 */
	public void setPlaying(boolean inPlay) {

		if (inPlay == true) {
			// playing NOW
			ImageView iconView = (ImageView) getViewById(R.id.play);
			iconState = iconStatePlaying;
			if (iconState != null) {
				iconView.setImageResource(iconState.highlighted);
				iconView.setVisibility(View.VISIBLE);

				getViewById(R.id.buy).setVisibility(View.GONE);
			} else {
				getViewById(R.id.play).setVisibility(View.GONE);
				getViewById(R.id.buy).setVisibility(View.GONE);
			}

		} else {
			iconState = iconStateNotPlaying;
			if (iconState != null) {
				ImageView iconView = null;

				if (iconState.centred) {
					iconView = (ImageView) getViewById(R.id.play);
					getViewById(R.id.buy).setVisibility(View.GONE);
				} else {
					iconView = (ImageView) getViewById(R.id.buy);
					getViewById(R.id.play).setVisibility(View.GONE);
				}

				iconView.setImageResource(iconState.resource);
				iconView.setVisibility(View.VISIBLE);
			} else {
				getViewById(R.id.play).setVisibility(View.GONE);
				getViewById(R.id.buy).setVisibility(View.GONE);
			}
		}

		prevClick = true;

		int strip = R.drawable.guide_strip_over;
		if (inPlay) {
			strip = R.drawable.guide_strip_selected;
		}

		// Example: setPlaying(true) gives guide_strip_selected, false gives guide_strip_over.
		// Padding is reset afterwards because setting a background can apply the drawable's own
		// padding.
		getViewById(R.id.guid_strip).setBackgroundResource(strip);
		getViewById(R.id.guid_strip).setPadding(0, 0, 0, 0);

	}

	public boolean isPlayable() {
		return (iconState == Icon.play);
	}

	@Override
	protected String formatStr(int id, Object... args) {
		Resources resources = getResources();
		String str = resources.getString(id);

		return String.format(str, args);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// The listener is stored but not set on the View, so only doClick invokes it.
		clickListener = listener;
	}

	public void doClick() {

		if (clickListener != null) {
			// The listener gets a null view. The event is then logged with the screen derived from
			// the navigation bar's selected menu element and this row's showId, which needs
			// context to be a MainActivity.
			clickListener.onClick(null);
			BoTopMenuElementExt currentMenuelement = ((MainActivity) context)
					.getNavigationBar().getSelectedMenuelement();
			BoLogNavigation.NAV_SCRN selectedScreen = BoLogNavigation
					.getSelectedScreen(currentMenuelement);
			BoLogNavigation.NavScrn navScrn = new BoLogNavigation.NavScrn(selectedScreen, "");
			BoLogNavigation.NavActn navActn = new BoLogNavigation.NavActn(BoLogNavigation.NAV_ACTN.clkGuide,
					showId);
			BoLogNavigation.LogNavigation(navScrn, navActn);
		}
	}

	/**
	 * Tries the URLs in order: each failed load retries with the rest of the list. Example: for
	 * [a, b, c], if a fails, [b, c] is tried, then [c], and if c also fails the default yellow
	 * thumbnail is set. A list holding just one null also gets the default; a null or empty list
	 * changes nothing.
	 */
	protected void setThumbnailUrl(final List<String> thumbnailUrls) {

		if (thumbnailUrls != null
				&& thumbnailUrls.size() == 1 && thumbnailUrls.get(0) == null) {
			((ImageView) getViewById(R.id.logo))
					.setImageResource(R.drawable.thumbnail_default_yellow);
		} else if (thumbnailUrls != null && thumbnailUrls.size() > 0) {
			if (UrlImageCache.getInstance().get(thumbnailUrls.get(0)) != null) {

			}

			UrlImageViewHelper.setUrlDrawable(
					(ImageView) getViewById(R.id.logo),
					thumbnailUrls.get(0),
					new UrlImageViewCallback() {
						@Override
						public void onLoaded(ImageView imageView,
								Drawable loadedDrawable, String url,
								boolean loadedFromCache) {
							if (loadedDrawable == null) {
								// fall back to the next candidate url
								if (thumbnailUrls.size() > 1) {
									List<String> newLst = thumbnailUrls
											.subList(1, thumbnailUrls.size());
									GuideStrip.this.setThumbnailUrl(newLst);
								} else {
									((ImageView) getViewById(R.id.logo))
											.setImageResource(R.drawable.thumbnail_default_yellow);
								}

							} else {
								Log.d(TAG, "log guidestrip thumb url: " + url);

								// The fade-in is applied only to images not served from the cache,
								// and only when the server configuration enables animations.
								if (!loadedFromCache) {
									if (DataServerCommunication.getInstance()
											.getConfiguration().enableAnimations) {
										Animation anim = AnimationUtils
												.loadAnimation(
														MainActivity
																.getInstance(),
														R.anim.fade_in);
										imageView.setAnimation(anim);
									}

								}
							}
						}
					});
		}

	}

	protected void setThumbnailResource(final int image) {

		((ImageView) getViewById(R.id.logo)).setImageResource(image);

	}

	/**
	 * Builds fallback URLs in order: the item thumbnail, then the series thumbnail when its id is
	 * given, then the network image. Each thumbnail uses the first format in its array, or "png"
	 * when the array is null or empty.
	 */
	protected void setThumbnail(String thumbnailId,
			String seriesThumbnailId, String network,
			String[] thumbnailFormats, String[] seriesThumbnailFormat,
			BackendUtils.IMAGE_SIZE imageSize) {
		String thumbnailFormat = "png";
		String seriesThumbnailFormatFinal = "png";

		if (thumbnailFormats != null && thumbnailFormats.length > 0) {
			thumbnailFormat = thumbnailFormats[0];
		}

		if (seriesThumbnailFormat != null && seriesThumbnailFormat.length > 0) {
			seriesThumbnailFormatFinal = seriesThumbnailFormat[0];
		}

		ArrayList<String> urls = new ArrayList<String>();
		urls.add(BackendUtils.getThumbnailImageUrl(thumbnailId,
				thumbnailFormat, imageSize));

		if (seriesThumbnailId != null) {
			urls.add(BackendUtils.getThumbnailImageUrl(seriesThumbnailId,
					seriesThumbnailFormatFinal, imageSize));
		}
		urls.add(BackendUtils.getVODNetworkImageUrl(BONetwork
				.getMediaId(network)));

		setThumbnailUrl(urls);
	}

	protected void setDownloadProgress(final long done, final long total) {

		((MainActivity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Download progress drives the downloaded bar (watchProgress false);
				// setVideoProgress below drives the watch bar.
				setProgress(done, total, false);
			}
		});
	}

	protected void setVideoProgress(final long done, final long total) {

		((MainActivity) context).runOnUiThread(new Runnable() {
			public void run() {
				setProgress(done, total, true);
			}
		});

	}

	/**
	 * Computes a whole percent and shows the matching bar, hiding the other. Example: done 250 of
	 * total 1000 gives 25; a total of 0 gives 0. Multiplying by 100.0 works in double, so large
	 * byte counts do not overflow a long.
	 */
	protected void setProgress(final long done, final long total,
			final boolean watchProgress) {
		int p = 0;
		if (total != 0) {
			p = (int) (done * 100.0 / total);

		}

		if (context != null) {
			final int fp = p;
			((MainActivity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getViewById(
							watchProgress ? R.id.progress_watch
									: R.id.progress_downloaded).setVisibility(
							View.VISIBLE);

					getViewById(
							!watchProgress ? R.id.progress_watch
									: R.id.progress_downloaded).setVisibility(
							View.GONE);
					((ProgressBar) getViewById(!watchProgress ? R.id.progress_downloaded
							: R.id.progress_watch)).setProgress(fp);
				}

			});
		}
	}

	protected void setDownloadStatus(final String statusText, final long done,
			final long total) {
		// With no context nothing is shown; otherwise the layout and text are set, then progress
		// is posted through setDownloadProgress.
		if (context != null) {
			((MainActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					getViewById(R.id.download_layout).setVisibility(View.VISIBLE);
					((TextView) getViewById(R.id.download_info))
							.setText(statusText);
					GuideStrip.this.setDownloadProgress(done, total);
				}
			});
		}
	}

	protected void setDownloadStatus(final String statusText) {
		if (context != null) {
			((MainActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					getViewById(R.id.download_layout).setVisibility(View.VISIBLE);
					((TextView) getViewById(R.id.download_info))
							.setText(statusText);
				}
			});
		}
	}

	protected void setBgColor(int progress) {
	}

	protected void setPromotionPitch(String pitch) {
		getViewById(R.id.promotion_pitch).setVisibility(View.VISIBLE);
		((TextView) getViewById(R.id.promotion_pitch)).setText(pitch);
	}

	
	
	/**
	 * Stores the movie, episode and shop flags for this and later calls, then applies the icon
	 * rules.
	 */
	public void setSubscribed(boolean logedIn, boolean subscribed,
			boolean trialPeriod, boolean live, boolean playing, boolean movie,
			boolean episode, boolean fromShop) {
		isMovie = movie;
		isEpisode = episode;
		this.fromShop = fromShop;
		setSubscribed(logedIn, subscribed, trialPeriod, live, playing);
	}

	/**
	 * Not logged in shows the waitAuth icon. Subscribed shows no idle icon, and info while playing
	 * unless it is a movie, which shows none. Unsubscribed from the shop shows subscriptionTrial
	 * or subscriptionPremium. Otherwise a movie gets no icon, live gets invisible, and others get
	 * trial or paid. The single-icon setIcon calls leave the row not playing.
	 */
	public void setSubscribed(boolean logedIn, boolean subscribed,
			boolean trialPeriod, boolean live, boolean playing) {

		if (!logedIn) {
			setIcon(Icon.waitAuth, null);
		} else {
			if (subscribed) {
				if (!isMovie) {
					if (isEpisode) {
						setIcon(null, Icon.info, playing);
					} else {
						setIcon(null, Icon.info, playing);
					}
				} else {
					setIcon(null, null, playing);
				}

			} else {

				if (fromShop) {
					if (trialPeriod) {
						setIcon(Icon.subscriptionTrial);
					} else {
						setIcon(Icon.subscriptionPremium);
					}
				} else {
					if (isMovie) {
						setIcon(null);
					} else if (live) {
						setIcon(Icon.invisible, null);
					} else {
						if (trialPeriod) {
							setIcon(Icon.trial, null);
						} else {
							setIcon(Icon.paid, null);
						}
					}
				}

			}
		}
	}

	/**
	 * Hides the detail, live, progress, play and favourite views and empties the detail texts,
	 * then requests a new layout.
	 */
	protected void clearData() {
		getViewById(R.id.details).setVisibility(View.GONE);
		getViewById(R.id.live_icon).setVisibility(View.GONE);
		getViewById(R.id.live).setVisibility(View.GONE);
		getViewById(R.id.progress_watch).setVisibility(View.GONE);
		getViewById(R.id.play).setVisibility(View.GONE);

		((TextView) getViewById(R.id.channel)).setText("");
		((TextView) getViewById(R.id.season)).setText("");
		((TextView) getViewById(R.id.more)).setText("");

		getViewById(R.id.view_guide_strip_fav_button).setVisibility(View.GONE);

		this.requestLayout();
	}

	/**
	 * Each icon has a normal image, a highlighted image shown while playing, and centred, which
	 * puts it in the play view when true or the buy view when false. Only paid, trial and the two
	 * subscription icons are not centred.
	 */
	public enum Icon {
		play(R.drawable.icon_table_cell),// play to watch
		paid(R.drawable.buy, false),// purchase options to watch
		trial(R.drawable.trial, false),
		subscriptionPremium(R.drawable.buy, false),
		subscriptionTrial(R.drawable.trial, false), info(
				R.drawable.icon_info_over), // more info
		watch(R.drawable.icon_watch),
		watchAdded(R.drawable.icon_clock_active),
		cancel(R.drawable.button_close),// cancels
		pause(R.drawable.button_pause),
		download(R.drawable.button_resume_download),
		waitAuth(R.drawable.icon_loading_sand),
		folder(R.drawable.icon_folder),
		invisible(R.drawable.button_invisible);

		/**
		 * @param resId
		 *            normal state image
		 * @param resIdFocus
		 *            highlighted state image
		 */
		private Icon(int resId, int resIdFocus) {
			this(resId, resIdFocus, true);
		}

		/**
		 * All other constructors delegate here; the one-argument form uses the same image for both
		 * states and is centred.
		 */
		private Icon(int resId, int resIdFocus, boolean centred) {
			this.resource = resId;
			this.highlighted = resIdFocus;
			this.centred = centred;
		}

		/**
		 * @param resId
		 *            just normal state image (same as highlighted)
		 */

		private Icon(int resId) {
			this(resId, resId, true);
		}

		private Icon(int resId, boolean centred) {
			this(resId, resId, centred);
		}

		public final int resource;
		public final int highlighted;
		public final boolean centred;
	}
}
