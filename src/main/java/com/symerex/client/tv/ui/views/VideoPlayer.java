/*
 * Builds the app's video player view: it inflates the player layout, initializes a MobiMediaEngine
 * with DRM options, and reacts to the engine's callbacks for init, buffering, ads, start, play,
 * end, stop and error. Four overlays (landscape or portrait, live or VOD) each carry their own
 * copy of the buttons, so most UI updates touch all four ids. showOverlay starts a two-second hide
 * thread, and while that thread reference exists updateSeekBar re-posts itself every second. State
 * inherited from BaseVideoPlayer, such as show, currentChapter, seekPosition and isAddPlaying, is
 * touched both by engine callbacks and by the UI thread, so view work is posted through
 * activity.runOnUiThread. Further handlers cover favorites, sharing, chapter navigation, downloads
 * to local storage, HDMI output and now-playing highlighting in the guide list.
 */
package com.symerex.client.tv.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.MobiVideoView;
import com.symerex.client.mediaEngine.Mobiplaylist;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.handlers.FullEpisodeHandler;
import com.symerex.client.tv.constants.FacebookConstants;
import com.symerex.client.tv.download.GuideVideoProgressUpdater;
import com.symerex.client.tv.twitter.TwitterUtils2;
import com.symerex.client.tv.ui.views.adapters.GuideStripAdapter;
import com.symerex.client.tv.utils.LocalPopulator;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoChapter;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.bo.BoVideoURL;
import com.symerex.common.download.IDownloadManager;
import com.symerex.common.download.PersistencyManager;
import com.symerex.common.download.VodDownloadRequest;
import com.symerex.common.facebook.Utility;
import com.symerex.common.locals.bo.BoTopMenuElementExt;
import com.symerex.common.logging.LogBoolean;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.logging.bo.BoLog;
import com.symerex.common.logging.bo.BoLogMedia;
import com.symerex.common.logging.bo.BoShowValues;
import com.symerex.common.resources.DatabaseHandler;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.ui.components.BaseVideoPlayer;
import com.symerex.common.utils.ErrorsHandler;
import com.symerex.common.utils.HDMIListener;
import com.symerex.common.utils.MediaPolicy;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;
import com.symerex.downloadservice.message.Request;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The View.OnClickListener and MediaPolicy callbacks are implemented below by onClick and
 * NotifyMediaPolicy; the constructor and setupMediaEngine require the hosting context to be a
 * MainActivity, because it is cast to one throughout.
 */
