/*
 * Registers a media backend for http, file and playlist sources and keeps one MediaPlayer at a
 * time, closing the previous one before building the next. Each MediaPlayer wraps a native
 * MobiAMPPlayer driven by its own worker thread. start, pause, stop, close and setMediaTime only
 * edit a desired-state bit mask under the object lock and signal the worker. The worker compares
 * that mask with the current state in HandleMessage, drives the native player and reports through
 * the Notification callbacks. The SurfaceView is created on the manager's UI handler, and opening
 * and playing wait until the video view's surface is ready.
 */
package com.symerex.client.sys.media.mrvl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.mediaEngine.utils.NetworkHandler;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MobiMKPlayerRalritixAMP implements Media {
	
	private static final String TAG = "MobiMKPlayerRalritixAMP";   	
    /**
     * Static so that the nested static MediaPlayer class can reach the manager, its activity and
     * its current URL; the most recently constructed outer instance decides their values.
     */
    private static AndroidMediaPlayerManager mManager = null;
    /**
     * The single live playback; player replaces it, and getCurrentPlayback returns null before the
     * first call.
     */
    private static Playback mPlayback = null;
    private static AndroidUsageStatistics mMDAInstance = null;
    private static Handler mHandler = null;
    
    /**
     * Extensions accepted for http sources; local files also accept .3gp and .mp4, and the
     * playlist scheme accepts any entry through the wildcard list.
     */
    private static final String[] SUPPORTED_MEDIA_FILE_TYPES = {
    	".fmp4", ".mpm", ".m2g"
    };

    private static final String[] SUPPORTED_LOCAL_MEDIA_FILE_TYPES = {
    	".fmp4", ".mpm", ".m2g",
    	".3gp", ".mp4"
    };

    private static final String[] SUPPORTED_ALL_MEDIA_FILE_TYPES = {
    	"*"
    };
    
	public static void debugMsg(String msg) {
		if (Config.DEBUG) {
			Log.d("MobiMKPlayerRalritix", msg);
		}
	}
	/**
	 * Maps three URL schemes to this class, each with its own extension list, so the manager can
	 * route matching sources here.
	 */
	public static void register() {
		 
		System.out.println("RALRITIX AMP REGISTER");	
		
		// Register the MobiMKPlayer class to handle playback of links starting with http
		AndroidMediaPlayerManager.registerPlayback("http",
				 						   SUPPORTED_MEDIA_FILE_TYPES,
				 						   MobiMKPlayerRalritixAMP.class);

		AndroidMediaPlayerManager.registerPlayback("file",
												   SUPPORTED_LOCAL_MEDIA_FILE_TYPES,
												   MobiMKPlayerRalritixAMP.class);

		
		AndroidMediaPlayerManager.registerPlayback("playlist",
												   SUPPORTED_ALL_MEDIA_FILE_TYPES,MobiMKPlayerRalritixAMP.class);
	}

	/**
	 * Overwrites the shared statics on every construction; MediaPlayer reads mMDAInstance to
	 * decide whether to create the native engine and uses mHandler to post UI work.
	 */
	public MobiMKPlayerRalritixAMP(AndroidMediaPlayerManager manager) {
		mManager = manager;
		mMDAInstance = manager.getMDA();		
		mHandler = manager.getHandler();
	}
	public Playback getCurrentPlayback() {
		return mPlayback;
	}

	/**
	 * The previous Playback is stopped and then closed, but both calls only queue requests on its
	 * own worker thread, so its teardown may still be running when the new player starts.
	 */
	public Playback player(String url, Notification callbacks, MediaOptions options)
	{
		// Stop and close the previous Playback object
		if(mPlayback!= null) {
			mPlayback.stop(); 
			mPlayback.close();
		}
		//Mobi supports a single player object
		mPlayback = new MediaPlayer(url, callbacks, options, mManager.getActivity());	
		return mPlayback;
	}


	/**
	 * Outside its constructor, this class touches the native player directly only in the duration
	 * and position getters; every other change goes through mDesiredState and is applied on the
	 * worker thread.
	 */
	public static class MediaPlayer implements AndroidMediaPlayerManager.AndroidPlayback, SurfaceHolder.Callback, Runnable
	{
		private static final String TAG = "MobiMKPlayerRalritixAMP$MediaPlayer";
   		
		private Context mCtx;
		private String mUrl;
		
		// UI
		private SurfaceView mSurfaceView;
		private SurfaceHolder mSurfaceHolder;
		private int mSurfaceWidth;
		private int mSurfaceHeight;
				
		public MobiMediaEngine.MediaEngineVideoView mVideoView;

		//embeded player
		private MobiAMPPlayer mNativePlayer;
		
		// Feedback
		private Notification mCallbacks;
		
		/**
		 * Flag bits occupying the low six bits of a state word; bits from 6 upward hold a
		 * requested media time (see SetTime).
		 */
		private static final int STATE_OPEN = 0x01;
		private static final int STATE_RUN  = 0x02;
		private static final int STATE_ERROR = 0x04;
		private static final int STATE_PRMPT = 0x10;
		private static final int STATE_CLOSE = 0x08;
		
		/**
		 * Both words are guarded by synchronized(this): callers write mDesiredState, after
		 * construction only HandleMessage writes mCurrentState, and HandleMessage works on a
		 * snapshot of both.
		 */
		private long mCurrentState = 0, mDesiredState = 0;
		
		/**
		 * Counts signals the worker has not yet consumed, so a signal sent while the worker is
		 * busy is kept and run does not wait on it.
		 */
		private Object mWaitLock = new Object();
		private int mWaitLockRequests = 0;
		
		private Thread mThread;
		/**
		 * Static counter used only to give each worker thread a distinct name.
		 */
		private static int mThreadCount = 0;
		/**
		 * Active network interface name captured at construction and used by
		 * getCurrentNetMediaPolicyJ as the key for a per-network policy; it is static, so a newer
		 * player overwrites it.
		 */
		private static String m_currentNetIfc = "";

		
		/**
		 * Only a prefix check: a string starting with [ or { counts as JSON without being parsed,
		 * and null gives false.
		 */
		private boolean IsJsonString(String jsonInString) {
			 if(jsonInString == null)
				return false;
			if (jsonInString.startsWith("[") || jsonInString.startsWith("{")){
				return true;
			}
			return false;
		}
		
		

		/**
		 * Bit helpers on a state word. Example: SetState(0x01, STATE_RUN) is 0x03 and
		 * ClearState(0x03, STATE_RUN) is 0x01. IsStateSet requires every bit of the mask, so
		 * IsStateSet(0x01, STATE_OPEN | STATE_RUN) is false.
		 */
		private long SetState(final long in, final int stateToSet) { return ((long)stateToSet  | in); }
		private long ClearState(final long in, final int stateToClear) { return ((~(long)stateToClear) & in); }
		/**
		 * The time field sits above the six flag bits: SetTime(0x03, 1500) gives (1500 << 6) |
		 * 0x03 = 96003, and QueryTime(96003) gives 1500. An earlier time is replaced rather than
		 * merged, because only the low six bits of the old word are kept.
		 */
		private long QueryTime(final long in) { return in >> 6; }
		private long SetTime(final long in, final long timeToSet) { return ((timeToSet << 6) | (in & 0x03F)); }
		private boolean IsStateSet(final long in, final int stateToTestFor) { return (stateToTestFor == (in & stateToTestFor)); }
		
		/**
		 * Increments the pending count and wakes the worker; callers update the desired state
		 * first so the worker sees the new value when it handles this request.
		 */
		private void SignalMediaThread() {
			synchronized (mWaitLock) {
				mWaitLockRequests++;
				mWaitLock.notify();				
			}
		}
		
	    /**
	     * Builds the player in a fixed order: native engine, network interface, media policy,
	     * network timeout, a UI-thread post that creates the SurfaceView, and finally the worker
	     * thread. The closing signal gives the worker one initial pass, which changes nothing
	     * while the desired state is still zero.
	     */
	    public MediaPlayer(String url, Notification callbacks, MediaOptions opt, Context ctx)
		{
			mCallbacks = callbacks;
			mCtx = ctx;
			mSurfaceView = null;
			mSurfaceHolder = null;
			mVideoView = null;
			mCurrentState = mDesiredState = 0;
			mNativePlayer = new MobiAMPPlayer();
			String path = "/data/data/" + ctx.getPackageName() + "/lib/";
			String temppdir = "/data/data/" + ctx.getPackageName() + "/files/";
		
			if(mMDAInstance != null){
				// The native engine is created from the app's lib directory only when the manager
				// supplied a usage-statistics instance.
				mNativePlayer.create(path);
			}
			m_currentNetIfc = NetworkHandler.getActiveInterface(mCtx);
			System.out.println("TESTTEST currentNetIfc = " + m_currentNetIfc);
			// Requires non-null options; a null policy array is skipped.
			setMediaPolicy( opt);
			// Sent after setMediaPolicy, so this ten-second timeout is the last value passed for
			// that key, even if the policy set one.
			mNativePlayer.setMKOption("MK_Player_Net_SetTimeout","{ \"Timeout\": 10000 }");
			// The SurfaceView is created on the UI thread; until this post runs, mSurfaceView is
			// null, so getVideoView can return null right after construction.
			mHandler.post(new Runnable() {
				public void run() {
					// Create surface view
					mSurfaceView = new SurfaceView(mManager.getActivity());
					mSurfaceView.getHolder().addCallback(MediaPlayer.this);
				}
			});

			mThread = new Thread(this, "MobiMKPlayerThread-" + (++mThreadCount));
			mThread.start();
			
			SignalMediaThread();
		}
		
		/**
		 * playlist playback is not supported.
		 * @param	url - playlist path
		 * @param	opt - media options
		 * @return	always false.
		 */
		public boolean playlist(String url, MediaOptions opt)
		{
			return false;
		}
		
		/**
		 * queue list playback is not implemented.
		 * @param	url - playlist path
		 */
		public boolean queuelist(String url)
		{
			throw new RuntimeException("Not Implemented");
		}
		
    	/**
    	 * close the player.
    	 * @return	Nothing.
    	 */
		public void close()
    	{
    		// Only marks CLOSE as wanted; the worker performs the teardown, calls onClosed and
    		// then leaves its loop.
    		synchronized (this) {
    			mDesiredState = SetState(mDesiredState, STATE_CLOSE);    			
    		}
			SignalMediaThread();
    	}

    	/**
    	 * the length of the media resource.
    	 * @return	the length.
    	 */
    	public int getDuration()
    	{
    		// Returns 0 when no native player exists; otherwise it returns the native duration
    		// narrowed to int.
    		int value = 0;
			if (mNativePlayer != null)
			{
				value = (int) mNativePlayer.getDuration();
			}
    		return value;
    	}

    	/**
    	 * the current time of the media.
    	 * @return	the current position.
    	 */
		public long getMediaTime()
    	{
    		// Same pattern as getDuration: the native position is narrowed to int, then widened
    		// back to long on return.
    		int value = 0;
			if (mNativePlayer != null)
			{
				value = (int) mNativePlayer.getPosition();
			}
    		return value;
    	}
		
		public String[] getSubtitleLanguage()
		{
			return null;
		}
		
		public Object getVideoView() {
			return mSurfaceView;
		}
		
		public int getVolume()
    	{
    		return 0;
    	}

    	/**
    	 * the track position of the current fmp4 asset.
    	 * @return	String[] url, track time, total time.
    	 */
		public String[] getfmp4position()
    	{
			// Defaults are an empty URL and -1 for both times. The native info string is parsed as
			// a JSON object with Item-Time, Tot-Time and Url fields.
			String value = null;
			String position[] = {"", "-1", "-1"};
			if (mNativePlayer != null)
			{
				value = mNativePlayer.getMKInfo("MK_Player_GetPosition");
			}
			if (value != null && !value.equals("")) {
				try {
				// Fields are read in the order Item-Time, Tot-Time, Url, and a missing key throws
				// and stops there. If only Url is absent, the two times are filled and the URL
				// stays empty. A non-object JSON value fails the cast and leaves all defaults.
				JSONObject jso =(JSONObject) new JSONTokener(value).nextValue();
				position[1]  = jso.getString("Item-Time");
				position[2]  = jso.getString("Tot-Time");
				position[0]  = jso.getString("Url");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
    		return position;
    	}



    	/**
    	 * checks if player is playing.
    	 * @return	true if it plays, false otherwise.
    	 */
		public boolean isPlaying()
    	{
			// Reflects what the worker has applied, not what was last requested: right after start
			// this stays false until HandleMessage has played.
			return IsStateSet(mCurrentState, STATE_RUN);
    	}

    	/**
    	 * pause the player.
    	 * @return	Nothing.
    	 */
		public void pause()
    	{
			// Update desired state
			synchronized (this) {
				// Clearing RUN while OPEN stays set sends HandleMessage to its pause branch.
				mDesiredState = ClearState(mDesiredState, STATE_RUN);
			}
			
			// Request media thread to reflect desired state
			SignalMediaThread();
    	}

		public void resume()
		{
			// Update desired state
			synchronized (this) {
				// Setting RUN again makes the run bit differ from the current state, so the worker
				// takes the play branch.
				mDesiredState = SetState(mDesiredState, STATE_RUN);
			}
			
			// Request media thread to reflect desired state
			SignalMediaThread();
		}
		

    	/**
    	 * sets timeline position.
    	 * @param	long msec - requested position.
    	 * @return	Nothing.
    	 */
		public void setMediaTime(long msec)
    	{
			synchronized (this) {
				// Stores the requested time in the upper bits and also asks to run, so a seek
				// while paused resumes playback as well.
				mDesiredState = SetTime(mDesiredState, msec);
				mDesiredState = SetState(mDesiredState, STATE_RUN);
			}
			
			// Request media thread to reflect desired state
			SignalMediaThread();
    	}

		public void setVideoView(Object videoView)
		{
			Log.d(TAG, "setVideoView: " + videoView);
			// The view must be a MobiMediaEngine.MediaEngineVideoView. The surface is added only
			// when a different view is passed, so repeated calls with the same view do nothing.
			if (videoView != mVideoView)
			{
				mVideoView = (MobiMediaEngine.MediaEngineVideoView) videoView;
				mVideoView.addVideo(mSurfaceView);
			}
		}

		public boolean setClosedCaption(Object opt)
		{
			return false;
		}
		
		public void setDisplaySize(int width, int height)
    	{
    	}

		public void setVolume(int vol)
    	{
    	}

		public void setVideoAreaClear(boolean isClear)
		{
		}

		public void start()
	    {
			Log.d (TAG, "Start");
			// Update the internal URI value
			synchronized (this) {
				// The URL is taken from the manager's current URL at start time, not from the url
				// passed to the constructor. Requesting OPEN and RUN together lets the worker open
				// and then play in the same pass.
				mUrl = mManager.getCurrentUrl();
				mDesiredState = SetState(mDesiredState, STATE_OPEN | STATE_RUN);
			}
			
			// Request media thread to reflect desired state
			SignalMediaThread();
	    }

		public boolean start(final String uri, MediaOptions opt)
	    {
			return false;
	    }

		public void stop()
	    {
			Log.d(TAG, "Stop()");
			synchronized (this) {
				// When the player is open, clearing both bits sends the worker to its open branch,
				// which stops playback and returns before the run branch.
				mDesiredState = ClearState(mDesiredState, STATE_OPEN | STATE_RUN);
			}
			
			// Request media thread to reflect desired state
			SignalMediaThread();
	    }
		
		public void onNetworkInterfaceChanged(String netIfcName){
		}		
				
		public void onTvOutStateChanged(boolean state){
		}

		// SurfaceView Callbacks
		public void surfaceCreated(SurfaceHolder holder)
		{
			// Kept for LockCanvas and setTransparent. RGBA_8888 gives the surface an alpha
			// channel, and the media-overlay Z order places it above regular surface views but
			// still behind the window.
			mSurfaceHolder = holder;
			mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);

			if (mSurfaceView != null) {
				mSurfaceView.setZOrderMediaOverlay(true);
			}

			setTransparent(holder);

			// Posts one unmodified frame right after creation.
			LockCanvas();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			mSurfaceWidth = width;
			mSurfaceHeight = height;
			
			VideoControl.GetScalingRectForView(mCtx, mSurfaceView);
			throw new RuntimeException("Not Implemented");
		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Cleared so nothing keeps a holder whose surface is gone.
			mSurfaceHolder = null;
		}
		
		
		/**
		 * Locks the rectangle from the origin to the last size seen in surfaceChanged and posts it
		 * straight back; exceptions from the lock are swallowed, and a null canvas returns without
		 * posting.
		 */
		private void LockCanvas() {
			// Lock the surface canvas once and post it back
			Canvas canvas = new Canvas();
			try {
				Rect rect = new Rect(0,0,mSurfaceWidth, mSurfaceHeight);
				canvas = mSurfaceHolder.lockCanvas(rect);
				if (canvas == null)
				  return;

			}
			catch (Exception e) {

			}
			finally {
				if (canvas != null)
					mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
		

		
	    // Try to make the surface background transparent via reflection
	    private void setTransparent(SurfaceHolder holder) {
	    	Class<?> serviceManagerClass = null;
			Method getServiceMethod = null;
			Method getIdentifyMethod = null;
			
			Class<?> surfaceClass = null;

			Class<?> windowManagerClass = null;
			Class<?> windowManagerStubClass = null;
			
			Method setTransparentBackgroundMethod = null;
			
			Object windowManagerObject = null;
			IBinder windowBinder = null;
			
			int surfaceId = 0;

	    	
	        try
	        {
	        	System.out.println("Trying to call setTransparentBackground via reflection");
	        	ClassLoader classLoader = this.getClass().getClassLoader();
	        	serviceManagerClass = classLoader.loadClass("android.os.ServiceManager");
	        	getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", new Class[] {String.class});
	        	
	        	surfaceClass = classLoader.loadClass("android.view.Surface"); 
	        	
	        	getIdentifyMethod = surfaceClass.getDeclaredMethod("getIdentity");
	        	
	        	windowManagerClass = classLoader.loadClass("android.view.IWindowManager");	        	
	        	Class<?>[] classes = windowManagerClass.getDeclaredClasses();
	        	for (Class<?> candidateClass : classes)
	        	{
	        		String candidateClassName = candidateClass.getName();
	        		if (candidateClassName.equals("android.view.IWindowManager$Stub"))
	        		{
	        			windowManagerStubClass = candidateClass;
	        			break;
	        		}
	        	}
	        	
	        	setTransparentBackgroundMethod = windowManagerClass.getDeclaredMethod("setTransparentBackground", new Class[] {Integer.TYPE, Boolean.TYPE, Region.class});

	            // Without the stub class there is no way to obtain the remote interface, so
	            // nothing is invoked.
	            if (windowManagerStubClass == null)
	            {
	            }
	            else
	            {
		            // Get the binder to the window service
		            windowBinder = (IBinder)getServiceMethod.invoke(null, new Object[] {"window"});
		            
		            // Get the remote window manager interface
		            Method asInterface = windowManagerStubClass.getDeclaredMethod("asInterface", new Class[] { IBinder.class });
		            windowManagerObject = asInterface.invoke (null, new Object[] { windowBinder } );
		            
		            surfaceId = ((Integer)getIdentifyMethod.invoke(holder.getSurface())).intValue();
		            
		            Region region = new Region(0, 0, 0, 0);
		            
		            setTransparentBackgroundMethod.invoke(windowManagerObject, new Object[] { surfaceId, true, region });
	            }
	        }
	        catch (Exception ex)
	        {
	        	System.out.println("Trying to call setStransparentBackground via reflection failed");
	        	ex.printStackTrace();	
	        }
	    }

	    //run the Player thread
		public void run()
		{
			boolean bDone = false;
			
			while (!bDone)		{
				try {
					// Wait until notification/request
					synchronized (mWaitLock) {
						if (mWaitLockRequests == 0) {
							mWaitLock.wait();
						}
					}
			
					// Handle the actual request(s)				
					int locWorkQty = 0;
					synchronized (mWaitLock) {
						// Retrieve total request count (do not reset inside loop)
						locWorkQty = mWaitLockRequests;
						mWaitLockRequests = 0;	// This sets us up to catch last-second requests even if 
												//  'locWorkQty' quantity isn't helpful.
					}
					
					// Handle each pending request until the player reports it is done
					for (int i = 0; i < locWorkQty; i++) {
						if (HandleMessage()) {
							bDone = true;
							break;
						}
					}
				}
				catch (Exception e)	{
					e.printStackTrace();
					return;					
				}
			}
		}
		
		
		/**
		 * Reconciles the current state with the desired state in priority order: an already closed
		 * player, a requested close, the error state, the OPEN bit, the RUN bit and finally a
		 * seek. Returns true only when the worker should exit.
		 */
		private boolean HandleMessage() {
			// Grab local copies of desired/current states
			long desiredState = 0, currentState = 0;
			synchronized (this) {
				desiredState = mDesiredState;
				currentState = mCurrentState;
			}
			
			Log.d(TAG, "HandleMessage -- Current: " + Long.toHexString(currentState) + 
					", Desired: " + Long.toHexString(desiredState));
			
			if (IsStateSet(currentState, STATE_CLOSE)) {
				Log.d(TAG, "HandleMessage -- Already Closed");
				return true;
			}
						
			// Deltas
			long neededChange = desiredState ^ currentState; 
			// Any difference in the bits above the six flags counts as a seek request.
			boolean bSeekNeeded = (0L != QueryTime(neededChange));
			
			if (IsStateSet(neededChange, STATE_CLOSE)) {
				Log.d(TAG, "HandleMessage -- Closing");
				
				// Teardown order: native engine first, then the surface callback, then removal of
				// the view on the UI thread if the manager releases it. The onClosed callback
				// comes only after CLOSE is recorded.
				mNativePlayer.destroy();
				
				// Requires setVideoView to have run; the open and run branches also rely on
				// mVideoView being set.
				SurfaceView surface = (SurfaceView)mVideoView.getVideo();
				if (surface != null) {
					surface.getHolder().removeCallback(this);
				}
				
				if (mManager.releaseSurfaceView()) {
					mHandler.post(new Runnable() {
						public void run() {
							mVideoView.removeVideo(mSurfaceView);
						}
					});
				}
				
				// Update current state, and notify callback prior to closing
				synchronized (this) {
					mCurrentState = SetState(mCurrentState, STATE_CLOSE);
				}
				mCallbacks.onClosed(this);
				
				return true;
			}
			else if (IsStateSet(currentState, STATE_ERROR)) {
				Log.d(TAG, "HandleMessage -- In Error state, only close allowed");				
				return true;
			}


			// Opening waits for the video view's surface; while it is not ready, the OPEN bit
			// stays different and the open is retried on the next signal.
			if (IsStateSet(neededChange, STATE_OPEN) && mVideoView.isSurfaceViewReady()) {				
				Log.d(TAG, "HandleMessage -- Open");
				if (!IsStateSet(currentState, STATE_OPEN)) {
					if(IsJsonString(mUrl)) {
					}

					// Take target URL and open the data source
					long result = mNativePlayer.setURL(mUrl);

					if (result != 0) {
						// Open failed			
						mCallbacks.onProtocolError(this, "OPEN FAILED: " + Long.toHexString(result), (result & 0xFFFFFFFFL));
						return false;
					}
					else {
						// Did not receive an error
						synchronized (this) {
							mCurrentState = SetState(mCurrentState, STATE_OPEN);
						}
					}
				}
				else {
					// OPEN differs while the current state has it, which means the desired state
					// dropped OPEN: the player is stopped, and the early return skips the run
					// branch.
					Log.d(TAG, "HandleMessage -- (OPEN) Stop");
				
					mNativePlayer.setState(3);
			
					synchronized (this) {
						mCurrentState = ClearState(mCurrentState, STATE_RUN);
						mCurrentState = ClearState(mCurrentState, STATE_OPEN);
					}
					this.mCallbacks.onStopped(this);
					return false;
				}
			}
			
			if (IsStateSet(neededChange, STATE_RUN)) {
				Log.d(TAG, "HandleMessage -- RUN Flag changed");
				
				if (IsStateSet(desiredState, STATE_RUN)) {
					Log.d(TAG, "HandleMessage -- (RUN) Play");
					
					// Play is held back while the PRMPT bit is set in the current state or while
					// the surface is not ready; either way RUN stays pending for a later signal.
					if (!IsStateSet(currentState, STATE_PRMPT)) {
						// Play only once the surface view is ready
						if (mVideoView.isSurfaceViewReady()) {
							// Play
							mNativePlayer.setState(4);
								synchronized (this) {
									mCurrentState = SetState(mCurrentState, STATE_RUN);
								}
								mCallbacks.onStarted(this);
						}
					}
				}
				else if (IsStateSet(desiredState, STATE_OPEN)) {
					// RUN was dropped but OPEN is still wanted, which is a pause that keeps the
					// source open.
					Log.d(TAG, "HandleMessage -- (RUN) Pause");
					
					mNativePlayer.setState(3);
						synchronized (this) {
							mCurrentState = ClearState(mCurrentState, STATE_RUN);
						}
						this.mCallbacks.onPaused(this);
				}
				else {
					// Neither RUN nor OPEN is wanted, so this is a full stop that clears OPEN as
					// well.
					Log.d(TAG, "HandleMessage -- (RUN) Stop");
				
					mNativePlayer.setState(3);
						synchronized (this) {
							mCurrentState = ClearState(mCurrentState, STATE_RUN);
							mCurrentState = ClearState(mCurrentState, STATE_OPEN);
						}
						this.mCallbacks.onStopped(this);
				}
	    	}
			
			if (bSeekNeeded) {
				Log.d(TAG, "HandleMessage -- Seek: " + QueryTime(desiredState));
				throw new RuntimeException("Not Implemented");
			}
			
			return false;
		}
		
		
		 // Media Policy handle methods 
		private void setMediaPolicy(MediaOptions options){
			debugMsg(" set media policy ");
			String json = getCurrentNetMediaPolicyJ( options);
			if(options.policy != null) {
				for (int i = 0; i < options.policy.length; i++) {
					if(options.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints")) {
						
						// handle format constraints
						String interpretJson = interpretAppMediaPolicy(json);
						long result = mNativePlayer.setMKOptions(interpretJson);
						debugMsg(" media policy send to MK lib is " + interpretJson);
						debugMsg(" mediaKit set media policy result = " + result);
					}
					else if(options.policy[i][0].startsWith("MK_Player_")){
						long result = mNativePlayer.setMKOption(options.policy[i][0],options.policy[i][1]);
						debugMsg(" media policy send to MK lib is " + options.policy[i][0] + " with " + options.policy[i][1] );
						debugMsg(" mediaKit set media policy result = " + result);
					}
					
				}
			}
		}
		
		/**
		 * Translates the app's flat policy object into the native option layout. Two format-switch
		 * options default to enabled when their key is absent or not boolean. One
		 * MK_Player_Media_SetSwitchConstraints object holds only the constraints the app supplied.
		 * If the input does not parse, the result is an empty string.
		 */
		private String interpretAppMediaPolicy(String appPolicy){
			String result="";
			
			try {
				JSONObject jsonApp = new JSONObject(appPolicy);
				
				
				JSONObject jsonSys = new JSONObject();
				JSONObject jsonConstr = new JSONObject();
				JSONObject jsonDat = null;
				
				
				
				/* MK_Player_Video_SetAllowFmtSwitch */
				jsonDat = new JSONObject();
				try {
					jsonDat.put("Enable", jsonApp.getBoolean("Video_AllowFormatSwitch"));
				} catch (JSONException e) {
					jsonDat.put("Enable", true);
				}
				jsonSys.put("MK_Player_Video_SetAllowFmtSwitch", jsonDat);
				debugMsg(" vidoeFmtSwitch done ");
				
				/* MK_Player_Audio_SetAllowFmtSwitch */
				jsonDat = new JSONObject();
				try {
					jsonDat.put("Enable", jsonApp.getBoolean("Audio_AllowFormatSwitch"));
				} catch (JSONException e) {
					jsonDat.put("Enable", true);
				}
				jsonSys.put("MK_Player_Audio_SetAllowFmtSwitch", jsonDat);
				
				debugMsg(" audioFmtSwitch done ");
				
				/* Media/BitRate */
				jsonDat = new JSONObject();
				try {					
					int appMaxBitRate = jsonApp.getInt("MaxBR");
					
					// A bit rate of 0 places no constraint
					if(appMaxBitRate != 0){
						jsonDat.put("<=", appMaxBitRate);  
						jsonConstr.put("BitRate", jsonDat);
						debugMsg(" BIT RATE set to: " + appMaxBitRate);
					}
					
				} catch (JSONException e) {
					// no constraint, not place constraint
					debugMsg(" MAX BitRate: no constraint " );
				}
				debugMsg(" BIT RATE done ");
				
				
				/* Media/video/width */
				jsonDat = new JSONObject();
				try {
					jsonDat.put("<=", jsonApp.getInt("Video_MaxWidth"));
					jsonConstr.put("Video/Width", jsonDat);
				} catch (JSONException e) {
					// no constraint, not place constraint
					debugMsg(" VIDEO WID: no constraint " );
				}
				debugMsg(" VIDEO WID done ");
				
				/* Media/video/height */
				jsonDat = new JSONObject();
				try {
					jsonDat.put("<=", jsonApp.getInt("Video_MaxHeight"));
					jsonConstr.put("Video/Height", jsonDat);
				} catch (JSONException e) {
					// no constraint, not place constraint
					debugMsg("VIDEO HEIGHT: no constraint "  );
				}
				debugMsg(" VIDEO HEIGHT done ");
				
				/* Media/video/B-Frames */
				jsonDat = new JSONObject();
				try {
					boolean bFrames = jsonApp.getBoolean("Video_AllowBFrames");
					if (bFrames != true) { //Do not allow B frames if bFrames is false
						// The constraint can only be written as == false, since it is added only
						// when the app disallows B-frames.
						jsonDat.put("==", bFrames);
						jsonConstr.put("Video/B-Frames",jsonDat);
					}
				} catch (JSONException e) {
					// no constraint, not place constraint
					debugMsg(" VIDEO BFrames: no constraint"  );
				}
				debugMsg(" VIDEO BFrames done ");
				
				
				/* Media/Audio/SampleRate */
				jsonDat = new JSONObject();
				try {
					jsonDat.put("<=", jsonApp.getInt("Audio_MaxSampleRate"));
					jsonConstr.put("Audio/SampleRate", jsonDat);
				} catch (JSONException e) {
					// no constraint, not place constraint
					debugMsg(" AUDIO MAX SR: no constraint "  );
				}
				debugMsg(" AUDIO MAX SR done ");
				
				/* Media/Audio/MaxChannels */
				jsonDat = new JSONObject();
				try {
					jsonDat.put("<=", jsonApp.getInt("Audio_MaxChannels"));
					jsonConstr.put("Audio/Channels", jsonDat);
				} catch (JSONException e) {
					// no constraint, not place constraint
					debugMsg(" AUDIO MAX CHANNELs: no constraint "  );
				}
				debugMsg(" AUDIO MAX CHANNELs done ");
				
				/* Media/variant/{name} */
				jsonDat = new JSONObject();
				try {					
					JSONArray vArray = jsonApp.getJSONArray("AllowedVariantNames");
					// Allowed and disallowed names share one object under the keys [] and ][;
					// Variant is added to the constraints only when at least one of the two lists
					// was present.
					jsonDat.put("[]", vArray);
					debugMsg(" AllowedVariantNames done =" + vArray);
				} catch (JSONException e) {
					// no constraint,
					debugMsg(" AllowedVariantNames: no constraint " );
				}
				debugMsg(" AllowedVariantNames done ");
				try {					
					JSONArray vArray = jsonApp.getJSONArray("DisallowedVariantNames");
					jsonDat.put("][", vArray);
				} catch (JSONException e) {
					// no constraint,
					debugMsg(" DisallowedVariantNames: no constraint "  );
				}
				debugMsg(" DisallowedVariantNames done ");
				if(jsonDat.length()>0){
					jsonConstr.put("Variant", jsonDat);
				}
				 //end of variant constraints

				
				
				jsonSys.put("MK_Player_Media_SetSwitchConstraints", jsonConstr);
				debugMsg(" INTERPRET JSON STRING =" + jsonSys.toString());
				result = jsonSys.toString();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Picks the policy string for the current network. Each CSI_Policy_SetFormatConstraints
		 * value is parsed as a JSON object keyed by interface name, and DEFAULT is used when the
		 * current interface has no entry or an empty one. Returns an empty string when no such
		 * policy entry exists or its value does not parse.
		 */
		private String getCurrentNetMediaPolicyJ(MediaOptions m_options){
			String json = "";
			String jsonDefault = "";
			System.out.println("TESTTEST getCurrentNetMediaPolicyJ m_options =  " + m_options);	
			if(m_options.policy != null) {
				for (int i = 0; i < m_options.policy.length; i++) {
					System.out.println("TESTTEST Media Policy :" +  m_options.policy[i][0] + ":"+ m_options.policy[i][1]);
					
					boolean isFormatConstraint = m_options.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints");
					try{
						if(isFormatConstraint) {
							String jsonAll = m_options.policy[i][1];
							//Json Parsing
							JSONObject jsnobject = new JSONObject(jsonAll);
							try
							{
								jsonDefault =  jsnobject.getString("DEFAULT");
							}
							catch(Exception e)
							{
								System.out.println("TESTTEST WARNING: there is no default media policy from application ");
							}
							try
							{
								json =  jsnobject.getString(m_currentNetIfc);
								System.out.println(" m_currentNetIfc = " + m_currentNetIfc );	
							}
							catch(Exception e)
							{
								System.out.println("TESTTEST WARNING: there is no media policy for current networktype, default will be applied");
							}
							if("".equals(json))
							{
								json = jsonDefault;
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
						System.out.println("TESTTEST jsaon exception" + e.getMessage());	
					}					
				}
			}			
			return json;		
		}
		public Notification getCallback() {
			return mCallbacks;
		}
		/**
		 * A replaced callback receives the next notification the worker sends, including onClosed.
		 */
		public void setCallback(Notification m_cb) {
			mCallbacks = m_cb ;
		}
			
	}
	
}
