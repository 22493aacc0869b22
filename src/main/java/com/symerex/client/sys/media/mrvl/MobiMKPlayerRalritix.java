/*
 * Registers this class with AndroidMediaPlayerManager for certain http, file and playlist media
 * types. Each call to player() stops and closes the previous playback and builds a new MediaPlayer
 * around a nativeplayer object. The MediaPlayer constructor creates the native context, applies
 * default buffer and HTTP options, applies the caller's policy on top, and starts a worker thread.
 * Public control calls only edit a desired-state word under the object's lock and queue a snapshot
 * of it. The worker pops each snapshot, XORs it against the current state to choose native calls,
 * and reports through the Notification callbacks. The outer constructor must run before player()
 * because MediaPlayer reads the static manager, handler and statistics fields it sets.
 */
package com.symerex.client.sys.media.mrvl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.MobiSubtitleOpt;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.mediaEngine.utils.NetworkHandler;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** MobiMKPlayerRalritix provides a interface for Media support via 
 *  the Ralritix Media Player. 
 */
public class MobiMKPlayerRalritix implements Media
{
    private static final String TAG = "MobiMKPlayerRalritix";
    /**
     * These statics are shared by every MediaPlayer. Each new outer instance overwrites them, so
     * the most recently constructed manager is the one all players use.
     */
    private static AndroidMediaPlayerManager mManager = null; 
    /**
     * Holds at most one playback. player() stops and closes the old one before storing the new one
     * here.
     */
    private static Playback mPlayback = null;
    private static AndroidUsageStatistics mMDAInstance = null;
    private static Handler mHandler = null;

    // Protocols and Supported Media Types    
    private static final String[] SUPPORTED_MEDIA_FILE_TYPES =
        { ".fmp4", ".mpm", ".m2g" };
    /**
     * Local files accept the streaming types plus .3gp and .mp4.
     */
    private static final String[] SUPPORTED_LOCAL_MEDIA_FILE_TYPES =
        { ".fmp4", ".mpm", ".m2g", ".3gp", ".mp4" };
    /**
     * The playlist protocol is registered with a single "*" entry instead of a list of extensions.
     */
    private static final String[] SUPPORTED_ALL_MEDIA_FILE_TYPES =
        { "*" };
    
    // Socket Timeout Values
    private static final int SOCKET_TIMEOUT = 10000;

    private static final int CONFIG_MINBUFFER = 6000;
    /**
     * Sent as the "Ths" buffer limit in setDefaultMediaKitOptions when the URL has neither "live"
     * nor "recording" in it.
     */
    private static final int CONFIG_VODTHSBUFFER = 36000;
    /**
     * Sent as "Ths" when the URL contains "live" or "recording".
     */
    private static final int CONFIG_LIVETHSBUFFER = 12000;

    // Media Kit Buffer Configuration    
    private static final int CONFIG_USEPIPELINE = 10;
    /**
     * Sent as "Min" in MK_Player_Media_SetBufferLimits for every player.
     */
    private static final int CONFIG_INITMINBUFFER = 0;
    /**
     * These four defaults are set as MP_BUFFER_SIZE_* options at construction. setMediaPolicy then
     * replaces each one for which the caller gives a positive value.
     */
    private static final int CONFIG_MP_BUFFER_SIZE_START_MS = 2000;
    private static final int CONFIG_MP_BUFFER_SIZE_UNDERRUN_MS = 1000;
    private static final int CONFIG_MP_BUFFER_SIZE_HIGH_MS = 5000;
    private static final int CONFIG_MP_BUFFER_SIZE_LOW_MS = 4000;
    // Buffer AVG Configuration Values
    private static final int CONFIG_BA_LOWER = 110;
    /**
     * Sent together with CONFIG_BA_LOWER as the Lower/Upper pair of MK_Player_HTTP_SetBALimits.
     */
    private static final int CONFIG_BA_UPPER = 120;
    
    /**
     * If we are running debug, then spit out the messsages
     * 
     * @param s - the message to show in the log 
     */
    public static void debugMsg(String s)
    {
        // Logging happens only when Config.DEBUG is on. The message string is still built by the
        // caller either way.
        if (Config.DEBUG)
        {
            Log.d(TAG, s);
        }
    }
    
    /** 
     * Register the Playback class and the various protocols it handles with 
     * the AndroidMediaPlayerManager
     */
    static public void register() {
    	// Registers three times, once per protocol, each time with this class as the handler.
    	System.out.println("RALRITIX REGISTER");
        AndroidMediaPlayerManager.registerPlayback("http",
            SUPPORTED_MEDIA_FILE_TYPES, MobiMKPlayerRalritix.class);
        AndroidMediaPlayerManager.registerPlayback("file",
            SUPPORTED_LOCAL_MEDIA_FILE_TYPES, MobiMKPlayerRalritix.class);
        AndroidMediaPlayerManager.registerPlayback("playlist",
            SUPPORTED_ALL_MEDIA_FILE_TYPES, MobiMKPlayerRalritix.class);
    };

    /**
     * MobiMKPlayerRalritix constructor that takes a manager instance
     * 
     * @param mgr the manager instance to use when creating the Mobi Media Kit Object    
     */
    public MobiMKPlayerRalritix(AndroidMediaPlayerManager mgr) {
        // set static variables
        mManager = mgr;
        // getMDA may return null; the MediaPlayer constructor checks for that before calling
        // nativecreate.
        mMDAInstance = mgr.getMDA();
        mHandler = mgr.getHandler();
    };

    @Override
    public Playback getCurrentPlayback()
    {
        // Returns null until player() has been called at least once.
        return mPlayback;
    }
    
    /**
     * Take in a url string and show the media over the returned Playback
     * object
     * 
     * @param uri - string of a url address
     * @param cb - a callback interface object from an outside class which is invoked on events 
     * @param options - set the options of the MediaKit
     */
    @Override
    public Playback player(String uri, Notification cb, MediaOptions options) {
        // Stops and closes the existing playback so that the static mPlayback never refers to two
        // players at once.
        if (mPlayback != null)
        {
            // stop the media player
            mPlayback.stop();
            
            // close the media player
            mPlayback.close();
        }

        // pass off to a new media player 
        mPlayback = new MediaPlayer(uri, cb, options, mManager.getActivity());
        
        // return the freshly made media player
        return mPlayback;
    }

