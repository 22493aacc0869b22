package com.ralritix.tv.mediadevices;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

/**
 * A view for automating connecting to remote Ralritix Subscriber Controller
 * devices and displaying the video.
 *
 * When a Ralritix Subscriber Controller connection is requested, the View
 * displays the received video. The video location is determined by
 * the Subscriber Controller, and an interface is provided for sending
 * commands to the Subscriber Controller.
 */
public class MrvlTvView extends A3CEVideoView {
    private static final boolean DEBUG = true;
    private static final String LOG_TAG = "MrvlTvView";

    // Key and character mappings to virtual key actions.
    private static final SparseArray<ActionEvent.VirtualKey> KEY_ACTION_MAP = Settings.loadKeyActionMap();
    private static final SparseArray<ActionEvent.VirtualKey> ALT_KEY_ACTION_MAP = Settings.loadAltKeyActionMap();
    private static final SparseArray<ActionEvent.VirtualKey> CHAR_ACTION_MAP = Settings.loadCharActionMap();
    private static final SparseArray<ActionEvent.VirtualKey> NUM_LOCK_KEY_ACTION_MAP = Settings.loadNumLockKeyActionMap();

    private static enum ServiceState {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
    }

    /**
     * A pending connect/disconnect request, applied once the current
     * connection transition completes.
     */
    private static enum ServiceStateRequest {
        // No action
        NONE,
        // Will try to connect to the service
        CONNECT,
        // Will try to disconnect to the service
        DISCONNECT
    }

    private static enum PlayerState {
        // No playback ongoing.
        STOPPED,
        // Preparation of the playback initiated. No active playback yet.
        STARTING,
        //Playback ongoing.
        STARTED
    }

    /**
     * An actual/internal state of the view
     */
    private ServiceState mServiceState = ServiceState.DISCONNECTED;

    /**
     * A request to fulfil once the current connection transition completes.
     */
    private ServiceStateRequest mServiceStateRequest = ServiceStateRequest.NONE;

    /**
     * An actual/internal state of the player (MediaPlayer) embedded in view.
     */
    private PlayerState mPlayerState = PlayerState.STOPPED;

    private IControlClient mService;

    /**
     * Listener registered with the service.
     */
    private IControlListener mClientListener;

    private ServiceConnection mConnection;

    /**
     * Current source as reported by the service.
     */
    private Uri mCurrentSource;

    /**
     * Current video uri as set to the media player.
     */
    private Uri mCurrentVideoUri;

    /**
     * Source to set as soon as the connection is established.
     */
    private Uri mRequestedSource;

    /**
     * Video URI to set as soon as playback may be started.
     */
    private Uri mRequestedVideoUri;

    /**
     * The listener for this view
     */
    public interface SourceStateListener {
        void onStateChanged(State state);
        void onSourceChanged(Uri source);
        void onSourceUnavailable(Uri source);
        void onVideoPrepared();
        void onVideoStarted();
        void onVideoError(int what, int extra);
    }

    public interface ControllerStateListener {
        void onControllerStateChanged(StateBundle bundle);
    }

    public interface ATVStateListener {
        void onAppEventLocked(boolean locked);
        void onAppEventVideoStd(ATVUtils.AtvVideoStd videoStd);
        void onAppEventAudioStd(ATVUtils.AtvAudioStd audioStd);
        void onAppEventAudioMode(ATVUtils.AudioOutMode audioMode);
        void onAppEventSecondAudioCarrierMode(int audioMode);
        void onScanEvent(StateBundle bundle);
    }

    public interface SCMStateListener {
        void onSCMEventLocked(boolean locked);
        void onSCMEventVideoResChanged(int width, int height, int refreshRate);
        void onSCMEventVideoARChanged(SCMUtils.VideoAspect aspect);
        void onSCMEventVideoFrameRateChanged(int frameRate);
        void onSCMEvent3DConvertModeChanged(SCMUtils.Mode3D mode);
        void onSCMEventVGAAutopAdjust(boolean start);
        void onSCMEventSourceCableStatusChange(int status);
        void onSCMEventAudioInfoChanged(SCMUtils.AudioFormat format, int sampleRate);
        void onSCMEventAudioStreamInfoChanged(SCMUtils.AudioFormat format, int sampleRate);
    }

    private SourceStateListener mSourceStateListener;
    private ControllerStateListener mControllerStateListener;
    private ATVStateListener mATVStateListener;
    private SCMStateListener mSCMStateListener;

    /**
     * Set the SourceChangeListener
     * @param listener
     */
    public void setSourceStateListener(SourceStateListener listener) {
        mSourceStateListener = listener;
    }

