/*
 * A SurfaceView that owns one MediaPlayer for a client-set URI and opens it only once both the URI
 * and a surface exist. Two fields track the player: mCurrentState is the stage the player has
 * reached, and mTargetState is what the client asked for. A start() that arrives before
 * preparation finishes is replayed from onPrepared or surfaceChanged. Surface callbacks drive
 * opening, release, or reattaching the player to a new surface, depending on mVisibility. Volume
 * and visibility are stored and pushed to the player on start. ATV/DTV URIs read and write info
 * through parcel parameters, while other URIs read cached metadata. Player access is guarded by
 * the view's monitor.
 */
package com.ralritix.tv.mediadevices;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Metadata;
import android.net.Uri;
import android.os.Parcel;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class A3CEVideoView extends SurfaceView {

  private String TAG = "A3CEVideoView";

  // settable by the client
  private Uri mUri;

  // All the stuff we need for playing and showing a video
  private SurfaceHolder mSurfaceHolder = null;

  private MediaPlayer mMediaPlayer = null;
  private int mVideoWidth;
  private int mVideoHeight;
  private int mSurfaceWidth;
  private int mSurfaceHeight;
  /**
   * Client callbacks. The internal listeners below forward each player event to these, passing the
   * view's own mMediaPlayer rather than the player argument they received.
   */
  private MediaPlayer.OnPreparedListener mOnPreparedListener;
  private MediaPlayer.OnErrorListener mOnErrorListener;
  private MediaPlayer.OnVideoStartedListener mOnVideoStartedListener;
  private MediaPlayer.OnA3CEMediaInfoListener mOnA3CEMediaInfoListener;
  /**
   * The player's actual stage. onPrepared and surfaceChanged compare mTargetState against
   * STATE_PLAYING to decide whether to call start().
   */
  private int mCurrentState = STATE_IDLE;
  private int mTargetState = STATE_IDLE;
  private float mVolume;
  /**
   * Metadata fetched lazily by the info getters and set back to null whenever the player is
   * released, so a new player is queried afresh.
   */
  private Metadata mMetadata = null;
  private int mVisibility;
  /**
   * Set when the surface is destroyed while mVisibility is not 1, so the next surfaceCreated
   * reattaches the existing player instead of reopening the URI.
   */
  private boolean mVisibilityhandling = false;
  // All possible internal states
  private static final int STATE_ERROR = -1;
  private static final int STATE_IDLE = 0;
  private static final int STATE_PREPARING = 1;
  private static final int STATE_PREPARED = 2;
  private static final int STATE_PLAYING = 3;
  private static final int STATE_PAUSED = 4;
  private static final int STATE_PLAYBACK_COMPLETED = 5;

  public static final float MAX_VOLUME = 1.0F;
  public static final float MIN_VOLUME = 0.0F;

  public static final int kAtvMediaInfo = 1;
  public static final int kDtvMediaInfo = 2;
  public static final int kSCMMediaInfo = 3;
  private static final int PARA_ID_SET_VIDEO_VISIBILITY = 0x3000;
  private static final int PARA_ID_GET_VIDEO_VISIBILITY = 0x3001;
  private static final int PARA_ID_SET_VIDEO_INFO = 0x3002;
  private static final int PARA_ID_GET_VIDEO_INFO = 0x3003;
  private static final int PARA_ID_SET_AUDIO_INFO = 0x3004;
  private static final int PARA_ID_GET_AUDIO_INFO = 0x3005;
  private static final int PARA_ID_SET_CHANNEL_INFO = 0x3006;
  private static final int PARA_ID_GET_CHANNEL_INFO = 0x3007;
  /**
   * set video's volume or muting during player started or paused
   *
   * @param volume
   *            the normalized volume value, range between : @MIN_VOLUME(0.0F)
   *            and @MAX_VOLUME(1.0F)
   */
  public void setVolume(float volume) {

    // Both bounds are inclusive: 0.0F and 1.0F are accepted, while 1.01F throws before mVolume
    // changes.
    if (volume < MIN_VOLUME || volume > MAX_VOLUME)
      throw new IllegalArgumentException("Invalid volume value. " + volume);

    mVolume = volume;
    // In other states the value is only stored, and start() applies it. For example, a volume set
    // during PREPARING takes effect when onPrepared calls start().
    if (mCurrentState == STATE_PREPARED
        || mCurrentState == STATE_PLAYING
        || mCurrentState == STATE_PAUSED) {
      synchronized (this) {
        // Checked again under the lock because stopPlayback or release can null the player after
        // the state check.
        if (mMediaPlayer != null) {
          mMediaPlayer.setVolume(mVolume, mVolume);
        }
      }
    }
  }

  /**
   * set video visibility status; it is passed to the player when it is
   * prepared, started or paused, otherwise it is applied on the next start.
   *
   * @param visibility
   *            visibility value handed to the player
   */
  public boolean setVideoVisibility(int visibility) {
    mVisibility = visibility;
    // Stays true when the player is not prepared, started or paused, since the value is only
    // stored for the next start().
    boolean result = true;
    if (mCurrentState == STATE_PREPARED
        || mCurrentState == STATE_PLAYING
        || mCurrentState == STATE_PAUSED) {
      // False if the player has already been released; otherwise it is whatever setParameter
      // reports.
      result = false;
      synchronized (this) {
        if (mMediaPlayer != null) {
          result = mMediaPlayer.setParameter(
            PARA_ID_SET_VIDEO_VISIBILITY, mVisibility);
        }
      }
    }
    return result;
  }

  public A3CEVideoView(Context context) {
    super(context);
    initA3CEVideoView();
  }

  public A3CEVideoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    initA3CEVideoView();
  }

  public A3CEVideoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initA3CEVideoView();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // While the video size is still 0, getDefaultSize takes the size from the measure spec.
    int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
    int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
    if (mVideoWidth > 0 && mVideoHeight > 0) {

      // keep the video's aspect ratio
      if (mVideoWidth * height > mVideoHeight * width) {
        height = mVideoHeight * width / mVideoWidth;
      }
      else if (mVideoWidth * height < mVideoHeight * width) {
        // Taller-than-space video shrinks the width instead. For 720x1280 in 1000x1000, width =
        // 720*1000/1280 = 562.
        width = mVideoWidth * height / mVideoHeight;
      }

    }
    setMeasuredDimension(width, height);
  }

  private void initA3CEVideoView() {
    mVideoWidth = 0;
    mVideoHeight = 0;
    // The surface callback decides when the player is opened, reattached or released.
    getHolder().addCallback(mSHCallback);
    getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();
    mCurrentState = STATE_IDLE;
    mTargetState = STATE_IDLE;
    mVolume = MAX_VOLUME;
    // Visibility 1 is also the value that makes surfaceDestroyed fully release the player.
    mVisibility = 1;
  }

  public void setVideoURI(Uri uri) {
    mUri = uri;
    // Returns without effect if no surface exists yet; surfaceCreated opens the video later.
    openVideo();
    // Asks for a new measure pass so onMeasure sees the current video size.
    requestLayout();
    invalidate();
  }

  public void stopPlayback() {
    // Does nothing when there is no player, leaving both states unchanged.
    synchronized (this) {
      if (mMediaPlayer != null) {
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
        mMetadata = null;
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
      }
    }
  }

  private void openVideo() {
    // Also called from surfaceCreated, so whichever of the URI and the surface arrives second
    // triggers the open.
    if (mUri == null || mSurfaceHolder == null) {
      // not ready for playback just yet, will try again later
      return;
    }
    // Tell the music playback service to pause

    Intent i = new Intent("com.android.music.musicservicecommand");
    // Broadcasts a pause command for the music playback service before this view takes audio focus
    // of the music stream.
    i.putExtra("command", "pause");
    mContext.sendBroadcast(i);

    // we shouldn't clear the target state, because somebody might have
    // called start() previously
    release(false);
    try {
      synchronized (this) {
        mMediaPlayer = new MediaPlayer();

        // Listeners are attached before prepareAsync so the prepared or error callback cannot fire
        // unobserved.
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnVideoStartedListener(mVideoStartedListener);
        mMediaPlayer
            .setOnA3CEMediaInfoListener(mA3CEMediaInfoListener);
        mMediaPlayer.setDataSource(mContext, mUri, null);
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        // Returns at once; mPreparedListener runs when preparation finishes.
        mMediaPlayer.prepareAsync();
        // we don't set the target state here either, but preserve the
        // target state that was there before.
      }
      mCurrentState = STATE_PREPARING;
    } catch (IOException ex) {
      Log.w(TAG, "Unable to open content: " + mUri, ex);
      mCurrentState = STATE_ERROR;
      mTargetState = STATE_ERROR;
      mErrorListener.onError(mMediaPlayer,
          MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      return;
    } catch (IllegalArgumentException ex) {
      Log.w(TAG, "Unable to open content: " + mUri, ex);
      mCurrentState = STATE_ERROR;
      mTargetState = STATE_ERROR;
      mErrorListener.onError(mMediaPlayer,
          MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      return;
    }
  }

  /**
   * Register a callback to be invoked when the media file is loaded and
   * ready to go.
   *
   * @param l
   *            The callback that will be run
   */
  public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
    mOnPreparedListener = l;
  }

  MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
    public void onPrepared(MediaPlayer mp) {
      // The state is set before the client callback, so a start() called from inside that callback
      // is accepted.
      mCurrentState = STATE_PREPARED;

      if (mOnPreparedListener != null) {
        mOnPreparedListener.onPrepared(mMediaPlayer);
      }
      // The video size is read after the client callback, so during that callback mVideoWidth and
      // mVideoHeight still hold the earlier values.
      mVideoWidth = mp.getVideoWidth();
      mVideoHeight = mp.getVideoHeight();

      // Replays a start() requested before the player was ready.
      if (mTargetState == STATE_PLAYING) {
        start();
      }
    }
  };

  /**
   * Register a callback to be invoked when an error occurs during playback
   * or setup.
   *
   * @param l
   *            The callback that will be run
   */
  public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
    mOnErrorListener = l;
  }

  private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
      Log.d(TAG, "Error: " + framework_err + "," + impl_err);
      // Both states become ERROR, so isInPlaybackState fails and no pending start is replayed.
      mCurrentState = STATE_ERROR;
      mTargetState = STATE_ERROR;

      if (mOnErrorListener != null) {
        if (mOnErrorListener.onError(mMediaPlayer, framework_err,
            impl_err)) {
          return true;
        }
      }
      // Reached on both paths, so true is returned whatever the client listener returns.
      return true;
    }
  };

  /**
   * Register a callback to be invoked when the media file is video started.
   *
   * @param l
   *            The callback that will be run
   */
  public void setOnVideoStartedListener(MediaPlayer.OnVideoStartedListener l) {
    mOnVideoStartedListener = l;
  }

  private MediaPlayer.OnVideoStartedListener mVideoStartedListener = new MediaPlayer.OnVideoStartedListener() {
    public void onVideoStarted(MediaPlayer mp) {
      Log.d(TAG, "onVideoStarted()");
      if (mOnVideoStartedListener != null) {
        mOnVideoStartedListener.onVideoStarted(mMediaPlayer);
      }
    }
  };

  /**
   * Register a callback to be invoked when a media info event is occurred.
   *
   * @param l
   *            The callback that will be run
   */
  public void setOnA3CEMediaInfoListener(MediaPlayer.OnA3CEMediaInfoListener l) {
    mOnA3CEMediaInfoListener = l;
  }

  private MediaPlayer.OnA3CEMediaInfoListener mA3CEMediaInfoListener =
      new MediaPlayer.OnA3CEMediaInfoListener() {
        @Override public void onMediaInfo(
            MediaPlayer mp, int what, int extra, Object obj) {
          Log.d(TAG, "onMediaInfo()");
          if (mOnA3CEMediaInfoListener != null) {
            // Forwards what, extra and obj unchanged.
            mOnA3CEMediaInfoListener.onMediaInfo(mMediaPlayer, what,
                extra, obj);
          }
        }
      };

  /**
   * release the media player in any state
   */
  private void release(boolean cleartargetstate) {
    synchronized (this) {
      if (mMediaPlayer != null) {
        // reset runs before release. cleartargetstate is false only when openVideo replaces the
        // player.
        mMediaPlayer.reset();
        mMediaPlayer.release();
        mMediaPlayer = null;
        mMetadata = null;
        mCurrentState = STATE_IDLE;
        if (cleartargetstate) {
          mTargetState = STATE_IDLE;
        }
      }
    }
  }

  public void start() {
    // Before preparation only the target is recorded, and onPrepared or surfaceChanged calls
    // start() again later.
    if (isInPlaybackState()) {
      synchronized (this) {
        mMediaPlayer.start();
        // Volume and visibility are reapplied on every start, so values set while not playing take
        // effect here.
        mMediaPlayer.setVolume(mVolume, mVolume);
        mMediaPlayer.setParameter(PARA_ID_SET_VIDEO_VISIBILITY, mVisibility);
        mCurrentState = STATE_PLAYING;
      }
    }
    mTargetState = STATE_PLAYING;
  }

  public boolean isPlaying() {
    synchronized (this) {
      // Held under the lock so the player cannot be nulled between the state check and isPlaying.
      return isInPlaybackState() && mMediaPlayer.isPlaying();
    }
  }

  private boolean isInPlaybackState() {
    // True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a live player.
    return (mMediaPlayer != null
            && mCurrentState != STATE_ERROR
            && mCurrentState != STATE_IDLE
            && mCurrentState != STATE_PREPARING);
  }


  SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      mSurfaceWidth = w;
      mSurfaceHeight = h;
      // Starts only when the client wants playback and the surface matches the video exactly; for
      // example, a 1280x720 video needs a 1280x720 surface.
      boolean isValidState = (mTargetState == STATE_PLAYING);
      boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
      if (mMediaPlayer != null && isValidState && hasValidSize) {
        start();
      }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      mSurfaceHolder = holder;
      // The normal path opens the URI. After a visibility-driven destroy, the existing player is
      // given the new holder and keeps its state.
      if (!mVisibilityhandling) {
        openVideo();
      } else {
        mVisibilityhandling = false;
        if (mMediaPlayer != null) {
          try {
            // Locks the outer view, because inside the callback `this` would be the callback
            // object.
            synchronized (A3CEVideoView.this) {
              if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
              }
            }
          } catch (IllegalArgumentException ex) {
            Log.w(TAG, "mVisibilityhandling: true, Unable to open content: " + mUri, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer,
                    MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
          }
        } else {
          openVideo();
        }
      }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      // after we return from this we can't use the surface any more
      mSurfaceHolder = null;
      // With visibility 1 the player is released and the target is cleared. With any other value
      // the player is kept for reattachment.
      if (mVisibility == 1) {
        release(true);
      } else {
        mVisibilityhandling = true;
      }
    }
  };

  public VideoInfo getVideoInfo() {
    VideoInfo info = null;

    // Returns null unless the player is currently playing.
    if (isPlaying()) {
      // ATV/DTV URIs query a fresh parcel from the player on each call. Other URIs use metadata
      // fetched once and cached until release.
      if (isChangeableSource()) {
        Parcel para;
        synchronized (this) {
          para = mMediaPlayer.getParcelParameter(PARA_ID_GET_VIDEO_INFO);
        }
        info = new VideoInfo(mUri, para);
      } else {
        if (mMetadata == null) {
          synchronized (this) {
            mMetadata = mMediaPlayer.getMetadata(false, false);
          }
        }
        info = A3CEMetadata.getVideoInfo(mMetadata, mUri);
      }
    }
    return info;
  }

  public boolean setVideoInfo(VideoInfo info) {
    boolean result = false;

    // info.getParcel() is reached only after both checks pass, so otherwise false is returned
    // without touching info.
    if (isChangeableSource() && isPlaying()) {
      Parcel para = info.getParcel();
      synchronized (this) {
        result = mMediaPlayer.setParameter(PARA_ID_SET_VIDEO_INFO, para);
      }
    }
    return result;
  }

  public AudioInfo getAudioInfo() {
    AudioInfo info = null;

    if (isPlaying()) {
      if (isChangeableSource()) {
        Parcel para;
        synchronized (this) {
          para = mMediaPlayer.getParcelParameter(PARA_ID_GET_AUDIO_INFO);
        }
        info = new AudioInfo(mUri, para);
      } else {
        if (mMetadata == null) {
          synchronized (this) {
            mMetadata = mMediaPlayer.getMetadata(false, false);
          }
        }
        info = A3CEMetadata.getAudioInfo(mMetadata, mUri);
      }
    }
    return info;
  }

  public boolean setAudioInfo(AudioInfo info) {
    boolean result = false;

    if (isChangeableSource() && isPlaying()) {
      Parcel para = info.getParcel();
      synchronized (this) {
        result = mMediaPlayer.setParameter(PARA_ID_SET_AUDIO_INFO, para);
      }
    }
    return result;
  }

  public ChannelInfo getChannelInfo() {
    ChannelInfo info = null;

    // Channel info exists only for ATV/DTV sources; otherwise null is returned.
    if (isChangeableSource() && isPlaying()) {

      Parcel para;
      synchronized (this) {
        para = mMediaPlayer.getParcelParameter(PARA_ID_GET_CHANNEL_INFO);
      }
      info = new ChannelInfo(mUri, para);
    }
    return info;
  }

  public boolean setChannelInfo(ChannelInfo info) {
    boolean result = false;

    if (isChangeableSource() && isPlaying()) {
      Parcel para = info.getParcel();
      synchronized (this) {
        result = mMediaPlayer.setParameter(PARA_ID_SET_CHANNEL_INFO, para);
      }
    }
    return result;
  }

  private boolean isChangeableSource() {
    // The decision is made purely from the URI, through MediaUriUtils.
    return (MediaUriUtils.isATVUri(mUri) || MediaUriUtils.isDTVUri(mUri));
  }

}