    /**
     * MediaPlayer implementation of AndroidPlayback interface
     */
    public static class MediaPlayer implements AndroidMediaPlayerManager.AndroidPlayback,
            android.view.SurfaceHolder.Callback, Runnable
    {
        private static final String TAG = "MobiMKPlayerRalritix$MediaPlayer";
 
        // State Options for the Ralritix Player
        private static final int STATE_OPEN = 0x1;
        /**
         * The flags live in the low six bits of a state word; SetTime and QueryTime keep bits 0-5
         * (mask 0x3F) for flags and shift the seek time left by 6. Five flags are defined here, so
         * bit 5 is spare.
         */
        private static final int STATE_RUN = 0x2;
        private static final int STATE_ERROR = 0x4;
        private static final int STATE_CLOSE = 0x8;
        /**
         * While this bit is in the current state, HandleMessage skips nativerun even when RUN is
         * requested.
         */
        private static final int STATE_PRMPT = 0x10;
        /**
         * Incremented once per MediaPlayer only to give each worker thread a distinct name.
         */
        private static int mThreadCount = 0;

        // Current network interface and Closed Caption Parameters
        private static String m_currentNetIfc = "";
        /**
         * Static, so a caption setting made on one player carries into the next player created.
         */
        private static MobiSubtitleOpt m_ccOpt = new MobiSubtitleOpt();
        
        // The context of the view
        private Context mCtx = null;
        
        // The surface view that is used in making the video
        private SurfaceView mSurfaceView = null;
        /**
         * The holder comes from surfaceCreated and is cleared by surfaceDestroyed. The width and
         * height come from surfaceChanged and stay 0 until it first runs; LockCanvas uses them as
         * its dirty rectangle.
         */
        private SurfaceHolder mSurfaceHolder = null;
        private int mSurfaceWidth;
        private int mSurfaceHeight;
        
        // The video view which hosts the surface view
        public MobiMediaEngine.MediaEngineVideoView mVideoView = null;

        /**
         * Set by the constructor, then replaced by start() with the manager's current URL.
         */
        private String mUrl;
        
        /**
         * Snapshots of mDesiredState, one per SignalMediaThread call, guarded by mWaitLock. The
         * worker pops exactly one per counted request.
         */
        private LinkedList<Long> mDestStateQueue = new LinkedList<Long>();
        
        // The current state of the media player
        // The lower 6 bits are used for the state flags and the upper
        // 58 bits are used for the seek time
        private long mCurrentState = 0;
        
        // The desired state of the media player
        private long mDesiredState = 0;
        /**
         * Guards both mDestStateQueue and mWaitLockRequests. The count is the number of signals
         * the worker has not yet taken.
         */
        private Object mWaitLock = new Object();
        private int mWaitLockRequests = 0;

        // The actual mediakit player
        private nativeplayer mNativePlayer;
        
        // The callback from the media engine
        private Notification mCallbacks;
        
        // The thread that processes the requested state changes
        private Thread mThread;

        /**
         * Call order matters. mUrl must be set before setDefaultMediaKitOptions reads it, and the
         * native player must exist before any option is sent to it.
         */
        public MediaPlayer(String uri, Notification cb, 
            MediaOptions options, Context ctx)
        {
            mCtx = ctx;
            mCallbacks = cb;
            mUrl = (uri.indexOf("/") == 0) ? "file:/" + uri : uri;
            mNativePlayer = new nativeplayer(this, ctx);
            
            // Library and data directories are built from the package name under /data/data.
            String libPath = "/data/data/" + ctx.getPackageName() + "/lib/";
            String datapath = "/data/data/" + ctx.getPackageName() + "/files/";
            
            // Without a usage-statistics instance, nativecreate is not called from here.
            if ( mMDAInstance != null )
            {
                // Create the media player context
                mNativePlayer.nativecreate(libPath, datapath,
                    mMDAInstance.getAppID(), mMDAInstance.getDefaultlm(),
                    mMDAInstance.getProfileID(), mMDAInstance.getMDAHandle());
            }
            // Initialize the current network interface by calling the 
            // getActiveInterface method and store the result
            m_currentNetIfc = NetworkHandler.getActiveInterface(ctx);
            // Printed unconditionally, without the Config.DEBUG gate that debugMsg applies.
            System.out.println("TESTTEST currentNetIfc = " + m_currentNetIfc);
            
            // Apply default MediaKit options, 
            // if options are set by External Media Player Client, then apply 
            // the client options, these client options will overwrite 
            // default options
            setDefaultMediaKitOptions();
            // Runs after the defaults so client policy and buffer values overwrite them.
            setMediaPolicy(options);
            
            // Create and start a new thread
            mThread = new Thread(this,"MobiMKPlayerThread-" + (++mThreadCount));
            // The worker waits on mWaitLock, so starting it first is fine. The signal that follows
            // queues desired state 0, which equals current state 0 and so changes nothing until
            // start() or another call.
            mThread.start();
            
            // Request that the thread come up into the desired state
            SignalMediaThread();
        }

        @Override
        public void close()
        {
            // Tell the media thread that we want to be closed.  It will
            // do all the destruction/closing of the connections
            synchronized (this)
            {
                // Only the CLOSE bit is added and the other bits are kept. HandleMessage checks
                // CLOSE before open, run or seek, so closing takes priority over them.
                mDesiredState = SetState(mDesiredState, STATE_CLOSE);
            }
            
            SignalMediaThread();
        }

        @Override
        public int getDuration()
        {
            // Returns 0 when there is no native player; the native duration is narrowed to int.
            return (mNativePlayer != null) ? (int)mNativePlayer.nativegetDuration() : 0;
        }

        @Override
        public long getMediaTime()
        {
            long playPos = 0;
            if (mNativePlayer != null)
            {
                // Reads the native position, narrowed to int; without a native player the result
                // is 0.
                playPos = (int)mNativePlayer.nativegetPos();
            }
            else
            {
                playPos = 0;
            }
            debugMsg( "ralritix player getMediaTime " + playPos);
            return playPos;
        }

        @Override
        public Object getVideoView()
        {
            // The SurfaceView created by the runnable in setVideoView. It is null until that
            // runnable has run on the handler.
            return mSurfaceView;
        }

        @Override
        public int getVolume()
        {
            // Volume is not supported here: this always reports 0 and setVolume does nothing.
            return 0;
        }

        @Override
        public String[] getfmp4position()
        {
            // Index 0 is the URL, 1 the item time and 2 the total time. The defaults remain when
            // there is no player, the reply is empty, or parsing fails.
            String fmp4Position[] = { "", "-1", "-1" };
            String pos = null;

            if (mNativePlayer != null)
            {
                pos = mNativePlayer.nativeMKGetInfo("MK_Player_GetPosition");
            }

            if (pos != null && !pos.equals(""))
            {
                debugMsg( "ralritix player get fmp4pos= " + pos);
                JSONObject jObject;
                try
                {
                    // Keys are read in the order index 1, 2, then 0, and a missing key throws
                    // partway through. A reply holding only Item-Time and Url therefore fills
                    // index 1 and leaves "" and "-1" at indexes 0 and 2.
                    Object objPos = new JSONTokener(pos).nextValue();
                    // A reply that is not a JSON object makes this cast throw; the catch below
                    // handles that, and the defaults stay.
                    jObject = (JSONObject)objPos;
                    fmp4Position[1] = jObject.getString("Item-Time");
                    fmp4Position[2] = jObject.getString("Tot-Time");
                    fmp4Position[0] = jObject.getString("Url");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return fmp4Position;
        }

        @Override
        public boolean isPlaying()
        {
            // Reflects the worker's current state, not the requested one. Right after start() this
            // stays false until the worker has called nativerun.
            return IsStateSet(mCurrentState, STATE_RUN);
        }

        @Override
        public void pause()
        {
            synchronized (this)
            {
                // Only RUN is cleared and OPEN is kept. The worker therefore takes its pause
                // branch, which needs OPEN in the desired state.
                mDesiredState = ClearState(mDesiredState, STATE_RUN);
            }
            
            SignalMediaThread();
        }

        @Override
        public boolean playlist(String uri, MediaOptions options)
        {
            // Returns false without loading anything.
            return false;
        }

        @Override
        public boolean queuelist(String uri)
        {
            boolean status = false;
            debugMsg( " ralritix player queuelist = " + uri);
            // Returns true only when the native queue call reports 0.
            if ((mNativePlayer != null)
                    && (mNativePlayer.nativeQueuePlaylist(uri) == 0))
            {
                status = true;
            }
            
            return status;
        }

        @Override
        public void resume()
        {
            synchronized (this)
            {
                // Sets RUN and leaves OPEN as it was. If OPEN is not desired or not current, the
                // worker's run branch will not play.
                mDesiredState = SetState(mDesiredState, STATE_RUN);
            }
            
            SignalMediaThread();
            // Runs right away on the calling thread, before the worker has acted on the queued
            // request.
            mNativePlayer.updateCurrentCCState(true);
        }

        @Override
        public void setMediaTime(long time)
        {
            // The time goes into bits 6 and up, so setMediaTime(5000) stores 5000<<6 = 320000 ORed
            // with the flags. A seek happens only when these bits differ from the current state's,
            // so asking again for the time last applied does nothing.
            synchronized (this)
            {
                // Pack the time into the desired state
                mDesiredState = SetTime(mDesiredState, time);

                // Ensure that we are running when we apply this seek
                mDesiredState = SetState(mDesiredState, STATE_RUN);
            }
            
            SignalMediaThread();
        }

        @Override
        public void setVideoView(Object view) {       
           Log.d(TAG, "setVideoView: " + view);
           // Passing the view already held does nothing. A different view replaces the reference
           // straight away, before the posted runnable runs.
           if(view != mVideoView) { 
               mVideoView = (MobiMediaEngine.MediaEngineVideoView)view;          
            
               // The surface view is created on mHandler's thread. mSurfaceView stays null until
               // this runnable has run.
               mHandler.post(new Runnable() {
                 @Override
                 public void run()
                 {                        
                    mSurfaceView = new SurfaceView(mManager.getActivity());                        
                    // Registering here routes surfaceCreated, surfaceChanged and surfaceDestroyed
                    // to this player.
                    mSurfaceView.getHolder().addCallback(MediaPlayer.this); 
                    
                    // Add the surface view to the video view if the video 
                    // controller ready
                    if (mVideoView != null) {
                        mVideoView.addVideo(mSurfaceView);
                    }
                 }                        
               });                                   	
           }
        }

        @Override
        public void setVolume(int volume)
        {
        }

        @Override
        public void start()
        {
            Log.d(TAG, "Start");
            synchronized (this)
            {
                // The URL is replaced with the manager's current URL. Unlike the constructor, no
                // file:/ prefix is added here.
                mUrl = mManager.getCurrentUrl();
                // Requests both OPEN and RUN. If the surface is ready, one worker message opens
                // the media and then plays it, because the open step updates current before the
                // run check.
                mDesiredState = SetState(mDesiredState, STATE_RUN | STATE_OPEN);
            }     
            
            SignalMediaThread();
        }

        @Override
        public boolean start(String uri, MediaOptions options)
        {
            // Returns false without starting anything.
            return false;
        }

        @Override
        public void stop()
        {
            Log.d(TAG, "Stop()");
            synchronized (this)
            {
                // Clearing both flags sends the worker to its stop path: the OPEN branch if OPEN
                // is current, otherwise the RUN branch.
                mDesiredState = ClearState(mDesiredState, STATE_RUN | STATE_OPEN);
            }
            
            SignalMediaThread();
        }

        @Override
        public void onNetworkInterfaceChanged(String ifc)
        {
        }

        @Override
        public void onTvOutStateChanged(boolean tvoutEnabled)
        {
        }
        
	    @Override
		public boolean setClosedCaption(Object value)
	    {
        	// A MobiSubtitleOpt replaces the shared option object, and a Boolean edits that object
        	// in place. Any other value leaves it unchanged, yet the current setting is still
        	// applied below.
        	if( value instanceof MobiSubtitleOpt){
        		m_ccOpt = (MobiSubtitleOpt)value;
        	}
        	else if(value instanceof Boolean)
        	{
        		boolean closedCaptionActive = (Boolean)value;
        		MediaPlayer.m_ccOpt.mShowSubtitle = closedCaptionActive;
                MediaPlayer.m_ccOpt.mUseDefault = true;
        	}

        	debugMsg("setClosedCaption is passed with  :"+MediaPlayer.m_ccOpt.mShowSubtitle );
			
            if(!MediaPlayer.m_ccOpt.mShowSubtitle)
            {            	
            	debugMsg("CC is set to  :"+MediaPlayer.m_ccOpt.mShowSubtitle );
            }
            else
            {
            	debugMsg("CC is set to  :"+MediaPlayer.m_ccOpt.mShowSubtitle );
            }
            // When captions are hidden, shown captions are cleared before toggling. The method
            // returns true in every case.
            if (!MediaPlayer.m_ccOpt.mShowSubtitle)
			{
				mNativePlayer.clearClosedCaptionsonPause();	
			}
            mNativePlayer.toggleClosedCaptions(MediaPlayer.m_ccOpt.mShowSubtitle);
            return true;
   		}

        @Override
        public void setDisplaySize(int left, int top)
        {
            // The two arguments are used as the right and bottom edges from the origin.
            // setDisplaySize(640, 480) scales to Rect(0, 0, 640, 480).
            VideoControl.SetVideoScaling( mCtx, 
                new Rect( 0, 0, left, top));
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            mSurfaceHolder = holder;
            // Uses a 32-bit RGBA format, and the view is placed in the media-overlay layer.
            mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
            if (mSurfaceView != null)
            {
                mSurfaceView.setZOrderMediaOverlay(true);
            }            
            
            // Locks and posts the surface once without drawing anything.
            LockCanvas();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
        {   
            debugMsg("MOBIMKPLAYER: surfaceChanged" + 
                holder + " " + format + " x " + format + " " + height);
            
            mSurfaceWidth = width;
            mSurfaceHeight = height;

            // The scaled rectangle is passed as origin plus size. Rect(10, 20, 650, 500) becomes
            // 10, 20, 640, 480.
            Rect scaleRect = 
                VideoControl.GetScalingRectForView( mCtx, mSurfaceView);
            mNativePlayer.nativeSetScreenCoordinates( scaleRect.left, scaleRect.top,
                    scaleRect.right - scaleRect.left, scaleRect.bottom - scaleRect.top);
            LockCanvas();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Only the reference is dropped; the native player is not told.
            mSurfaceHolder = null;
        }

        @Override
        public void setCallback(Notification callback)
        {
        	// Replaces the listener. Callbacks the worker fires after this go to the new one.
        	this.mCallbacks  = callback;
        	System.out.println(" MediaCallback: ON MEDIA DURATION 3: "+mCallbacks);
        }

        @Override
        public Notification getCallback()
        {
            return mCallbacks;
        }

        @Override
        public String[] getSubtitleLanguage()
        {
            // No subtitle language list is provided.
            return null;
        }
        
        @Override
	    public void setVideoAreaClear(boolean show)
        {
	    	//MobiMKPlayer does not provide API for this implementation
	    }
        
        private void LockCanvas()
        {
            // Returns without posting when lockCanvas yields null. Exceptions thrown while locking
            // are swallowed, and the finally block posts whatever canvas is held.
            Canvas canvas = new Canvas();

            try
            {
                Rect dirty = new Rect(0, 0, mSurfaceWidth, mSurfaceHeight);
                canvas = mSurfaceHolder.lockCanvas( dirty);
                if (null == canvas)
                    return;                
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (canvas != null)
                    mSurfaceHolder.unlockCanvasAndPost( canvas);
            }
        }
        
        private long SetState(long state, int mask)
        {
            // ORs the flags in; SetState(0x1, STATE_RUN) gives 0x3.
            return state | mask;
        }
        
        private long ClearState(long state, int mask)
        {
            // The mask is widened before inversion, so the time bits above bit 5 are kept.
            // ClearState(0x3, STATE_RUN) gives 0x1.
            return state & ~((long)mask);
        }
        
        private long QueryTime(long state)
        {
            // Drops the six flag bits: 320003 >> 6 gives 5000, since 3 is below 64.
            return state >> 6;
        }
        
        private long SetTime(long state, long time)
        {
            // Keeps the low six flag bits and puts the time above them. SetTime(0x3, 5000) gives
            // 320003. The top six bits of the time do not fit and are lost.
            return (state & 0x3F) 
                | (time << 6);
        }
        
        private boolean IsStateSet(long state, int mask)
        {
            // True only when every bit of the mask is set. Mask RUN|OPEN against 0x2 is false.
            return ((state & (long)mask) == (long)mask);
        }
        
        /**
         * Callers update mDesiredState under this object's lock and release it before calling
         * here. The snapshot is the value at this moment. One queue entry and one count per call
         * keep the queue length equal to the count that run() consumes.
         */
        private void SignalMediaThread()
        {
            synchronized (mWaitLock)
            {
                // Add the desired message to the queue of desired states
                mDestStateQueue.add(mDesiredState);
                
                mWaitLockRequests++;                
                mWaitLock.notifyAll();
            }
        }
        
        /**
         * Runs until HandleMessage asks it to exit or an exception escapes. After that no further
         * requests are handled.
         */
        public void run()
        {
            boolean exit = false;
            
            while (!exit)
            {
                try
                {
                    // Wait to be signaled that we have messages to process
                    synchronized (mWaitLock)
                    {
                        // The count is checked before waiting, so a signal posted while the worker
                        // was busy is not lost. A wakeup with no requests just gives a count of 0
                        // and loops back.
                        if (mWaitLockRequests == 0)
                        {
                            mWaitLock.wait();
                        }
                    }
                    
                    // Handle all the messages we have received
                    int messageCount = 0;
                    synchronized (mWaitLock)
                    {
                        // Takes the count and resets it under the lock, then handles the messages
                        // outside it so callers can keep signalling.
                        messageCount = mWaitLockRequests;
                        mWaitLockRequests = 0;
                    }
    
                    // Process all messages in the queue
                    for (int i = 0; i < messageCount && !exit; i++)
                    {
                        // Stops partway when a message asks to exit; any entries not yet popped
                        // stay queued.
                        exit = HandleMessage();
                    }
                }
                catch (Exception e)
                {
                    // Any exception ends the worker thread.
                    e.printStackTrace();
                    exit = true;
                }
            }
        }

        private boolean HandleMessage()
        {
            long desired;
            long current;
            boolean exit = false;
            
            // WARNING: WARNING: WARNING: WARNING: WARNING: WARNING: WARNING
            //
            // The mDesiredState and mCurrentState need to be consistent
            // at this point to operate properly.
            // ALL code from this point forward out of this function must
            // not be affected by a background thread beating on the
            // mDesired or mCurrent (while holding the lock).
            //
            // WARNING: WARNING: WARNING: WARNING: WARNING: WARNING: WARNING
            
            // Take the next desired state from the queue as our goal
            synchronized (this)
            {
                // Locks are always taken as this, then mWaitLock. Public methods hold only this
                // and release it before SignalMediaThread takes mWaitLock, so no path takes them
                // in the opposite order.
                synchronized (mWaitLock)
                {
                    desired = mDestStateQueue.pop().longValue();
                }
                current = mCurrentState;
            }
            
            // Desired and current are private copies from here on. Public calls made meanwhile
            // only add new snapshots to the queue.
            Log.d(TAG, "HandleMessage -- Current: " + Long.toHexString(current) + ", Desired: " + Long.toHexString(desired));
            
            // Once the current state is set to closed, then nothing 
            // valid can happen with the media player.
            if (IsStateSet(current, STATE_CLOSE))
            {
                // Current CLOSE ends the worker without touching the native player.
                Log.d(TAG, "HandleMessage -- Already Closed");
                exit = true;                
            }
            else
            {
                // Check to see if we have any changes that must be applied
                long operations = (desired ^ current);
                
                // operations has a bit set wherever desired and current differ. For current 0x3
                // (open, running) and desired 0x1, operations is 0x2, so only the run branch acts
                // and takes the pause path. Any difference in the time bits requests a seek.
                boolean seek = (0 != QueryTime(operations));
                
                // If the desired state is closed, then close the
                // player.  This will effectively end this thread.
                if (IsStateSet(operations, STATE_CLOSE))
                {
                    // CLOSE in operations means close was requested and not yet done. The steps
                    // run in order: destroy native, unhook the surface callback, release the
                    // surface view, mark closed, notify, exit.
                    Log.d(TAG, "HandleMessage -- Closing");
                    mNativePlayer.nativedestroy();  
                    
                    SurfaceView video = 
                        (SurfaceView)mVideoView.getVideo();

                    if(video != null) {
                       video.getHolder().removeCallback(this);
                    }
                                        
                    // The view is removed only when the manager reports the surface released, and
                    // that removal runs on mHandler's thread.
                    if (mManager.releaseSurfaceView())
                    {
                        mHandler.post(new Runnable() {                                
                            @Override
                            public void run()
                            {
                                // Remove the surface view from the video view
                                mVideoView.removeVideo( mSurfaceView);
                            }                        
                        });
                    }
                    
                    synchronized (this)
                    {
                        // Once media kit is closed, flag that the current state is 
                        // now closed so we can do further handling.
                        mCurrentState = SetState(mCurrentState, STATE_CLOSE);
                    }
                    

                    mCallbacks.onClosed(this);
                    exit = true;
                }
                else if (IsStateSet(current, STATE_ERROR))
                {
                    // With the error flag current, every request except close sets exit, which
                    // ends the worker loop.
                    Log.d(TAG, "HandleMessage -- In Error state, only close allowed");
                    exit = true;
                }
                else
                {
                    // Check to see if we have a video view to display this
                    // media stream over
                    if (IsStateSet(operations, STATE_OPEN) && mVideoView.isSurfaceViewReady() )
                    {
                        // This branch runs only when OPEN differs and the video view reports its
                        // surface ready. Otherwise the open change stays unapplied until a later
                        // message.
                        Log.d(TAG, "HandleMessage -- Open");
                        
                        // If OPEN is not current, the desired state asked to open. If OPEN is
                        // current, the desired state dropped it.
                        if (!IsStateSet(current, STATE_OPEN))
                        {
                            // Open the connection to the media specified by url
                        	Log.d(TAG, "[TIME] me open " + System.currentTimeMillis());
                        	// A URL starting with "[" or "{" is flagged to the native open as
                        	// JSON.
                        	long isJsonString = 
                        	    ( IsJsonString( mUrl ) ) ? 1 : 0;
                        	long mediaError = mNativePlayer.nativeopen(mUrl, isJsonString);
                            if (mediaError != 0)
                            {  
                                // The error is reported as its low 32 bits. OPEN stays clear, so
                                // the run branch below will not play.
                                mCallbacks.onProtocolError(mPlayback, "OPEN FAILED: " + Long.toHexString(mediaError),
                                    mediaError & 0xFFFFFFFFL);
                            }
                            else
                            {
                                synchronized (this)
                                {
                                    // Flag that we are opened so that other
                                    // configurations may be applied
                                    current = mCurrentState = SetState(mCurrentState, STATE_OPEN);
                                }
                            }
                        }
                        else
                        {
                            Log.d(TAG, "HandleMessage -- (OPEN) Stop");
                            // Stops the media and returns early, which skips the run and seek
                            // handling for this message.
                            mNativePlayer.nativestop();
                            synchronized (this)
                            {
                                // Once media is opened, then it is necessary 
                                // to close 
                                mCurrentState = ClearState(mCurrentState, STATE_RUN);
                                mCurrentState = ClearState(mCurrentState, STATE_OPEN);
                            }
                                   
                            mCallbacks.onStopped(this);
                            return exit;
                        }
                    }
    
                    // Determine if the run state has been changed and handle 
                    // it
                    if (IsStateSet(operations, STATE_RUN))
                    {
                        Log.d(TAG, "HandleMessage -- RUN Flag changed");
                        
                        // If RUN is desired, play; otherwise OPEN decides between pause and stop.
                        if (IsStateSet(desired, STATE_RUN))
                        {
                            Log.d(TAG, "HandleMessage -- (RUN) Play");
                            
                        	Log.d(TAG, "[TIME] me play " + System.currentTimeMillis());
                        	
                            // Start playing the media that we opened
                            if (!IsStateSet(current, STATE_PRMPT) 
                                && IsStateSet(current, STATE_OPEN)
                                && mVideoView.isSurfaceViewReady() )
                            {
                                // Play needs OPEN current, no PRMPT flag, and a ready surface. If
                                // any is missing, RUN stays clear in current, so the difference
                                // remains for a later message.
                                mNativePlayer.nativerun();
                                
                                synchronized (this)
                                {
                                    current = mCurrentState = SetState(mCurrentState, STATE_RUN);
                                }
                                  
                                // The callback receives the static mPlayback, not this.
                                mCallbacks.onStarted(mPlayback);
                                
                                // Update closed caption active state
                                mNativePlayer.updateCurrentCCState(true);
                                // Captions are marked active before the native caption preparation
                                // runs.
                                mNativePlayer.prepare4CC();
                            }
                        }
                        else if (IsStateSet(desired, STATE_OPEN))
                        {
                            // Reached when RUN was dropped but OPEN is still desired. The native
                            // player pauses, and captions are marked inactive and cleared.
                            Log.d(TAG, "HandleMessage -- (RUN) Pause");
                            
                            // Pause the currently playing media and clear
                            // the run flag; the media stays open.
                            mNativePlayer.nativepause();
                            
                            synchronized (this)
                            {
                                current = mCurrentState = ClearState(mCurrentState, STATE_RUN);
                            }
                                   
                            mCallbacks.onPaused(mPlayback);
                            
                            // Update closed caption active state
                            mNativePlayer.updateCurrentCCState(false);
                            mNativePlayer.clearClosedCaptionsonPause();
                        }
                        else
                        {
                            // Reached when neither RUN nor OPEN is desired. The native player
                            // stops, and both flags are cleared in current.
                            Log.d(TAG, "HandleMessage -- (RUN) Stop");
                            
                            // Neither run nor open is desired, so stop the
                            // current media
                            mNativePlayer.nativestop();
                            
                            synchronized (this)
                            {
                                mCurrentState = ClearState(mCurrentState, STATE_RUN);
                                current = mCurrentState = ClearState(mCurrentState, STATE_OPEN);
                            }
                            
                            mCallbacks.onStopped(this);
                            
                            // Update closed caption active state
                            mNativePlayer.updateCurrentCCState(false);
                            mNativePlayer.clearClosedCaptionsonPause();
                        }
                    }                

                    // If we are supposed to seek to a different position,
                    // then do it now
                    if ( seek )
                    {
                        // Attempt to seek!
                        long seekPos = QueryTime(desired);
                        // The target position is the time bits of the desired state.
                        Log.d(TAG, "HandleMessage -- Seek: " + seekPos);

                        mNativePlayer.nativeseek( seekPos);
                        
                        synchronized (this)
                        {
                            // Copies the desired time into current, so later snapshots with the
                            // same time do not seek again. The result of nativeseek is not
                            // checked.
                            current = mCurrentState = SetTime(mCurrentState, 
                                QueryTime(desired));
                        }      
                        
                        // Update closed caption active state
                        mNativePlayer.updateCurrentCCState(false);
                        // After a seek, shown captions are cleared and caption state is set
                        // inactive.
                        mNativePlayer.clearClosedCaptionsonPause();
                        
                        mNativePlayer.removeClosedCaptionsOnSeek();
                    }                    
                }
            }
            
            return exit;
        }
        
        private boolean IsJsonString(String str) {
            boolean isJson = false;
            if (str != null) {
                // Only the first character is checked, with no trimming: " {..." is not treated as
                // JSON.
                isJson = str.startsWith("[") || str.startsWith("{");
            }
            return isJson;
        }
        
        /**
         * sets the Media Kit Policy for each file played
         * 
         * @param mediaOptions object for the policy
         */
        private void setMediaPolicy(MediaOptions mediaOptions)
        {
            String mediaPolicy = null;
            debugMsg(" set media policy ");
            
            // The network-specific policy is resolved once, before the loop, so every
            // format-constraint entry sends the same interpreted string.
            mediaPolicy = getCurrentNetMediaPolicyJ(mediaOptions);
     
            if(mediaOptions.policy != null)
            {
                for (int i = 0; i < mediaOptions.policy.length; i++)
                {
                    // Entry names are compared ignoring case. Each matching entry sends the policy
                    // chosen for the current network, not that entry's own value.
                    if (mediaOptions.policy[i][0]
                        .equalsIgnoreCase("CSI_Policy_SetFormatConstraints"))
                    {
                        String mediaPolicyToSend = 
                            interpretAppMediaPolicy( mediaPolicy); 
                        long status = mNativePlayer.nativeMKSetOptions( mediaPolicyToSend);
                        debugMsg( " media policy send to MK lib is " + mediaPolicyToSend);
                        debugMsg( " mediaKit set media policy result = " + status);
                    }
                    else if(mediaOptions.policy[i][0].startsWith("MK_Player_"))
                    {
                        long status = mNativePlayer.nativeMKSetOption(mediaOptions.policy[i][0], mediaOptions.policy[i][1]);
                        debugMsg( " media policy send to MK lib is " + mediaOptions.policy[i][0] + " with " + mediaOptions.policy[i][1]);
                        debugMsg( " mediaKit set media policy result = " + status);
                    }
                }
            }
            
            // Each buffer size overrides its default only when above 0, so 0 or a negative value
            // keeps the default.
            if (mediaOptions.mp_buffer_size_start_ms > 0)
         	   mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_START_MS", String.valueOf(mediaOptions.mp_buffer_size_start_ms));
            if (mediaOptions.mp_buffer_size_underrun_ms > 0)
         	   mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_UNDERRUN_MS", String.valueOf(mediaOptions.mp_buffer_size_underrun_ms));
            if (mediaOptions.mp_buffer_size_high_ms > 0)
         	   mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_HIGH_MS", String.valueOf(mediaOptions.mp_buffer_size_high_ms));
            if (mediaOptions.mp_buffer_size_low_ms > 0)
         	   mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_LOW_MS", String.valueOf(mediaOptions.mp_buffer_size_low_ms));

        }
        
        /**
         * Turns the flat application policy into the nested native format.
         * {"MaxBR":800000,"Video_AllowFormatSwitch":false} gives Video Enable false, Audio Enable
         * true, and SetSwitchConstraints {"BitRate":{"<=":800000}}. Input that does not parse as a
         * JSON object makes the outer catch return "".
         */
        private String interpretAppMediaPolicy(String mediaPolicy)
        {
            String mediaPolicyJsonStringToSend = "";
            try
            {
                boolean ret;
                JSONObject jmediaPolicy = new JSONObject(mediaPolicy);
                JSONObject useFormatConstraint2Set = new JSONObject();
                JSONObject formatConstraint = new JSONObject();

                JSONObject AllowFormatSwitch = new JSONObject();

                try
                {
                    // A missing or non-boolean value falls back to Enable true; the audio switch
                    // below does the same.
                    ret = jmediaPolicy.getBoolean("Video_AllowFormatSwitch");

                    AllowFormatSwitch.put("Enable", ret);

                }
                catch (JSONException e1)
                {
                    AllowFormatSwitch.put("Enable", true);
                }

                useFormatConstraint2Set.put("MK_Player_Video_SetAllowFmtSwitch",
                    AllowFormatSwitch);

                debugMsg(" vidoeFmtSwitch done ");

                JSONObject AudioAllowFormatSwitch = new JSONObject();

                try
                {
                    ret = jmediaPolicy.getBoolean("Audio_AllowFormatSwitch");

                    AudioAllowFormatSwitch.put("Enable", ret);

                }
                catch (JSONException e1)
                {
                    AudioAllowFormatSwitch.put("Enable", true);
                }
                useFormatConstraint2Set.put("MK_Player_Audio_SetAllowFmtSwitch",
                    AudioAllowFormatSwitch);

                debugMsg(" audioFmtSwitch done ");
                // The maximum bit rate constraint is taken from "MaxBR"
                JSONObject bitRate = new JSONObject();

                try
                {
                    int maxBitRate = jmediaPolicy.getInt("MaxBR");

                    // A MaxBR of 0 adds no bit-rate constraint.
                    if (maxBitRate != 0)
                    {
                        bitRate.put("<=", maxBitRate);
                        formatConstraint.put("BitRate", bitRate);
                        debugMsg(" BIT RATE set to: " + maxBitRate);
                    }
                }
                catch (JSONException e1)
                {
                    debugMsg( " MAX BitRate: no constraint ");
                }
                debugMsg( " BIT RATE done ");

                JSONObject videoWidth = new JSONObject();
                try
                {
                    int videoMaxWidth = jmediaPolicy.getInt("Video_MaxWidth");

                    // Width, height, sample rate and channel limits are each added as "<=" only
                    // when the key is readable as an int.
                    videoWidth.put("<=", videoMaxWidth);
                    formatConstraint.put("Video/Width", videoWidth);
                }
                catch (JSONException e)
                {
                    debugMsg( " VIDEO WID: no constraint ");
                }

                debugMsg( " VIDEO WID done ");
                JSONObject videoHeight = new JSONObject();
                try
                {
                    int videoMaxHeight = jmediaPolicy.getInt("Video_MaxHeight");

                    videoHeight.put("<=", videoMaxHeight);
                    formatConstraint.put("Video/Height", videoHeight);
                }
                catch (JSONException e)
                {
                    debugMsg("VIDEO HEIGHT: no constraint ");
                }
                debugMsg( " VIDEO HEIGHT done ");
                JSONObject videoBframes = new JSONObject();
                try
                {
                    boolean videbBframeInfo = jmediaPolicy
                        .getBoolean("Video_AllowBFrames");

                    // Only a false value adds a constraint ("==" false). A true value adds
                    // nothing.
                    if (!videbBframeInfo)
                    {
                        videoBframes.put("==", videbBframeInfo);
                        formatConstraint.put("Video/B-Frames", videoBframes);
                    }
                }
                catch (JSONException e1)
                {
                    debugMsg(" VIDEO BFrames: no constraint");
                }
                debugMsg( " VIDEO BFrames done ");
                JSONObject audioSampleRate = new JSONObject();

                try
                {
                    int maxSampleRate = jmediaPolicy.getInt("Audio_MaxSampleRate");

                    audioSampleRate.put("<=", maxSampleRate);
                    formatConstraint.put("Audio/SampleRate", audioSampleRate);

                }
                catch (JSONException e)
                {
                    debugMsg( " AUDIO MAX SR: no constraint ");
                }
                debugMsg( " AUDIO MAX SR done ");
                JSONObject audioChannels = new JSONObject();

                try
                {
                    int audioImp = jmediaPolicy.getInt("Audio_MaxChannels");
                    audioChannels.put("<=", audioImp);
                    formatConstraint.put("Audio/Channels", audioChannels);

                }
                catch (JSONException e)
                {
                    debugMsg(" AUDIO MAX CHANNELs: no constraint ");
                }

                debugMsg(" AUDIO MAX CHANNELs done ");
                JSONObject varients = new JSONObject();
                try
                {
                    JSONArray allowedVariants = jmediaPolicy
                        .getJSONArray("AllowedVariantNames");
                    // Allowed names go under "[]" and disallowed names under "][". Variant is
                    // added only if at least one of the two lists was read.
                    varients.put("[]", allowedVariants);
                    debugMsg( " AllowedVariantNames done =" + allowedVariants);
                }
                catch (JSONException e)
                {
                    debugMsg (" AllowedVariantNames: no constraint ");
                }

                debugMsg( " AllowedVariantNames done ");

                try
                {
                    JSONArray disAllowedVariants = jmediaPolicy
                        .getJSONArray("DisallowedVariantNames");
                    varients.put("][", disAllowedVariants);
                }
                catch (JSONException e)
                {
                    debugMsg(" DisallowedVariantNames: no constraint ");
                }

                debugMsg( " DisallowedVariantNames done ");
                if (varients.length() > 0)
                    formatConstraint.put("Variant", varients);
                // SetSwitchConstraints is always sent, even as an empty object when no constraint
                // was found.
                useFormatConstraint2Set.put(
                    "MK_Player_Media_SetSwitchConstraints", formatConstraint);
                debugMsg(" INTERPRET JSON STRING =" + useFormatConstraint2Set.toString());
                mediaPolicyJsonStringToSend = useFormatConstraint2Set.toString();
            }
            catch(JSONException e){
                e.printStackTrace();
            }
            return mediaPolicyJsonStringToSend ;
        }
        
        /**
         * Each format-constraint entry's value is a JSON object keyed by network interface plus
         * "DEFAULT". The result is the value for m_currentNetIfc, else the DEFAULT value, else "".
         * Later matching entries overwrite earlier results.
         */
        private String getCurrentNetMediaPolicyJ( MediaOptions options)
        {
            String defaultMediaPolicy = "";
            String currentNetMediaPolicy = "";
            System.out.println("TESTTEST getCurrentNetMediaPolicyJ m_options =  " + options);
            
            if(options.policy != null)
            {
                for (int i = 0; i < options.policy.length; i++)
                {
                    System.out.println("TESTTEST Media Policy :" + options.policy[i][0] +":" + options.policy[i][1]);
                    if (options.policy[i][0]
                        .equalsIgnoreCase("CSI_Policy_SetFormatConstraints"))
                    {
                        try
                        {
                            JSONObject jMediaPolicyObject = new JSONObject(
                                options.policy[i][1]);
                            try
                            {
                                defaultMediaPolicy = jMediaPolicyObject
                                    .getString("DEFAULT");
                            }
                            catch (Exception e)
                            {
                                System.out.println("TESTTEST WARNING: there is no default media policy from application ");
                            }
                            try
                            {
                                currentNetMediaPolicy = jMediaPolicyObject
                                    .getString(m_currentNetIfc);
                                System.out.println( " m_currentNetIfc = " +
                                    m_currentNetIfc);
                            }
                            catch (Exception e)
                            {
                                System.out.println("TESTTEST WARNING: there is no media policy for current networktype, default will be applied");
                            }

                            // A missing key, or an empty string under the current interface's key,
                            // falls back to DEFAULT.
                            if (currentNetMediaPolicy.equals(""))
                            {
                                currentNetMediaPolicy = defaultMediaPolicy;
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            System.out.println("TESTTEST jsaon exception" + e.getMessage());
                        }
                    }
                }
            }

            return currentNetMediaPolicy;
        }
 
        
        /**
         * sets the default Media Kit options 
         */
        private void setDefaultMediaKitOptions()
        {
        	int config_minbuffer = CONFIG_INITMINBUFFER;
        	// A case-sensitive substring test anywhere in the URL: "live" in a host name also
        	// selects the live threshold.
        	if ( mUrl.contains("live") || mUrl.contains("recording") )
        	{
        		config_minbuffer = CONFIG_LIVETHSBUFFER;                 		
        	} else {
        		config_minbuffer = CONFIG_VODTHSBUFFER;        			
        	}
        	Log.d(TAG, "[TIME] MK min = " + CONFIG_INITMINBUFFER );
    		Log.d(TAG, "[TIME] MP start = " + CONFIG_MP_BUFFER_SIZE_START_MS );

        	String buffermode =  "{\"Min\":" + CONFIG_INITMINBUFFER + "," + 
    			"\"Ths\":" + config_minbuffer + "}";
        	
        	// Sends {"Min":0,"Ths":12000} for live or recording URLs and {"Min":0,"Ths":36000}
        	// otherwise. The pipelining, BA-limit and timeout calls below sit inside debugMsg
        	// arguments, so they run whether or not Config.DEBUG is set.
        	mNativePlayer.nativeMKSetOption("MK_Player_Media_SetBufferLimits",
        		buffermode );
            
            // Set MediaKit HTTP Options
            debugMsg("MK_Player_HTTP_GetUsePipelining set percent="+CONFIG_USEPIPELINE+" and returned:"+
                mNativePlayer.nativeMKSetOption("MK_Player_HTTP_SetUsePipelining", "{\"Enable\": true ,\"Value\":"+CONFIG_USEPIPELINE+"}"));
            
            // SetBA_l110_u120
            debugMsg("MK_Player_HTTP_SetBALimits set lower = "+CONFIG_BA_LOWER+" and upper = "+CONFIG_BA_UPPER+" returned:" +
                mNativePlayer.nativeMKSetOption("MK_Player_HTTP_SetBALimits", "{\"Lower\":"+CONFIG_BA_LOWER+", \"Upper\":"+CONFIG_BA_UPPER+"}"));
            
            // SetNetTimeout_t10000
            debugMsg("MK_Player_Net_SetTimeout set timeout = "+SOCKET_TIMEOUT+" returned=:" +
                mNativePlayer.nativeMKSetOption("MK_Player_Net_SetTimeout","{\"Timeout\":"+SOCKET_TIMEOUT+"}"));

            // Default buffer sizes. setMediaPolicy runs after this in the constructor and can
            // replace each one.
            mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_START_MS", String.valueOf(CONFIG_MP_BUFFER_SIZE_START_MS));
            mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_UNDERRUN_MS", String.valueOf(CONFIG_MP_BUFFER_SIZE_UNDERRUN_MS));
            mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_HIGH_MS", String.valueOf(CONFIG_MP_BUFFER_SIZE_HIGH_MS));
            mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_LOW_MS", String.valueOf(CONFIG_MP_BUFFER_SIZE_LOW_MS));
        }
        
    }

}