    /**
     * Set the ControllerStateListener
     * @param listener
     */
    public void setControllerStateListener(ControllerStateListener listener) {
        mControllerStateListener = listener;
    }

    public void setATVStateListener(ATVStateListener listener){
        mATVStateListener = listener;
    }

    public void setSCMStateListener(SCMStateListener listener){
        mSCMStateListener = listener;
    }

    public MrvlTvView(Context context) {
        this(context, null);
    }

    public MrvlTvView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MrvlTvView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(LOG_TAG, "onPrepared() called");
                mPlayerState = PlayerState.STARTED;
                if (mSourceStateListener != null)
                    mSourceStateListener.onVideoPrepared();
                // The replay is posted so it runs after this callback returns, by which time
                // mPlayerState is already STARTED.
                if (mRequestedVideoUri != null) {
                    final Uri uri = mRequestedVideoUri;
                     post(new Runnable() {
                        @Override
                        public void run() {
                            startVideoInternal(uri);
                        }
                    });
                }
            }
        });

        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(LOG_TAG, "MediaPlayer error: " + "what=" + what
                        + ", extra=" + extra
                        + ", visibility=" + getVisibility());
                // if view isn't visible when error appears, just stop video
                if (mSourceStateListener != null) {
                    // The error is reported only when the view is visible and a
                    // SourceStateListener is set; stopVideo runs in every case.
                    if (getVisibility() != View.VISIBLE) {
                        stopVideo();
                    } else {
                        mSourceStateListener.onVideoError(what, extra);
                        stopVideo();
                    }
                } else {
                    stopVideo();
                }

                // Returning true tells MediaPlayer the error was handled, so no
                // OnCompletionListener call follows.
                return true;
            }
        });

        setOnVideoStartedListener(new MediaPlayer.OnVideoStartedListener() {
            @Override
            public void onVideoStarted(MediaPlayer mp) {
                Log.d(LOG_TAG, "onVideoStarted() called");
                if(mSourceStateListener != null) {
                    mSourceStateListener.onVideoStarted();
                }
            }
        });

        setOnA3CEMediaInfoListener(new MediaPlayer.OnA3CEMediaInfoListener() {
            @Override
            public void onMediaInfo(MediaPlayer mp, int what, int extra, Object payload) {
                Log.d("MrvlTvView", "onMediaInfo() called: what = " + what + " "
                        + "extra = " + extra);
                if (payload != null) {                  
                    Parcel parcel = Parcel.obtain();
                    parcel.writeByteArray((byte[]) payload);
                    // Parcel.writeByteArray writes the array length as a 4-byte int ahead of the
                    // bytes, so the read position skips that prefix and A3CEMediaInfo starts
                    // reading at the payload itself.
                    parcel.setDataPosition(4);
                    A3CEMediaInfo info = new A3CEMediaInfo(parcel);
                    info.dump();
                    // what: 1 = ATV event, 3 = SCM event
                    if (what == 1){
                        if(mATVStateListener != null) {
                            // The extra value is used as an enum ordinal, so it must lie within
                            // the range of AppEvent.values(); anything outside it throws
                            // ArrayIndexOutOfBoundsException before any callback runs, and the
                            // parcel is then not recycled.
                            switch(ATVUtils.AppEvent.values()[extra]) {
                            case ATV_APP_EVENT_LOCKED:
                                mATVStateListener.onAppEventLocked(true);
                                break;
                            case ATV_APP_EVENT_UNLOCKED:
                                mATVStateListener.onAppEventLocked(false);
                                break;
                            case ATV_APP_EVENT_VIDEO_STD:
                                int videoStd = info.getInt(1);
                                Log.d(LOG_TAG, videoStd + "");
                                // Each event reads its own int slot from the info record, and -1
                                // in a slot means no value, so the callback is skipped; any other
                                // value is used as an ordinal into AtvVideoStd.
                                if (videoStd != -1)
                                    mATVStateListener.onAppEventVideoStd(ATVUtils.AtvVideoStd.values()[videoStd]);
                                break;
                            case ATV_APP_EVENT_AUDIO_STD:
                                int audioStd = info.getInt(2);
                                Log.d(LOG_TAG, audioStd + "");
                                if (audioStd != -1)
                                    mATVStateListener.onAppEventAudioStd(ATVUtils.AtvAudioStd.values()[audioStd]);
                                break;
                            case ATV_APP_EVENT_AUDIO_MODE:
                                int audioMode = info.getInt(3);
                                Log.d(LOG_TAG, audioMode + "");
                                if (audioMode != -1)
                                    mATVStateListener.onAppEventAudioMode(ATVUtils.AudioOutMode.values()[audioMode]);
                                break;
                            case ATV_APP_EVENT_SECOND_AUDIO_CARRIER_MODE:
                                Log.d(LOG_TAG, "No callback for ATV ATV_APP_EVENT_SECOND_AUDIO_CARRIER_MODE");
                                break;
                            default:
                                Log.d(LOG_TAG, "No callback for ATV: " + extra);
                            }
                        }
                    } else if (what == 3) {
                        if (mSCMStateListener != null) {
                            // As with ATV events, extra is an ordinal into SCMUtils.EventCode and
                            // must be in range.
                            switch (SCMUtils.EventCode.values()[extra]) {
                            case SCM_EVENT_LOCK_STATUS_CHANGE:
                                int locked = info.getInt(0);
                                Log.d("MrvlTvView", locked + "");
                                if (locked != -1) 
                                    mSCMStateListener.onSCMEventLocked(locked == 1);
                                break;

                            case SCM_EVENT_VIDEO_RES_CHANGE:
                                int width = info.getInt(1);
                                int height = info.getInt(2);
                                int refreshRate = info.getInt(3);
                                Log.d("MrvlTvView", width + " " + height + " " + refreshRate);
                                if (width != -1 && height != -1 && refreshRate != -1)
                                    mSCMStateListener.onSCMEventVideoResChanged(width, height, refreshRate);
                                break;

                            case SCM_EVENT_VIDEO_AR_CHANGE:
                                int aspect = info.getInt(4);
                                Log.d("MrvlTvView", aspect + "");
                                if (aspect != -1)
                                    mSCMStateListener.onSCMEventVideoARChanged(SCMUtils.VideoAspect.values()[aspect]);
                                break;

                            case SCM_EVENT_VIDEO_FRAME_RATE_CHANGE:
                                int frameRate = info.getInt(5);
                                Log.d("MrvlTvView", frameRate + "");
                                if (frameRate != -1)
                                    mSCMStateListener.onSCMEventVideoFrameRateChanged(frameRate);
                                break;

                            case SCM_EVENT_AUDIO_INFO_UPDATE:
                                // Both audio events read the codec from slot 9 and the sample rate
                                // from slot 8, in that order; the codec is an ordinal into
                                // SCMUtils.AudioFormat.
                                int audioCodecId = info.getInt(9);
                                int audioSampleRate = info.getInt(8);
                                Log.d("MrvlTvView", audioCodecId + " " + audioSampleRate);
                                if (audioCodecId != -1 && audioSampleRate != -1)
                                    mSCMStateListener.onSCMEventAudioInfoChanged(SCMUtils.AudioFormat.values()[audioCodecId], audioSampleRate);
                                break;

                            case SCM_EVNET_3D_CONVERT_MODE_CHANGE:
                                int mode = info.getInt(6);
                                Log.d("MrvlTvView", mode + "");
                                if (mode != -1)
                                    mSCMStateListener.onSCMEvent3DConvertModeChanged(SCMUtils.Mode3D.values()[mode]);
                                break;

                            case SCM_EVNET_START_VGA_AUTO_ADJUST:
                                mSCMStateListener.onSCMEventVGAAutopAdjust(true);
                                break;
                                
                            case SCM_EVNET_FINISH_VGA_AUTO_ADJUST:
                                mSCMStateListener.onSCMEventVGAAutopAdjust(false);
                                break;

                            case SCM_EVNET_SOURCE_CABLE_STATUS_CHANGE:
                                int status = info.getInt(7);
                                if (status != -1)
                                    mSCMStateListener.onSCMEventSourceCableStatusChange(status);
                                break;

                            case SCM_EVENT_AUDIO_STREAM_INFO_UPDATE:
                                audioCodecId = info.getInt(9);
                                audioSampleRate = info.getInt(8);
                                Log.d("MrvlTvView", audioCodecId + " " + audioSampleRate);
                                if (audioCodecId != -1 && audioSampleRate != -1)
                                    mSCMStateListener.onSCMEventAudioStreamInfoChanged(SCMUtils.AudioFormat.values()[audioCodecId], audioSampleRate);
                                break;

                            default:
                                Log.d(LOG_TAG, "No callback for SCM: " + extra);
                            }
                        }
                    } else {
                        Log.d("MrvlTvView", "No callback for: " + what);
                    }
                    // Recycling is only reached when no exception was thrown above, and only for a
                    // non-null payload, since the parcel is obtained inside the null check.
                    parcel.recycle();
                }
            }
        });
        mSourceStateListener = null;
        mControllerStateListener = null;
        mATVStateListener = null;
        mSCMStateListener = null;
    }

    /**
     * Start/stop playback depending on window visibility, requested video
     * and current window visibility.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Log.d(LOG_TAG, "onWindowVisibilityChanged(" + visibility + ")");

        super.onWindowVisibilityChanged(visibility);

        // Any non-visible window stops playback; restarting uses only a stored requested URI, not
        // mCurrentVideoUri.
        if (visibility != View.VISIBLE) {
            //  stop playback
            stopVideo();
        } else {
            //  start playback
            if (mRequestedVideoUri != null) {
                Log.d(LOG_TAG, "Window is now attached; start playback");
                startVideoInternal(mRequestedVideoUri);
            }
        }
    }

    /**
     * Start/stop playback depending on the view's and window's visibility
     * and currently requested or playing video.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.d(LOG_TAG, "onVisibilityChanged(" + visibility + "), mPlayerState=" + mPlayerState);
        super.onVisibilityChanged(changedView, visibility);

        // Visibility changes of ancestors are ignored; only this view's own changes act here.
        if (changedView == this) {
            if (visibility == View.GONE
                    && (mPlayerState == PlayerState.STARTED || mPlayerState == PlayerState.STARTING)) {
                // stop playback
                stopVideo();
            } else if (visibility == View.INVISIBLE
                    && (mPlayerState == PlayerState.STARTED || mPlayerState == PlayerState.STARTING)) {
                // if view isn't visible, hide video and mute sound
                setVideoVisibility(0);
                setVolume(0);
            } else if (visibility == View.VISIBLE) {
                Log.d(LOG_TAG, "view becomes VISIBLE again; start playback");
                // show video and set volume back for visible state
                setVideoVisibility(1);
                setVolume(1);
                if (mRequestedVideoUri != null) {
                    startVideoInternal(mRequestedVideoUri);
                } else {
                    startVideo();
                }
            }
        }
    }


    private void connectToService() throws RemoteException {
        Log.d(LOG_TAG, "connectToService()");

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // ServiceConnection callbacks arrive on the main thread, so the state fields are
                // updated on the same thread as the view code.
                onConnectedToService(IControlService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                onDisconnectedFromService();
            }
        };

        try {
            final Intent intent = new Intent("com.ralritix.tv.mediadevices.BIND_ACQUISITION_SERVICE");

            // mConnection is kept only when binding was accepted, so disconnectFromService unbinds
            // only a connection that was actually bound; a refused binding leaves the view
            // DISCONNECTED, so a later start or setSourceURI binds again.
            if (getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                mConnection = connection;
            } else {
                mServiceState = ServiceState.DISCONNECTED;
            }
        } catch (IllegalStateException ex) {
            Log.d(LOG_TAG, "IllegalStateException while calling bindService().", ex);
            mServiceState = ServiceState.DISCONNECTED;
        }
    }

    private void disconnectFromService() {
        Log.d(LOG_TAG, "disconnectFromService");

        if (mService != null) {
            try {
                // The service is told to tear down before the binding is dropped; the errors are
                // ignored so that unbinding and state reset always follow.
                mService.teardown();
            }  catch (RemoteException|IllegalArgumentException ex) {
            }
        }

        if (mConnection != null) {
            //  unregister
            try {
                getContext().unbindService(mConnection);
            } catch (IllegalArgumentException ex) {
            }
            mConnection = null;
        }

        //  Clear the state data.
        mCurrentSource = null;

        // unbindService does not trigger onServiceDisconnected (that only fires when the service
        // process goes away), so the disconnect bookkeeping and any pending reconnect are run
        // directly here.
        onDisconnectedFromService();
    }

    private void onConnectedToService(IControlService service) {
        Log.d(LOG_TAG, "onConnectedToService(): mRequestedSource=" + mRequestedSource
                + ", mCurrentSource=" + mCurrentSource);

        try {
            IControlListener client = createClient();
            // The listener and the CONNECTED state are stored only after connect returns, so
            // isConnected stays false if the call throws.
            mService = service.connect(client);
            mClientListener = client;
            mServiceState = ServiceState.CONNECTED;
        } catch (RemoteException ex) {
            Log.w(LOG_TAG, "In onConnectedToService(), service.connect() failed");

            //  The service is considered disconnected from here
            mServiceState = ServiceState.DISCONNECTED;
        }

        //  If disconnect was requested while connecting
        if (shouldBeDisconnected()) {
            post(new Runnable() {
                @Override
                public void run() {
                    disconnectFromService();
                }
            });
        } else {
            if (mRequestedSource != null) {
                //  If asked to change the source before the connection is established
                post(new Runnable() {
                    @Override
                    public void run() {
                        // mRequestedSource is read when the runnable runs, not when it is posted,
                        // so a later request made in between is the one sent; setSourceURI now
                        // sees CONNECTED and forwards it to the service.
                        setSourceURI(mRequestedSource);
                        mRequestedSource = null;
                    }
                });
            }
        }
    }

    private void onDisconnectedFromService() {
        Log.d(LOG_TAG, "onDisconnectedFromService()");

        mServiceState = ServiceState.DISCONNECTED;
        mService = null;
        mClientListener = null;

        if (shouldBeConnected()) {
            Log.d(LOG_TAG, "starting to reconnect");

            //  Connect again
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        connectToService();
                    } catch (RemoteException ex) {
                        Log.d(LOG_TAG, "RemoteException while connecting to service", ex);
                        //  Do nothing here.
                    }
                }
            });
        }
    }

    public Reply doAction(ActionEvent action, Request request) throws MrvlTvException {
        Reply reply = null;
        Log.d(LOG_TAG, "Sending action " + action + ", isConnected = " + isConnected() +", mServiceState=" + mServiceState + ", mServiceStateRequest= " + mServiceStateRequest);
        // Actions are forwarded only when connected, playing and visible; otherwise null is
        // returned. A fully idle view (DISCONNECTED with no pending request) also triggers a
        // reconnect, which re-requests the last source.
        if (isConnected() && isPlaying() && getVisibility() == VISIBLE) {
            try {
                reply = mService.doAction(action, request);
            } catch (RemoteException ex) {
                throw new MrvlTvException(ex);
            }
        } else if (mServiceState == ServiceState.DISCONNECTED
                        && mServiceStateRequest == ServiceStateRequest.NONE) {
            resetConnection();
        }
        return reply;
    }

    public boolean doAction(KeyEvent event) {
        Log.d(LOG_TAG, "Sending action for key with keycode=" + event.getKeyCode() + ", scancode=" + event.getScanCode());
        boolean handled = false;
        ActionEvent action = getActionEvent(event);
        if (action != null) {
            // The reply is discarded, and the key counts as handled whenever a mapping exists,
            // even if nothing was sent. MrvlTvException can still propagate from here, since it is
            // thrown without being declared.
            doAction(action, null);
            handled = true;
        }
        return handled;
    }

    /**
    * Filter unknown events and maps the key events to 'normal' events (i.e. key events without
    * modifiers), which are used for action events.
    * Filtering of some events is done here, the MKE service applies more filters.
    * @param event the event to filter and map
    * @return the controller action event for this key event or null if the event should be
    * filtered out
    */
    public ActionEvent getActionEvent(KeyEvent event) {
        ActionEvent.VirtualKey action = null;

        // Shift-only keys are tried as characters; for example Shift+a looks up 'A' in
        // CHAR_ACTION_MAP. If that misses, no further lookup applies to them, because neither
        // branch below matches Shift.
        if (event.hasNoModifiers() || event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
            // normal key char
            int unicodeChar = event.getUnicodeChar(event.getMetaState());
            action = CHAR_ACTION_MAP.get(unicodeChar);
        }
        if (action == null) {
            // map special characters and key combinations
            if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                action = ALT_KEY_ACTION_MAP.get(event.getKeyCode());
            } else if (event.hasNoModifiers()) {
                action = KEY_ACTION_MAP.get(event.getKeyCode());
                // if the action is not found yet this can mean the numbers on the NumLock
                // dual function keys
                if (action == null && event.isNumLockOn()) {
                    action = NUM_LOCK_KEY_ACTION_MAP.get(event.getKeyCode());
                }
            }

        }

        return action == null ? null : ActionEvent.fromKeyEvent(event, action);
    }

    public boolean setChannel(int major, int minor) throws MrvlTvException {
        boolean result = false;
        Log.d(LOG_TAG, "Sending major " + major + " minor " + minor + ", isConnected = " + isConnected() +", mServiceState=" + mServiceState + ", mServiceStateRequest= " + mServiceStateRequest);
        if (isConnected() && isPlaying() && getVisibility() == VISIBLE) {
            try {
                result = mService.setChannel(major, minor);
            } catch (RemoteException ex) {
                throw new MrvlTvException(ex);
            }
        } else if (mServiceState == ServiceState.DISCONNECTED
                        && mServiceStateRequest == ServiceStateRequest.NONE) {
            resetConnection();
        }
        return result;
    }

    /**
     * Requests the specified uri as the current source. Used by clients.
     * @param videoUri New source URI
     * @throws MrvlTvException
     */
    public void setSourceURI(Uri videoUri) throws MrvlTvException {
        Log.d(LOG_TAG, "setSourceURI " + videoUri + ", state= " + mServiceState
                    +", mConnection= " + mConnection + ", mService= " + mService);

        // DISCONNECTED stores the source and binds; CONNECTED forwards it at once, where a null
        // videoUri throws NullPointerException; CONNECTING and DISCONNECTING only store it, and
        // DISCONNECTING also queues a reconnect through startConnecting.
        ServiceState previousState = startConnecting();

        try {
            switch (previousState) {
            case DISCONNECTED:
                mRequestedSource = videoUri;
                connectToService();
                break;
            case CONNECTED:
                mService.setSourceURI(videoUri.toString());
                break;
            default:
                /*
                    If the view is still connecting or disconnecting, remember the request
                    and apply it once the connection is established
                */
                mRequestedSource = videoUri;
            }
        } catch (RemoteException ex) {
            throw new MrvlTvException(ex);
        }
    }

    public void reset(){
        Log.d(LOG_TAG, "reset()");
        // The video restarts from mCurrentVideoUri, and nothing happens after the stop if none was
        // set.
        stopVideo();
        startVideo();
    }

    public String getCurrentGroupId() {
        String currentId = null;
        if (isConnected()) {
            try {
                currentId = mService.getCurrentGroupId();
            } catch (RemoteException e) {
                throw new MrvlTvException(e);
            }
        }

        return currentId;
    }

    //  Prevent the videoUri from being modified manually
    @Override
    public void setVideoURI(Uri uri) {
        // The playback URI only comes from the service, through startVideoInternal, which calls
        // super.setVideoURI directly.
        throw new UnsupportedOperationException();
    }

    public void teardown() {
        Log.d(LOG_TAG, "teardown()");
        ServiceState oldServiceState = startDisconnecting();
        // Only an established connection is torn down now; while CONNECTING, startDisconnecting
        // queues the disconnect and onConnectedToService carries it out.
        if (oldServiceState == ServiceState.CONNECTED) {
            disconnectFromService();
        }
    }

    /**
     * Connect to the acquisition service to retrieve the video URI, or start
     * the player if the service is already bound or being bound.
     */
    @Override
    public void start() {
        ServiceState previousState = startConnecting();

        // Only a fully disconnected view binds; CONNECTING, CONNECTED and DISCONNECTING all start
        // the player directly.
        if (previousState == ServiceState.DISCONNECTED) {
            try {
                connectToService();
            } catch (RemoteException ex) {
                Log.d(LOG_TAG, "RemoteException while connecting to service", ex);
                //  Do nothing here.
            }
        } else {
            //  The service is already bound or being bound,
            //  take the shortcut and just start the player
            //  instead of unbinding/binding that again
            super.start();
        }
    }

    /**
     * Stop the playback and disconnect from the service.
     */
    @Override
    public void stopPlayback() {
        // The player is stopped before the service state changes, whatever that state is.
        stopVideo();

        ServiceState previousState = startDisconnecting();

        if (previousState == ServiceState.CONNECTED) {
            disconnectFromService();
        }
    }

    /**
     * Start playing the current video URI again, if there is one.
     */
    private void startVideo() {
        Log.d(LOG_TAG, "startVideo: mCurrentVideoUri=" + mCurrentVideoUri);
        if (mCurrentVideoUri != null) {
            startVideoInternal(mCurrentVideoUri);
        }
    }

    /**
     * Start playing the specified URI. If the view is gone, the URI is
     * stored and played on the next visibility change.
     * @param uri
     */
    private void startVideoInternal(Uri uri) {
        Log.d(LOG_TAG, "startVideoInternal: uri=" + uri + ", mPlayerState=" + mPlayerState
                + ", visibility=" + getVisibility() + ", isPlaying?" + isPlaying());

        int visibility = getVisibility();
        if (visibility == View.VISIBLE
                && (mPlayerState == PlayerState.STARTED || mPlayerState == PlayerState.STARTING)) {
            // restore sound and video for visible state
            setVolume(1);
            setVideoVisibility(1);
        } else if (visibility == View.INVISIBLE
                && (mPlayerState == PlayerState.STARTED || mPlayerState == PlayerState.STARTING)) {
            // if view isn't visible, mute sound and hide video
            setVolume(0);
            setVideoVisibility(0);
        } else if (visibility == View.GONE){
            mRequestedVideoUri = uri;
            Log.d(LOG_TAG, "visibility == GONE, mCurrentVideoUri: " + mCurrentVideoUri);
            return;
        }

        if (mPlayerState == PlayerState.STARTED) {
            //  stop the playback if different video was requested
            if (!isPlaying()) {
                Log.d(LOG_TAG, "mPlayerState=" + mPlayerState + " but isPlaying()=" + isPlaying());
            } else if (uri.equals(mCurrentVideoUri)) {
                Log.d(LOG_TAG, "The same uri");
                return;
            }

            stopVideo();
        } else if (mPlayerState == PlayerState.STARTING) {
            // store the latest URI and just wait until the video
            // is ready
            mRequestedVideoUri = uri;
            return;
        }

        mCurrentVideoUri = uri;
        mRequestedVideoUri = null;
        // STARTING is set before super.start, so calls made while preparing queue their URI
        // instead of restarting.
        mPlayerState = PlayerState.STARTING;
        Log.d(LOG_TAG, "setting videoURI to " + mCurrentVideoUri);
        super.setVideoURI(mCurrentVideoUri);
        super.start();
    }

    /**
     * Reset the player and start it over on the next visibility change event
     */
    private void stopVideo() {
        Log.d(LOG_TAG, "stopVideo(): mPlayerState=" + mPlayerState);
        //  Stop playback
        mPlayerState = PlayerState.STOPPED;
        super.stopPlayback();
    }

    /**
     * @return Previous State
     */
    private ServiceState startConnecting() {
        // State table: DISCONNECTED becomes CONNECTING, and DISCONNECTING queues a CONNECT for
        // when the disconnect finishes; CONNECTING drops a queued DISCONNECT, so the latest
        // request wins, and CONNECTED is left as it is. Callers branch on the returned previous
        // state, not on the new one.
        ServiceState oldState = mServiceState;

        if (mServiceState == ServiceState.DISCONNECTED) {
            mServiceState = ServiceState.CONNECTING;
        } else if (mServiceState == ServiceState.DISCONNECTING) {
            mServiceStateRequest = ServiceStateRequest.CONNECT;
        } else if (mServiceState == ServiceState.CONNECTING) {
            mServiceStateRequest = ServiceStateRequest.NONE;
        }

        return oldState;
    }

    /**
     * @return Previous State
     */
    private ServiceState startDisconnecting() {
        // State table: CONNECTED becomes DISCONNECTING, and CONNECTING queues a DISCONNECT, which
        // onConnectedToService applies; DISCONNECTED and DISCONNECTING are left unchanged.
        ServiceState oldState = mServiceState;

        if (mServiceState == ServiceState.CONNECTED) {
            mServiceState = ServiceState.DISCONNECTING;
        } else if (mServiceState == ServiceState.CONNECTING) {
            mServiceStateRequest = ServiceStateRequest.DISCONNECT;
        }

        return oldState;
    }

    private boolean shouldBeConnected(){
        boolean shouldBeConnected = false;
        if (mServiceStateRequest == ServiceStateRequest.CONNECT) {
            // The request is cleared on every call, even when it is not acted on; a CONNECT seen
            // while the state is not DISCONNECTED is dropped. Moving to CONNECTING here, before
            // the reconnect is posted, makes a start() in between take the already-connecting path
            // instead of binding twice.
            if (mServiceState == ServiceState.DISCONNECTED) {
                mServiceState = ServiceState.CONNECTING;
                shouldBeConnected = true;
            }
        }
        // You clear that afterward
        mServiceStateRequest = ServiceStateRequest.NONE;
        return shouldBeConnected;
    }

    private boolean shouldBeDisconnected(){
        boolean shouldBeDisconnected = false;
        if (mServiceStateRequest == ServiceStateRequest.DISCONNECT) {
            // Same pattern: the state moves to DISCONNECTING before disconnectFromService is
            // posted, and the request is cleared whether or not it applied.
            if (mServiceState == ServiceState.CONNECTED) {
                mServiceState = ServiceState.DISCONNECTING;
                shouldBeDisconnected = true;
            }
        }

        // You clear that afterward
        mServiceStateRequest = ServiceStateRequest.NONE;

        return shouldBeDisconnected;
    }

    private void resetConnection() {
        Log.d(LOG_TAG, "resetConnection() mCurrentSource=" + mCurrentSource + ", mRequestedSource=" + mRequestedSource);
        // reconnect as soon as the disconnection is done
        mServiceStateRequest = ServiceStateRequest.CONNECT;
        // This copy has to happen before disconnectFromService, which clears mCurrentSource; the
        // kept value is re-sent by onConnectedToService once the new connection is up.
        if (mRequestedSource == null) {
            mRequestedSource = mCurrentSource;
        }
        disconnectFromService();
    }

    private IControlListener createClient() {
        // Stub methods are called on binder threads, so every handler below hands its work to the
        // UI thread through post.
        return new IControlListener.Stub() {
            @Override
            public void onGroupConnected(String groupId) {
                Log.d(LOG_TAG, "onDeviceConnected(): id=" + groupId);
                onConnectionStatus(State.CONNECTED);
            }

            @Override
            public void onGroupDisconnected(DeviceDisconnectReason reason) {
                Log.d(LOG_TAG, "onDeviceDisconnected()");
                // Reasons other than these three produce no state callback.
                switch (reason) {
                    case DISCONNECTED:
                        onConnectionStatus(State.DISCONNECTED);
                        break;
                    case PREEMPTED:
                        onConnectionStatus(State.DISCONNECTED_PREEMPTED);
                        break;
                    case UNPAIRED:
                        onConnectionStatus(State.DISCONNECTED_UNPAIRED);
                        break;
                }
            }

            @Override
            public void onSourceUnavailable(String uri) {
                Log.d(LOG_TAG, "onSourceUnavailable() uri=" + uri);
                onSourceEvent(uri, false);
            }

            @Override
            public void onNewSource(String uri) {
                Log.d(LOG_TAG, "onNewSource(): uri=" + uri);
                onSourceEvent(uri, true);
            }

            @Override
            public void onVideoSwitched(String uri) {
                onSwitchingVideo(uri);
            }

            @Override
            public void onControllerStateChanged(StateBundle bundle) {
                Log.d(LOG_TAG, "onControllerStateChanged");
                onControllerStatus(bundle);
            }
        };
    }

    /**
     * Forward a controller state change on the UI thread; ATV scan events
     * (atv_event_type 2) go to the ATVStateListener.
     * @param bundle new controller state
     */
    private synchronized void onControllerStatus(final StateBundle bundle) {
        Log.d(LOG_TAG, "onControllerStatus");
        post(new Runnable() {
            @Override
            public void run() {
                // Bundle.getInt returns 0 when the key is absent, so bundles without
                // atv_event_type go to the ControllerStateListener.
                if (bundle.getBundle().getInt("atv_event_type") == 2){
                    if (mATVStateListener != null) {
                        mATVStateListener.onScanEvent(bundle);
                    }
                } else {
                    if (mControllerStateListener != null) {
                        mControllerStateListener.onControllerStateChanged(bundle);
                    }
                }
            }
        });
    }

    /**
     * Set the connection status, notifying the SourceStateListener on the
     * UI thread.
     * @param state new State
     */
    private synchronized void onConnectionStatus(final State state) {
        Log.d(LOG_TAG, "onConnectionStatus: " + state);

        post(new Runnable() {
            @Override
            public void run() {
                if (mSourceStateListener != null)
                    mSourceStateListener.onStateChanged(state);
            }
        });
    }

    /**
     * Check connection state of MrvlTvView object. If connected, it should have a mService object.
     * @return true if connected.
     */
    public boolean isConnected() {
        // Both must hold: mService can be null after a failed connect even while a binding exists.
        return mService!=null && mServiceState == ServiceState.CONNECTED;
    }

    /**
     * Start the switched video, or save it for later if the window
     * isn't visible yet.
     * @param uri new URI
     */
    private synchronized void onSwitchingVideo(final String uri) {
        Log.d(LOG_TAG, "onSwitchingVideo(" + uri + ")");
        if(uri != null) {
            Log.d(LOG_TAG, "getHandler()=" + getHandler()
                    + ", visibility=" + getVisibility()
                    + ", windowVisibility=" + getWindowVisibility());

            /*
            * If the window isn't visible, store the requested video URI that will be used
            * during the next visibility change.
            */
            if (getWindowVisibility() != View.VISIBLE) {
                Log.d(LOG_TAG, "window isn't attached yet; saving URI for later");
                mRequestedVideoUri = Uri.parse(uri);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        startVideoInternal(Uri.parse(uri));
                    }
                });
            }
        }
    }

    /**
     * Report a source event on the UI thread; on success the current source
     * is updated.
     * @param uri
     * @param success
     */
    private synchronized void onSourceEvent(final String uri, final boolean success) {
        Log.d(LOG_TAG, "onSourceEvent uri: " + uri + ", success? " + success);
        post(new Runnable() {
            @Override
            public void run() {
                Uri source = Uri.parse(uri);
                if (success) {
                    // The current source only changes on success; resetConnection later falls back
                    // to it as the source to request again.
                    mCurrentSource = source;
                    if (mSourceStateListener != null) {
                        mSourceStateListener.onSourceChanged(source);
                    }
                } else {
                    if (mSourceStateListener != null)
                        mSourceStateListener.onSourceUnavailable(source);
                }
            }
        });
    }

    public enum State {
        ACQUISITION_FAILED, ACQUISITION_FAILED_NO_PAIRED_DEVICES,
        CONNECTED,
        DISCONNECTED, DISCONNECTED_PREEMPTED, DISCONNECTED_UNPAIRED
    }
}
