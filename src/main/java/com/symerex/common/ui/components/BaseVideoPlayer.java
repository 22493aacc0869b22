/*
 * Abstract Android video view that connects a media engine, a media policy service and a playlist
 * helper to play shows. play() checks HDMI, roaming, airplane mode and location, and arms a
 * restart/timeout check. It then takes one of three paths: live channels are requested from the
 * media policy, sometimes under a background blackout loop; completed downloads play from local
 * files after license and subscription checks; streamed VoD starts a Mobiplaylist whose geturl and
 * NotifyMediaURL callbacks feed stream URLs back into playURL. The class never assigns activity,
 * loadingBar, mMediaEngine or mMediaPolicy, so a subclass sets them and supplies all UI through
 * the abstract hooks. Paired logging flags make each media-start record come before its access
 * record.
 */
package com.symerex.common.ui.components;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.MobiSubtitleOpt;
import com.symerex.client.mediaEngine.MobiVideoView;
import com.symerex.client.mediaEngine.Mobiplaylist;
import com.symerex.common.backend.DataServerBase;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoChapter;
import com.symerex.common.bo.BoMCDQuality;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.bo.BoVideoURL;
import com.symerex.common.download.IDownloadManager;
import com.symerex.common.download.LicenseManager;
import com.symerex.common.download.PersistencyManager;
import com.symerex.common.download.VodDownloadRequest;
import com.symerex.common.logging.LogBoolean;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.logging.bo.BoLog;
import com.symerex.common.logging.bo.BoLogAccessRestrictions;
import com.symerex.common.logging.bo.BoLogClosedCaptioning;
import com.symerex.common.logging.bo.BoLogMedia;
import com.symerex.common.logging.bo.BoShowValues;
import com.symerex.common.resources.DatabaseHandler;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.AndroidAudioHandler;
import com.symerex.common.utils.CaptioningManagerExt;
import com.symerex.common.utils.HDMIListener;
import com.symerex.common.utils.Helper;
import com.symerex.common.utils.IProfileHandler;
import com.symerex.common.utils.LocationManagerExt;
import com.symerex.common.utils.MediaPolicy;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the policy callbacks and both playlist interfaces itself, so one instance receives
 * stream URLs whether it asked the policy directly or through a playlist; mPlaylstNotify decides
 * which of the two gets each URL.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class BaseVideoPlayer extends FrameLayout implements MediaPolicy.MediaPolicyNotfications, Mobiplaylist.MediaURLbuilder, Mobiplaylist.MobiPlaylistNotifier {

	public static final String TAG = "BaseVideoPlayer";

	/**
	 * Invoked by the delayed check armed in play once no more automatic restarts are allowed and
	 * no video error has been reported.
	 */
	public interface IVideoTimeoutHandler {
		public void handleTimeout();
	}

	protected static final long DELAY_TO_HIDE_OVERLAY = 2000;
	public static final long SHOW_DEFAULT_EXPIRATION_TIME = 15 * 60;
	/**
	 * Ordered from highest to lowest quality; playMCD starts at the configured entry and falls
	 * back toward the end of this array.
	 */
	public static final String[] MCD_QUALITY_TYPES = new String[] { "href4g", "hihref", "href" };
	protected static final int ONE_HOUR = 60 * 60;
	protected static final long MILLIS_PER_SECONDS = 1000;
	protected final static java.text.DateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Passed as the digit count when latitude and longitude are read for the blackout request.
	 */
	public static int BLACKOUT_NR_OF_DIGITS = 1;

	/**
	 * These keys are matched as substrings of SKU ids in findSKUID, so a SKU qualifies for a
	 * service if its id merely contains the key.
	 */
	public static final String LIVESERVICE = "LIVESERVICE";
	public static final String VODSERVICE = "VODSERVICE";
	public static final String EXTERNALSERVICE = "EXTERNALLINK";
	public static final String M2G = "M2G";
	
	/**
	 * Sent as the SKU for preview items, which skip the subscription SKU lookup.
	 */
	public static final String SKU_UNDEFINED = "SKU_UNDEFINED";
	
	/**
	 * Cc logging
	 */
	private static boolean ccLogOn = true;

	/**
	 * MediaEngine
	 */
	protected int mHDIcon;
	protected MobiMediaEngine.Options mOpts;
	protected View view;
	protected Activity activity;
	protected BoShowBase show;
	/**
	 * One slot per chapter, filled asynchronously by M2G policy callbacks in addDownloadURL2List;
	 * play resets it to null.
	 */
	protected BoVideoURL[] downloadUrl;
	protected MobiVideoView mVideoView;
	protected MobiMediaEngine mMediaEngine;
	protected int duration;
	protected MediaPolicy mMediaPolicy;
	protected String mUrl;
	/**
	 * Last full stream URL including session query parameters; LogMediaAccess logs it for online
	 * playback, while startPlaylist clears it.
	 */
	protected String url;
	protected boolean videoIsPlaying;
	protected boolean videoErrorReported;
	protected boolean isSeekerTouched;
	/**
	 * SKU for the current VoD or clip-linear item; geturl sends it with every playlist URL
	 * request, so it has to be set before the playlist asks for URLs.
	 */
	protected String VOD_skuid;
	protected String M2G_skuid;
	protected boolean showIsMovie = false;
	/**
	 * May stay null, in which case a timeout that exhausts the retries is only reset and not
	 * reported.
	 */
	public IVideoTimeoutHandler timeoutHandler;
	protected SeekBar seeker = null;
	protected int seekPosition = -1;
	protected boolean playStarted = false;
	protected boolean isLiveShow = false;
	protected String heartedID = null;
	protected boolean movieIsFavorite = false;
	protected boolean overlayMhd = false;
	protected Thread hideOverlay = null;
	protected Thread autoPostUndo = null;
	protected Thread locationCheck = null;
	/**
	 * Background loop that re-checks blackout status for location-checked channels; play
	 * interrupts it, which ends the loop if it is sleeping.
	 */
	protected Thread blackoutChecker;
	protected int nrOfWifiDowns = 0;
	protected boolean resumed;
	/**
	 * Zero-based chapter index; setChapter is always given currentChapter + 1 for display.
	 */
	protected int currentChapter = 0;
	/**
	 * Resume offset returned by setChapterAndGetOffsetForResume for local playback; every play
	 * resets it to 0 first.
	 */
	protected int videoOffset = 0;

	/**
	 * Playlist items
	 */
	private Mobiplaylist.MobiPlaylistCallback mPlaylstNotify;
	/**
	 * Completed download being played from local files; while it is set and has chapters,
	 * startPlaylist plays the current chapter file instead of asking a playlist.
	 */
	protected VodDownloadRequest playingRequest;
	protected List<BoVideoURL> urls;

	/**
	 * For managing timeouts (a.k.a. time ups) of the player
	 */
	public Handler handler = new Handler();
	protected boolean isLandscape;

	/**
	 * Number of automatic restarts made by the timeout check; reset when the retries run out or
	 * through resetRetryCount.
	 */
	protected int numTimeoutRetry;

	/**
	 * Logging
	 */
	protected final int differenceInSec = 5; // seconds
	protected final String m2gSkuId = "_m2g";

	// Time marks needed for logging
	protected long timeToStartMedia;
	/**
	 * Start mark from TimeStamp(); LogMediaAccess subtracts it to get watched seconds.
	 * timeToStartMedia holds an absolute millisecond time until LogMediaStarted turns it into
	 * elapsed seconds.
	 */
	protected int watchTime;
	protected String startPlayNetwork;
	protected String endPlayNetwork;
	/**
	 * Parsed from the media policy bitrate; 0 means unknown and makes LogMediaAccess send no
	 * bitrate.
	 */
	protected int averageBitrate;
	protected boolean isAddPlaying;
	/**
	 * End reason sent with the access log; play and stop set it to USER.
	 */
	protected String howMediaEnded;
	/**
	 * logMediaStarted and logMediaAccess alternate: play arms the first, LogMediaStarted hands
	 * over to the second, and LogMediaAccess re-arms the first, so each access record needs a
	 * preceding start.
	 */
	protected boolean logMediaStarted = false;
	protected boolean logMediaAccess = false;
	private int millisPlayed = 0;
	private int chapterToLog = 0;

	// Item info
	protected String itemType;
	protected String itemID;


	// Play info
	private int playAttempt;
	protected boolean isFirstStart = true;
	/**
	 * True while playing a completed download; selects LOCAL as the DRM mode and the chapter's
	 * request URL in the access log.
	 */
	protected boolean isLocal;
	

	// HDMI mirror
	protected HDMIListener mHdmiListener;
	/**
	 * While true, play and playURL return at once and resume leaves the engine alone.
	 */
	protected boolean isHdmiConnected;


	protected IProfileHandler profileHandler;
	// Download manager
	protected IDownloadManager dManager;
	
	
	protected AndroidAudioHandler audioHandler;


	/**
	 * Converts the monotonic nanosecond clock to whole seconds; its origin is arbitrary, so only
	 * the difference between two calls means anything, as in LogMediaAccess.
	 */
	public static int TimeStamp(){
		double millis = System.nanoTime()/1000000000.0;
		return (int) millis;
	}

	/**
	 * The two view-inflation constructors leave profileHandler, dManager and audioHandler null,
	 * and play uses all three, so only the three-argument constructor prepares a player for play.
	 */
	public BaseVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Base sets
	 */
	public BaseVideoPlayer(Context context, IProfileHandler profileHandler, IDownloadManager dManager) {
		// The captioning listener is built only above API level 18 and kept in a static field, so
		// each instance made here replaces the listener that addCcChangeListener and
		// rmvCcChangeListener pass; any caption setting change re-arms caption option logging.
		super(context);
		this.profileHandler = profileHandler;
		this.dManager = dManager;
		
		audioHandler = new AndroidAudioHandler(context);


		if (Build.VERSION.SDK_INT > 18) {
			ccListener = new CaptioningManager.CaptioningChangeListener() {
				@Override
				public void onEnabledChanged(boolean enabled) {
					setCcLogSwitch(true);
				}

				@Override
				public void onFontScaleChanged(float fontScale) {
					setCcLogSwitch(true);
				}

				@Override
				public void onLocaleChanged(Locale locale) {
					setCcLogSwitch(true);
				}

				@Override
				public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle) {
					setCcLogSwitch(true);
				}
			};
		}

	}

	/**
	 * Playhead progress bar
	 */
	protected ProgressBar loadingBar = null;

	// Closed captioning log switch
	public static boolean getCcLogSwitch() {
		return ccLogOn;
	}

	/**
	 * Shared by every instance: setClosedCaptioning logs caption options only while this is true
	 * and then clears it.
	 */
	public static void setCcLogSwitch(boolean ccLogOn) {
		BaseVideoPlayer.ccLogOn = ccLogOn;
	}

	private static CaptioningManager.CaptioningChangeListener ccListener;

	/**
	 * Registers the shared static listener; removal through rmvCcChangeListener uses the same
	 * field, so both should be called while the same listener is stored.
	 */
	public static void addCcChangeListener(Context ctx) {
		CaptioningManager captioningManager = (CaptioningManager) ctx.getSystemService(Context.CAPTIONING_SERVICE);
		captioningManager.addCaptioningChangeListener(ccListener);
	}

	public static void rmvCcChangeListener(Context ctx) {
		CaptioningManager captioningManager = (CaptioningManager) ctx.getSystemService(Context.CAPTIONING_SERVICE);
		captioningManager.removeCaptioningChangeListener(ccListener);
	}


	public HDMIListener getHDMIListener() {
		return mHdmiListener;
	}

	/**
	 * True when nothing is loaded, the item is a preview, the user is not authenticated, or
	 * playback has not started.
	 */
	protected boolean isPreviewPlaying() {
		return show == null || "preview".equals(show.type) || !profileHandler.isUserAuthentificated() || !isVideoIsPlaying();
	}

	/**
	 * Integer millisecond division drops the fraction before formatting; e.g. 3725000 ms gives
	 * 3725 s, which reaches ONE_HOUR and prints 01:02:05, while 125000 ms prints 02:05.
	 */
	protected String format_time(int time_msecs) {
		double time_secs = Math.floor(time_msecs / MILLIS_PER_SECONDS);
		if (time_secs >= ONE_HOUR) {
			String s = String.format("%02.0f:%02.0f:%02.0f", Math.floor(time_secs / ONE_HOUR), Math.floor(time_secs / 60) % 60, Math.floor(time_secs % 60));
			android.util.Log.d("BaseVideoPlayer", s );
			return s;
		}
		return String.format("%02.0f:%02.0f", Math.floor(time_secs / 60), Math.floor(time_secs % 60));
	}

	/**
	 * To check if download of the show is allowed
	 *
	 * @return true if download is allowed, false otherwise
	 */
	protected boolean downloadable() {
		// Only a VoD with SKU ids is checked; other items fall through to true at the end.
		if (show instanceof BoVODShow && ((BoVODShow) show).sku_ids != null) {
			BoVODShow show = (BoVODShow) this.show;
			// the show is downloadable if it is not yet downloaded
			PersistencyManager persistencyManager = PersistencyManager.getInstance(activity);
			// Any stored request for this show, finished or not, means it is already downloaded or
			// queued.
			if (null != persistencyManager.getVodRequestByShowID(show.id)) {
				return false;
			}

			// A chapterized show is downloadable only if every child passes; a single failing
			// chapter blocks the whole show.
			if (show.chapterized != null && show.chapterized && show.childrenObjects != null) {
				for (BoVODShow child : show.childrenObjects) {
					if (!isChapterDownloadable(child)) {
						return false;
					}
				}
			} else {
				return isChapterDownloadable(show);
			}
		}
		return true;
	}

	/**
	 * To check if a single chapter download is allowed
	 * show is not downloadable if:
	 * - is explicitly marked as not M2G
	 * - has the M2G restriction
	 */
	boolean isChapterDownloadable(BoVODShow show) {
		// A null media2go flag counts as enabled and a null restriction list as no restrictions.
		return (show.sprint_media2go_enabled == null || show.sprint_media2go_enabled)
				&& (show.media_restrictions == null || !containsM2G(show.media_restrictions));
	}

	/**
	 * Check if a list of restrictions contains the M2G restriction
	 */
	boolean containsM2G(String[] array) {
		for (String item : array) {
			// Matching ignores case, so m2g in the list also blocks.
			if (M2G.equalsIgnoreCase(item)) {
				return true;
			}
		}
		return false;
	}

	protected boolean mhdCompatible() {
		return DataServerCommunication.getInstance().mhdCompatible();
	}

	/**
	 * Starts VideoPlayer
	 */
	public void play(BoShowBase show) {
		if(isHdmiConnected) {
			return; // if hdmi connected, dont do anything
		}

		android.util.Log.d("BaseVideoPlayer", "play invoked: " + show.name);

		// Roaming blocks all playback, local files included; airplane mode lets only a VoD with a
		// completed download through.
		if (PhoneUtils.isNetworkRoaming(activity)) {
			Messages.getInstance().showAlert(activity, "roaming_txt");
			return;
		} else {
			// Check for airoplane mode and switch appropriately to allow play of local content
			if (PhoneUtils.isAirplaneModeOn(activity)) {
				PersistencyManager dpm = PersistencyManager.getInstance(activity);
				if (show != null && show instanceof BoVODShow
						&& dpm.getVodRequestByShowID(show.id) != null && dpm.getVodRequestByShowID(show.id).isCompleted ) {
					// do nothing, therefore we can play local content
				} else {
					Messages.getInstance().showAlert(activity, "err_no_net_offline");
					return;
				}
			}
		}

		// Playback flags are reset before the timeout is armed so the check sees a fresh state for
		// this attempt.
		loadingBar.setVisibility(View.VISIBLE);
		playStarted = false;
		setVideoIsPlaying(false);
		setVideoErrorReported(false);
		
		audioHandler.requestAudioFromSystem();

		// Drops any timeout left by an earlier play so only one check is pending; it fires after
		// 20 s for the att carrier and 45 s otherwise.
		handler.removeCallbacksAndMessages(null);
		final Runnable timeoutCheck = new Runnable() {
			public void run() {
				// For att, the check restarts through stopWithoutUI, which keeps show, up to
				// numOfMediaRestarts times; with 2 allowed, the third firing gives up. After
				// stop() show is null, so no restart happens.
				if (DataServerBase.CARRIER.equals("att")
						&& numTimeoutRetry < DataServerCommunication.getInstance().getConfiguration().numOfMediaRestarts
						&& getPlayingShow() != null) {
					Log.v(TAG, "Appside Restarting Video");
					numTimeoutRetry++;
					stopWithoutUI();
					play(getPlayingShow());
				} else {
					resetRetryCount();
					if (!isVideoErrorReported() && timeoutHandler != null) {
						timeoutHandler.handleTimeout();
					}
				}
			}
		};
		handler.postDelayed(timeoutCheck, DataServerBase.CARRIER.equals("att") ? 20000 : 45000);

		try {
			// playAttempt is sent as the i parameter of each stream URL and as the attempt number
			// in the access log.
			playAttempt++;
			howMediaEnded = "USER";
			VOD_skuid = null;
			M2G_skuid = null;
			downloadUrl = null;
			itemID = show.id;
			// Clip-linear items are logged as channels.
			if ("cliplinear".equals(show.type)) {
				itemType = "channel";
			} else {
				itemType = show.type;
			}
			isLocal = false;
			isLiveShow = !(show instanceof BoVODShow);
			// Clears the playing mark on the previous item before it is replaced.
			if (this.show != null) {
				this.show.xIsPlaying = false;
			}
			this.show = show;
			mUrl = null;
			setVideoIsPlaying(false);
			mPlaylstNotify = null;
			nrOfWifiDowns = 0;
			// A blackout loop from an earlier channel must not keep requesting URLs for the new
			// item.
			if (blackoutChecker != null) {
				blackoutChecker.interrupt();
				blackoutChecker = null;
			}

			if (show != null) {
				DatabaseHandler dbh = new DatabaseHandler(activity);
				dbh.addRecentlyViewed(show);
				dbh.close();
			}
			videoOffset = 0;
			playingRequest = null;
			updateProgressBar();
			
			// Downloads are paused off the UI thread during playback; pause() starts them again.
			new Thread(new Runnable(){
				
				public void run(){
					dManager.pauseDownloads();
				}
				
			}).start();

			// Movies are hearted by their own id under vod; episodes by series_id under series,
			// falling back to their own id.
			if (show instanceof BoVODShow) {
				if (seeker != null) {
					seeker.setProgress(0);
				}
				setCurrPlayingTimeText(0);
				showIsMovie = ((BoVODShow) show).isMovie();

				if (showIsMovie) {
					initHeartStatusGenre("vod", itemID);
				} else {
					if (((BoVODShow) show).series_id != null) {
						initHeartStatusGenre("series", ((BoVODShow) show).series_id);
					} else {
						initHeartStatusGenre("series", this.itemID);
					}
				}
			} else {
				showIsMovie = false;
				initHeartStatus();
			}
			// Live content (channels and programs) or VoD shows
			if (mMediaEngine != null) {
				// Arms LogMediaStarted for this attempt.
				logMediaStarted = true;
				updateNowPlayingStatus(true);
				setDownloadable(false);

				// Check if subscribed to the mHD package
				boolean useHDProfile = DataServerCommunication.getInstance().isSubscribed2mHDPackage(activity, profileHandler);

				// Any item that is not a BoVODShow counts as live, so programs and channels both
				// end up here.
				if (isLiveShow) { // Playing a channel or program
					if (!PhoneUtils.hasInternetConnection(activity)) {
						stop();
						Messages.getInstance().showAlert(activity, "err_no_net_offline");
						showTiles();
						return;
					} else {
						BoChannel c;
						// Get the channel of the program, or the channel itself
						if (show instanceof BoProgram) {
							BoProgram p = (BoProgram) this.show;
							c = p.xChannel;
						} else {
							c = (BoChannel) show;
						}

						// If location check required
						if ("channel".equals(c.type) && c.is_location_chk_reqd && c.event_media_id != null) {
							final BoChannel channel = c;
							Runnable r = new Runnable() {
								// Starts with a placeholder so the first server answer counts as a
								// change and is acted on.
								Pair<String, Integer> previousResp = new Pair<String, Integer>("not_started",
										400);

								@Override
								public void run() {
									while (true) {
										// checkLocation also closes the player when outside the
										// US; the loop then only sleeps and tries again.
										if (checkLocation()) {
											Location loc = LocationManagerExt.getInstance(activity).getLastKnownLocation();
											// The last known fix must be at most 1,200,000 ms (20
											// minutes) old to be sent for the blackout check.
											if (loc != null
													&& (System.currentTimeMillis() - loc.getTime()) <= 1200000L) {
												Pair<String, Integer> resp = DataServerCommunication.getInstance()
														.checkBlackout(
																activity,
																StrUtil.coalesce(channel.vendor_station_id, channel.name),
																"" + PhoneUtils.safeGetLatitude(loc, BLACKOUT_NR_OF_DIGITS),
																"" + PhoneUtils.safeGetLongitude(loc, BLACKOUT_NR_OF_DIGITS),
																"" + loc.getAccuracy(),
																"" + System.currentTimeMillis(),
																"" + PhoneUtils.checkIfConnected(activity, 1));

												// An unchanged answer needs no new request, so the
												// loop waits 20 minutes; an interrupt during the
												// sleep ends the thread.
												if (resp.first.equals(previousResp.first)) {
													try {
														android.util.Log.d("BaseVideoPlayer", "BLACKOUT SLEEP" );

														Thread.sleep(20 * 60 * 1000);
													} catch (Exception ex) {
														return;
													}
													continue;
												}
												previousResp = resp;
												android.util.Log.d("BaseVideoPlayer", "BLACKOUT CHANGE" );


												// Allow plays the event media id and logs ALLOW; the
												// loop keeps running to catch a later change.
												if (resp.first.contains("allow")) {
													String mediaID = channel.event_media_id;
													mMediaPolicy.getMediaURL(mediaID,
															findSKUID(channel.sku_ids, LIVESERVICE), 1, channel.media_aspect_ratio, useHDProfile, gettLoggingInfo());
													BoLogAccessRestrictions
															.LogAccessRestrictions(
																	BoLogAccessRestrictions.rtyp_value.BLACKOUT,
																	"ALLOW",
																	resp.second.toString(),
																	null,
																	new LogBoolean(
																			false));
												} else {
													// Only an explicit deny shows the alert; any other
													// non-allow answer falls back silently.
													if (resp.first.contains("deny")) {
														activity.runOnUiThread(new Runnable() {
															public void run() {
																Messages.getInstance().showAlert(
																		activity,
																		"restricted_content_alert",
																		false,
																		new DialogInterface.OnClickListener() {

																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				dialog.dismiss();
																			}
																		}, null);
															}
														});
													}
													// After a deny, the regular media id is requested
													// and the loop ends, so blackout is not checked
													// again for this play.
													blackoutChecker = null;
													Pair<String, String> message = Messages.getInstance()
															.getMessageByKey(activity, "restricted_content_alert",null);
													BoLogAccessRestrictions
															.LogAccessRestrictions(
																	BoLogAccessRestrictions.rtyp_value.BLACKOUT,
																	"DENY",
																	resp.second.toString(),
																	message != null ? message.second : null,
																	new LogBoolean(
																			false));
													mMediaPolicy.getMediaURL(channel.media_id,
															findSKUID(channel.sku_ids, LIVESERVICE), 1, channel.media_aspect_ratio, useHDProfile, gettLoggingInfo());
													return;
												}
											} else {
												// With no fix or a stale one, the regular media id
												// is played and the restricted alert shown, then the
												// loop sleeps and retries.
												android.util.Log
														.d("BaseVideoPlayer",
																"Location check failed: "
																		+ (loc == null ? "Location cannot be retrieved"
																				: "Location valability expired"));
												mMediaPolicy.getMediaURL(channel.media_id,
														findSKUID(channel.sku_ids, LIVESERVICE), 1, channel.media_aspect_ratio, useHDProfile, gettLoggingInfo());
												Messages.getInstance().showAlert(activity,
														"restricted_content_alert");
											}
										}

										// Each pass waits 20 minutes; an interrupt from a new play
										// ends the loop here.
										try {
											Thread.sleep(20 * 60 * 1000);
										} catch (Exception ex) {
											return;
										}
									}
								}
							};
							blackoutChecker = new Thread(r);
							blackoutChecker.start();
						} else { // If no location check, play the
							// content.
							if (!checkLocation())
								return;
							else {
								// A channel is requested directly; clip-linear goes through
								// checkCliplinear, which decides between a direct file and a
								// playlist.
								if ("channel".equals(c.type)) {
									mMediaPolicy.getMediaURL(c.media_id, findSKUID(c.sku_ids, LIVESERVICE), 1,
											c.media_aspect_ratio, useHDProfile, gettLoggingInfo());
								}  else if ("cliplinear".equals(c.type)) {
									checkCliplinear();
								}

							}
						}
					}
				} else if (show != null && show instanceof BoVODShow) {
					// try local check
					BoVODShow vodShow = (BoVODShow) show;
					// A completed download plays from files; anything else streams through the
					// media policy.
					PersistencyManager pm = PersistencyManager.getInstance(activity);
					final VodDownloadRequest request = pm.getVodRequestByShowID(vodShow.id);
					if (request != null && request.isCompleted) {
						LicenseManager licenseManager = LicenseManager.getInstance(activity, this);
						// Offline: only the license is checked, since subscription and
						// availability need the server.
						if (PhoneUtils.isAirplaneModeOn(activity) && !PhoneUtils.hasInternetConnection(activity)) {
							if (!licenseManager.isLicenseValid(vodShow)) {
								// can play only if license is still valid
								// or WiFi is on
								if (!PhoneUtils.isWifiConnected(activity)) {
									Messages.getInstance().showAlert(activity, "license_expired_and_offline");
									return;
								} else {
									// refresh license
									request.savedUntil = LicenseManager.getInstance(activity, this).getLicensesEndDate(request.show);
									// A refreshed license may take a moment to apply, so validity
									// is checked once more after one second before giving up.
									if (!licenseManager.isLicenseValid(vodShow)) {
										Thread.sleep(1000);
										if (!licenseManager.isLicenseValid(vodShow)) {
											return;
										}
									}

									PersistencyManager.getInstance(activity).updateDownload(request);
									refreshGuideLicenseStatus(request.show.id);
								}
							}
							if (request.chapters != null && request.chapters.size() > 0) {
								urls = new ArrayList<BoVideoURL>();
								for (BoChapter chapter : request.chapters) {
									BoVideoURL vUrl = new BoVideoURL();
									vUrl.URL = "file://" + chapter.request.destination();
									vUrl.End = chapter.show.duration * 1000L;
									vUrl.Type = "VoD";
									vUrl.Duration = chapter.show.duration * 1000L;
									android.util.Log.e("url", vUrl.URL);
									urls.add(vUrl);
								}
								playingRequest = request;
								resumed = false;
								// The subclass picks currentChapter here, so startPlaylist plays
								// the right chapter file.
								videoOffset = setChapterAndGetOffsetForResume();
								isLocal = true;
								startPlaylist(MobiMediaEngine.PlaylistType.VOD);
							}
						} else {
							// check subscribed
							if (!DataServerCommunication.getInstance().isUserSubscribed(activity, profileHandler, request.show)) {
								// The show name fills the VID placeholder of the alert text.
								final HashMap<String, String> params = new HashMap<String, String>();
								params.put("VID", request.show.name);

								Messages.getInstance().showAlert(activity, "sub_expired_so_delete", false,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Confirming deletes the local download; the other
												// button does nothing, and in both cases nothing
												// plays.
												dManager.removeDownload(request);
											}
										}, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {

											}
										}, params);
								return;
							}

							// check AVAILABILITY
							if (PhoneUtils.hasInternetConnection(activity)) {
								// Online, the title must still be offered by the server.
								BoVODShow[] shows = null;
								shows = DataServerCommunication.getInstance().getVODShows(activity, profileHandler,
										new String[] { show.id });
								// A null or empty answer means the title is no longer offered, so
								// the download is removed without playing.
								if (shows == null || ( shows != null && shows.length <= 0)) {
									dManager.removeDownload(request);
									return;
								}
							}
							// proceed
							if (!licenseManager.isLicenseValid(vodShow)) {
								// can play only if license is still valid
								// or WiFi is on
								if (!PhoneUtils.isWifiConnected(activity)) {
									Messages.getInstance().showAlert(activity, "license_expired_and_offline");
									return;
								} else {
									// refresh license
									request.savedUntil = LicenseManager.getInstance(activity, this).getLicensesEndDate(request.show);
									if (!licenseManager.isLicenseValid(vodShow)) {
										Thread.sleep(1000);
										if (!licenseManager.isLicenseValid(vodShow)) {
											return;
										}
									}

									PersistencyManager.getInstance(activity).updateDownload(request);
									refreshGuideLicenseStatus(request.show.id);
								}
							}
							if (request.chapters != null && request.chapters.size() > 0) {
								urls = new ArrayList<BoVideoURL>();
								for (BoChapter chapter : request.chapters) {
									BoVideoURL vUrl = new BoVideoURL();
									vUrl.URL = "file://" + chapter.request.destination();
									vUrl.End = chapter.show.duration * 1000L;
									vUrl.Type = "VoD";
									vUrl.Duration = chapter.show.duration * 1000L;
									android.util.Log.e("url", vUrl.URL);
									urls.add(vUrl);
								}
								playingRequest = request;
								resumed = false;
								videoOffset = setChapterAndGetOffsetForResume();
								isLocal = true;
								startPlaylist(MobiMediaEngine.PlaylistType.VOD);
							}
						}

					} else { // play with mediapolicy
						// Streaming needs a network; without one the player stops and returns to
						// the tiles.
						if (!PhoneUtils.hasInternetConnection(activity)) {
							stop();
							Messages.getInstance().showAlert(activity, "err_no_net_offline");
							showTiles();
							return;
						}
						// Check Location and play
						if (!checkLocation())
							return;
						else {
							// If preview, skuid is undefined.
							if (vodShow.type.equals("preview")) {
								// Previews carry no subscription SKU, so they use the undefined
								// placeholder.
								VOD_skuid = BaseVideoPlayer.SKU_UNDEFINED;
							} else {
								VOD_skuid = findSKUID(vodShow.sku_ids, VODSERVICE);
							}
							// If VoD show
							if (VOD_skuid != null) {
								List<String> childrenIDs = new ArrayList<String>();
								// if chapterized and not fetched chapters.
								if (vodShow.children != null && vodShow.children.inventory_ids_list != null) {

									// Chapter objects are fetched again when missing or when their
									// count differs from the inventory list; e.g. 3 ids but 2
									// loaded objects triggers a refetch.
									if (!(vodShow.childrenObjects != null
											&& vodShow.childrenObjects.length == vodShow.children.inventory_ids_list.length)
											|| vodShow.childrenObjects == null) {
										for (String ch : vodShow.children.inventory_ids_list) {
											childrenIDs.add(ch);
										}
										vodShow.childrenObjects = DataServerCommunication.getInstance().getVODShows(activity, profileHandler,
												childrenIDs.toArray(new String[childrenIDs.size()]));
									}
								} else if (vodShow.children == null || (vodShow.children != null && vodShow.children.inventory_ids_list == null)) {
									// A show without chapters plays as a single chapter holding
									// itself, so the code below can treat both cases alike.
									vodShow.childrenObjects = new BoVODShow[1];
									vodShow.childrenObjects[0] = vodShow;
								}

								if (vodShow.childrenObjects != null) {
									currentChapter = 0;
									// One download slot per chapter; addDownloadURL2List fills
									// them as M2G answers arrive.
									downloadUrl = new BoVideoURL[vodShow.childrenObjects.length];

									// Fetch M2G download URL for show or its childrens
									M2G_skuid = findSKUID(vodShow.sku_ids, M2G);
									// Only shows with an M2G SKU get download URLs; the separate
									// policy object keeps these answers out of NotifyMediaURL.
									if (M2G_skuid != null) {
										MediaPolicy mp = new MediaPolicy(activity, DataServerBase.MEDIAPOLICY_URL,
												new MediaPolicy.MediaPolicyNotfications() {
													@Override
													synchronized public void NotifyMediaURL(String url,
															String mediaID) {
														android.util.Log
																.d("BaseVideoPlayer M2G downloadurl", url);
														addDownloadURL2List(url);
													}

													@Override
													public void NotifyMediaPolicy(JSONObject policy, JSONObject timeouts) {
														android.util.Log.d("BaseVideoPlayer M2G downloadurl", policy.toString());
														mOpts = getMediaPolicyOptions(policy, timeouts);
													}

													@Override
													public void MediaPolicyError(int error_code, String errorMsg) {
														android.util.Log.d("BaseVideoPlayer M2G downloadurl",
																errorMsg + " " + error_code);
													}
												});
										// Each child is requested with its own M2G SKU, so
										// M2G_skuid ends up holding the last child's value.
										for (int i = 0; i < vodShow.childrenObjects.length; i++) {
											M2G_skuid = findSKUID(vodShow.childrenObjects[i].sku_ids, M2G);
											mp.getMediaURL(vodShow.childrenObjects[i].media_id, M2G_skuid, 3,
													vodShow.childrenObjects[i].media_aspect_ratio, useHDProfile, gettLoggingInfo());
										}
									}

									// Streaming starts without waiting for the download URLs.
									startPlaylist(MobiMediaEngine.PlaylistType.VOD);
								}
							} else if (findSKUID(vodShow.sku_ids, EXTERNALSERVICE) != null) {
								if (!PhoneUtils.hasInternetConnection(activity)) {
									stop();
									Messages.getInstance().showAlert(activity, "err_no_net_offline");
									showTiles();
									return;
								}
								// MCD play
								playMCD(vodShow);
							}
						}
					}//end else
				}// end of VoD
			}
			// sets chapter text for initialization
			if (show instanceof BoVODShow && ((BoVODShow) show).childrenObjects != null && ((BoVODShow) show).childrenObjects.length > 1) {
				// More than one chapter shows position and count; otherwise the chapter text is
				// cleared with 0, 0.
				setChapter(currentChapter + 1, ((BoVODShow) show).childrenObjects.length);
			} else {
				setChapter(0, 0);
			}
		} catch (Exception ex) {
			// Any failure in the steps above is logged and ends play without notifying the user.
			Log.e(TAG, StrUtil.safeStr(ex.getMessage()));
			ex.printStackTrace();
		}
	}// end Play(Show)
	
	/**
	 * Returns the first SKU containing the key that the user is subscribed to; for external-link
	 * and M2G keys the subscription is not required. Null or unmatched lists give null.
	 */
	protected String findSKUID(String[] skuids, String key){
		Map<String, BoOffer> subscribedOffers = DataServerCommunication.getCacheService().getSubscibedOffersMapBySKUID(activity, profileHandler);
		if (skuids != null) {
			for (String s : skuids) {
				if (s.contains(key) && (subscribedOffers.keySet().contains(s) || key.equals(EXTERNALSERVICE) || key.equals(M2G))) { 
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Builds and plays a direct URL for an external-link show, picking its quality by connection
	 * type and appending the same session parameters as policy URLs.
	 */
	private void playMCD(BoVODShow s) {
		// for mcd decision on which url to use
		String networkname = PhoneUtils.getConnectionName(activity);
		String quality = "href";

		// The configured mapping from connection name to quality wins; with no match the default
		// href is kept.
		for (BoMCDQuality mcdQuality : DataServerCommunication.getInstance().getConfiguration().mcdQualityTypes) {
			if(networkname.equalsIgnoreCase(mcdQuality.name)) {
				quality = mcdQuality.quality;
				break;
			}
		}
		boolean found = false;
		// Once the chosen quality is found, it and every lower one are tried in order; e.g. hihref
		// tries hihref then href. An unknown quality or no matching media URL plays nothing.
		for (int i = 0; i < MCD_QUALITY_TYPES.length; i++) {
			if (MCD_QUALITY_TYPES[i].equals(quality)) {
				found = true;
			}
			if (found) {
				for (BoVODShow.MediaURL url : s.mediaUrls) {
					if (url.quality.equalsIgnoreCase(MCD_QUALITY_TYPES[i])) {
						Log.d(TAG, "MCD selected url: " + url.url);
						String url2 = url.url + "?sid=" + SharedPreferencesHandler.getSessionID(activity) + "&uid="
								+ SharedPreferencesHandler.getUID(activity) + "&i=" + playAttempt + "&pk=0&nwk=" + PhoneUtils.getConnectionName(activity);
						this.url = url2;
						playURL(url2, findSKUID(s.sku_ids, EXTERNALSERVICE));
						return;
					}
				}
			}
		}
	}

	/**
	 * Resume video playback
	 */
	public void resume() {
		android.util.Log.d("BaseVideoPlayer player", "resumed" );
		// The UI is resumed on the UI thread even when HDMI blocks the engine.
		if (this.mMediaEngine != null) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						resumeUI();
					}
				});
			}
			if(!isHdmiConnected) {
				// request audio again if music is active
				if(show instanceof BoVODShow && audioHandler.getManager().isMusicActive()) {
					audioHandler.requestAudioFromSystem();
				}
				// VoD resumes in place; live content is restarted through resumeIfLive, since play
				// builds a fresh live session.
				if (checkLocation()) {
					if (show instanceof BoVODShow) {
						mMediaEngine.resume();
					} else {
						resumeIfLive();
					}
				}
			}
		}

	}

	/**
	 * Pause video playback
	 */
	public void pause() {
		// Background downloads restart while playback is paused.
		if (mMediaEngine != null) {
			pauseUI();
			mMediaEngine.pause();
			resumeDownloads();
		}
	}

	/**
	 * Stop video playback without updating the UI
	 */
	public void stopWithoutUI() {
		// Keeps show and the UI as they are, so the timeout check can call play(getPlayingShow())
		// right after.
		if (mMediaEngine != null) {
			mMediaEngine.stop();
		}
	}
	
	/**
	 * Stop video playback
	 */
	public void stop() {
		// Clears show whether or not an engine exists, so getPlayingShow returns null afterwards
		// and the timeout check will not restart.
		howMediaEnded = "USER";
		if (mMediaEngine != null) {
			mMediaEngine.stop();
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					stopUI();
					loadingBar.setVisibility(View.GONE);
				}
			});
		}
		if(show != null){
			show.xIsPlaying = false;
		}
		show = null;
	}

	/**
	 * Check if the player is playing or not
	 */
	public boolean isPlaying() {
		return this.mMediaEngine == null ? false : this.mMediaEngine.isPlaying();
	}

	/**
	 * func resumeIfLive checks if the immediately previous playing video is live & if so, resumes playing with appropriate UI
	 */
	public boolean resumeIfLive() {
		// Live items are replayed from scratch; VoD only gets the sensor orientation back, and
		// nothing is replayed.
		boolean launched = false;
		if (this.show != null && !(show instanceof BoVODShow) && !isHdmiConnected) {
			android.util.Log.d("BaseVideoPlayer", "resumed: " + show.getClass().getName() );
			play(this.show);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			launched = true;
		} else {
			if (this.show != null) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
		return launched;
	}

	/**
	 * Broadcasts the app exit intent
	 */
	public void unRegisterIntentReceiver() {
		Intent i = new Intent("com.symerex.app.exit");
		activity.sendBroadcast(i);
	}

	/**
	 * Video Download to device
	 */
	protected void requestDownload(String basePath) {
	}
	
	protected void startVideoDownload(){
		// Without mounted external storage no download starts; with an external path the user
		// picks a location, otherwise internal storage is used.
		if(!PhoneUtils.isExternalStorageMounted()){
			Messages.getInstance().showAlert(activity, "err_sdcardrequired");
		}else{
			String externalStorage = PhoneUtils.getExternalStorage(activity);
			if(externalStorage != null){
				createChooseLocationDialog();
			}else{
				this.requestDownload((PhoneUtils.getInternalStorage(activity)));
			}
		}
	}

	/**
	 * Subclass hooks for all on-screen state; this class decides when each is called.
	 */
	protected abstract void setDownloadable(boolean flag);

	protected abstract void updateProgressBar();

	protected abstract void showTiles();

	protected abstract void setCurrPlayingTimeText(int timeStamp);

	protected abstract void setSeekbarMaxlimit(int duration);

	protected abstract void refreshGuideLicenseStatus(String id);

	protected abstract void createChooseLocationDialog();

	protected abstract void pauseUI();

	protected abstract void resumeUI();

	protected abstract void stopUI();

	protected abstract void closePlayer();

	abstract protected void setChapter(int i, int j);

	protected abstract void initHeartStatus();

	protected abstract void initHeartStatusGenre(String string, String id);

	protected abstract void updateOverlayOrientation(boolean landscape, boolean flag);

	protected abstract void updateSeekBar();

	public BoShowBase getPlayingShow() {
		return show;
	}
	
	/**
	 * Replaces the show without changing xIsPlaying or starting playback.
	 */
	public void setPlayingShow(BoShowBase show){
		this.show = show;
	}

	public void resetRetryCount() {
		this.numTimeoutRetry = 0;
	}

	public void setClosedCaptioning(final boolean enabled) {
		android.util.Log.d("BaseVideoPlayer", "SET CC to: " + enabled );

		// For att, enabling passes the system caption style to engine parameter 4 and logs it once
		// per caption settings change; other carriers pass only the boolean.
		if (Helper.isCarrierATT(activity.getApplicationContext())) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (!enabled) {
						mMediaEngine.setParam(4, false);
					} else {
						CaptioningManagerExt ccObj = new CaptioningManagerExt();
						MobiSubtitleOpt ccOpts = ccObj.getCCSettings(activity);
						mMediaEngine.setParam(4, ccOpts);
						if (getCcLogSwitch()) {
							BoLogClosedCaptioning.LogCCOptions(ccOpts);
							setCcLogSwitch(false);
						}
					}
				}
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mMediaEngine.setParam(4, enabled);
				}
			});
		}
	}

	/**
	 * Errors from the main media policy are not acted on here, so a request that fails is left to
	 * the timeout check armed by play.
	 */
	@Override
	public void MediaPolicyError(int errCode, String errMsg) {

	}

	/**
	 * Called by the media policy when the media url is available
	 */
	@Override
	synchronized public void NotifyMediaURL(String url, String mediaID) {
		// A URL arriving after stop() is dropped because show is null.
		if (show != null) {
			String gUrl;
			// Session query parameters are appended; channels and previews send pls_id=NA, others
			// the media id, e.g. ...?sid=S&uid=U&i=2&pk=0&nwk=N&pls_id=NA.
			if (show.type.contentEquals("channel") || show.type.contentEquals("preview")) {
				gUrl = url + "?sid=" + SharedPreferencesHandler.getSessionID(activity) + "&uid=" + SharedPreferencesHandler.getUID(activity) + "&i="
						+ playAttempt + "&pk=0&nwk=" + PhoneUtils.getConnectionName(activity) + "&pls_id=NA";
			} else {
				gUrl = url + "?sid=" + SharedPreferencesHandler.getSessionID(activity) + "&uid=" + SharedPreferencesHandler.getUID(activity) + "&i="
						+ playAttempt + "&pk=0&nwk=" + PhoneUtils.getConnectionName(activity) + "&pls_id=" + mediaID;
			}
			this.url = gUrl;
			String bitrate = mMediaPolicy.getBitrate();

			// A non-numeric bitrate logs as unknown (0) instead of failing.
			if (bitrate != null) {
				try {
					averageBitrate = Integer.parseInt(bitrate);
				} catch (NumberFormatException ex) {
					averageBitrate = 0;
				}
			}

			android.util.Log.d("BaseVideoPlayerStream URL", gUrl );

			// When a playlist asked through geturl, the URL goes back to it; otherwise it plays
			// directly with the live-service SKU.
			if (mPlaylstNotify != null) {
				mPlaylstNotify.notifymediaURL(gUrl, mediaID);
			} else {
				playURL(gUrl, findSKUID(show.sku_ids, LIVESERVICE));
			}
		}
	}

	private void addDownloadURL2List(String url) {
		// Fills the download slot of the chapter whose id appears in the URL, then checks whether
		// every chapter has one.
		if (show != null) {
			BoVODShow s = (BoVODShow) show;
			if (s != null && s.childrenObjects != null) {
				for (int i = 0; i < s.childrenObjects.length; i++) {
					// Matching is by substring, so the first child whose id occurs anywhere in the
					// URL takes it.
					if (url.contains(s.childrenObjects[i].id)) {
						this.downloadUrl[i] = new BoVideoURL();
						this.downloadUrl[i].Duration = s.childrenObjects[i].duration * 1000L;
						this.downloadUrl[i].End = s.childrenObjects[i].duration * 1000L;
						this.downloadUrl[i].Start = 0;
						this.downloadUrl[i].Type = "VoD";
						this.downloadUrl[i].URL = url;
						break;
					}
				}
			}
			// Download availability is updated only after the last slot is filled; until then
			// setDownloadable(false) from play stands.
			boolean allDone = true;
			for (int j = 0; j < this.downloadUrl.length; j++) {
				if (this.downloadUrl[j] == null) {
					allDone = false;
					break;
				}
			}
	
			if (allDone) {
				Gson gs = new Gson();
				String playlist = gs.toJson(downloadUrl);
				Log.d(TAG + " playlist", playlist);
				setDownloadable(downloadable());			
			}
		}
	}

	/**
	 * Records the request time for start-up logging, then on the UI thread updates the UI and
	 * starts the engine one second later.
	 */
	public synchronized void playURL(final String url, final String sku) {
		if(isHdmiConnected){
			return; // if hdmi connected, dont do anything
		}
		
		if(url!=null)
		{
			Log.v(TAG, "Play url: "+url);
		}

		timeToStartMedia = System.currentTimeMillis();
		try { // Must UI run On UI Thread
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playURLUI();
					loadingBar.setVisibility(View.VISIBLE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!isHdmiConnected){
									// HDMI is checked again because it can connect during the
									// delay; local file URLs are played without policy options.
									mMediaEngine.play(url, url.contains("file://") ? null : mOpts, sku, null);
								}
							}
					}, 1000);
				}
			});

			this.url = url;
		} catch (Throwable ex) {
			android.util.Log.e(TAG, StrUtil.safeStr(ex.getMessage()), ex);
		}
		// Runs on the calling thread, before the posted UI work.
		updateOverlayOrientation(isLandscape, false);
	}

	abstract protected void playURLUI();

	/**
	 * Runs once per play: computes start-up seconds, remembers the chapter and network, stamps
	 * watch start, and arms LogMediaAccess.
	 */
	protected synchronized void LogMediaStarted() {
		if (logMediaStarted == true) {
			logMediaStarted = false;
			logMediaAccess = true;

			if (show != null) {

				chapterToLog = currentChapter;
				// Turns the absolute request time into whole seconds; a request at 10,000 ms and a
				// start at 13,500 ms gives 3.
				timeToStartMedia = (System.currentTimeMillis() - timeToStartMedia) / 1000;
				startPlayNetwork = BoLog.getLoggingNetworkType(isLocal);
				watchTime = BaseVideoPlayer.TimeStamp();
			}
		}
	}

	/**
	 * Runs once per LogMediaStarted: builds the access record for the chapter captured at start
	 * and re-arms the start log for the next segment.
	 */
	protected synchronized void LogMediaAccess() {
		if (show != null && logMediaAccess == true) {
			logMediaAccess = false;
			logMediaStarted = true;

			int currentChapter = chapterToLog;
			try {

				BoShowValues values = BoLog.getShowLoggingValues(show, currentChapter);
				LogInteger id = values.id;
				LogInteger playlistIndex = values.pi;
				String showName = values.n;
				String playlistName = values.pn;
				String playlistIDs = values.playlistIDs;
				String playedDurations = values.playedDurations;
				String mediaType = BoLog.getMediaTypeForLogging(show);
				LogInteger startTime = new LogInteger((int) timeToStartMedia);
				// Watched seconds are the difference of two TimeStamp calls.
				LogInteger watched = new LogInteger(TimeStamp() - watchTime);
				String start = "NORMAL";
				String drm = isLocal ? "LOCAL" : "ONLINE";
				LogBoolean pls = new LogBoolean(playlistIDs != null);
				// A bitrate of 0 is sent as no value.
				LogInteger abr = averageBitrate == 0 ? null : new LogInteger(averageBitrate);
				endPlayNetwork = BoLog.getLoggingNetworkType(isLocal);

				String urlToLog = null;
				try {
					// Local playback logs the chapter's download request URL; streaming logs the
					// last stream URL.
					if (isLocal) {
						if (playingRequest != null && playingRequest.chapters != null && playingRequest.chapters.size() > currentChapter) {
							urlToLog = playingRequest.chapters.get(currentChapter).request.url();
						}
					} else {
						urlToLog = this.url;
					}
				} catch (Exception ex) {
					Log.e(TAG, "LogMediaAccess url", ex);
				}

				if (urlToLog != null) {
					Log.e("logging", url);
				}
				BoLogMedia.LogMediaAccess(new LogInteger(playAttempt), id, urlToLog, playlistIndex, showName,
						playlistName, mediaType, startPlayNetwork, endPlayNetwork, startTime, watched, null, null, start,
						howMediaEnded, drm, pls, playlistIDs, playedDurations, null, null, abr);
			} catch (Exception ex) {
				android.util.Log.e("LogMediaAccess", "", ex);
			} finally {
				// Resets the watch mark even when building or sending the record fails.
				watchTime = 0;
			}
		}
	}

	/**
	 * Returns the download urls of the playing show
	 */
	public BoVideoURL[] getDownloadUrl() {
		return downloadUrl;
	}

	protected void startPlaylist(MobiMediaEngine.PlaylistType type) {
		startPlaylist(type, null);
	}

	/**
	 * Aspect ratio of the item the playlist plays; geturl forwards it, using 4x3 when null.
	 */
	protected String currentAspectRatio = "4x3";

	/**
	 * Start a playlist
	 */
	protected void startPlaylist(MobiMediaEngine.PlaylistType type, String template) {
		// Stops the engine and resets the aspect ratio before choosing what to play next.
		currentAspectRatio = "4x3";
		loadingBar.setVisibility(View.VISIBLE);
		timeToStartMedia = System.currentTimeMillis();
		mMediaEngine.stop();
		Log.v(TAG, "Begin playlist:" + ",SKU = " + VOD_skuid);
		String[] enable_ads = new String[] { "x-symerex-accept-ads", "yes" };
		String[][] adproperties = new String[][] { enable_ads };
		// A local download with a chapter at currentChapter plays that file directly and skips the
		// playlist.
		if (playingRequest != null && show instanceof BoVODShow) {
			BoVODShow vodShow = (BoVODShow) show;
			if (playingRequest.chapters != null && playingRequest.chapters.size() > 0
					&& playingRequest.chapters.size() > currentChapter) {
				mMediaEngine.stop();
				setChapter(currentChapter + 1, vodShow.childrenObjects != null ? vodShow.childrenObjects.length
						: playingRequest.show.childrenObjects.length);
				playURL("file://" + playingRequest.chapters.get(currentChapter).request.destination(),
						findSKUID(vodShow.sku_ids, VODSERVICE));
				return;
			}
		}

		String uid = SharedPreferencesHandler.getUID(activity);
		// This instance acts as both URL builder and notifier, so the playlist's URL requests come
		// back through geturl.
		Mobiplaylist playlistHandler = new Mobiplaylist(DataServerBase.MEDIAPOLICY_URL_PLAYLIST, (String[][]) null,
				mMediaEngine, this, this, DataServerBase.CARRIER, "symerex", "5.0", uid != null ? uid : "user");
		// Cleared so a stale stream URL is not logged while the playlist resolves a new one.
		url = null;
		// Clip-linear uses the channel's VoD SKU and aspect ratio.
		if (type.equals(MobiMediaEngine.PlaylistType.CLIPLINEAR)) {
			BoChannel c = (BoChannel) show;
			VOD_skuid = findSKUID(c.sku_ids, VODSERVICE);
			currentAspectRatio = c.media_aspect_ratio;
			Log.d(TAG + " skuid for playlist", StrUtil.safeStr(VOD_skuid));
			this.mMediaEngine.playlist(c.media_id, VOD_skuid, null, mOpts, type, playlistHandler);
		} else if (type.equals(MobiMediaEngine.PlaylistType.VOD)) {
			BoVODShow vodShow = (BoVODShow) show;
			// Previews play with the undefined SKU.
			if ("preview".equals(vodShow.type)) {
				Log.d(TAG + " skuid for playlist", StrUtil.safeStr(VOD_skuid));
				currentAspectRatio = vodShow.media_aspect_ratio;
				mMediaEngine.playlist(vodShow.media_id, BaseVideoPlayer.SKU_UNDEFINED, null, mOpts, type,
						playlistHandler);
			} else {

				// A show not marked chapterized plays its own media id.
				if (vodShow.chapterized == null || !vodShow.chapterized) {
					VOD_skuid = findSKUID(vodShow.sku_ids, VODSERVICE);
					currentAspectRatio = vodShow.media_aspect_ratio;
					Log.d(TAG + " skuid for playlist", StrUtil.safeStr(VOD_skuid));
					this.mMediaEngine.playlist(vodShow.media_id, VOD_skuid, null, mOpts, type, playlistHandler);
				} else {
					// Chapterized shows play the child at currentChapter; an index past the loaded
					// children starts nothing.
					if (vodShow.childrenObjects != null && vodShow.childrenObjects.length > currentChapter) {
						Log.v(TAG, "Begin playlist chapterized content:" + ",media_ID = "
								+ vodShow.childrenObjects[0].media_id);
						VOD_skuid = findSKUID(vodShow.sku_ids, VODSERVICE);
						currentAspectRatio = vodShow.childrenObjects[currentChapter].media_aspect_ratio;
						Log.d(TAG + " skuid for playlist", StrUtil.safeStr(VOD_skuid));
						this.mMediaEngine.playlist(vodShow.childrenObjects[currentChapter].media_id, VOD_skuid, null, mOpts, type,
								playlistHandler);					
						setChapter(currentChapter + 1, vodShow.childrenObjects.length);
					}
				}
			}
		}
	}

	/**
	 * Called by the playlist to get the url of a media item
	 */
	@Override
	public void geturl(String media_id, String media_type, Mobiplaylist.MobiPlaylistCallback notify) {
		// Storing the callback makes NotifyMediaURL route the next policy answer to the playlist
		// instead of playURL.
		boolean useHDProfile = DataServerCommunication.getInstance().isSubscribed2mHDPackage(activity, profileHandler);
		mPlaylstNotify = notify;
		// Ads always use 4x3; other items use the current aspect ratio and request type 2 for vod,
		// 1 otherwise.
		if (media_type.equalsIgnoreCase("ad")) {
			mMediaPolicy.getADURL(media_id, "4x3", useHDProfile, gettLoggingInfo());
		} else {
			mMediaPolicy.getMediaURL(media_id, VOD_skuid, media_type.equalsIgnoreCase("vod") ? 2 : 1,
					StrUtil.coalesce(currentAspectRatio, "4x3"), useHDProfile, gettLoggingInfo());
		}
	}

	/**
	 * Returns null here; every policy request passes its result, so subclasses can override it to
	 * attach logging info.
	 */
	protected String gettLoggingInfo() {
		return null;
	}

	/**
	 * Function for getting media engine
	 */
	public MobiMediaEngine getMediaEngine() {
		return this.mMediaEngine;
	}

	@Override
	public abstract void NotifyMediaPolicy(JSONObject policy, JSONObject timeouts);

	// only for VOD/Preview content
	public Integer getCurrentVideoDuration() {
		return (Integer) this.mMediaEngine.getParam(6);
	}

	@Override
	public void notifyPlaylistItems(List<String> items, List<String> playlist_durations) {
		Log.v(TAG, "Play list items: " + items.toString());
		Log.v(TAG, "Playlist durations:" + playlist_durations.toString());
	}

	/**
	 * play stores the result in videoOffset and startPlaylist then plays currentChapter, so the
	 * subclass chooses the resume chapter here.
	 */
	public abstract int setChapterAndGetOffsetForResume();


	public boolean isVideoErrorReported() {
		return videoErrorReported;
	}

	public void setVideoErrorReported(boolean videoErrorReported) {
		this.videoErrorReported = videoErrorReported;
	}

	public boolean isVideoIsPlaying() {
		return videoIsPlaying;
	}

	public void setVideoIsPlaying(boolean videoIsPlaying) {
		this.videoIsPlaying = videoIsPlaying;
	}
	
	/**
	 * Runs off the calling thread, as the download manager call may block.
	 */
	protected void resumeDownloads(){
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				dManager.resumeDownloads();
			}
		});
		thread.start();
	}

	protected void pauseDownloads(){
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				dManager.pauseDownloads();
			}
		});
		thread.start();
	}
	
	/**
	 * Returns true only when the location service reports a position inside the US; otherwise it
	 * closes the player and clears the playing status as well.
	 */
	private boolean checkLocation(){
		boolean allowed = false;
		Location currentLocation = LocationManagerExt.getInstance(activity).getCurrentLocation();
		// if no current location available / current location valability expired, update it right now
		if (currentLocation == null ||
				(System.currentTimeMillis() - currentLocation.getTime()) > 21600000L) {
			// A missing fix or one older than 21,600,000 ms (6 hours) triggers a new inside-US
			// check with the server configuration.
			LocationManagerExt.getInstance(activity).checkInsideUS(
					DataServerCommunication.getInstance().getConfiguration());
		}
		if (!LocationManagerExt.getInstance(activity)
				.isInsideUS()) {
			closePlayer();
			updateNowPlayingStatus(false);
			// The alert is shown only when location checking is enabled; the player is closed
			// either way.
			if (LocationManagerExt.getInstance(activity).isLocCheckEnabled()) {
				Messages.getInstance().showAlert(
						activity, "geographic_auth_msg",
						false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, null);
			}
		} else {
			// Location obtained and it is within US, proceed
			allowed = true;
		}
		return allowed;
	}
	
	/**
	 * Requests the clip-linear media with its own policy object, so the answer bypasses
	 * NotifyMediaURL and the playlist routing.
	 */
	public void checkCliplinear() {
		try {
			final BoChannel xChannel;
			if (show instanceof BoProgram) {
				final BoProgram xProgram = (BoProgram) show;
				xChannel = xProgram.xChannel;
			} else { 
				xChannel = (BoChannel) show;
			}
			MediaPolicy mediaPolicy = new MediaPolicy(activity, DataServerBase.MEDIAPOLICY_URL, new MediaPolicy.MediaPolicyNotfications() {
				@Override
				public void NotifyMediaURL(String url, String mediaID) {
					try {
						//play url if mp4 , else go directly to playlist
						if (url.endsWith("fmp4")) {
							// A URL ending in fmp4 plays directly with session parameters; any
							// other URL starts the clip-linear playlist.
							String gUrl = url + "?sid=" + SharedPreferencesHandler.getSessionID(activity) + "&uid=" + SharedPreferencesHandler.getUID(activity) + "&i="
								+ playAttempt + "&pk=0&nwk=" + PhoneUtils.getConnectionName(activity) + "&pls_id=" + mediaID;
							BaseVideoPlayer.this.url = gUrl;
							playURL(gUrl, findSKUID(show.sku_ids, VODSERVICE));
						} else {
							startPlaylist(MobiMediaEngine.PlaylistType.CLIPLINEAR, url);
						}
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
				
				@Override
				public void NotifyMediaPolicy(JSONObject policy, JSONObject timeouts) {
					mOpts = getMediaPolicyOptions(policy, timeouts);
				}
			
				@Override
				public void MediaPolicyError(int error_code, String errorMsg) {
				}
			});
			boolean useHDProfile = DataServerCommunication.getInstance().isSubscribed2mHDPackage(activity, profileHandler);
			// Uses request type 6 and the channel's VoD SKU.
			mediaPolicy.getMediaURL(xChannel.media_id, findSKUID(xChannel.sku_ids,VODSERVICE), 6, xChannel.media_aspect_ratio, useHDProfile, gettLoggingInfo());
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Static, so the 500 ms limit is shared by all players and a tap within 500 ms of class
	 * loading is ignored.
	 */
	private static long lastToggleTime = System.currentTimeMillis();
	/**
	 * Play or pause
	 */
	public void playToggle(){
		// Taps closer than 500 ms are ignored; e.g. taps at 0 and 300 ms toggle once.
		if(System.currentTimeMillis() - lastToggleTime >= 500){
			lastToggleTime = System.currentTimeMillis();
			if(isPlaying()){
				pause();
			}else{
				resume();
			}
		}
	}
	
	protected abstract void updateNowPlayingStatus(boolean status);

	/**
	 * Builds the engine options from the policy answer: format constraints, network and buffer
	 * timeouts, then an empty terminating row.
	 */
	protected MobiMediaEngine.Options getMediaPolicyOptions(JSONObject policy, JSONObject timeouts){
		String mMKPlayerNetTimeout, mMKPlayerMediaBufferTimeout;

		// A missing key makes JSONObject.get throw, so each timeout falls back to 30000 on its
		// own.
		if (timeouts != null) {
			try {
				mMKPlayerNetTimeout = timeouts.get("MK_Player_Net_SetTimeout").toString();
			} catch (JSONException e) {
				mMKPlayerNetTimeout = "{ \"Timeout\": 30000 }";
				e.printStackTrace();
			}

			try {
				mMKPlayerMediaBufferTimeout = timeouts.get("MK_Player_Media_SetBufferTimeout").toString();
			} catch (JSONException e) {
				mMKPlayerMediaBufferTimeout = "{ \"Timeout\": 30000 }";
				e.printStackTrace();
			}
		}
		else {
			mMKPlayerNetTimeout = "{ \"Timeout\": 30000 }";
			mMKPlayerMediaBufferTimeout = "{ \"Timeout\": 30000 }";
		}

		ArrayList<Pair<String, String>> opts = new ArrayList<>();
		// Format constraints are added only when a policy was received.
		if (policy != null) {
			opts.add(new Pair<String, String>("CSI_Policy_SetFormatConstraints", policy.toString()));
		}
		opts.add(new Pair<String, String>("MK_Player_Net_SetTimeout", mMKPlayerNetTimeout));
		opts.add(new Pair<String, String>("MK_Player_Media_SetBufferTimeout", mMKPlayerMediaBufferTimeout));

		// One extra row for the empty terminator; with a policy there are 3 entries and 4 rows,
		// without one 2 entries and 3 rows.
		String[][] mPolicy = new String[opts.size() + 1][2];

		int count = 0;
		for (Pair<String, String> opt : opts) {
			mPolicy[count][0] = opt.first;
			mPolicy[count][1] = opt.second;
			count++;
		}

		// Empty last entry
		mPolicy[count][0] = "";
		mPolicy[count][1] = "";

		return mMediaEngine.new Options(null, null, null, null,
				0, 0, 0, null, 0, 0, 0, false, mPolicy, 0);
	}
}