public class VideoPlayer extends BaseVideoPlayer implements View.OnClickListener,
    MediaPolicy.MediaPolicyNotfications, Mobiplaylist.MediaURLbuilder, Mobiplaylist.MobiPlaylistNotifier {

  final static String TAG = "VideoPlayer";

  /**
   * Progress-tracking thread for a locally downloaded show; resumePlayingLocalShow replaces it on
   * each start, and the end, stop and error callbacks cancel it while it is still alive.
   */
  protected GuideVideoProgressUpdater mGuideVideoProgressUpdater = null;
  /**
   * Both initPlayingGuide and setPlayingGuide assign this same field; getPlayingGuide hands it
   * back.
   */
  protected GuideStrip mPlayingGuide = null;


  /**
   * Text of the floating time label that follows the seek bar thumb while the user drags it;
   * updateIndicatorText sets both its text and its horizontal position.
   */
  private TextView indicatorText = null;
  private LinearLayout indicator = null;
  /**
   * Non-null while the HDMI alert is on screen; onHdmiConnected uses it to avoid opening a second
   * alert and to dismiss the open one when the cable is removed.
   */
  private AlertDialog mHdmiDialog;
  /**
   * The same two 500 ms alpha animations are reused by fadeInOutOverlay for all four overlays.
   */
  private Animation fadeIn = null;
  private Animation fadeOut = null;

  /**
   * The super call casts the context to MainActivity to get the profile handler and download
   * manager, so any other Context type fails with a ClassCastException here.
   */
  public VideoPlayer(Context context) {
    super(context, (((MainActivity) context).getProfileHandler()), (((MainActivity) context)
        .getDownloadManager()));

    // On a playback timeout the player stops, the player view is hidden, and the same error code
    // that onError retries on is reported through ErrorsHandler.
    timeoutHandler = new IVideoTimeoutHandler() {

      @Override
      public void handleTimeout() {
        VideoPlayer.this.stop();
        MainActivity.getInstance().showPlayer(false);
        ErrorsHandler.handleMediaEngineError("0x80000042");
      }
    };

    // initialize media engine for this screen
    setupMediaEngine((Activity) context);

    // This is only the starting caption state from preferences; onPlaying later overrides it from
    // the screen orientation each time playback begins.
    setClosedCaptioning(SharedPreferencesHandler.getCloseCaptioningEnabled(context));

    // Passing this as the listener makes the MediaPolicy deliver its result to NotifyMediaPolicy,
    // which stores the parsed options in mOpts.
    mMediaPolicy = new MediaPolicy(context, DataServerCommunication.MEDIAPOLICY_URL, this);
    // Each plug change first records the new state and then pauses or resumes through
    // onHdmiConnected, so isHdmiConnected is already current when that method runs.
    mHdmiListener = new HDMIListener(new HDMIListener.OnHdmiCablePlugStatusChanged() {
      @Override
      public void connected(boolean isConnected) {
        setHDMIState(isConnected);
        onHdmiConnected(isConnected);
      }
    });
    mHdmiListener.register(context);

    // Init fade animation
    fadeIn = new AlphaAnimation(0.0f, 1.0f);
    fadeIn.setDuration(500);
    fadeOut = new AlphaAnimation(1.0f, 0.0f);
    fadeOut.setDuration(500);
  }

  @Deprecated
  public void setLiveShow(boolean isLiveShow) {
    this.isLiveShow = isLiveShow;
  }

  public void setHDMIState(boolean isConnected) {
    isHdmiConnected = isConnected;
  }

  /**
   * Keeps the current control visibility: controls count as shown exactly while a hide timer
   * thread is pending, which is what hideOverlay != null tests.
   */
  public void updateOverlayOrientation(boolean isLandscape) {
    updateOverlayOrientation(isLandscape, hideOverlay != null);
  }

  @Override
  public synchronized void updateOverlayOrientation(final boolean isLandscape,
      final boolean sc) {

    // Everything runs on the UI thread because this is called from engine callback threads as well
    // as from UI events.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        boolean showControls = sc;
        VideoPlayer.this.isLandscape = isLandscape;
        // Controls are forced hidden while an ad plays, whatever the caller asked for.
        if (isAddPlaying)
          showControls = false;

        // Exactly one of the four overlays, picked by orientation and live versus VOD, is faded in
        // or out; the other three are hidden outright. For example, portrait VOD hides landscape
        // live, landscape VOD and portrait live, and fades the portrait VOD overlay.
        if (isLandscape) {
          if (isLiveShow) {
            fadeInOutOverlay(R.id.video_player_overlay_landscape_live, showControls);
            view.findViewById(R.id.video_player_overlay_landscape_vod).setVisibility(View.GONE);
            view.findViewById(R.id.video_player_overlay_portrait_live).setVisibility(View.GONE);
            view.findViewById(R.id.video_player_overlay_portrait_vod).setVisibility(View.GONE);
          } else {
            view.findViewById(R.id.video_player_overlay_landscape_live).setVisibility(View.GONE);
            fadeInOutOverlay(R.id.video_player_overlay_landscape_vod, showControls);
            view.findViewById(R.id.video_player_overlay_portrait_live).setVisibility(View.GONE);
            view.findViewById(R.id.video_player_overlay_portrait_vod).setVisibility(View.GONE);
          }

        } else {
          if (isLiveShow) {
            view.findViewById(R.id.video_player_overlay_landscape_live).setVisibility(View.GONE);
            view.findViewById(R.id.video_player_overlay_landscape_vod).setVisibility(View.GONE);
            fadeInOutOverlay(R.id.video_player_overlay_portrait_live, showControls);
            view.findViewById(R.id.video_player_overlay_portrait_vod).setVisibility(View.GONE);
          } else {
            view.findViewById(R.id.video_player_overlay_landscape_live).setVisibility(View.GONE);
            view.findViewById(R.id.video_player_overlay_landscape_vod).setVisibility(View.GONE);
            view.findViewById(R.id.video_player_overlay_portrait_live).setVisibility(View.GONE);
            fadeInOutOverlay(R.id.video_player_overlay_portrait_vod, showControls);
          }
        }

        // The once-a-second seek bar refresh is only started when controls become visible in
        // landscape; updateSeekBar keeps re-posting itself while hideOverlay is set.
        if (showControls && isLandscape) {
          updateSeekBar();
        }

        if (showControls) {
          // Favorites are disabled for previews, and a show whose type is "preview" also has the
          // top button row hidden in all four overlays; any other type shows that row again.
          boolean favEnabled = !isPreviewPlaying();
          view.findViewById(R.id.button_video_overlay_fav_landscape_live).setEnabled(favEnabled);
          view.findViewById(R.id.button_video_overlay_fav_landscape_vod).setEnabled(favEnabled);
          view.findViewById(R.id.button_video_overlay_fav_portrait_live).setEnabled(favEnabled);
          view.findViewById(R.id.button_video_overlay_fav_portrait_vod).setEnabled(favEnabled);

          if (show != null) {
            if ("preview".equals(show.type)) {
              view.findViewById(R.id.video_overlay_top_buttons_landscape_live).setVisibility(
                  View.GONE);
              view.findViewById(R.id.video_overlay_top_buttons_landscape_vod).setVisibility(
                  View.GONE);
              view.findViewById(R.id.video_overlay_top_buttons_portrait_live).setVisibility(
                  View.GONE);
              view.findViewById(R.id.video_overlay_top_buttons_portrait_vod).setVisibility(
                  View.GONE);
            } else {
              view.findViewById(R.id.video_overlay_top_buttons_landscape_live).setVisibility(
                  View.VISIBLE);
              view.findViewById(R.id.video_overlay_top_buttons_landscape_vod).setVisibility(
                  View.VISIBLE);
              view.findViewById(R.id.video_overlay_top_buttons_portrait_live).setVisibility(
                  View.VISIBLE);
              view.findViewById(R.id.video_overlay_top_buttons_portrait_vod).setVisibility(
                  View.VISIBLE);
            }
          }
        }
      }
    });
  }

  /**
   * Changes visibility and starts an animation only when the overlay is not already in the target
   * state, so repeated calls during playback do not restart the fade.
   */
  private void fadeInOutOverlay(int overlay, boolean showControls) {
    if (showControls) {
      if (view.findViewById(overlay).getVisibility() != View.VISIBLE) {
        view.findViewById(overlay).setVisibility(View.VISIBLE);
        view.findViewById(overlay).startAnimation(fadeIn);
      }
    } else {
      if (view.findViewById(overlay).getVisibility() != View.GONE) {
        view.findViewById(overlay).setVisibility(View.GONE);
        view.findViewById(overlay).startAnimation(fadeOut);
      }
    }

  }

  public void initPlayingGuide(GuideStrip guide) {
    mPlayingGuide = guide;
  }

  /**
   * Set only from the engine's onInited callback; it stays false when init reports failure or when
   * setupMediaEngine throws before init is called.
   */
  private boolean mediaEngineInitializedFlag = false;

  public boolean isMediaEngineInitialized() {
    return mediaEngineInitializedFlag;
  }

  /**
   * Callback object handed to mMediaEngine.init; its methods run on engine threads, which is why
   * the ones that touch views post Runnables to the UI thread.
   */
  private MobiMediaEngine.MediaCallback cb;

  // inflates the player views and initializes the media engine with the DRM options
  public void setupMediaEngine(final Activity activity) {
    this.activity = activity;
    assert ((MainActivity) activity).getProfileHandler().isRealAuthenticationDone();
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The layout is inflated with this view as root, so every later findViewById, through view or
    // directly on this, resolves ids inside the player layout.
    view = inflater.inflate(R.layout.view_media_player_tmo, this);

    mVideoView = (MobiVideoView) view.findViewById(R.id.video_view);
    indicatorText = (TextView) view.findViewById(R.id.text_video_overlay_progress_indicator_text_landscape);
    indicator = (LinearLayout) view.findViewById(R.id.view_video_overlay_progress_indicator_landscape);
    seeker = (SeekBar) view.findViewById(R.id.button_video_overlay_seek_bar);

    // The 20 dp thumb offset is converted to pixels for the current screen density;
    // updateIndicatorText adds the same offset when placing the time label.
    int dips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    seeker.setThumbOffset(dips);

    // gestures on the video go to the detector first, the rest to the player
    mVideoView.setOnTouchListener(new OnTouchListener() {

      private GestureDetector detector = new GestureDetector(activity,
          new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
              return false;
            }
          });

      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // An event the gesture detector consumes stops there; any other event goes to this view's
        // own onTouchEvent.
        return detector.onTouchEvent(event) ? true : onTouchEvent(event);
      }
    });
    // Any Throwable from engine construction or init is only logged; the buttons and seek bar are
    // still wired below, but mediaEngineInitializedFlag stays false.
    try {
      mMediaEngine = new MobiMediaEngine();
      cb = new MobiMediaEngine.MediaCallback() {

        @Override
        public void onInited(boolean result, String errCode) {
          Log.d(TAG,
              "Media engine onInited" + "; result=" + result + "; errCode="
                  + (errCode == null ? "NA" : errCode));
          mediaEngineInitializedFlag = result;
          if (mediaEngineInitializedFlag) {

          // Once the engine is ready, a short guide that was not opened through an intent with
          // data has its selected menu element initialized.
          if (MainActivity.getInstance().isGuideShort() && MainActivity.getInstance().getIntent().getData() == null) {
              MainActivity.getInstance().initMenuElement(MainActivity.getInstance()
                  .getGuideBarNavigation().getSelectedMenuelement());
          }
          // A video requested before the engine finished initializing is started now, on the UI
          // thread.
          if (MainActivity.getInstance().isVideoPending())
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                MainActivity.getInstance().startPendingVideo();
              }
            });
          }
        }

        @Override
        public void onBuffering(int percent) {
          Log.d(TAG, "Media engine onBuffering");

          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The loading bar is shown during buffering only while the player reports it is
              // playing; clearing playStarted tells the rest of the player that playback stalled.
              if (VideoPlayer.this.isPlaying())
                loadingBar.setVisibility(View.VISIBLE);
              else
                loadingBar.setVisibility(View.GONE);
              if (playStarted)
                playStarted = false;
            }
          });
        }

        @Override
        public void onMediaDuration(int value) {
          Log.d(TAG, "Media engine onMediaDuration");
          // The duration received here becomes the seek bar maximum, so seek bar progress and the
          // engine's position parameter share the same unit.
          duration = value;
          setSeekbarMaxlimit(duration);
          updateIndicatorText(seeker, 0);
        }

        @Override
        public void onADBegin(int adIndex) {
          // An ad interrupts any pending auto-post undo thread, and isAddPlaying then keeps the
          // controls hidden until onADEnd.
          if (autoPostUndo != null) {
            autoPostUndo.interrupt();
          }
          isAddPlaying = true;
          Log.d(TAG, "Media engine onADBegin");
        }

        @Override
        public void onADEnd() {
          isAddPlaying = false;
          Log.d(TAG, "Media engine onADEnd");
        }

        @Override
        public void onStarted() {
        	 Log.d( TAG , "Media engine onStarted");
	      		
          // Pending messages on the inherited handler are dropped as soon as media starts, and
          // again in onPlaying and onError.
          if (handler != null)
            handler.removeCallbacksAndMessages(null);

          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // isFirstStart is set back to true by the end, stop and error callbacks, so the
              // overlay appears once at the start of each new playback.
              if (isFirstStart) {
                showOverlay(isLandscape, true);
                isFirstStart = false;
              }
            }
          });

          // A local show is moved to its saved offset and gets a new progress thread before
          // downloads are paused and the guide highlight is set.
          resumePlayingLocalShow();
          pauseDownloads();
          updateNowPlayingStatus(true);
          LogMediaStarted();
        }

        @Override
        public void onPlaying() {
          Log.d(TAG, "Media engine onPlaying");

          // Closed captions follow orientation: on in landscape, off otherwise.
          if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setClosedCaptioning(true);
          else
            setClosedCaptioning(false);

          // The retry counter is set to the configured restart limit; onError retries only while
          // the counter is below that limit.
          numTimeoutRetry = DataServerCommunication.getInstance().getConfiguration().numOfMediaRestarts;
          if (handler != null)
            handler.removeCallbacksAndMessages(null);
          setVideoIsPlaying(true);
          playStarted = true;

          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              findViewById(R.id.button_video_overlay_play_landscape)
                  .setBackgroundResource(R.drawable.button_video_overlay_pause);
              findViewById(R.id.button_video_overlay_play_portrait)
                  .setBackgroundResource(R.drawable.button_video_overlay_pause);

              findViewById(R.id.button_video_overlay_play_landscape_live)
                  .setBackgroundResource(R.drawable.button_video_overlay_pause);
              findViewById(R.id.button_video_overlay_play_portrait_live)
                  .setBackgroundResource(R.drawable.button_video_overlay_pause);

              // hide loading bar
              loadingBar.setVisibility(View.GONE);
            }
          });

          // Whenever playback starts without a Wi-Fi connection, the Wi-Fi dialog is shown.
          boolean isWifi = PhoneUtils.checkIfConnected(activity, ConnectivityManager.TYPE_WIFI);
          if (!isWifi) {
            GuideStripProgram.showWiFiDialog(activity);
          }

          if (show != null) {
            DatabaseHandler dbh = new DatabaseHandler(activity);
            dbh.addRecentlyViewed(show);
            // The show is added to the recently viewed list; the rating prompt appears only when
            // that list holds exactly 10 items and the stored flag says it has not been shown, and
            // the flag is updated before the alert so it appears once.
            if (dbh.getRecentlyViewedCount() == 10) {
              // if 10 items in the recently queue
              if (!SharedPreferencesHandler.getWatchedVideoFlag(activity)) {
                // and the rating alert hasn't been displayed yet
                SharedPreferencesHandler.updateWatchedVideoFlag(activity);
                Messages.getInstance()
                    .showAlert(activity, "rate_app", false, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    }, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // The store's market URI is tried first; when no activity can handle it,
                        // the same app id is opened as a web page instead.
                        try {
                          activity.startActivity(new Intent(Intent.ACTION_VIEW,
                              Uri.parse("market://details?id="
                                  + DataServerCommunication.getInstance()
                                      .getConfiguration().link_to_store)));
                        } catch (ActivityNotFoundException anfe) {
                          activity.startActivity(new Intent(Intent.ACTION_VIEW,
                              Uri.parse("https://play.google.com/store/apps/details?id="
                                  + DataServerCommunication.getInstance()
                                      .getConfiguration().link_to_store)));
                        }
                      }
                    });
              }
            }
            // The database handler is closed after each use; a new one is opened on every
            // onPlaying call that has a show.
            dbh.close();

          }

        }

        @Override
        public void onEndOfMedia() {
          Log.d(TAG, "Media engine onEndOfMedia");
          // Ending resets the first-start flag, stops local progress tracking and logs the access
          // with "EOM" as the end reason before deciding whether to continue.
          isFirstStart = true;
          if (mGuideVideoProgressUpdater != null && mGuideVideoProgressUpdater.isAlive()) {
            mGuideVideoProgressUpdater.cancelThread();
          }

          howMediaEnded = "EOM";
          LogMediaAccess();
          logMediaStarted = true;
          if (show instanceof BoVODShow) {
            BoVODShow s = ((BoVODShow) show);
            // A chapterized VOD show moves on to the next chapter instead of closing. For example,
            // with 3 children and currentChapter 1, the check 2 < 3 passes, currentChapter becomes
            // 2 and the VOD playlist restarts; at currentChapter 2 the check 3 < 3 fails and the
            // player closes.
            if (s.chapterized != null && s.chapterized && (currentChapter + 1) < s.childrenObjects.length) {
              currentChapter++;
              startPlaylist(MobiMediaEngine.PlaylistType.VOD);
              return;
            }
          }
          // Only when no next chapter follows does the player close, downloads resume and the
          // guide highlight clear.
          closePlayer();
          resumeDownloads();
          updateNowPlayingStatus(false);
        }

        @Override
        public void onStopped() {
          Log.d(TAG, "Media engine onStopped");

          isFirstStart = true;
          // The network in use at stop time is recorded before LogMediaAccess runs.
          endPlayNetwork = PhoneUtils.getConnectionName(getContext());
          if (mGuideVideoProgressUpdater != null && mGuideVideoProgressUpdater.isAlive()) {
            mGuideVideoProgressUpdater.cancelThread();
          }

          LogMediaAccess();
          resumeDownloads();
          updateNowPlayingStatus(false);
        }

        @Override
        public void onError(String errorCode, long errorNumber) {
          Log.d(TAG, "Media engine onError");
          Log.v(TAG, "MEDIA ENGINE ERROR: " + errorCode);
          if (handler != null)
            handler.removeCallbacksAndMessages(null);

          // Only the timeout error code is retried, by replaying the current show on the UI
          // thread; each retry raises numTimeoutRetry until it reaches the configured restart
          // limit, after which errors take the failure path below.
          if (errorCode.contentEquals("0x80000042")
              && numTimeoutRetry < DataServerCommunication.getInstance().getConfiguration().numOfMediaRestarts) {
            Log.v(TAG, "Restarting Video");
            numTimeoutRetry++;
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                play(getPlayingShow());
              }
            });
          } else {

            // The failure path resets retry state, marks the error as reported and stops local
            // progress tracking before logging.
            isFirstStart = true;
            resetRetryCount();
            setVideoErrorReported(true);
            if (mGuideVideoProgressUpdater != null && mGuideVideoProgressUpdater.isAlive()) {
              mGuideVideoProgressUpdater.cancelThread();
            }
            if (show != null) {
              // timeToStartMedia is treated as a start time in milliseconds and converted to
              // elapsed seconds.
              timeToStartMedia = (System.currentTimeMillis() - timeToStartMedia) / 1000;
              try {
                endPlayNetwork = BoLog.getLoggingNetworkType(isLocal);
                BoShowValues values = BoLog.getShowLoggingValues(show, currentChapter);
                LogInteger id = values.id;
                LogInteger playlistIndex = values.pi;
                String showName = values.n;
                String playlistName = values.pn;
                String playlistIDs = values.playlistIDs;
                String playedDurations = values.playedDurations;
                LogBoolean pls = new LogBoolean(playlistIDs != null);
                // The numeric error is logged as lowercase hex; for example, 255 becomes "ff".
                String hexaCod = Integer.toHexString((int) errorNumber);

                BoLogMedia.LogMediaError(id, url, playlistIndex,
                    showName, playlistName, BoLog.getMediaTypeForLogging(show),
                    startPlayNetwork, endPlayNetwork, null,
                    new LogInteger(0), null,
                    null, "NORMAL", "ERROR",
                    isLocal ? "LOCAL" : "ONLINE",
                    pls, playlistIDs,
                    playedDurations, null, null,
                    averageBitrate == 0 ? null : new LogInteger(averageBitrate),
                    hexaCod + "", null, null, null, isLocal);
              } catch (Exception ex) {
                Log.e("LOG_MEDIA_ERROR", "", ex);
              }
              // Clearing show and both log flags means the later stop and end handling has no show
              // to log or highlight; the tiles are then shown and the guide highlight cleared on
              // the UI thread.
              show = null;
              logMediaAccess = false;
              logMediaStarted = false;
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  ((MainActivity) activity).showTiles();
                  updateNowPlayingStatus(false);
                }
              });
              resumeDownloads();
              // Downloads resume and the error is reported only when a show was set; with no show,
              // nothing beyond the retry reset and flags happens.
              ErrorsHandler.handleMediaEngineError(errorNumber);
            }
          }
        }
      };
      /* Apply configuration for DRM so as to be initialized */

      activity.getApplicationContext().getFilesDir().getAbsolutePath();
      Log.v("VideoPlayer ROAP", DataServerCommunication.BACKEND_URL_ROAP);
      Log.v("VideoPlayer DRM", DataServerCommunication.BACKEND_URL_DRM);

      Profiler profiler = new Profiler("ME init");
      // The DRM options carry the profile id and access token of the MainActivity together with
      // the ROAP and DRM backend URLs; init is timed by a Profiler.
      MobiMediaEngine.DrmOptions drmopt = new MobiMediaEngine.DrmOptions(((MainActivity) activity).getProfileId(),
              "symerex",
              null, null, DataServerCommunication.BACKEND_URL_ROAP,
              DataServerCommunication.BACKEND_URL_DRM,
              "Phone-android",
              ((MainActivity) activity).getAccessToken());
      // init completes asynchronously through cb.onInited, which is what sets
      // mediaEngineInitializedFlag.
      mMediaEngine.init(activity, mVideoView, cb, drmopt);
      profiler.endTimer();
    } catch (Throwable e) {
      Log.e("media.engine.exception", StrUtil.safeStr(e.getMessage()), e);
    }

    // Every overlay button uses this view as its click listener, and onClick dispatches on the
    // view id.
    view.findViewById(R.id.button_video_overlay_fav_landscape_live).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_fav_landscape_vod).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_fav_portrait_live).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_fav_portrait_vod).setOnClickListener(this);

    view.findViewById(R.id.button_video_overlay_play_landscape).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_play_portrait).setOnClickListener(this);

    view.findViewById(R.id.button_video_overlay_play_landscape_live).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_play_portrait_live).setOnClickListener(this);

    view.findViewById(R.id.button_video_overlay_rewind_landscape).setOnClickListener(this);
    Button prevButton = (Button) view.findViewById(R.id.button_video_overlay_prev_landscape);
    prevButton.setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_next_landscape).setOnClickListener(this);
    // This runs before any show is assigned; with no VOD show the previous button is disabled when
    // currentChapter is below 1 and the next button stays enabled.
    initPrevNextChapterButtons();

    view.findViewById(R.id.button_video_overlay_minimize_landscape_live).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_minimize_landscape_vod).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_minimize_portrait_live).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_minimize_portrait_vod).setOnClickListener(this);

    view.findViewById(R.id.button_video_overlay_facebook_share_landscape_live).setOnClickListener(
        this);
    view.findViewById(R.id.button_video_overlay_facebook_share_landscape_vod).setOnClickListener(
        this);
    view.findViewById(R.id.button_video_overlay_facebook_share_portrait_live).setOnClickListener(
        this);
    view.findViewById(R.id.button_video_overlay_facebook_share_portrait_vod).setOnClickListener(
        this);

    view.findViewById(R.id.button_video_overlay_twitter_landscape_live).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_twitter_landscape_vod).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_twitter_portrait_live).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_twitter_portrait_vod).setOnClickListener(this);

    view.findViewById(R.id.button_video_overlay_download_landscape_vod).setOnClickListener(this);
    view.findViewById(R.id.button_video_overlay_download_portrait_vod).setOnClickListener(this);

    // After each change a 25 ms timer is armed; a change arriving after the timer has fired is
    // accepted only if it moves more than 3% of the maximum, otherwise the bar snaps back to the
    // last accepted value. Ordinary drags, with changes closer together than 25 ms, pass through.
    seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      int lastProgress = 0;
      Timer endTimer = null;
      boolean timerExpired = false;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (timerExpired == false) {
          setTimer();
        } else {
          // For example, with a maximum of 600000 the threshold is 18000, so after a pause a jump
          // from 100000 to 110000 is undone while a jump to 130000 is kept.
          boolean go = Math.abs(progress - lastProgress) > seekBar.getMax() * .03;
          if (!go) {
            seekBar.setProgress(lastProgress);
            return;
          }
          setTimer();
        }
        lastProgress = progress;
        if (!isLiveShow)
          updateIndicatorText(seekBar, progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

        // The floating label is filled in before it becomes visible, and touching the bar
        // interrupts the hide timer so the controls stay up while the user drags.
        if (!isLiveShow)
          updateIndicatorText(seekBar, seekBar.getProgress());

        indicator.setVisibility(View.VISIBLE);
        isSeekerTouched = true;
        if (hideOverlay != null)
          hideOverlay.interrupt();

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

        // The position is sent to the engine only when the drag ends, not on every progress
        // change.
        indicator.setVisibility(View.GONE);

        timerExpired = false;
        endTimer.cancel();
        endTimer.purge();

        isSeekerTouched = false;
        seekBar.setProgress(seekBar.getProgress());
        // The seek runs under the seeker lock, which updateSeekBar and the rewind handler also
        // take, so a periodic refresh cannot read the engine position halfway through a seek.
        synchronized (seeker) {
          playStarted = false;
          seekPosition = seekBar.getProgress();
          mMediaEngine.setParam(1, seekPosition);
        }
        // When playback is not running, pause() is called again after the seek.
        if (!isPlaying()) {
          pause();
        }

        // The controls are shown again with a fresh two-second hide timer after each drag.
        showOverlay(isLandscape, true);
      }

      // Cancels and purges any previous timer before scheduling a new one, so only the latest
      // change decides when timerExpired becomes true.
      private void setTimer() {
        if (endTimer != null) {
          endTimer.cancel();
          endTimer.purge();
        }
        timerExpired = false;
        endTimer = new Timer();
        endTimer.schedule(new SeekBarTimerTask(), 25);
      }

      class SeekBarTimerTask extends TimerTask {

        @Override
        public void run() {
          timerExpired = true;
        }
      }
    });

    // The loading bar is visible from setup until onPlaying or pauseUI hides it.
    loadingBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
    loadingBar.setVisibility(View.VISIBLE);// show the loading bar at the start

    mVideoView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Tapping the video toggles the controls only while content, not an ad, is playing: with a
        // hide timer pending the overlay is hidden, otherwise it is shown.
        synchronized (VideoPlayer.this) {
          if (!isAddPlaying) {
            if (isVideoIsPlaying()) {
              showOverlay(isLandscape, hideOverlay == null);
            }
          }
        }
      }
    });

  }

  @Override
  public void onClick(View v) {
    // Every click except the two submitted buttons first shows the controls, which also restarts
    // the two-second hide timer.
    switch (v.getId()) {
    case R.id.button_video_player_overlay_facebook_submitted_landscape:
    case R.id.button_video_player_overlay_facebook_submitted_portrait:
      break;
    default:
      showOverlay(isLandscape, true);
    }

    // The label lets the info case leave the whole switch from inside its nested loop.
    clickSwitch: switch (v.getId()) {
    case R.id.button_video_overlay_fav_landscape_live:
    case R.id.button_video_overlay_fav_landscape_vod:
    case R.id.button_video_overlay_fav_portrait_live:
    case R.id.button_video_overlay_fav_portrait_vod:
      // The heart stays unclickable while heartClicked makes its blocking server calls; afterwards
      // all four hearts are redrawn from movieIsFavorite.
      v.setClickable(false);
      // heart tapped
      heartClicked(v);
      v.setClickable(true);
      findViewById(R.id.button_video_overlay_fav_landscape_live)
      .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
          : R.drawable.button_video_overlay_favorite);
      findViewById(R.id.button_video_overlay_fav_landscape_vod)
      .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
          : R.drawable.button_video_overlay_favorite);
      findViewById(R.id.button_video_overlay_fav_portrait_live)
      .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
          : R.drawable.button_video_overlay_favorite);
      findViewById(R.id.button_video_overlay_fav_portrait_vod)
      .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
          : R.drawable.button_video_overlay_favorite);
      break;

    case R.id.button_video_overlay_rewind_landscape:
    case R.id.button_video_overlay_rewind_portrait:
      // rewind handler
      synchronized (seeker) {
        Long _position = (Long) mMediaEngine.getParam(1);
        Integer position = _position == null ? 0 : _position.intValue();
        Log.d(TAG, "Rewind position: " + Math.max(1, position - 30000));
        if (position > 0) {
          playStarted = false;
          int progressPposition = Math.max(1, position - 30000);
          seeker.setProgress(progressPposition);
          setCurrPlayingTimeText(progressPposition);
          seekPosition = progressPposition;
          mMediaEngine.setParam(1, seekPosition);

          if (!isPlaying()) {
            pause();
          }
        }
      }
      break;

    case R.id.button_video_overlay_play_landscape:
    case R.id.button_video_overlay_play_portrait:
    case R.id.button_video_overlay_play_landscape_live:
    case R.id.button_video_overlay_play_portrait_live:

      // Toggles playback by the current state: pause() when playing, resume() otherwise.
      if (isPlaying()) {
        findViewById(R.id.button_video_overlay_play_landscape)
            .setBackgroundResource(R.drawable.button_video_overlay_pause);
        findViewById(R.id.button_video_overlay_play_portrait)
            .setBackgroundResource(R.drawable.button_video_overlay_pause);

        findViewById(R.id.button_video_overlay_play_landscape_live)
            .setBackgroundResource(R.drawable.button_video_overlay_pause);
        findViewById(R.id.button_video_overlay_play_portrait_live)
            .setBackgroundResource(R.drawable.button_video_overlay_pause);

        pause();
      } else {

        findViewById(R.id.button_video_overlay_play_landscape)
            .setBackgroundResource(R.drawable.button_video_overlay_play);
        findViewById(R.id.button_video_overlay_play_portrait)
            .setBackgroundResource(R.drawable.button_video_overlay_play);

        findViewById(R.id.button_video_overlay_play_landscape_live)
            .setBackgroundResource(R.drawable.button_video_overlay_play);
        findViewById(R.id.button_video_overlay_play_portrait_live)
            .setBackgroundResource(R.drawable.button_video_overlay_play);

        resume();
      }
      break;

    case R.id.button_video_overlay_prev_landscape:
      gotoPreviousChapter();
      break;

    case R.id.button_video_overlay_next_landscape:
      gotoNextChapter();
      break;

    case R.id.button_video_player_overlay_facebook_submitted_landscape:
    case R.id.button_video_player_overlay_facebook_submitted_portrait:
      // The submitted buttons only interrupt a pending auto-post undo thread.
      synchronized (this) {
        if (autoPostUndo != null) {
          autoPostUndo.interrupt();
        }
      }
      break;

    case R.id.button_video_overlay_twitter_landscape_vod:
    case R.id.button_video_overlay_twitter_landscape_live:
    case R.id.button_video_overlay_twitter_portrait_vod:
    case R.id.button_video_overlay_twitter_portrait_live:
      // Twitter and Facebook shares both pass the current show, which may be null when nothing is
      // playing.
      TwitterUtils2.tweetPreview(activity, show);
      break;

    case R.id.button_video_overlay_facebook_share_landscape_vod:
    case R.id.button_video_overlay_facebook_share_landscape_live:
    case R.id.button_video_overlay_facebook_share_portrait_vod:
    case R.id.button_video_overlay_facebook_share_portrait_live:
      Utility.shareOnWall(activity, profileHandler, show,
          FacebookConstants.permissions);
      break;

    case R.id.button_video_overlay_download_landscape_vod:
    case R.id.button_video_overlay_download_portrait_vod:
      // The download button goes through startVideoDownload, which is expected to lead to
      // createChooseLocationDialog and then requestDownload.
      startVideoDownload();
      break;

    case R.id.button_video_overlay_minimize_landscape_vod:
    case R.id.button_video_overlay_minimize_landscape_live:
      findViewById(R.id.video_player_overlay_landscape_live).setVisibility(View.GONE);
      findViewById(R.id.video_player_overlay_landscape_vod).setVisibility(View.GONE);
      ((MainActivity) activity).setVideoOrientation(false, true);
      break;

    case R.id.button_video_overlay_minimize_portrait_vod:
    case R.id.button_video_overlay_minimize_portrait_live:
      findViewById(R.id.video_player_overlay_portrait_live).setVisibility(View.GONE);
      findViewById(R.id.video_player_overlay_portrait_vod).setVisibility(View.GONE);
      ((MainActivity) activity).setVideoOrientation(true, true);
      break;

    case R.id.button_video_overlay_info_landscape:
    case R.id.button_video_overlay_info_portrait:
      ((MainActivity) activity).setVideoOrientation(false, true);
      ListView lvext = ((MainActivity) activity).getGuideList();
      if (lvext != null && show != null) {
        String seriesId = null;
        // seriesId is taken from the show on each pass; a detail strip matches on either the
        // series id or the show id, ignoring case.
        for (int i = 0; i < lvext.getAdapter().getCount(); i++) {
          if (show instanceof BoVODShow && ((BoVODShow) show).series_id != null)
            seriesId = ((BoVODShow) show).series_id;

          // the details of this show are already in the guide
          Object item = lvext.getAdapter().getItem(i);
          if (item instanceof GuideStripDetail) {
            BoShowBase guideShow = ((GuideStripDetail) item).getShow();
            if (guideShow != null
                && (guideShow.id.equalsIgnoreCase(seriesId) || guideShow.id
                    .equalsIgnoreCase(show.id)))
              break clickSwitch;
          } else if (item instanceof GuideStripMovieDetail) {
            BoShowBase guideShow = ((GuideStripMovieDetail) item).getShow();
            if (guideShow != null
                && (guideShow.id.equalsIgnoreCase(seriesId) || guideShow.id
                    .equalsIgnoreCase(show.id)))
              break clickSwitch;
          }

        }
      }

      // A VOD show with a "movies" genre opens a movie detail guide built locally from the current
      // show, once per matching genre entry.
      if (show instanceof BoVODShow) {
        for (String genre : ((BoVODShow) show).genre_list) {
          if ("movies".equalsIgnoreCase(genre)) {
            LocalPopulator lp = new LocalPopulator(MainActivity.getInstance(), 0) {

              @Override
              public void populate() {
                result = new Serializable[] { new GuideStripMovieDetail(activity, VideoPlayer.this.show, null) };
              }
            };
            MainActivity.getInstance().showNextGuide(true, 1, 1, lp);

          }
        }
        // A show with a series id is looked up on the server; the first result is handed to a
        // ServicePopulator running FullEpisodeHandler.
        if (((BoVODShow) show).series_id != null) {

          BoVODShow[] shows =
              DataServerCommunication.getInstance().getVODShows(activity,
                  MainActivity.getInstance().getProfileHandler(),
                  new String[] { ((BoVODShow) show).series_id });

          if (show != null && shows.length > 0) {
            Pair<String, Serializable> param = new Pair<>("show", shows[0]);
            ServicePopulator sp =
                new ServicePopulator(MainActivity.getInstance(), FullEpisodeHandler.class
                    .getName(), true, param);
            MainActivity.getInstance().showNextGuide(true, 1, 0, sp);
          }
        }

      }
      break;
    default:
      break;
    }
  }

  /**
   * The previous button is enabled from chapter 1 on; the next button is disabled only for a
   * chapterized VOD show on its last chapter. For example, with 3 children, currentChapter 2 gives
   * 3 < 3 false, so next is disabled.
   */
  private void initPrevNextChapterButtons() {
    BoVODShow sh = show instanceof BoVODShow ? (BoVODShow) show : null;
    if (currentChapter < 1) {
      findViewById(R.id.button_video_overlay_prev_landscape).setEnabled(false);
      findViewById(R.id.button_video_overlay_prev_landscape)
          .setBackgroundResource(R.drawable.icon_video_overlay_backward_normal);

    } else {
      findViewById(R.id.button_video_overlay_prev_landscape).setEnabled(true);
      findViewById(R.id.button_video_overlay_prev_landscape)
          .setBackgroundResource(R.drawable.icon_video_overlay_backward);
    }
    if (sh == null || sh.chapterized == null || !sh.chapterized
        || ((currentChapter + 1) < sh.childrenObjects.length)) {
      findViewById(R.id.button_video_overlay_next_landscape).setEnabled(true);
      findViewById(R.id.button_video_overlay_next_landscape)
          .setBackgroundResource(R.drawable.icon_video_overlay_forward);
    } else {
      findViewById(R.id.button_video_overlay_next_landscape).setEnabled(false);
      findViewById(R.id.button_video_overlay_next_landscape)
          .setBackgroundResource(R.drawable.icon_video_overlay_forward_normal);
    }

  }

  private static String extractResourceName(String url) {
    String file = "download.dat";
    try {
      URL u = new URL(url);
      file = u.getFile();
      file = file.substring(file.lastIndexOf("/") + 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return file;
  }

  /**
   * Returns the text after the last dot of the resource name: "clip.mp4" gives "mp4", and the
   * fallback name gives "dat"; a name without a dot is returned whole.
   */
  private static String extractFileExtensionFromUrl(String url) {
    String file = extractResourceName(url);
    return file.substring(file.lastIndexOf(".") + 1);
  }

  /**
   * Reads a flag that defaults to true and, when it is still true, stores false, so only the first
   * call ever sees true.
   */
  private void showDownloadMessage() {

    // get prefs
    SharedPreferences prefs =
        activity.getSharedPreferences("com.symerex.client.tv.ui.views.downloadmsg", 0);
    Boolean showMessage = prefs.getBoolean("downloadmsg", true);

    if (showMessage) {
      // set preference to indicate we have seen this message
      prefs.edit().putBoolean("downloadmsg", false).commit();
    }
  }

  // picks the chapter the watch progress falls into and returns the offset within it
  @Override
  public int setChapterAndGetOffsetForResume() {
    // Chapter durations are in seconds and watchProgress in milliseconds. For chapters of 600 and
    // 900 seconds with progress 700000: after chapter 0 the sum 600000 is not past 700000; after
    // chapter 1 the sum 1500000 is, so currentChapter becomes 1 and the offset is 900000 - 800000
    // = 100000. Progress past the end leaves currentChapter at the chapter count and returns the
    // total.
    VodDownloadRequest request = playingRequest;
    if (request != null && request.chapters != null) {
      int chapterNo = 0;
      long duration = 0;
      for (BoChapter chapter : request.chapters) {
        duration += chapter.show.duration * 1000L;
        if (duration > request.watchProgress) {
          duration = chapter.show.duration * 1000L - (duration - request.watchProgress);
          break;
        }
        chapterNo++;
      }
      currentChapter = chapterNo;
      return (int) duration;
    }
    return 0;
  }

  /**
   * Applies only to local playback, that is when playingRequest is set; the saved offset is
   * applied once per playback through the resumed flag, while the progress thread is replaced on
   * every start.
   */
  private void resumePlayingLocalShow() {
    VodDownloadRequest request = playingRequest;
    if (playingRequest != null) {
      if (!resumed) {
        resumed = true;
        if (request == null || request.chapters == null) {
          return;
        }
        if (show instanceof BoVODShow) {
          // start over when the offset is at the very end of the show
          if (videoOffset / 1000 + 2L >= show.duration) {
            // For example, with a duration of 1800 seconds and an offset of 1798500 ms, 1798 + 2
            // reaches 1800, so playback starts from the beginning.
            videoOffset = 0;
          }
          if (videoOffset > 0) {
            mMediaEngine.setParam(1, videoOffset);
          }
        }
      }
      // Any older progress thread is cancelled first so only one thread updates progress for the
      // playing request.
      if (mGuideVideoProgressUpdater != null && mGuideVideoProgressUpdater.isAlive()) {
        mGuideVideoProgressUpdater.cancelThread();
      }
      mGuideVideoProgressUpdater = new GuideVideoProgressUpdater(activity, this, request);
      mGuideVideoProgressUpdater.start();
    }
  }

  public void setPlayingGuide(GuideStrip guide) {
    mPlayingGuide = guide;
  }

  public GuideStrip getPlayingGuide() {
    return mPlayingGuide;
  }

  private void gotoPreviousChapter() {
    Log.d(TAG, "gotoPreviousChapter");
    if (show instanceof BoVODShow) {
      BoVODShow s = (BoVODShow) show;
      // Stepping back restarts the VOD playlist at the previous chapter; nothing happens on
      // chapter 0 or for non-VOD shows.
      if (s.chapterized && currentChapter > 0) {
        currentChapter--;
        startPlaylist(MobiMediaEngine.PlaylistType.VOD);
      }
    }
  }

  private void gotoNextChapter() {
    Log.d(TAG, "gotoNextChapter");
    if (show instanceof BoVODShow) {
      BoVODShow s = (BoVODShow) show;
      if (s.chapterized != null && s.chapterized && currentChapter + 1 < s.childrenObjects.length) {
        currentChapter++;
        // Setting resumed keeps resumePlayingLocalShow from seeking the new chapter to the saved
        // offset of the earlier one.
        resumed = true;
        startPlaylist(MobiMediaEngine.PlaylistType.VOD);
      }
    }
  }

  /**
   * Synchronized with updateOverlayOrientation and the video tap handler; any pending hide thread
   * is interrupted and dropped before the overlay is redrawn.
   */
  public synchronized void showOverlay(boolean isLandscape, boolean showControls) {
    Log.v("video.overlay.show", String.valueOf(showControls));
    boolean updateShowOverlay = true;
    if (hideOverlay != null) {
      hideOverlay.interrupt();
      hideOverlay = null;
    }
    if (this.isLandscape != isLandscape) {
      this.isLandscape = isLandscape;
      updateShowOverlay = true;
    }
    if (updateShowOverlay) {
      // The orientation and control state are reapplied on every call, so a call with false hides
      // the controls at once.
      updateOverlayOrientation(isLandscape, showControls);
    }
    if (showControls) {
      // hide the controls again after two seconds
      hideOverlay = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Thread.sleep(2000);
            Log.v("video.overlay.hide", "expired");
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showOverlay(VideoPlayer.this.isLandscape, false);
              }
            });
          } catch (InterruptedException e) {
            Log.v("video.overlay.hide", "interrupted");
          }
        }
      });
      // The hide thread sleeps two seconds and then calls showOverlay with false on the UI thread;
      // an interrupt from a newer call ends it without hiding, so only the latest timer takes
      // effect.
      hideOverlay.start();
    }
  }

  /**
   * Sets every heart to the active icon first, then makes blocking server calls; the result
   * decides movieIsFavorite, and the guide and this overlay are refreshed afterwards.
   */
  private void heartClicked(View view) {
    findViewById(R.id.button_video_overlay_fav_landscape_live)
        .setBackgroundResource(R.drawable.icon_video_overlay_favorite_active);
    findViewById(R.id.button_video_overlay_fav_landscape_vod)
        .setBackgroundResource(R.drawable.icon_video_overlay_favorite_active);
    findViewById(R.id.button_video_overlay_fav_portrait_live)
        .setBackgroundResource(R.drawable.icon_video_overlay_favorite_active);
    findViewById(R.id.button_video_overlay_fav_portrait_vod)
        .setBackgroundResource(R.drawable.icon_video_overlay_favorite_active);
    // Removing a favorite: movies use the VOD item id, series look up the hearted id by series id
    // (or by show id when there is none), and other shows look it up by show id with itemType
    // defaulting to "program".
    if (movieIsFavorite) {
      boolean success;
      if (show instanceof BoVODShow) {
        if (showIsMovie) {
          success = DataServerCommunication.getInstance().unHeartMovieItem((MainActivity) activity,
              ((MainActivity) activity).getProfileHandler(), itemID, "vod");
        } else {
          heartedID = DataServerCommunication.getInstance().getHeartedID(
              ((MainActivity) activity).getProfileId(), ((MainActivity) activity).getToken(),
              ((BoVODShow) show).series_id == null ? show.id : ((BoVODShow) show).series_id,
              ((BoVODShow) show).series_id == null ? show.type : "series", true);
          success = DataServerCommunication.getInstance().unHeartItem((MainActivity) activity,
              ((MainActivity) activity).getProfileHandler(), heartedID, "series",
              ((BoVODShow) show).series_id == null ? show.id : ((BoVODShow) show).series_id);
        }
      } else {
        heartedID = DataServerCommunication.getInstance().getHeartedID(
            ((MainActivity) activity).getProfileId(), ((MainActivity) activity).getToken(),
            show.id, itemType == null ? "program" : itemType, true);
        success = DataServerCommunication.getInstance().unHeartItem(activity,
            ((MainActivity) activity).getProfileHandler(), heartedID,
            itemType == null ? "program" : itemType, show.id);
      }
      // A failed removal keeps the item marked as favorite and its hearted id; a successful one
      // clears both.
      movieIsFavorite = !success;
      heartedID = movieIsFavorite ? heartedID : null;
    } else {
      if (show instanceof BoVODShow) {
        if (showIsMovie) {
          heartedID = DataServerCommunication.getInstance().heartMovieItem(activity,
              ((MainActivity) activity).getProfileHandler(), itemID, "vod");
        } else if (((BoVODShow) show).series_id != null) {
          heartedID = DataServerCommunication.getInstance().heartItem(activity,
              ((MainActivity) activity).getProfileHandler(), ((BoVODShow) show).series_id, "series");
        } else {
          heartedID = DataServerCommunication.getInstance().heartItem(activity,
              ((MainActivity) activity).getProfileHandler(), itemID, "series");
        }
      } else {
        heartedID = DataServerCommunication.getInstance().heartItem(activity,
            ((MainActivity) activity).getProfileHandler(), itemID,
            itemType == null ? "program" : itemType);
      }
      // Adding counts as successful when the server returns a hearted id; the confirmation dialog
      // is shown for everything except movies.
      movieIsFavorite = heartedID != null;
      if (!showIsMovie) {
        DialogConfirmFavorite.showDialog(activity);
      }
    }

    // refresh the heart state shown by the guide
    GuideStripAdapter adapter = (GuideStripAdapter) ((HeaderViewListAdapter) ((MainActivity) activity)
        .getGuideList().getAdapter()).getWrappedAdapter();
    // Only the first detail strip found in the guide has its heart refreshed, then the adapter is
    // redrawn and this overlay's hearts reload from the server.
    if (show instanceof BoVODShow) {
      for (Object gi : adapter.getRawItems()) {
        if (gi instanceof GuideStripDetail) {
          if (((BoVODShow) show).series_id != null) {
            ((GuideStripDetail) gi).initHeartStatusGenre(((BoVODShow) show).series_id, "series");
          } else {
            ((GuideStripDetail) gi).initHeartStatusGenre(itemID, "series");
          }
          break;
        }
        if (gi instanceof GuideStripMovieDetail) {
          ((GuideStripMovieDetail) gi).initHeartStatusGenre("vod", itemID);
          break;
        }
      }
      adapter.notifyDataSetChanged();
      if (((BoVODShow) show).series_id != null) {
        initHeartStatusGenre("series", ((BoVODShow) show).series_id);
      } else {
        initHeartStatusGenre("series", itemID);
      }
      refreshDrawableState();
    } else {
      for (Object gi : adapter.getRawItems()) {
        if (gi instanceof GuideStripDetail) {
          ((GuideStripDetail) gi).initHeartStatus();
          break;
        }
      }
      initHeartStatus();
      // When the first guide item is not a detail strip and the item is a channel, the live TV
      // menu element is reinitialized so the channel list shows the new heart state.
      if (!(adapter.getRawItems().get(0) instanceof GuideStripDetail) && "channel".equals(itemType)) {
        BoTopMenuElementExt menuElement = ((MainActivity) activity).getHandlerGuideBarNavigation()
            .findElementById("id_live_tv");
        ((MainActivity) activity).initMenuElement(menuElement);
      }
      refreshDrawableState();
    }

    // reload the current guide when it lists the changed item
    if (MainActivity.getInstance().getCallstack().getCurrent() != null) {
      // At the root of the my-media section the whole guide is reloaded; elsewhere it is reloaded
      // only when a listed show matches the favorited id, the series id for non-movie VOD shows,
      // and the method returns after the first match.
      if ("id_my_media".equals(((MainActivity) activity).getHandlerGuideBarNavigation()
          .getSelectedMenuelement().id)
          && MainActivity.getInstance().getCallstack().size() == 0) {
        ((MainActivity) activity).showNextGuide(false, 0, 0,
            ((MainActivity) activity).getCallstack().getCurrent().populator);
        Log.d(TAG, "reload my shows");
      } else {
        for (int i = 0; i < adapter.getCount(); i++) {
          if (adapter.getItem(i) instanceof BoShowBase) {
            BoShowBase listItem = (BoShowBase) adapter.getItem(i);
            String favItemID = show.id;
            if (show instanceof BoVODShow && !showIsMovie
                && !StrUtil.isNullOrEmpty(((BoVODShow) show).series_id)) {
              favItemID = ((BoVODShow) show).series_id;
            }
            if (listItem.id != null && listItem.id.equals(favItemID)) {
              ((MainActivity) activity).showNextGuide(false, 0, 0,
                  ((MainActivity) activity).getCallstack().getCurrent().populator);
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Looks up the hearted id for the series on the server, sets movieIsFavorite from it, and
   * redraws all four heart buttons to match.
   */
  @Override
  public void initHeartStatusGenre(String type, String series_id) {


      Log.d("VideoPlayer" + "init heart status", "Video Player");
      heartedID = DataServerCommunication.getInstance().getHeartedIDSeries(
				((MainActivity)activity).getProfileId(), ((MainActivity)activity).getToken(),
				series_id);
      movieIsFavorite = heartedID != null;
      Log.d("VideoPlayer" + "Item " + itemID + "type " + series_id + " hearted,", "" + movieIsFavorite);
          findViewById(R.id.button_video_overlay_fav_landscape_live)
          .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
                  : R.drawable.button_video_overlay_favorite);
          findViewById(R.id.button_video_overlay_fav_landscape_vod)
          .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
              : R.drawable.button_video_overlay_favorite);
          findViewById(R.id.button_video_overlay_fav_portrait_live)
          .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
              : R.drawable.button_video_overlay_favorite);
          findViewById(R.id.button_video_overlay_fav_portrait_vod)
          .setBackgroundResource(!movieIsFavorite ? R.drawable.button_video_overlay_favorite
              : R.drawable.button_video_overlay_favorite_on);

      invalidate();
    }

  /**
   * Chapter mode shows "chapter|chapters", for example "2|5", in place of the duration text and
   * shows the next/previous group; a negative chapter or zero chapters restores the duration
   * display.
   */
  @Override
  public void setChapter(int chapter, int chapters) {

    View nextprev = findViewById(R.id.button_video_overlay_next_prev);
    TextView chapterNr = (TextView) findViewById(R.id.text_video_overlay_chapter_nr);
    TextView movieLength = (TextView) findViewById(R.id.text_video_overlay_duration_landscape);
    if (chapters > 0 && chapter >= 0) {
      chapterNr.setText(String.format("%d|%d", chapter, chapters));
      movieLength.setVisibility(View.GONE);
      chapterNr.setVisibility(View.VISIBLE);
      nextprev.setVisibility(View.VISIBLE);

    } else {
      movieLength.setVisibility(View.VISIBLE);
      chapterNr.setVisibility(View.GONE);
      nextprev.setVisibility(View.GONE);
    }
    initPrevNextChapterButtons();
  }

  /**
   * When a show is already playing, the highlight is applied to the new adapter at once.
   */
  public void setAdapter(GuideStripAdapter listaAdapter) {
    adapter = listaAdapter;
    if (this.show != null) {
      updateNowPlayingStatus(true);
    }
  }

  protected GuideStripAdapter adapter;

  public int getCurrentChapter() {
    return currentChapter;
  }

  /**
   * Plugging in shows the alert once, since the dialog reference arrives through the creation
   * callback, and pauses; unplugging dismisses it and resumes.
   */
  public void onHdmiConnected(boolean state) {
    if (state) {
      if (mHdmiDialog == null) {
        Messages.getInstance().showAlert(activity, "video_output_android", false, null, null, true,
            new Messages.DialogCreated() {

              @Override
              public void onDialogCreated(AlertDialog dialog) {
                mHdmiDialog = dialog;
              }
            });
      }
      pause();
    } else {
      if (mHdmiDialog != null) {
        mHdmiDialog.dismiss();
        mHdmiDialog = null;
      }
      resume();
    }
  }

  /**
   * Posted to the UI thread because it can be called from non-UI threads; only the two VOD
   * overlays have a download button.
   */
  @Override
  protected void setDownloadable(final boolean downloadable) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        findViewById(R.id.button_video_overlay_download_landscape_vod).setVisibility(
            downloadable ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_video_overlay_download_portrait_vod).setVisibility(
            downloadable ? View.VISIBLE : View.GONE);
      }
    });
  }

  /**
   * Counts Wi-Fi drops only while playing; from the second drop on, each drop with Wi-Fi still
   * enabled offers to turn Wi-Fi off, and accepting that replays the current show.
   */
  public void wifiConnectionDown() {
    if (isPlaying()) {
      nrOfWifiDowns++;
      if (nrOfWifiDowns >= 2) {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
          Messages.getInstance().showAlert(activity, "wifi_inconsistent_ask", false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              PhoneUtils.disableWifiState(activity);
              play(show);
            }
          });
        }
      }
    }

  }

  /**
   * Without an item id the hearts keep their current images and only invalidate runs.
   */
  @Override
  public void initHeartStatus() {
    Log.d("VideoPlayer" + "init heart status", "Video Player");
    if (itemID != null) {

	    	heartedID = DataServerCommunication.getInstance().getHeartedID(
					((MainActivity)activity).getProfileId(), ((MainActivity)activity).getToken(),
					itemID, itemType==null?"program":itemType);
	    movieIsFavorite = heartedID != null;
      Log.d("VideoPlayer" + "Item " + itemID + "type " + itemType + " hearted,", "" + movieIsFavorite);
      findViewById(R.id.button_video_overlay_fav_landscape_live)
          .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
              : R.drawable.button_video_overlay_favorite);
      findViewById(R.id.button_video_overlay_fav_landscape_vod)
      .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
          : R.drawable.button_video_overlay_favorite);
      findViewById(R.id.button_video_overlay_fav_portrait_live)
      .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
          : R.drawable.button_video_overlay_favorite);
      findViewById(R.id.button_video_overlay_fav_portrait_vod)
      .setBackgroundResource(movieIsFavorite ? R.drawable.button_video_overlay_favorite_on
          : R.drawable.button_video_overlay_favorite);
    }

    invalidate();
  }

  /**
   * Playback is paused first. An already downloaded show only opens the my-shows section;
   * otherwise other downloads are paused and the URL count is checked before any folder is
   * created.
   */
  @Override
  public void requestDownload(String basePath) {
    pause();
    if (show instanceof BoVODShow) {
      BoVODShow vodShow = (BoVODShow) show;
      PersistencyManager persistencyManager = PersistencyManager.getInstance(activity);
      if (persistencyManager.isShowDownloaded(show.id)) {
        reloadMyShowsSection();
      } else {
        showDownloadMessage();
        IDownloadManager downloadManager = ((MainActivity) activity).getDownloadManager();
        downloadManager.pauseDownloads();
        BoVideoURL[] downloadUrls = getDownloadUrl();
        if (downloadUrls != null) {
          // a chapterized show needs one url per chapter, any other show exactly one
          if (vodShow.chapterized != null && vodShow.chapterized) {
            if (vodShow.childrenObjects == null || downloadUrls.length != vodShow.childrenObjects.length) {
              Messages.getInstance().showAlert(activity, "download_error");
              return;
            }
          } else if (downloadUrls.length != 1) {
            Messages.getInstance().showAlert(activity, "download_error");
            return;
          }
          // Files go to basePath/SprintTV/<show id>/<sku>.<extension>, where the stored requests
          // are read back from. mkdir creates a single level, and its result is ignored.
          String downloadDir = basePath + "/SprintTV";
          File baseFolder = new File(downloadDir);
          baseFolder.mkdir();
          String showPath = downloadDir + "/" + show.id + "/";
          File folder = new File(showPath);
          folder.mkdir();
          List<BoChapter> chapters = new ArrayList<>();
          // For a non-chapterized show the first non-null URL becomes the single chapter and the
          // loop stops; for a chapterized show each non-null URL is paired with the child at the
          // same index.
          for (int i = 0; i < downloadUrls.length; i++) {
            if (downloadUrls[i].URL != null) {
              String chapterPath = showPath + findSKUID((vodShow.childrenObjects != null
                  ? vodShow.childrenObjects[i] : vodShow).sku_ids, "M2G") + "."
                  + extractFileExtensionFromUrl(downloadUrls[i].URL);
              Request request = new Request(chapterPath, downloadUrls[i].URL);
              if (vodShow.chapterized == null || !vodShow.chapterized) {
                chapters.add(new BoChapter(vodShow, request));
                break;
              }
              chapters.add(new BoChapter(vodShow.childrenObjects[i], request));
            }
          }
          // The duration and playing flag are set on the show before it goes into the request,
          // because the request keeps this same object.
          vodShow.duration = vodShow.getShowDuration();
          vodShow.xIsPlaying = false;
          VodDownloadRequest req = new VodDownloadRequest(vodShow, chapters);
          req.basePath = downloadDir;
          req.startedTimestamp = System.currentTimeMillis();
          downloadManager.requestDownload(req);
          ((MainActivity) activity).setVideoOrientation(false, true);
          setDownloadable(downloadable());
          reloadMyShowsSection();
          return;
        }
        Messages.getInstance().showAlert(activity, "download_error");
      }
    }
  }

  /**
   * Selects and marks the my-media element after enableReselectMenuItem; when there is no
   * navigation bar nothing happens.
   */
  public void reloadMyShowsSection() {
    GuideBarNavigationNew nav = ((MainActivity) activity).getNavigationBar();
    if (nav != null) {
      nav.enableReselectMenuItem();
      nav.selectElement(nav.findElementById("id_my_media"));
      nav.markElement(nav.findElementById("id_my_media"));
    }
  }

  /**
   * The Handler is created inside the UI Runnable so it binds to the main looper; the tiles appear
   * 100 ms later.
   */
  @Override
  protected void closePlayer() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

          @Override
          public void run() {
            ((MainActivity) activity).showTiles();
          }
        }, 100);
      }
    });
  }

  /**
   * Reads the position under the seeker lock; a pending seek position is used once and set to -1
   * so the next tick reads the engine again.
   */
  @Override
  protected void updateSeekBar() {
    if (mMediaEngine == null)
      return;

    int pos = 0;
    boolean enableSeekToZero = false;

    try {
      synchronized (seeker) {
        // a pending seek position takes precedence over the engine's position
        if (this.seekPosition > 0) {
          pos = this.seekPosition;
          this.seekPosition = -1;
          enableSeekToZero = true;
        } else {
          Long _position = (Long) mMediaEngine.getParam(1);
          pos = _position == null ? 0 : _position.intValue();
        }
      }
    } catch (Exception e) {
      Log.e("com.symerex.client.sprinttvng.ui.views.VideoPlayer.updateSeekBar",
          StrUtil.safeStr(e.getMessage()));
    }

    // A zero engine position is ignored unless it came from a pending seek; the bar itself is left
    // alone while the user is dragging it.
    if (pos > 0 || enableSeekToZero) {
      if (!isSeekerTouched) {
        seeker.setProgress(pos);
      }
      setCurrPlayingTimeText(pos);
    }

    if (!isSeekerTouched && !isLiveShow) {
      updateIndicatorText(seeker, pos);
    }

    // The refresh re-posts itself every second only while a hide timer exists, so it stops once
    // the controls are hidden.
    postDelayed(new Runnable() {

      @Override
      public void run() {
        if (hideOverlay != null)
          updateSeekBar();
      }
    }, 1000);
  }

  /**
   * The landscape duration text shows the current position with hours always included.
   */
  @Override
  protected void setCurrPlayingTimeText(int currTime) {
    TextView text =
          (TextView) view.findViewById(R.id.text_video_overlay_duration_landscape);
      text.setText(formatTime(currTime, false));
  }

  @Override
  protected void setSeekbarMaxlimit(int limit) {
    seeker.setMax(limit);
  }

  private void setDurationTimeText(int currTime) {
    TextView duration = (TextView) view.findViewById(R.id.text_video_overlay_duration_landscape);
    duration.setText(format_time(currTime));
  }

  /**
   * Sets the label text, hiding the hour when under an hour, then places the label above the
   * thumb; with a zero maximum only the text changes.
   */
  private void updateIndicatorText(SeekBar seekBar, int currentTime) {
    String what_to_say = String.valueOf(formatTime(currentTime, true));
    indicatorText.setText(what_to_say);

    int dips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    if (seeker.getMax() != 0) {
      // Position is track width times progress over max, plus the left edge of the seek container,
      // minus half of 69 dp, plus the thumb offset. For example, a 1000 px track at half of max, a
      // container at 40 px, 69 dp of 138 px and an offset of 40 px give 500 + 40 - 69 + 40 = 511.
      float seek_label_pos =
              (long) (seeker.getWidth() - (seeker.getPaddingLeft() + seeker.getPaddingRight()))
                  * seeker.getProgress() / seeker.getMax()
              + findViewById(R.id.view_video_overlay_seek_and_chapter).getLeft()
                  - PhoneUtils.convertDipToPixels(69, activity) / 2
                  + seeker.getThumbOffset();

      // Positions of 9 px or less are shifted 3 px left; larger ones are shifted right by 3 dp,
      // through setX on Honeycomb and later or a left margin before that.
      if (seek_label_pos <= 9) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          indicator.setX(seek_label_pos - 3);
        } else {
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          params.leftMargin = (int) (seek_label_pos - 3);
          params.topMargin = 0;
          indicator.setLayoutParams(params);
        }

        Log.d("VideoPlayer", "seek labale position less then 10");
      } else {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          indicator.setX(dips + seek_label_pos);
        } else {
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          params.leftMargin = (int) (dips + seek_label_pos);
          params.topMargin = 0;
          indicator.setLayoutParams(params);
        }

        Log.d("VideoPlayer", "seek labale position" + (dips + seek_label_pos));
      }
    }
  }

  /**
   * The millisecond value is integer-divided to whole seconds. For example, 3725000 ms gives
   * "1:02:05" either way, while 125000 ms gives "02:05" with hideHour and "0:02:05" without.
   */
  private String formatTime(int time_msecs, boolean hideHour) {
    String formatted_time = "";
    double time_secs = Math.floor(time_msecs / 1000);
    if (time_secs >= 3600 || !hideHour) {
      formatted_time =
          String.format("%01.0f:%02.0f:%02.0f", Math.floor(time_secs / 3600),
              Math.floor(time_secs / 60) % 60, Math.floor(time_secs % 60));
      Log.d(TAG, formatted_time);
    } else {
      formatted_time =
          String.format("%02.0f:%02.0f", Math.floor(time_secs / 60), Math.floor(time_secs % 60));
    }
    return formatted_time;

  }

  /**
   * resumeUI and playURLUI show the pause icon on all four play buttons, while pauseUI and stopUI
   * show the play icon.
   */
  @Override
  protected void resumeUI() {
    view.findViewById(R.id.button_video_overlay_play_landscape)
        .setBackgroundResource(R.drawable.button_video_overlay_pause);
    view.findViewById(R.id.button_video_overlay_play_portrait)
        .setBackgroundResource(R.drawable.button_video_overlay_pause);

    view.findViewById(R.id.button_video_overlay_play_landscape_live)
        .setBackgroundResource(R.drawable.button_video_overlay_pause);
    view.findViewById(R.id.button_video_overlay_play_portrait_live)
        .setBackgroundResource(R.drawable.button_video_overlay_pause);
  }

  @Override
  protected void pauseUI() {
    view.findViewById(R.id.button_video_overlay_play_landscape)
        .setBackgroundResource(R.drawable.button_video_overlay_play);
    view.findViewById(R.id.button_video_overlay_play_portrait)
        .setBackgroundResource(R.drawable.button_video_overlay_play);

    view.findViewById(R.id.button_video_overlay_play_landscape_live)
        .setBackgroundResource(R.drawable.button_video_overlay_play);
    view.findViewById(R.id.button_video_overlay_play_portrait_live)
        .setBackgroundResource(R.drawable.button_video_overlay_play);

    // Pausing also hides the loading bar, which onBuffering may have shown.
    loadingBar.setVisibility(View.GONE);
  }

  @Override
  protected void stopUI() {
    view.findViewById(R.id.button_video_overlay_play_landscape)
        .setBackgroundResource(R.drawable.button_video_overlay_play);
    view.findViewById(R.id.button_video_overlay_play_portrait)
        .setBackgroundResource(R.drawable.button_video_overlay_play);

    view.findViewById(R.id.button_video_overlay_play_landscape_live)
        .setBackgroundResource(R.drawable.button_video_overlay_play);
    view.findViewById(R.id.button_video_overlay_play_portrait_live)
        .setBackgroundResource(R.drawable.button_video_overlay_play);
  }

  @Override
  protected void playURLUI() {
    view.findViewById(R.id.button_video_overlay_play_landscape)
        .setBackgroundResource(R.drawable.button_video_overlay_pause);
    view.findViewById(R.id.button_video_overlay_play_portrait)
        .setBackgroundResource(R.drawable.button_video_overlay_pause);

    view.findViewById(R.id.button_video_overlay_play_landscape_live)
        .setBackgroundResource(R.drawable.button_video_overlay_pause);
    view.findViewById(R.id.button_video_overlay_play_portrait_live)
        .setBackgroundResource(R.drawable.button_video_overlay_pause);
  }

  @Override
  protected void createChooseLocationDialog() {

    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
    dialog.setTitle(Statics.getText(activity, R.raw.dictionary, "save_location_title"));
    dialog.setCancelable(true);
    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {

        String basePath = null;

        // The first list item maps to internal storage and the second to external storage; when no
        // path results, no download is requested.
        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
        switch (selectedPosition) {

        case 0:
          basePath = PhoneUtils.getInternalStorage(activity);
          break;
        case 1:
          basePath = PhoneUtils.getExternalStorage(activity);
          break;
        default:
          break;
        }

        if (basePath != null) {
          requestDownload(basePath);
        }
      }
    });

    CharSequence[] items = new CharSequence[2];
    items[0] = Statics.getText(activity, R.raw.dictionary, "save_internal_memory");
    items[1] = Statics.getText(activity, R.raw.dictionary, "save_external_memory");

    // The first item is checked by default, so pressing OK without a choice saves to internal
    // storage.
    dialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int selectedItem) {
      }
    });
    final AlertDialog dlg = dialog.create();
    dlg.show();

  }

  /**
   * Runs on the UI thread and marks only the guide items matching the current show as playing,
   * after clearing the flag on every item it passes; exceptions from posting are logged.
   */
  @Override
  protected void updateNowPlayingStatus(final boolean isPlaying) {
    try {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (show != null && show.id != null) {
            List<Object> items = adapter.getRawItems();
            if (items != null) {
              for (Object o : items) {
                if (o instanceof BoProgram) {
                  ((BoProgram) o).xIsPlaying = false;
                  // A program matches by its own id when a program plays, or by its channel id
                  // when a channel plays.
                  if ((show instanceof BoProgram && (show.id.equals(((BoProgram) o).id)))
                      || (show instanceof BoChannel && show.id
                          .equals(((BoProgram) o).channel_id))) {
                    ((BoProgram) o).xIsPlaying = isPlaying;
                    adapter.notifyDataSetChanged();
                  }
                  Log.d("HIGHLIGHT", "its a program");
                } else if (o instanceof BoChannel) {
                  ((BoChannel) o).xIsPlaying = false;
                  if (show.id.equals(((BoChannel) o).id)) {
                    ((BoChannel) o).xIsPlaying = isPlaying;
                    // For a matching channel, only the first related program for which isNow
                    // returns true is also marked.
                    if (((BoChannel) o).xRelatedprograms != null) {
                      // mark the program currently on air
                      for (BoProgram program : ((BoChannel) o).xRelatedprograms) {
                        if (program.isNow()) {
                          program.xIsPlaying = isPlaying;
                          break;
                        }
                      }
                    }
                    adapter.notifyDataSetChanged();
                  }
                  Log.d("HIGHLIGHT", "its a program");
                } else if (o instanceof BoShowBase) {
                  ((BoShowBase) o).xIsPlaying = false;
                  if (show.id.equals(((BoShowBase) o).id)) {
                    ((BoShowBase) o).xIsPlaying = isPlaying;
                    adapter.notifyDataSetChanged();
                  }
                } else if (o instanceof GuideStripDownload) {
                  // A download strip hides its playing icon while its show plays and shows it
                  // otherwise, and its show's flag is cleared before the comparison.
                  VodDownloadRequest request = ((GuideStripDownload) o).getRequest();
                  if (request != null && request.show != null) {
                    // clear first
                    request.show.xIsPlaying = false;
                    if (show.id.equals(request.show.id)) {
                      request.show.xIsPlaying = isPlaying;
                      ((GuideStripDownload) o).setPlayingIcon(!isPlaying);// when playing hide image
                    } else {
                      ((GuideStripDownload) o).setPlayingIcon(true);// when not playing show image
                    }
                    adapter.notifyDataSetChanged();
                  }
                }
              }
            }
          } else {
            // clear highlighting
            for (Object o : adapter.getRawItems()) {
              if (o instanceof BoShowBase) {
                ((BoShowBase) o).xIsPlaying = false;
              }
            }
            adapter.notifyDataSetChanged();
          }
        }
      });

    } catch (Exception ex) {
      Log.d("VideoPlayer", StrUtil.safeStr(ex.getMessage()), ex);
    }
  }

  /**
   * Builds a query string of device model, OS release, app and player version, device type and
   * locale.
   */
  @Override
  protected String gettLoggingInfo() {
    String version = android.os.Build.VERSION.RELEASE; // e.g. "1.6"
    String device = android.os.Build.MODEL; // e.g. "Nexus"
    String playerVersion = activity.getResources().getString(R.string.player_version);
    String device_type;
    if (PhoneUtils.isTablet(activity)) {
      device_type = "tablet";
    } else {
      device_type = "phone";
    }
    String locale = Locale.getDefault().toString();

    String appVerName = null;
    try {
      PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      // The last dot-separated part of the version name is dropped: "2.5.13" gives "2.5", while
      // "3" has no dot and stays "3". When the package lookup fails, app_version is "null".
      if (pInfo.versionName.lastIndexOf('.') > 0) {
        appVerName = pInfo.versionName.substring(0, pInfo.versionName.lastIndexOf('.'));
      } else {
        appVerName = pInfo.versionName;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return "device=" + device + "&firmware=" + version + "&platform=android&app_version=" + appVerName
        + "&player_version=" + playerVersion + "&device_type=" + device_type + "&locale=" + locale;
  }

  @Override
  protected void updateProgressBar() {
    if (mGuideVideoProgressUpdater != null && mGuideVideoProgressUpdater.isAlive()) {
      mGuideVideoProgressUpdater.cancelThread();
    }
  }

  @Override
  public void showTiles() {
    MainActivity.getInstance().showTiles(true);
  }

  /**
   * Shows the timeout alert only when the stored preference returns true, and returns whether it
   * did; its button hides the player when nothing is playing.
   */
  public static boolean showVideoProblemDialog(final Context context, String errorCode) {
    boolean shown = true;
    if (SharedPreferencesHandler.getVideoProblemDialogDontShow(context)) {
      Messages.getInstance().showAlert((Activity) context, "video_time_out", false, null, null,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              VideoPlayer player = ((MainActivity) context).getVideoPlayer();
              if (player != null && !player.isVideoIsPlaying()) {
                ((MainActivity) context).showPlayer(false);
              }
              dialog.dismiss();
            }
          }, true, false, errorCode);
    } else {
      shown = false;
    }
    return shown;
  }

  /**
   * Every download strip in the guide list refreshes its license status, whatever id is passed;
   * errors are only logged.
   */
  @Override
  public void refreshGuideLicenseStatus(String id) {
    try {
      ListView lvext = ((MainActivity) activity).getGuideList();
      if (lvext != null) {
        for (int i = 0; i < lvext.getAdapter().getCount(); i++) {
          if (lvext.getAdapter().getItem(i) instanceof GuideStripDownload) {
            ((GuideStripDownload) lvext.getAdapter().getItem(i)).refreshLicenseStatus();
          }
        }
      }
    } catch (Exception e) {
      Log.e("refreshLicenseStatus", e.getMessage(), e);
    }
  }

  /**
   * Stores the options parsed from the policy and timeout objects, replacing any earlier ones.
   */
  @Override
  public void NotifyMediaPolicy(JSONObject policy, JSONObject timeouts) {
    mOpts = getMediaPolicyOptions(policy, timeouts);
  }

}
