/*
 * Registers one player class for the "http", "file" and "playlist" schemes and builds a
 * MediaPlayer for each request. MediaPlayer drives two native objects: an osmpSourceMobi source
 * that opens the URL and fills a read buffer, and a voOnStreamSDK engine that opens that buffer
 * and decodes and renders it onto a SurfaceView. Control calls such as play, pause, stop,
 * setMediaTime and close only edit a packed desired-state long and queue a copy of it. A dedicated
 * worker thread (run and handleMessage) compares each queued copy with the current state and
 * issues the native calls. Native events arrive through the two onEvent overloads and a 10 ms
 * polling thread, and are turned into Notification callbacks. Media policy JSON from MediaOptions
 * picks decoders, buffer behaviour and switch constraints, and is reapplied when the options or
 * the network interface change.
 */
package com.symerex.client.sys.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.symerex.client.mediaEngine.MobiSubtitleOpt;
import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.mediaEngine.utils.HttpTask;
import com.symerex.client.mediaEngine.utils.NetworkHandler;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;
import com.telvinex.OSMPEngine.voOnStreamSDK;
import com.telvinex.OSMPSubTitle.voSubTitleFormatSetting;
import com.telvinex.OSMPUtils.voOSSubtitleLanguage;
import com.telvinex.symerex.osmpSourceMobi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MobiMKPlayer implements Media{
	
	/**
	 * These statics are overwritten by every MobiMKPlayer constructor, so all MediaPlayer
	 * instances share the manager, handler and statistics agent of the most recently built
	 * wrapper. m_mda is nulled when any player finishes its close.
	 */
	private static AndroidUsageStatistics m_mda= null;
	private Context m_activity = null;
	private static Handler m_handler=null;
	private static AndroidMediaPlayerManager m_manager = null;
	/**
	 * Keeps the source-event polling thread from playbackEvent looping. Each MediaPlayer
	 * constructor sets it true and a handled close sets it false; because it is static, one close
	 * ends the loop for every player.
	 */
	private static boolean m_bEventRun = false;
	/**
	 * Tag passed to HttpTask with the manifest request and checked again in Response, so that only
	 * manifest downloads reach consURLfrmManifest.
	 */
	private static String MANIFEST_REQ = "manifest_req";
	
	private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenHooks = null; 

	/**
	 * Extension lists registered per scheme: remote http accepts four types, local files also
	 * accept .3gp and .mp4, and playlists accept anything through the "*" entry.
	 */
	private static final String[] SUPPORTED_MEDIA_FILE_TYPES = { ".fmp4", ".mpm", ".m2g", ".ini" };
    private static final String[] SUPPORTED_LOCAL_MEDIA_FILE_TYPES = { ".fmp4", ".mpm", ".m2g", ".3gp", ".mp4", ".ini" };
    private static final String[] SUPPORTED_ALL_MEDIA_FILE_TYPES = { "*" };
    
	/**
	 * Caches the manager's context, screen hooks, handler and statistics agent; MediaPlayer
	 * instances created by player() read the statics from here.
	 */
	public MobiMKPlayer(AndroidMediaPlayerManager manager){
		m_activity = manager.getActivity();
		m_screenHooks = manager.getScreenHooks(); 
		m_handler = manager.getHandler();
		m_manager = manager;
		m_mda = manager.getMDA();
	}
	
	
    /**
     * Must run before the manager can route a URL to this class, because the manager selects a
     * player by scheme and extension from these registrations.
     */
    public static void register(){
	  	  debugMsg(" Register MobiMKPlayer Playback types ");
		  AndroidMediaPlayerManager.registerPlayback("http", SUPPORTED_MEDIA_FILE_TYPES, MobiMKPlayer.class);
		  AndroidMediaPlayerManager.registerPlayback("file", SUPPORTED_LOCAL_MEDIA_FILE_TYPES, MobiMKPlayer.class);
		  AndroidMediaPlayerManager.registerPlayback("playlist", SUPPORTED_ALL_MEDIA_FILE_TYPES, MobiMKPlayer.class);
      
	}	

	public Playback getCurrentPlayback() {
		return null;
	}

	/**
	 * Creates a fresh MediaPlayer on every call; no instance is kept, which is why
	 * getCurrentPlayback has nothing to return.
	 */
	public Playback player(String url, Notification notifications, MediaOptions options) {
		return new MediaPlayer(url, notifications, options, m_activity, m_screenHooks, m_manager.getPlaybackWrapper());
	}
	
	///
	///               MediaPlayer -- this class implements Media plug-in
	///
	public static class MediaPlayer implements AndroidMediaPlayerManager.AndroidPlayback, SurfaceHolder.Callback, Runnable ,voOnStreamSDK.onEventListener, osmpSourceMobi.OnEventListener, HttpTask.HttpResponse{

		/**
		 * Engine that decodes and renders; it is created in the constructor and uninitialised by
		 * the worker thread when CLOSE is handled.
		 */
		private voOnStreamSDK m_vomeEngine = null;
		private Notification m_notifications = null;
		private Context m_activity = null;
		private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_scrnHooks = null;
		private MediaOptions m_options = null;
		/**
		 * Number of signals not yet consumed by the worker; run reads it, resets it, then calls
		 * handleMessage that many times, once per queued snapshot.
		 */
		private int m_waitLockRqst = 0;
		private Object m_waitLock = new Object();
		/**
		 * Each _SignalMediaThread call appends a copy of m_desiredState here, and handleMessage
		 * pops one per call, so intermediate requests are replayed in order rather than merged.
		 */
		LinkedList<Long> m_destStateQueue = new LinkedList<Long>();
		private String m_currentNetIfc="";
		
		/**
		 * Packed state: bits 0-5 hold STFLG_* flags and the bits above hold a seek time shifted
		 * left by 6. _SetTime(0,-1L) gives no flags and time -1, which means no seek is pending.
		 * m_currentState is what the worker has achieved; m_desiredState is what callers asked
		 * for.
		 */
		private long m_currentState = _SetTime(0,-1L);
		private long m_desiredState = _SetTime(0,-1L);
		/**
		 * Set by surfaceCreated or setVideoView and cleared on destroy or close; the worker will
		 * not open or start playback while it is false.
		 */
		private boolean m_surfaceReady = false;
		private int m_suspendMediaTime = -1;
	
		private String m_url = null;
		private Playback m_playbackwrapper=null;

		private String m_fmp4Position="";
		private String m_curNetMediapolicyJ="";

		/**
		 * Running total of fragment bytes reported in FragEnd statistics; stop() resets it to
		 * zero.
		 */
		private long mCummBytesReceived = 0;
		
		private long  m_lastBufferEvt=0;    //time last buffer event sent by osmp , needed for re-buffering 
		private long  m_lastTimeRqst=0;
		private boolean m_playingEventSent = false;

		/**
		 * Set by resume and by buffering updates so that the next FragStart track event triggers
		 * an onPlaying notification; cleared after that event is sent.
		 */
		private boolean  m_playingEventNeeded = false;

		private boolean m_audioOnly=false;
		private boolean m_useHWDecoder = false;
		private boolean m_useBuffLimitsReset = true;
		private boolean m_useAudioHWDecoder = false;
		private boolean m_audioUseDolby = false;
		
		/**
		 * Last subtitle settings requested; reapplied after every run and seek so that captions
		 * survive engine restarts.
		 */
		private MobiSubtitleOpt m_ccOpt = new MobiSubtitleOpt();
		private voSubTitleFormatSetting m_ccSettingIntfc = null;
		private Thread m_vomeThread = null;
		
		/**
		 * Milliseconds given to MK_Player_Net_SetTimeout in setDefaultMediaKitOptions.
		 */
		private static final int SOCKET_TIMEOUT=10000;
		private static final int RQST_TIMEMAX=500;
		/**
		 * Buffer limits in ms sent as Min/Ths JSON. The initial Min of 3000 is used when a URL is
		 * opened and is raised to 6000 once buffering first reaches 100 %. Ths is 40000 for VOD
		 * and 12000 when the URL contains "live" or "recording".
		 */
		private static final int PLYSETTING_MINBUFFER=6000;
		private static final int PLYSETTING_VODTHSBUFFER=40000;
		private static final int PLYSETTING_LIVETHSBUFFER=12000;
		private static final int PLYSETTING_INITMINBUFFER=3000;
		private static final int PLYSETTING_USEPIPELINE=10;
		private static final int PLYSETTING_BA_LOWER=110;
		private static final int PLYSETTING_BA_UPPER=120;
		/**
		 * Values compared with TrackNotifyEvt.GetTrackEvent() in the source event handler.
		 */
		private static final int MK_kTrackEvent_FragStart=5;
		private static final int MK_kTrackEvent_FragEnd=6;
		private static final int MK_kTrackEvent_ItemStart=7;
		private static final int MK_kTrackEvent_ItemEnd=8;
		private static final int MK_kTrackEvent_PlaylistStart=9;
		private static final int MK_kTrackEvent_PlaylistEnd=10;
		private static final int MK_kTrackEvent_ParentalControl=11;
		
		/**
		 * Flag bits all fit in the low six bits that _SetTime preserves (mask 0x3F); OPEN and RUN
		 * are usually set and cleared together by play and stop.
		 */
		private static final int STFLG_OPEN = 1;
		private static final int STFLG_RUN = 2;
		private static final int STFLG_CLOSE = 8;
		private static final int STFLG_PRMPT = 16;
		
   	 	/**
   	 	 * Shared counter used only to give each worker thread a distinct name, e.g.
   	 	 * "MediaPlayer-1", "MediaPlayer-2".
   	 	 */
   	 	private static int m_threadCount = 0;
   	 	/**
   	 	 * A single static receiver; it is created lazily by the first player and set back to null
   	 	 * by close, so the next constructor creates a new one.
   	 	 */
   	 	private static PlaybackNetworkListener m_ntlistner = null;
   	 	
   	 	private osmpSourceMobi m_source=null;

		public MediaPlayer(String url, Notification notifications, MediaOptions options, Context activity, AndroidMediaPlayerManager.AndroidMediaScreenHooks screenHooks,Playback playbackwrapper) {
			
			debugMsg("[MMKP-mobile] Player Created");
			m_notifications = notifications;
			m_activity = activity;
			m_scrnHooks = screenHooks;
			m_url = (url.indexOf("/")==0)?("file:/"+url):url;
			m_options = options;
			m_playbackwrapper = playbackwrapper;

			if(m_ntlistner==null)
				m_ntlistner = new  PlaybackNetworkListener();

			// Connectivity broadcasts let the player switch media policy when the interface
			// changes; PHONE_STATE is also subscribed but onReceive acts only on
			// CONNECTIVITY_ACTION.
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("android.intent.action.PHONE_STATE");
			m_activity.getApplicationContext().registerReceiver(m_ntlistner, filter);	
			m_currentNetIfc = NetworkHandler.getActiveInterface(m_activity);
			debugMsg(" current OPT is "+m_options); 

			// The network policy must be resolved before the engine is initialised, because the
			// four use* flags derived from it select the decoder and Dolby parameters set just
			// below.
			m_curNetMediapolicyJ = getCurrentNetMediaPolicyJ(m_currentNetIfc);
			m_useHWDecoder = useHWDecoder(m_curNetMediapolicyJ);
			m_useBuffLimitsReset = useBuffLimitsReset(m_curNetMediapolicyJ);
			m_useAudioHWDecoder = useAudioHWDecoder(m_curNetMediapolicyJ);
			m_audioUseDolby = useAudioDolby(m_curNetMediapolicyJ);
			debugMsg(" current app side media policy is  "+m_curNetMediapolicyJ); 
			
			m_vomeEngine = new voOnStreamSDK();
			m_bEventRun = true;
			m_vomeEngine.setEventListener(this);
      // Init must come before any SetParam on the engine; the license bytes and decoder choices
      // below depend on it.
      m_vomeEngine.Init(m_activity, AndroidUtil.getLibPath(m_activity), null, 0, 0, 0);
      try {
				// The license asset is optional: a missing asset gives null and the parameter is
				// simply not set. Any exception from these SetParam calls is logged and
				// construction continues.
				byte[] buf = getVOlicenseBytes(m_activity, "voVidDec.dat");       
				if( buf != null){
				    int rc = m_vomeEngine.SetParam(43, buf);
				    debugMsg(" set license result xx = "+rc);
				}
        if(m_audioUseDolby){
            m_vomeEngine.SetParam(8, 1);
            m_vomeEngine.SetParam(39, 1);
        }
				// The decoder is picked in order: API 16 or higher with HW allowed uses value 6,
				// API 14-15 with HW allowed uses value 5, and otherwise nothing is set.
				// surfaceCreated repeats this choice.
				if( android.os.Build.VERSION.SDK_INT >= 16 && m_useHWDecoder ){
					m_vomeEngine.SetParam(22, 6); // AMC Video Decoder
					debugMsg("set mediaCodec decoder");
				}else{
					if( android.os.Build.VERSION.SDK_INT >= 14 && m_useHWDecoder ){
					    m_vomeEngine.SetParam(22, 5); // Native Video Decoder
					    debugMsg("set native HW decoder");
					}
				}
			}catch(Exception e){ 
				debugMsg("Engine SetParam GOT EXCEPTION !!!! "+e.getMessage());
			}

			// When a statistics agent exists, its handle is passed to the source; otherwise 0 is
			// passed.
			if(m_mda!=null){
				debugMsg(" create MK_PLAYER with mda agent handle = "+ m_mda.getMDAHandle());
				m_source = new osmpSourceMobi(m_activity, m_activity.getPackageName(), m_mda.getMDAHandle());
			}else{
				m_source = new osmpSourceMobi(m_activity, m_activity.getPackageName(), 0);
			}
			m_source.setEventListener(this);
			debugMsg(" MK VERSION "+m_source.nativeMKGetInfo(Long.valueOf(m_source.getContext()), "MK_Player_GetVersion"));
			// Tells the source which network type is active; onNetworkInterfaceChanged sends the
			// same option again when the interface changes.
			m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_HTTP_SetQueryParam", "{ \"Key\" : \"CurrentNetworkType\", \"Val\":\""+ m_currentNetIfc +"\"}");
			// Starts event polling before options are applied, so source events raised while the
			// options are set can already be delivered.
			playbackEvent();			
			
			// Fixed defaults come first and the application policy second, so a policy entry that
			// uses the same option key is applied after the default.
			setDefaultMediaKitOptions();

			setMediaPolicy();
			// The worker must be running before the first signal. The initial queued snapshot
			// equals the current state, so the first handleMessage finds no differences and does
			// nothing.
			m_vomeThread = new Thread(this,"MediaPlayer-"+(++m_threadCount));
			m_vomeThread.start();
			_SignalMediaThread();

	
		}
		
		public void setMediaTime(long time) {
			debugMsg("[MMKP-mobile] setMediaTime("+time+") Called");
			// A negative time is rejected because -1 in the time bits is the "no seek pending"
			// marker.
			if(time < 0){
				debugMsg("******setMediaTime Called negative ******* time = "+time);
				return;
			}else{
			    synchronized(this){ 	
			    	// Only the time bits change; flags such as RUN stay as they were. The worker
			    	// sees the time difference through the XOR mask and performs a seek.
			    	m_desiredState = _SetTime(m_desiredState,time);
			    }
			    _SignalMediaThread();
			}
		}
		
	    public void play() {
		    synchronized(this){ 
		    	synchronized(this){
		    	  // MediaOptions are compared with equals, so a new but equal options object does
		    	  // not trigger a policy reapply.
		    	  MediaOptions opt = m_manager.getStreamOpt();
		    	  if(opt.equals(m_options)==false){
		    		  m_options = opt;
		    		  m_curNetMediapolicyJ = getCurrentNetMediaPolicyJ(m_currentNetIfc);
		    		  setMediaPolicy();
		    	  }
		          // play() takes the options from the manager, and when they differ from the
		          // current ones it recomputes and reapplies the media policy before requesting
		          // OPEN and RUN.
		          m_desiredState = _SetState(m_desiredState,STFLG_RUN|STFLG_OPEN);
		    	}
			    _SignalMediaThread();
		    }
	    }	

	    /**
	     * For a ".ini" URL the manifest is downloaded asynchronously and play() is called later
	     * from Response through consURLfrmManifest; any other URL starts playing directly.
	     */
	    public void start() {
	    	synchronized(this){ 
				debugMsg("[MMKP-mobile] start() called");
	    		synchronized(this){ 
	    			// The URL is reread from the manager on every start, so the URL given to the
	    			// constructor is replaced here.
	    			m_url = m_manager.getCurrentUrl();
	    			if(m_url.contains(".ini")){
		    			m_notifications.onManifestDownload();
					    HttpTask task = new HttpTask(this, null);
					    task.execute(m_url, MANIFEST_REQ);	    			       
	    			}else{
	    			    play();
	    			}
	    		}
	    	}
	    }
	   
		/**
		 * Returns true without starting anything; playback is started through start() and play().
		 */
		public boolean start(String url, MediaOptions options) {
            debugMsg(" CAN'T RUN THIS GOT BE WRONG ");
	   		return true;
		}
		
		
	    /**
	     * Returns false only when no source exists; otherwise the URL is handed to the source's
	     * playlist queue.
	     */
	    public boolean queuelist(String url){
	    	if(m_source!=null){
	    		m_source.nativeQueuePlaylist(m_source.getContext(), url);
	    	 return true;
	    	}
	    	return false;
	    } 
	    

		public boolean playlist(String url, MediaOptions options) {
			debugMsg("[MMKP-mobile] playlist(...) called");

			return true;  
		}
		
		/**
		 * onStopped is sent only when playback was requested (RUN or OPEN desired), so repeated
		 * stop calls do not notify twice. The worker later tears down the engine and source.
		 */
		public void stop() {
			debugMsg("[MMKP-mobile] stop() called");
			
 		synchronized(this){ 
				// Clearing both flags leads the worker to the stop branch if RUN was current, or
				// to the pause-to-stop branch if playback was only open.
				if(_isStateSet(m_desiredState,STFLG_RUN) || _isStateSet(m_desiredState,STFLG_OPEN)){
					m_notifications.onStopped(m_playbackwrapper);
				}
				m_desiredState = _ClearState(m_desiredState,STFLG_RUN|STFLG_OPEN);
				mCummBytesReceived = 0;
			}
			_SignalMediaThread();
		}
		
		/**
		 * Only RUN is cleared, so the stream stays open and the worker takes its pause branch;
		 * resetting m_playingEventSent lets onPlaying fire again after resuming.
		 */
		public void pause() {
			debugMsg("[MMKP-mobile] pause() called");
			synchronized(this){ 
				m_desiredState = _ClearState(m_desiredState,STFLG_RUN);
				m_playingEventSent = false;
			}
			_SignalMediaThread();
			// onPaused is sent right away, before the worker has suspended the engine.
			m_notifications.onPaused(m_playbackwrapper);
		}
		
		/**
		 * Sets RUN again, and m_playingEventNeeded makes the next FragStart event send onPlaying.
		 */
		public void resume() {
			debugMsg("[MMKP-mobile] resume() called");
			synchronized(this){ 
				m_desiredState = _SetState(m_desiredState,STFLG_RUN);
				m_playingEventNeeded = true;
			}
			_SignalMediaThread();
		}
		
		/**
		 * Reports the state the worker has reached, not the requested one, so it stays false until
		 * the run step has completed.
		 */
		public synchronized boolean isPlaying() {
			debugMsg("[MMKP-mobile] isPlaying() called");
			return _isStateSet(m_currentState,STFLG_RUN);
		}
		
		
		public int getDuration() {
			return 0;
		}
		
		public long getMediaTime(){
			debugMsg("[MMKP-mobile] getMediaTime() called");

			long rval=-1L;
			if(m_vomeEngine!=null)
				rval = m_vomeEngine.GetPos();
			// A position of 0 is reported as -1 unless the desired seek time is exactly 0. With no
			// seek pending the time field is -1, which is non-zero, so a 0 position gives -1.
			if(_QueryTime(m_desiredState)!=0L && rval == 0 ){
				rval = -1;
			}
			debugMsg(" get media time = "+rval);
			return rval;
		}

		/**
		 * Parameter 1 is read as an Integer; 0 is returned when there is no engine.
		 */
		public int getVolume() {
			debugMsg("[MMKP-mobile] getVolume() called");
			int rval=0;
			if(m_vomeEngine!=null)
			     rval = (Integer)m_vomeEngine.GetParam(1);
			debugMsg(" get volume = "+rval);
			return rval;
		}

		public void setVolume(int v) {
			debugMsg("[MMKP-mobile] setVolume("+v+") called");
			if(m_vomeEngine!=null)
			  m_vomeEngine.SetParam(1,(int)v);
		}

	    /**
	     * Returns false when the option, handler or engine is missing or the player is closed.
	     * Otherwise it stores the request and applies it asynchronously on the handler thread,
	     * returning true before anything has been applied.
	     */
	    public boolean setClosedCaption(Object opt){
	    	debugMsg("[MMKP-mobile] setClosedCaption(...) called");

	    	if(opt!=null && m_handler!=null && m_vomeEngine!=null){
			synchronized(this){ 
	    		if(_isStateSet(m_currentState, STFLG_CLOSE))return false;
			}
	    		// A MobiSubtitleOpt is copied in full. A Boolean only toggles visibility and
	    		// switches to default styling, keeping the rest of the previous options. Any other
	    		// type leaves the options unchanged but still reapplies them.
	    		if(opt instanceof MobiSubtitleOpt){
		    		m_ccOpt = new MobiSubtitleOpt((MobiSubtitleOpt)opt);
	    		}else if(opt instanceof Boolean) {
	    			boolean enable = ((Boolean)opt).booleanValue();
	    			m_ccOpt.mShowSubtitle = enable;
	    			m_ccOpt.mUseDefault = true;
	    		}
		    	m_handler.post( new Runnable(){
				    public void run() {
					    debugMsg("[MMKP-mobile] close caption thread run(...) called");
						int rv = 0;
						// Visibility is applied first, so hiding captions works even when the
						// style interface is not available yet.
						rv = m_vomeEngine.SetParam(42,(m_ccOpt.mShowSubtitle?1:0));
						if(rv!=0){
							debugMsg("CC: failed to set CC result = "+rv);
						}else{
							debugMsg("CC: is set to  :"+m_ccOpt.mShowSubtitle);
						}
						// Once captions are hidden, the view is invalidated so that text already
						// drawn is cleared, and no styling is applied.
						if(m_ccOpt.mShowSubtitle == false){
							 View v = (View)m_scrnHooks;
							 v.invalidate();
							 debugMsg("returned becaused showtitle is false");
							 return;
						}

						// A negative language index leaves the engine's current subtitle language
						// selected.
						if(m_ccOpt.mSetLanguageIndex >=0){
							m_vomeEngine.SelectSubtitleLanguage(m_ccOpt.mSetLanguageIndex);
							debugMsg(" set current language index = "+m_ccOpt.mSetLanguageIndex); 
						}
						m_ccSettingIntfc = (voSubTitleFormatSetting) m_vomeEngine.GetParam(0x2901);
						debugMsg("TTT m_ccSettingIntfc = "+m_ccSettingIntfc); 

						// The style interface can be null early in playback; in that case the
						// whole setClosedCaption call is retried from a Timer after 2000 ms, and
						// this repeats until an interface is returned.
						if(m_ccSettingIntfc == null){
							debugMsg("FONT SETTINGS NULL RETURNED AND TRY AGAIN IN 2 SECONDS");
							Timer tr = new Timer();
							tr.schedule(new TimerTask() {
							   @Override
							  public void run() {
								setClosedCaption(m_ccOpt);
							   }
							  }, 2000);
							return;
						}else{
						    debugMsg("FONT SETTING VALID ");
						    // reset is called before the mUseDefault check, so "use default" means
						    // every style set earlier is dropped.
						    m_ccSettingIntfc.reset();
					     if(m_ccOpt.mUseDefault == true){
							 debugMsg("use default and reset and return ");
							 return;
                         }						
							m_ccSettingIntfc.setBackgroundColor(m_ccOpt.mBackgroundColor);
							debugMsg("set mBackgroundColor "+m_ccOpt.mBackgroundColor);
							// For the optional numeric fields -1 means leave the engine setting
							// alone; the colours and underline flag are always written.
							if(m_ccOpt.mBackgroundOpacity!=-1){
								m_ccSettingIntfc.setBackgroundOpacity(m_ccOpt.mBackgroundOpacity);
							    debugMsg("set mBackgroundOpacity "+m_ccOpt.mBackgroundOpacity);
							}
							m_ccSettingIntfc.setEdgeColor(m_ccOpt.mEdgeColor);
							debugMsg("set mEdgeColor "+m_ccOpt.mEdgeColor);
							if(m_ccOpt.mEdgeOpacity!=-1){
							    m_ccSettingIntfc.setEdgeOpacity(m_ccOpt.mEdgeOpacity);
							    debugMsg("set mEdgeOpacity "+m_ccOpt.mEdgeOpacity);
				            }
							if(m_ccOpt.mEdgeType!=-1){
							   m_ccSettingIntfc.setEdgeType(m_ccOpt.mEdgeType);
							   debugMsg("set mEdgeType "+m_ccOpt.mEdgeType);
							}
							m_ccSettingIntfc.setFontColor(m_ccOpt.mFontColor);    
							debugMsg("set mFontColor "+m_ccOpt.mFontColor);
							if(m_ccOpt.mFontName!=null){
								m_ccSettingIntfc.setFontName(m_ccOpt.mFontName);
								debugMsg("set mFontName "+m_ccOpt.mFontName);
							}
							if(m_ccOpt.mFontOpacity!=-1){
					            m_ccSettingIntfc.setFontOpacity(m_ccOpt.mFontOpacity);
								debugMsg("set mFontOpacity "+m_ccOpt.mFontOpacity);
					       }
							if(m_ccOpt.mFontSizeScale!=-1){
								m_ccSettingIntfc.setFontSizeScale(m_ccOpt.mFontSizeScale);
							    debugMsg("set mFontSizeScale "+m_ccOpt.mFontSizeScale);
						     }
							if(m_ccOpt.mFontStyle!=-1){
								m_ccSettingIntfc.setFontStyle(m_ccOpt.mFontStyle);
								debugMsg("set mFontStyle "+m_ccOpt.mFontStyle);
							}
							m_ccSettingIntfc.setWindowColor(m_ccOpt.mWindowColor);
						    debugMsg("set mWindowColor "+m_ccOpt.mWindowColor);
							if(m_ccOpt.mWindowOpacity!=-1){
					            m_ccSettingIntfc.setWindowOpacity(m_ccOpt.mWindowOpacity);
								debugMsg("set mWindowOpacity "+m_ccOpt.mWindowOpacity);
					        }
				            m_ccSettingIntfc.setFontUnderline(m_ccOpt.mFontUnderline);	
					        // A typeface replaces the separate bold and italic flags; those flags
					        // are used only when no typeface is given.
					        if(m_ccOpt.mTypeface!=null){
					            m_ccSettingIntfc.setTypeface(m_ccOpt.mTypeface);
					        }else{ 
					        	 m_ccSettingIntfc.setFontItalic(m_ccOpt.mFontBold); /* INVERTION IS NEEDED */  
					        	 m_ccSettingIntfc.setFontBold(m_ccOpt.mFontItalic); /* INVERTION IS NEEDED */  
					        } 
							// Invalidating the video view makes the new caption style visible
							// without waiting for the next frame.
							View v = (View)m_scrnHooks;
							v.invalidate();
						}
				    }
		    	} );
		    	return true;
	    	}
	    	return false;
	    }
		
		public void setDisplaySize(int width,int height) {
			debugMsg("[MMKP-mobile] setDisplaySize("+width+", "+height+") called");
			if(m_vomeEngine!=null)
			     m_vomeEngine.SetDisplaySize(width, height);
		}
		
		/**
		 * Runs the local teardown on the calling thread: it unregisters the network receiver,
		 * detaches the surface callback and may remove the video view. The native teardown is left
		 * to the worker through the CLOSE flag.
		 */
		public void close() {			
			debugMsg("[MMKP-mobile] close() called");

			if(m_ntlistner!=null){
				m_activity.getApplicationContext().unregisterReceiver(m_ntlistner);
				m_ntlistner=null;
			}
			SurfaceView sv = (SurfaceView)m_scrnHooks.getVideo();
			if(sv!=null)sv.getHolder().removeCallback(this);
			m_surfaceReady = false;
			// The view is removed only when the manager reports that it released the surface, and
			// the removal is posted to the handler thread.
			if(m_manager.releaseSurfaceView()){
			       m_handler.post( new Runnable(){
			           public void run() {
			        	   debugMsg(" CLOSE CALLED AND REMOVING VIDEO");	
			        	   m_scrnHooks.removeVideo(null);
			          }
			       } );
		    }
			// CLOSE is handled before any other flag in handleMessage, so snapshots queued after
			// this one are not acted on once the close has been processed.
			synchronized(this){
				m_desiredState = _SetState(m_desiredState, STFLG_CLOSE);
			}			
			_SignalMediaThread();
		}
		

		public Object getVideoView() {
			return null;
		}

		/**
		 * Does nothing when the surface is already set. Otherwise it adopts the new screen hooks
		 * and attaches the surface at once if it exists, or leaves that to surfaceCreated.
		 */
		public void setVideoView(Object videoView) {
						
			if(videoView!=null){
				if(m_surfaceReady){
					   debugMsg("surfaceview was already set ");
				}else{
					m_scrnHooks = (AndroidMediaPlayerManager.AndroidMediaScreenHooks)videoView;	
	
	
					if( m_scrnHooks.isSurfaceViewReady()){
					       m_surfaceReady = true;
					       debugMsg(" SET SURFACEVIEW = "+videoView);
					       SurfaceView sv = (SurfaceView) m_scrnHooks.getVideo();
					       m_vomeEngine.SetView(sv);
					       // 0x33 is 51, the same engine parameter surfaceCreated sets with the
					       // SurfaceView.
					       m_vomeEngine.SetParam(0x33, sv);
					       this.setDisplaySize(m_manager.getDisplayWidth(), m_manager.getDisplayHeight());
					}else{	
					   debugMsg(" DIDN'T SET VIEW SINCE SURFACEVIEW IS NOT CREATED YET");
					}

				    // The callback is removed before it is added so that calling setVideoView
				    // again does not register this player twice on the same holder.
				    SurfaceView sv = (SurfaceView) m_scrnHooks.getVideo();
				    if(sv != null){
				    	   SurfaceHolder sh = sv.getHolder();
						   // Below API 11 the holder type is set explicitly to
						   // SURFACE_TYPE_NORMAL.
						   if(Build.VERSION.SDK_INT < 11)sh.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
					       sh.removeCallback(this);
					       sh.addCallback(this);
					}
				}
			}
		}

		/**
		 * Returns three strings that default to "", "-1" and "-1". When the source reports
		 * position JSON, they are filled from the Item-Time, Tot-Time and Url keys. A parse
		 * failure keeps whatever fields were assigned before the error.
		 */
		public String[] getfmp4position(){
		  String[] instream=new String[3];
			instream[0]="";
			instream[1]="-1";
			instream[2]="-1";            //instream[0] is url instream[1] is currentduration and instream[2], total duration
			if(m_source!=null){
				// The last position string is kept in m_fmp4Position, so the previous value is
				// parsed again when there is no source.
				m_fmp4Position=m_source.nativeMKGetInfo(m_source.getContext(), "MK_Player_GetPosition");
			}
			if (m_fmp4Position!=null && !m_fmp4Position.equals("") ){
				synchronized(this){ 
					try 
					{
						JSONObject jsonObject = (JSONObject) new JSONTokener(m_fmp4Position).nextValue();
						instream[1] = jsonObject.getString("Item-Time");
						instream[2] = jsonObject.getString("Tot-Time");
						instream[0] = jsonObject.getString("Url");
					} 
					catch (Exception e) 
					{ 
						e.printStackTrace();
					}
				}    
			 }
		  return instream;
		}

		/**
		 * Wall-clock seconds since the epoch, truncated to int.
		 */
		private int _querySecureClock(){
			return (int)(System.currentTimeMillis()/1000);
		}
		
		/**
		 * Worker loop: it sleeps until at least one signal is pending, then runs handleMessage
		 * once per counted signal. It exits when handleMessage reports a completed close or when
		 * any exception is thrown.
		 */
		public void run() {
			boolean fDone = false;
			while(!fDone)			{
				try{		
					synchronized(m_waitLock){
                        // The pending count is checked before waiting, so a signal raised while
                        // the worker was busy is not lost to a missed notify.
                        if(m_waitLockRqst == 0)
                    	    m_waitLock.wait();
					}
					int cRqst,iRqst;
					synchronized(this){
						cRqst = m_waitLockRqst;
						m_waitLockRqst=0;
					}
					for(iRqst = 0; iRqst < cRqst && !fDone; iRqst++){
		 				fDone = handleMessage();				
					}
				}catch(Exception ex){
					ex.printStackTrace();
					break;
				}
			}
		}	
		
	    /**
	     * Processes one queued snapshot. It XORs the snapshot with the current state to find what
	     * differs, then handles close, open, run, pause or stop, and seek in that order. It
	     * returns true only when the player is closed.
	     */
	    public boolean handleMessage() {
	    	
	    	long destState,currentState;
	    	synchronized(this){ 
	    		destState = m_destStateQueue.pop();
				currentState = m_currentState;
			}
	    	
	    	// Example: current = OPEN with time -1, snapshot = OPEN|RUN with time 5000. The flag
	    	// bits of the mask show RUN, and the time bits differ, so fSeek is true.
	    	long stateMask = destState ^ currentState; 
      		boolean fSeek = 0L != _QueryTime(stateMask );
      		 debugMsg(" desiredState + current state and stateMask and seekto:"+( 0x3F & destState)+":"+(0x3F & currentState)+":"+(stateMask)+":"+ (_QueryTime(destState ))+" url="+m_url);
			// After a close has been handled every further snapshot is ignored and the worker is
			// told to stop.
			if(_isStateSet(currentState,STFLG_CLOSE)){
				return true;
			}if(_isStateSet(stateMask,STFLG_CLOSE)){
				debugMsg("[MMKP-mobile] handling close");
				if(_isStateSet(currentState,STFLG_OPEN)){
					m_vomeEngine.Stop();
					m_source.stop();
				}
				m_bEventRun = false;
				m_vomeEngine.Uninit();
				m_source.unInit();
				synchronized(this){ 
				    debugMsg("[MMKP-mobile] close handled");
		    	    m_currentState = _SetState(m_currentState, STFLG_CLOSE);
				    m_notifications.onClosed(m_playbackwrapper);
				}
				m_mda = null;
				return true;
		    }
			
			// Opening waits for a ready surface. If the surface is missing, OPEN stays pending and
			// the snapshot queued by surfaceCreated retries it.
			if( _isStateSet(stateMask,STFLG_OPEN) && m_surfaceReady ){ 
				debugMsg("[MMKP-mobile] open handled");
				if(!_isStateSet(currentState, STFLG_OPEN)){
				    // The initial Min buffer is set before openUrl, so the first fill uses the
				    // shorter 3000 ms; the Ths value depends on whether the URL contains "live" or
				    // "recording".
				    if(!m_url.contains("live") && !m_url.contains("recording")){
					    m_source.nativeMKSetOption(m_source.getContext(),"MK_Player_Media_SetBufferLimits","{\"Min\":" + PLYSETTING_INITMINBUFFER + ",\"Ths\":" + PLYSETTING_VODTHSBUFFER+ "}");
				    }else{
					    m_source.nativeMKSetOption(m_source.getContext(),"MK_Player_Media_SetBufferLimits","{\"Min\":" + PLYSETTING_INITMINBUFFER + ",\"Ths\":" + PLYSETTING_LIVETHSBUFFER + "}");
				    }

					long rc = 0;
					boolean isjson = isJsonString(m_url);
					debugMsg(" source open url called url ="+m_url);
				    // A URL that starts with "[" or "{" is passed as JSON (flag 1), not as a plain
				    // address.
				    rc= m_source.openUrl( m_url ,isjson?1:0);
					if(rc!=0){
						// The error code is masked to its low 32 bits as an unsigned value, e.g.
						// rc 0x80000001 becomes 2147483649. On failure OPEN is not set, so a later
						// snapshot that still wants OPEN retries the open.
						m_notifications.onProtocolError(m_playbackwrapper, "MK ERROR:"+Long.toHexString(rc),rc&0x00000000FFffffffL);
						debugMsg(" Source open called and result = "+rc);
					}else{
						// The engine reads from the source's buffer pointer, so the source must
						// open successfully before the engine can be opened.
						Integer ptr = new Integer(m_source.getReadBufPtr());
						rc= m_vomeEngine.Open(ptr, 2);
						debugMsg(" Engine Open called and got :"+rc +"  by "+this);
						synchronized(this){ 
				    	    m_currentState = _SetState(m_currentState, STFLG_OPEN);
						}
					}
				}
			}
			
			// A RUN difference means one of three cases, chosen by the snapshot: start if RUN is
			// desired, pause if only OPEN is desired, and full stop if neither is desired.
			if(_isStateSet(stateMask, STFLG_RUN)){
				if(_isStateSet(destState, STFLG_RUN)){
					debugMsg("[MMKP-mobile] run handled");
					// The check reads m_currentState, not the local copy, so an open completed
					// earlier in this same call allows starting at once. A set PRMPT bit in the
					// current state blocks starting.
					if(!_isStateSet(currentState, STFLG_PRMPT) && m_surfaceReady && _isStateSet(m_currentState, STFLG_OPEN) ){
					    this._resumeOSMP((SurfaceView)m_scrnHooks.getVideo());   
					    // Captions are reapplied after every resume.
					    setClosedCaption(m_ccOpt);
						synchronized(this){ 
				    	    m_currentState = _SetState(m_currentState, STFLG_RUN);
						}
						m_notifications.onStarted(m_playbackwrapper);
					}
				}else if (_isStateSet(destState, STFLG_OPEN)){
					debugMsg("[MMKP-mobile] pause handled");
					this._suspendOSMP();					
					synchronized(this){ 
						m_currentState = _ClearState(m_currentState, STFLG_RUN);
					}
				}else{
					debugMsg("[MMKP-mobile] stop handled");
					m_vomeEngine.Stop();
					m_source.stop();
					synchronized(this){ 
						m_currentState = _ClearState(m_currentState, STFLG_RUN);
						m_currentState = _ClearState(m_currentState, STFLG_OPEN);
					}
				}
			}else{
				// Stops a stream that was open but paused: RUN did not differ, yet OPEN is no
				// longer desired.
				if(_isStateSet(stateMask,STFLG_OPEN) && !_isStateSet(destState, STFLG_OPEN) ){
					debugMsg("[MMKP-mobile] pause->stop handled");
					m_vomeEngine.Stop();
					m_source.stop();
					synchronized(this){ 
						m_currentState = _ClearState(m_currentState, STFLG_RUN);
						m_currentState = _ClearState(m_currentState, STFLG_OPEN);
					}
		        } 
		       } 
	        // The engine is stopped, the source repositioned and the engine run again. Afterwards
	        // the time bits of both states return to -1 and both are marked RUN, even if the
	        // player was paused before the seek.
	        if(fSeek){
	    		debugMsg(" ##### SEEK ########## time = "+_QueryTime(destState ));
	    	
	    		// The time is narrowed to int, so it must fit in 32 bits.
	    		int time = (int)_QueryTime(destState);  
	    		Integer st= (Integer)m_vomeEngine.GetParam(14);
	    	
	    		m_vomeEngine.Stop();
	    		debugMsg(" ##### SEEK ########## calling time = "+time);
	    		m_source.setPos(time);
	    		m_vomeEngine.Run();
	    		setClosedCaption(m_ccOpt);
	    		synchronized(this){
					m_currentState = _SetTime(m_currentState, -1L);
					m_desiredState = _SetTime(m_desiredState, -1L);
					m_currentState = _SetState(m_currentState, STFLG_RUN);
					m_desiredState = _SetState(m_desiredState, STFLG_RUN);
				}
	        }
	        // Any handled state other than close keeps the worker loop running.
	        return false;
         } 
        
	    /**
	     * Pumps source events by calling setParam with the event parameter every 10 ms; the
	     * callbacks from osmpSourceMobi's onEvent therefore run on this thread. The loop ends when
	     * m_bEventRun becomes false.
	     */
	    private void playbackEvent(){
         	new Thread(new Runnable(){
    			public void run(){
        			while(m_bEventRun){
        				if(m_source!=null){
        					m_source.setParam(osmpSourceMobi.EVT_PARAM_T_Event, 0);
        				}
        				try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}     				
        			}
        		}
        	}).start();
         }
	  
		
	  	 /**
	  	  * Appends a copy of the desired state and wakes the worker. Callers change m_desiredState
	  	  * first and then signal, so each snapshot carries the request that was just made.
	  	  */
	  	 private void _SignalMediaThread(){
			synchronized(m_waitLock){
				m_destStateQueue.add(m_desiredState);
				m_waitLockRqst++;
				m_waitLock.notifyAll();
		   }
		}
		/**
		 * Sets the given flag bits and leaves the time bits unchanged.
		 */
		private long _SetState(long value,int nState){
			return value|nState;
		}

		/**
		 * Clears the given flag bits and leaves the time bits unchanged.
		 */
		private long _ClearState(long value,int nState){
			return value&~nState;
		}

		/**
		 * An arithmetic shift keeps the sign, so the "no seek" marker reads back as -1.
		 */
		private long _QueryTime(long value){
			return (value>>6);
		}

		/**
		 * Keeps the six flag bits and replaces the rest, e.g. flags OPEN|RUN (3) with time 5000
		 * give 3 | 320000 = 320003, and _QueryTime(320003) gives 5000.
		 */
		private long _SetTime(long value,long lTime){
			return ((value&0x00000000000003FL)|(lTime<<6));
		}
		
		/**
		 * True only when every bit of nState is set, so passing RUN|OPEN together tests for both.
		 */
		private boolean _isStateSet(long value, int nState){
			return (value&nState)==nState;
		}
        
        /**
         * Only the first character is checked; null or any other start means a plain URL.
         */
        private boolean isJsonString(String oldstring){
            if(oldstring!=null && (oldstring.startsWith("[") || oldstring.startsWith("{")) ){
            	return true;
            }
            return false;
        }
		
	    /**
	     * Sends onPlaying at most once until m_playingEventSent is reset by pause or a buffering
	     * update. It is sent only when close is not desired and engine parameter 14 reads 2.
	     */
	    private void sendOnPlayingEvent(){
	    	debugMsg("[MMKP-mobile] sendOnPlayingEvent ");
			synchronized(this){ 
				try{
	    	   if(m_playingEventSent){
	    		   debugMsg(" onplaying was already sent");
		       }else if(_isStateSet(m_desiredState, STFLG_CLOSE) || m_notifications==null || 
					        m_vomeEngine==null || 2!=(((Integer)m_vomeEngine.GetParam(14)).intValue())){
				debugMsg("engine is not running");
			} else {
				m_notifications.onPlaying(m_playbackwrapper);
				debugMsg("onplaying was sent ");
			}
			}catch(Exception e){
				e.printStackTrace();
			}
				// The flag is set in every branch, including when nothing was sent, so a call made
				// before the engine reached that state suppresses later calls until the flag is
				// reset.
				m_playingEventSent = true;
	    	}
	    }
	    
		/**
		 * Handles engine events. Render start reports the duration and reapplies captions; a size
		 * change reports the size; error and completion stop both native objects. It always
		 * returns 0.
		 */
		public int onEvent(int type, int msg, int msg1, Object object) {
			switch(type){
 		        case 22: // video render start
 				    m_notifications.onMediaDuration(m_playbackwrapper, m_source.getDuration());
 				    m_ccSettingIntfc = (voSubTitleFormatSetting) m_vomeEngine.GetParam(0x2901);
				    setClosedCaption(m_ccOpt);
 					debugMsg("VOOSMP_CB_VideoRenderStart Duration Ready Event = ");
                    sendOnPlayingEvent();
 				    break;
		        case 15: // video size changed
 					debugMsg(" VOME VIDEO SIZE CHANGED ");
 					_changeScreenSize(msg, msg1);
 					m_notifications.onSizeAvailable(m_playbackwrapper,msg,msg1);
 	 				// A size of 0x0 is treated as an audio-only stream.
 	 				if( msg==0 && msg1 ==0 )m_audioOnly=true;
 					else m_audioOnly=false;
 					debugMsg("Video size event"+msg + "x" + msg1 + ": audioOnly " + m_audioOnly );
 					break;	
		        case 0x8000000C: // engine error
					debugMsg(" VOME ENGINE ERROR !!!!!!!!!!! "+msg+":"+msg1);
					m_notifications.onStatus(m_playbackwrapper, "VOME ERROR:" + Integer.toHexString(msg));
					m_source.stop();
					m_vomeEngine.Stop();
					synchronized(this){ 
						m_currentState = _ClearState(m_currentState, STFLG_RUN);
						m_currentState = _ClearState(m_currentState, STFLG_OPEN);
						// Copying the current state into the desired state also copies its time
						// bits, so a later control call starts from the stopped state and a new
						// play() reopens the stream.
						m_desiredState = m_currentState;
			    }
					break;
					// End of media is reported before the native objects stop, and the states are
					// reset exactly as for an engine error.
					case 1: // play complete
						debugMsg(" VOME_EVENT_PLAY_COMPLETE ");
						m_notifications.onEndOfMedia(m_playbackwrapper);//notify of end of media
						m_source.stop();
						m_vomeEngine.Stop();
						synchronized(this){ 
							m_currentState = _ClearState(m_currentState, STFLG_RUN);
							m_currentState = _ClearState(m_currentState, STFLG_OPEN);
							m_desiredState = m_currentState;
					    }
						break;	
				default:
					break;
			}
			return 0;
		}
		
		private void _changeScreenSize(final int width, final int height){
			debugMsg("############ CHANGE SIZE EVENT ######### "+width + ":"+height);
		}

		 /**
		  * Handles source events: errors, buffering progress and track events. It runs on the
		  * polling thread started by playbackEvent.
		  */
		 @Override
		 public void onEvent(osmpSourceMobi.IVomeEvt vome) {
			
			  switch(vome.QueryEvt()){
			       case EMK_EVENT_MKLIB_EVENT:
						debugMsg("MKLib event" + vome);
					    break;
			       case EMK_EVENT_ENGINE_ERROR:
                        osmpSourceMobi.VomeStatusEvt ve = (osmpSourceMobi.VomeStatusEvt)vome;
                        osmpSourceMobi.IVomeStatus status = ve.QueryStatus();
                        int nCode = status.QueryCode();
                        debugMsg(" ENGINE ERROR "+status.IsError() + ":"+ status.QueryCode());
                        if(status.IsError()){
                        	   debugMsg("Vome/MediaKit Error Message code=" + Integer.toHexString(nCode));
 					    	   // MK library errors go to onProtocolError with the code masked to
 					    	   // 32 bits unsigned; other errors go to onStatus. Playback is
 					    	   // stopped whether or not the status is an error.
 					    	   if( status.QueryType() == osmpSourceMobi.ErrorType.EMK_ERROR_MKLIB){
						    		m_notifications.onProtocolError(m_playbackwrapper, "MK ERROR:" + Integer.toHexString(nCode),nCode&0x00000000FFffffffL);
							   }else{
							       m_notifications.onStatus(m_playbackwrapper, "VOME ERROR:" + Integer.toHexString(nCode)); 
							   }
                        }
						m_source.stop();
						m_vomeEngine.Stop();
						synchronized(this){ 
							m_currentState = _ClearState(m_currentState, STFLG_RUN);
							m_currentState = _ClearState(m_currentState, STFLG_OPEN);
			    }
					    break;
			       // Every buffering update marks that onPlaying must be sent again once fragments
			       // resume.
			       case EMK_EVENT_BUFFERING_UPDATE:
					    long lt = 0;		  
					    long ct = System.currentTimeMillis();
			    	
					    osmpSourceMobi.VomeBufferingEvt nle=(osmpSourceMobi.VomeBufferingEvt)vome;

					    // onBuffering is throttled to one call per second or more. Example:
					    // updates at 0, 400 and 1100 ms store the start, skip at 400, and send
					    // 1100 at 1100, which becomes the new base.
					    if(m_lastBufferEvt!=0)lt = ct-m_lastBufferEvt;
						synchronized(this){ 
				    	    m_playingEventSent = false;
				    	    m_playingEventNeeded = true;
						}
					    if(m_lastBufferEvt==0)m_lastBufferEvt=ct;
					    if(lt>=1000){ //send event every second
						    m_lastBufferEvt=ct;
						    m_notifications.onBuffering(m_playbackwrapper, (int)lt);//arg is time since last buffering event sent
					    }
					    // Full buffer resets the throttle timer. If allowed by policy, it raises
					    // Min from 3000 to 6000 ms for the rest of playback.
					    if(nle.QueryPercentage() == 100){
				            debugMsg(" buffer reach 100 engine state is "+m_vomeEngine.GetParam(14));
 						    m_lastBufferEvt=0;
 						    if(m_useBuffLimitsReset){
	 						    if(!m_url.contains("live") && !m_url.contains("recording")){
						            m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetBufferLimits", "{\"Min\":" + PLYSETTING_MINBUFFER + ",\"Ths\":" + PLYSETTING_VODTHSBUFFER + "}");
						        }else{
						            m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetBufferLimits", "{\"Min\":" + PLYSETTING_MINBUFFER + ",\"Ths\":" + PLYSETTING_LIVETHSBUFFER+ "}");
						        }
 						    }
					    }
					    break;
 			       case EMK_EVENT_TRACK_EVENT:
				        osmpSourceMobi.TrackNotifyEvt trackevent= (osmpSourceMobi.TrackNotifyEvt)vome;
				        int nTrkIndex= trackevent.GetTrackIndex();
				        int iTrkEvent= trackevent.GetTrackEvent();
				        String strTrackEventDesc = trackevent.GetTrackEventName();
                        debugMsg("EMK_EVENT_TRACK_EVENT "+iTrkEvent+":"+strTrackEventDesc);
                        // Only track 0 item starts report URL changes. A missing description
                        // reports an empty URL, and an unparsable one is only logged.
                        if((nTrkIndex==0) && iTrkEvent==MK_kTrackEvent_ItemStart){
                        	if(strTrackEventDesc!=null){
                        		try{
                        		    JSONObject jsonObject = new JSONObject(strTrackEventDesc);
                        		    debugMsg(" URL CHANGE ="+jsonObject.getString("Url"));
							        m_notifications.onUrlChanged(m_playbackwrapper,jsonObject.getString("Url"), 0.0f);
                        		}catch(Exception e){
                        			e.printStackTrace();
							    }
                        	}else{
							    m_notifications.onUrlChanged(m_playbackwrapper,"", 0.0f);
                        	}
                    	    break;
                        }	      
                        // Each finished fragment adds its byte count to the total and reports a
                        // statistics JSON built from the description.
                        if(iTrkEvent==MK_kTrackEvent_FragEnd){
					       if ( strTrackEventDesc != null ) {
						       try {   
                                   m_notifications.onMediaStats(m_playbackwrapper, buildMediaStatsJson(strTrackEventDesc));
                               } catch (Exception e) {
                                   e.printStackTrace();
                               }
                        	}
                        	break;
                        } 
                        // The raw description string is passed through as metadata.
                        if(iTrkEvent==MK_kTrackEvent_ParentalControl){
                        	m_notifications.onMediaMetadata(m_playbackwrapper, strTrackEventDesc);
                        	debugMsg(" parental control event = "+strTrackEventDesc);
                        	break;
                        }
                        // onPlaying is sent on the first fragment start after a resume or
                        // buffering event, and only if it has not already been sent.
                        if(iTrkEvent==MK_kTrackEvent_FragStart && m_playingEventNeeded && !m_playingEventSent){
                        	sendOnPlayingEvent();
                        	synchronized(this){
                        		m_playingEventNeeded = false;
                        	}
                        }
                        break;
			       case EMK_EVENT_UNDEFINED:
					    debugMsg("Undefined Vome Evt Message");
					    m_notifications.onStatus(m_playbackwrapper, "Undefined Vome Evt Message");
					    break;
                   default:
					    break;
			   }
		}
        
        /**
         * Adds Rate.Bytes from one fragment's statistics to the running total, e.g. 1000 then 2500
         * give 3500. A parse failure adds nothing.
         */
        private void calcBytesReceived(final String jsonStatString) {
            try {
                JSONObject jo = new JSONObject(jsonStatString);
                JSONObject ratejo = (JSONObject) jo.get("Rate");
                Long tempVar = Long.parseLong(ratejo.get("Bytes").toString());
				
                mCummBytesReceived = mCummBytesReceived + tempVar;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Returns Rate.Mean, or 0 when it is missing or cannot be parsed.
         */
        private long getDownloadRate(final String jsonStatString){
            JSONObject jo;
            long downloadRate = 0;
            try {
                jo = new JSONObject(jsonStatString);
                JSONObject ratejo = (JSONObject) jo.get("Rate");
                Long tempVar = Long.parseLong(ratejo.get("Mean").toString());
                downloadRate = tempVar.longValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return downloadRate; 
        }
        
        /**
         * Returns Var.Cur as a string, or "" on any parse failure.
         */
        private String getCurrVariant(final String jsonStatString){
            String currVariantName = "";
            JSONObject jo;
            try {
                jo = new JSONObject(jsonStatString);
                JSONObject varjo = (JSONObject)jo.get("Var");
                String tempVar = varjo.get("Cur").toString();
                currVariantName = tempVar.toString();
            } catch (Exception e) {
                e.printStackTrace();

            }
            return currVariantName;
        }
        
        /**
         * Finds the variant whose Name matches currName ignoring case and returns its Rate; it
         * returns "" when there is no match or parsing fails.
         */
        private String getCurrVariantBitrate(final String jsonStatString, final String currName){
            String bitRate = "";
            JSONObject jo;
            try {
                jo = new JSONObject(jsonStatString);
                JSONObject varjo = (JSONObject)jo.get("Var");
                JSONArray variants = varjo.getJSONArray("Variants");
                JSONObject tempVal = new JSONObject();
                for (int i =0; i < variants.length(); i++) {
                    tempVal = (JSONObject)variants.getJSONObject(i);
                    if (currName.equalsIgnoreCase(tempVal.getString("Name"))) {
                        bitRate = tempVal.getString("Rate");
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitRate;
        }
        
		/**
		 * The byte total is updated before the JSON is built, so the reported bytesReceived
		 * includes this fragment. Returns null if building the JSON throws.
		 */
		private String buildMediaStatsJson(String jsonStatString) {
            String jsonStats = null;
            calcBytesReceived(jsonStatString);
            JSONObject statsjo;

            try{
                statsjo = new JSONObject();   
                statsjo.put("bytesReceived", mCummBytesReceived);
                statsjo.put("downloadRate", getDownloadRate(jsonStatString));
                statsjo.put("videoWidth", m_vomeEngine.GetVideoWidth());
                statsjo.put("videoHeight", m_vomeEngine.GetVideoHeight());
                statsjo.put("audioBitrate", m_vomeEngine.GetAudioBitPerSample());
                statsjo.put("audioChannels", m_vomeEngine.GetAudioChannels());
                statsjo.put("audioSampleRate", m_vomeEngine.GetAudioSampleRate());
                String currVariantName = getCurrVariant(jsonStatString);
                statsjo.put("currVariant", currVariantName);
                statsjo.put("videoBitrate", getCurrVariantBitrate(jsonStatString, currVariantName));
                jsonStats = statsjo.toString();
            }catch(Exception e){
                e.printStackTrace();
            }
            return jsonStats;
        }
	    
	    /**
	     * Sends fixed HTTP and network options to the source; the proxy is set only when useProxy
	     * is 1.
	     */
	    private void setDefaultMediaKitOptions()
		{
	    	if (m_options.useProxy == 1) {
			    m_source.nativeMKSetOption(m_source.getContext(),"MK_Player_HTTP_SetProxy","{ \"Host\": \""+m_options.proxyHost +"\", \"Port\" : " + m_options.proxyPort + "}");
	    	}
            debugMsg("MK_Player_HTTP_GetUsePipelining set percent=10 and returned:"+m_source.nativeMKSetOption(m_source.getContext(),"MK_Player_HTTP_SetUsePipelining", "{\"Enable\": true ,\"Value\":" + PLYSETTING_USEPIPELINE + "}"));
		    debugMsg("MK_Player_HTTP_SetBALimits set lower = 110 and upper = 120 returned:"+m_source.nativeMKSetOption(m_source.getContext(),"MK_Player_HTTP_SetBALimits", "{\"Lower\":"+ PLYSETTING_BA_LOWER + ", \"Upper\":"+ PLYSETTING_BA_UPPER + "}"));
		    debugMsg("MK_Player_Net_SetTimeout set timeout = 10000 returned=:"+m_source.nativeMKSetOption(m_source.getContext(),"MK_Player_Net_SetTimeout", "{\"Timeout\":" + SOCKET_TIMEOUT + "}"));
           	// SetUseDecStat is false only for the API 16+ hardware path. API 14-15 with hardware
           	// allowed still gets true.
           	if ((android.os.Build.VERSION.SDK_INT >= 16) && (m_useHWDecoder)) {
			    debugMsg("set SetUseDecStat to false for  HW Video Decoder (mediaCodec) ");
    	    	debugMsg("MK_Player_Video_SetUseDecStat set to false  and returned:"+m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Video_SetUseDecStat", "{\"Enable\": false } "));
           	}else{
           		debugMsg("set SetUseDecStat to true for  Software Video Decoder"); 
    	    	debugMsg("MK_Player_Video_SetUseDecStat set to true  and returned:"+m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Video_SetUseDecStat", "{\"Enable\": true } "));	               		
           	}
		}
		
		/**
		 * Walks the policy as [key, value] pairs. The format-constraints entry is translated from
		 * the current network's policy, four CSI_ keys become single switch constraints, and every
		 * other key is sent through unchanged. Nothing happens when there is no policy.
		 */
		private void setMediaPolicy()
		{
		    debugMsg("#### set media policy ");
		    String policyjsonstr="";
		    debugMsg("m_options.policy = "+m_options.policy);

		    if (m_options.policy != null)
		    {
			for (int i =0; i< m_options.policy.length; i++) {
			    if(m_options.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints")) {

					// The entry's own value is not used here; the translated network policy chosen
					// by getCurrentNetMediaPolicyJ is sent instead, in a single nativeMKSetOptions
					// call.
					policyjsonstr = interpretAppMediaPolicy(m_curNetMediapolicyJ);
					long retVal = m_source.nativeMKSetOptions(m_source.getContext(), policyjsonstr);
					debugMsg(" media policy send to MK lib is " + policyjsonstr);
					debugMsg(" mediaKit set media policy result = " + retVal);
			    } else if (m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_SetMaxBR")) {
					try 
					{
                        JSONObject jsonObject = new JSONObject(m_options.policy[i][1]);
                        int setMaxBR = jsonObject.getInt("MaxBR");
                        long retVal = m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetSwitchConstraints", "{ \"Video/BitRate\": { \"<=\" : " + setMaxBR+ " }}");
                    m_notifications.onStatus(m_playbackwrapper, "SET Media Max BR TO:" + Integer.toString(setMaxBR));
                        debugMsg(" CSI_MK_Player_Media_SetMaxBR set MaxBR = " + setMaxBR +" returns = "+retVal);
					} 
					catch (Exception e) 
					{ 
						e.printStackTrace();
					}
			    } else if(m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_Video_SetMaxHeight")) {
					try 
					{
                        JSONObject jsonObject = new JSONObject(m_options.policy[i][1]);
                        int setMaxHeight = jsonObject.getInt("MaxHeight");
                        long retVal = m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetSwitchConstraints", "{ \"Video/Height\": { \"<=\" : " + setMaxHeight+ " }}");
                    m_notifications.onStatus(m_playbackwrapper, "SET Max Height TO:" + Integer.toString(setMaxHeight));
                        debugMsg(" CSI_MK_Player_Media_Video_SetMaxHeight set Video Max Height = " + setMaxHeight +" returns = "+retVal);
					} 
					catch (Exception e) 
					{ 
						e.printStackTrace();
					}
			    } else if(m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_Video_SetMaxWidth")) {
					try 
					{
                        JSONObject jsonObject = new JSONObject(m_options.policy[i][1]);
                        int setMaxWidth = jsonObject.getInt("MaxWidth");
                        long retVal = m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetSwitchConstraints", "{ \"Video/Width\": { \"<=\" : " + setMaxWidth+ " }}");
                    m_notifications.onStatus(m_playbackwrapper, "SET Max Width TO:" + Integer.toString(setMaxWidth));
                        debugMsg(" CSI_MK_Player_Media_Video_SetMaxWidth set Video Max Width = " + setMaxWidth +" returns = "+retVal);
					} 
					catch (Exception e) 
					{ 
						e.printStackTrace();
					}
			    } else if(m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_Video_SetAllowBFrames")) {
					try 
					{
                        JSONObject jsonObject = new JSONObject(m_options.policy[i][1]);
                        String setBFrames = jsonObject.getString("Enable");
                        long retVal = m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetSwitchConstraints", "{ \"Video/B-Frames\": { \"==\" : " + setBFrames+ " }}");
                    m_notifications.onStatus(m_playbackwrapper, "SET Allow B-Frames TO:" + setBFrames);
                        debugMsg(" CSI_MK_Player_Media_Video_SetAllowBFrames = " + setBFrames +" returns = "+retVal);
					} 
					catch (Exception e) 
					{ 
						e.printStackTrace();
					}
			    } else {
					// any other policy entry is passed through to the mediaKit player lib as is
					long retVal = m_source.nativeMKSetOption(m_source.getContext(), m_options.policy[i][0], m_options.policy[i][1]);
			    }
			}
		    }
		}
		
		/**
		 * Turns the application policy JSON into source options. Format switching for video and
		 * audio defaults to enabled, and each constraint is added only when its key is present.
		 * Example: {"MaxBR":500000,"Video_MaxHeight":720} gives constraints
		 * {"BitRate":{"<=":500000},"Video/Height":{"<=":720}}.
		 */
		private String interpretAppMediaPolicy(String CurrentNetPolicy)
		{
		    String jstr = "";
		    try 
		    {
			JSONObject appPolicyjsonObj = new JSONObject(CurrentNetPolicy);
                		JSONObject topVal = new JSONObject();
                		JSONObject minVal = new JSONObject();
                		JSONObject parkVal = new JSONObject();

            try {
                parkVal.put("Enable", appPolicyjsonObj.getBoolean("Video_AllowFormatSwitch"));
            } catch (JSONException e) {
                parkVal.put("Enable", true);
            }
                    	topVal.put("MK_Player_Video_SetAllowFmtSwitch", parkVal);
                    	debugMsg(" vidoeFmtSwitch done ");
                	try {
                		parkVal = new JSONObject();
                		parkVal.put("Enable", appPolicyjsonObj.getBoolean("Audio_AllowFormatSwitch"));
                	} catch (JSONException e) {
						parkVal.put("Enable", true);
					}
                    	topVal.put("MK_Player_Audio_SetAllowFmtSwitch", parkVal);
                    	debugMsg(" audioFmtSwitch done ");
                	parkVal = new JSONObject();
                	try {
            		// A MaxBR of 0 means no bitrate constraint.
            		int brate = appPolicyjsonObj.getInt("MaxBR");
                        if (brate != 0) {
                            parkVal.put("<=", brate);
                            minVal.put("BitRate", parkVal);
                            debugMsg(" BIT RATE set to: " + brate);
                        }
                	} catch (JSONException e) {
                        debugMsg(" MAX BitRate: no constraint ");
                	}
                    	debugMsg(" BIT RATE done ");
                	parkVal = new JSONObject();
                	try {
            		parkVal.put("<=", appPolicyjsonObj.getInt("Video_MaxWidth"));
            		minVal.put("Video/Width", parkVal);
                	} catch (JSONException e) {
                        debugMsg(" VIDEO WID: no constraint ");
                	}
                    	debugMsg(" VIDEO WID done ");
                	parkVal = new JSONObject();
                	try {
            		parkVal.put("<=", appPolicyjsonObj.getInt("Video_MaxHeight"));
            		minVal.put("Video/Height", parkVal);
                	} catch (JSONException e) {
                        debugMsg("VIDEO HEIGHT: no constraint ");
                	}
                    	debugMsg(" VIDEO HEIGHT done ");
                	parkVal = new JSONObject();
			try {
                        // A B-frame constraint is added only when B-frames are disallowed.
                        boolean BFrames =  appPolicyjsonObj.getBoolean("Video_AllowBFrames");
                        if (!BFrames) {
                            parkVal.put("==", BFrames);
                            minVal.put("Video/B-Frames", parkVal);
                        }
                	} catch (JSONException e) {
                        debugMsg(" VIDEO BFrames: no constraint set ");
                	}
                    	debugMsg(" VIDEO BFrames done ");
                	parkVal = new JSONObject();
                	try {
            		parkVal.put("<=", appPolicyjsonObj.getInt("Audio_MaxSampleRate"));
            		minVal.put("Audio/SampleRate", parkVal);
                	} catch (JSONException e) {
                        debugMsg(" AUDIO MAX SR: no constraint ");
                	}
		    debugMsg(" AUDIO MAX SR done ");
                	parkVal = new JSONObject();
                	try {
            		parkVal.put("<=", appPolicyjsonObj.getInt("Audio_MaxChannels"));
            		minVal.put("Audio/Channels", parkVal);
                	} catch (JSONException e) {
                        debugMsg(" AUDIO MAX CHANNELs: no constraint ");
                	}
                    	debugMsg(" AUDIO MAX CHANNELs done ");
                	parkVal = new JSONObject();
                	// A missing codec list is skipped silently, with no log message.
                	try {
                    		JSONArray tmparr =  appPolicyjsonObj.getJSONArray("Audio_AllowedCodecs");
                    		parkVal.put("[]", tmparr);
                    		minVal.put("Audio/Codec", parkVal);
                	} catch (JSONException e) {
                	}
                    	debugMsg(" AUDIO CODEC done ");
                	parkVal = new JSONObject();
                	// Allowed names ("[]") and disallowed names ("][") are written into the same
                	// object, which becomes the Variant constraint.
                	try {
                    		JSONArray tmparr =  appPolicyjsonObj.getJSONArray("AllowedVariantNames");
                    		parkVal.put("[]", tmparr);
                    	debugMsg(" AllowedVariantNames done =" + tmparr);
                	} catch (JSONException e) {
                        debugMsg(" AllowedVariantNames: no constraint ");
                	}
                    	debugMsg(" AllowedVariantNames done ");
                    	try {
                    		JSONArray tmparr =  appPolicyjsonObj.getJSONArray("DisallowedVariantNames");
                    		parkVal.put("][", tmparr);
                	} catch (JSONException e) {
                        debugMsg(" DisallowedVariantNames: no constraint ");
                	}
                	debugMsg(" DisallowedVariantNames done ");
	                // Variant is added only if at least one of the two lists was present.
	                if (parkVal.length() > 0) {
	                    minVal.put("Variant", parkVal);
	                }
                    	topVal.put("MK_Player_Media_SetSwitchConstraints", minVal);
                	jstr=topVal.toString();
                	debugMsg(" INTERPRET JSON STRING =" +jstr);
		    }
		    catch (JSONException e) {				
				e.printStackTrace();
			}
		    // Returns "" when the input is not valid JSON, for example the empty string returned
		    // when there is no policy.
		    return jstr;
		}
		
		/**
		 * Reads the whole asset in 4096-byte chunks; an IOException, such as a missing asset,
		 * gives null.
		 */
		private byte[] getVOlicenseBytes(Context context, String licensePath)
		{
			try {
			    InputStream inputLicense = context.getAssets().open(licensePath);
			    ByteArrayOutputStream licenseArray = new ByteArrayOutputStream();
			    final int BUFFERSIZE = 4096;
			    byte[] buffer = new byte[BUFFERSIZE];
			    int n = 0;
			    while( ( n = inputLicense.read(buffer) ) != -1 ){
			    	licenseArray.write(buffer, 0, n);
			    }
			    return licenseArray.toByteArray();
			 } catch (IOException e) {
				    e.printStackTrace();
			 }
			return null;			
		}

		
		/**
		 * Looks for the CSI_Policy_SetFormatConstraints entry and returns the policy string stored
		 * under the network interface key, or under DEFAULT when that key is missing. It returns
		 * "" when neither exists or the policy is null.
		 */
		private String getCurrentNetMediaPolicyJ(String netIF){
            String defultpolicy = "";
            String netpolicy = "";
            debugMsg("getCurrentNetMediaPolicyJ m_options =  "+m_options); 
            if (m_options.policy != null) 
		    {
				for (int i =0; i < m_options.policy.length; i++) {
				    debugMsg("Media Policy :"+m_options.policy[i][0]+":"+m_options.policy[i][1]);              
				    if (m_options.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints"))
					{
					    try 
					    {
							JSONObject jsonObject = new JSONObject(m_options.policy[i][1]);            
							try{ defultpolicy = jsonObject.getString("DEFAULT");}catch(Exception e){    debugMsg("WARNING: there is no default media policy from application "); }
							try{ netpolicy = jsonObject.getString(netIF); debugMsg(" m_currentNetIfc = "+netIF);}catch(Exception e){  debugMsg("WARNING: there is no media policy for current networktype, default will be applied");   }   
							if (netpolicy =="")
							{
								netpolicy = defultpolicy;
							}
					    } 
					    catch (Exception e) 
					    {   				
							e.printStackTrace();
							debugMsg(" jsaon exception"+e.getMessage()); 
					    }
				    	}
				}
		    }
            return  netpolicy;
         }

		/**
		 * Audio hardware decoding is off unless the policy has Audio_AllowHWDecoder true; a
		 * missing key or empty policy gives false.
		 */
		private boolean useAudioHWDecoder(String mediapolicyjson)
        {
			boolean bUseAudioHDec;
			try 
			{
				JSONObject appPolicyjsonObj = new JSONObject(mediapolicyjson);
				bUseAudioHDec = appPolicyjsonObj.getBoolean("Audio_AllowHWDecoder");
				debugMsg(" Audio_AllowHWDecoder SET TO :  "+bUseAudioHDec);
			} 
			catch (JSONException e) 
			{	
				
				debugMsg(" Audio_AllowHWDecoder NOT SET: DEFAULT TO FALSE ");
				bUseAudioHDec = false;	
			}
			return bUseAudioHDec;
		}
		
		/**
		 * Video hardware decoding is off unless the policy has Video_AllowHWDecoder true.
		 */
		private boolean useHWDecoder(String mediapolicyjson)
		{
			boolean bUseVideoHDec;
			try 
			{
				JSONObject appPolicyjsonObj = new JSONObject(mediapolicyjson);
				bUseVideoHDec = appPolicyjsonObj.getBoolean("Video_AllowHWDecoder");
				debugMsg(" Video_AllowHWDecoder SET TO :  "+bUseVideoHDec);
			} 
			catch (JSONException e) 
			{	
				
				debugMsg(" Video_AllowHWDecoder NOT SET: DEFAULT TO FALSE ");
				bUseVideoHDec = false;	
			}
			return bUseVideoHDec;
		}
		
		/**
		 * Unlike the other flags, this one defaults to true, so the buffer limits are raised after
		 * the first full buffer unless BuffLimits_AllowReset is false.
		 */
		private boolean useBuffLimitsReset(String mediapolicyjson)
		{
			boolean bSetBuffLimits;
			try 
			{
				JSONObject appPolicyjsonObj = new JSONObject(mediapolicyjson);
				bSetBuffLimits = appPolicyjsonObj.getBoolean("BuffLimits_AllowReset");
				debugMsg(" BuffLimits_AllowReset SET TO :  "+bSetBuffLimits);
			} 
			catch (JSONException e) 
			{	
				
				debugMsg(" BuffLimits_AllowReset NOT SET: DEFAULT TO TRUE ");
				bSetBuffLimits = true;	
			}
			return bSetBuffLimits;
		}

        /**
         * Dolby is off unless Audio_AllowDolby is true.
         */
        private boolean useAudioDolby(String mediapolicyjson)
        {
            boolean audioDolby;
            try 
            {
                JSONObject appPolicyjsonObj = new JSONObject(mediapolicyjson);
                audioDolby = appPolicyjsonObj.getBoolean("Audio_AllowDolby");
                debugMsg(" Audio_AllowDolby SET TO :  "+audioDolby);
            } 
            catch (JSONException e) 
            {
                debugMsg(" Audio_AllowDolby NOT SET: DEFAULT TO FALSE ");
                audioDolby = false;
            }
            return audioDolby;
        }
    
		/**
		 * Maps connectivity broadcasts to interface names and forwards them to
		 * onNetworkInterfaceChanged of the player that created the receiver.
		 */
		private class PlaybackNetworkListener extends BroadcastReceiver{
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){            
		          	Bundle extras = intent.getExtras();
		        	NetworkInfo info = (NetworkInfo) extras.getParcelable("networkInfo");
		        	State state = info.getState();
		        	String netTypeName = info.getTypeName();
		        	int netTypeVal = info.getType();
		        	String netifc;
		            debugMsg("NetworkListener getTypeName= " + netTypeName+":"+state+":"+netTypeVal+":"+info.isAvailable());
		            // Only mobile, Wi-Fi and WiMAX connections are considered; the interface name
		            // comes from NetworkHandler.mapNetworkType using the type name and subtype.
		            if ((netTypeVal==ConnectivityManager.TYPE_MOBILE) ||
		                (netTypeVal==ConnectivityManager.TYPE_WIFI) ||
		                (netTypeVal==ConnectivityManager.TYPE_WIMAX) ){
			        	netifc=NetworkHandler.mapNetworkType(netTypeName,info.getSubtype());
			        	if (info != null){
			                // Both CONNECTED and DISCONNECTED states are forwarded, but only while
			                // the network reports itself available.
			                if ( (state == State.CONNECTED || state == State.DISCONNECTED) &&
			                		(("mobile".equalsIgnoreCase(netTypeName)) || ("wifi".equalsIgnoreCase(netTypeName)) || ("wimax".equalsIgnoreCase(netTypeName)))){
		                        if (info.isAvailable()) {
		                        	onNetworkInterfaceChanged(netifc);
				                }
							}
			            }
		            } else 
		                debugMsg("### ignores the network type change: " + netTypeVal);

		        }
		    }
        }
		 
		/**
		 * Reselects the network policy, updates the statistics agent and the source's network
		 * query parameter, and reapplies the policy. Nothing happens when there is no source or
		 * the interface string is the same object.
		 */
		public void onNetworkInterfaceChanged(String netifc){
			if(m_source!=null){
				debugMsg(" onNetworkInterfaceChanged  "+netifc); 
				if (netifc != m_currentNetIfc){     	       
					m_currentNetIfc = netifc;
					m_curNetMediapolicyJ = getCurrentNetMediaPolicyJ(m_currentNetIfc);
					if(m_mda!=null){
						m_mda.setInfo("SetNetworkType", "{\"Network\": \"" + AndroidUtil.getNetworkType(m_activity) + "\"}");
					}
					m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_HTTP_SetQueryParam", "{ \"Key\" : \"CurrentNetworkType\", \"Val\":\""+ m_currentNetIfc +"\"}");
					// Only switch constraints and pass-through options are reapplied here; the
					// decoder and Dolby flags chosen in the constructor stay as they were.
					setMediaPolicy();
				}
			}
		}

		public void onTvOutStateChanged(boolean connected){
		}
    
		/**
		 * With hardware decoding the preview surface is handed over before running. The source
		 * runs before the engine, so data is available when decoding starts.
		 */
		private void _resumeOSMP(SurfaceView preview) {
			debugMsg("[MMKP-mobile] _resumeOSMP");
			if(m_useHWDecoder){
			   m_vomeEngine.SetParam(0x3b, preview); //preview surface
			}
			m_source.run();
			m_vomeEngine.Run();      
	    }
		
		/**
		 * With hardware decoding the engine is fully stopped and its surface cleared, not paused;
		 * the software path pauses. The source is paused in both cases.
		 */
		private void _suspendOSMP() {
			debugMsg("[MMKP-mobile] _suspendOSMP");
			if(m_useHWDecoder){
				m_vomeEngine.SetParam(0x3a, null); //preview surface
				m_vomeEngine.Stop();
			}else {
				m_vomeEngine.Pause();
			}
			m_source.pause();
		}
	
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			debugMsg("[MMKP-mobile] MOBIMKPLAYER: surfaceChanged"+holder+" "+format+" x "+width+" "+height);
		}

		/**
		 * Attaches the new surface, selects the audio and video decoders and sets the display
		 * size. The queued signal lets the worker carry out an OPEN or RUN that was waiting for
		 * the surface.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			debugMsg("[MMKP-mobile] surfaceCreated");
			m_surfaceReady = true;
			SurfaceView sv = (SurfaceView)m_scrnHooks.getVideo();
			assert (sv.getHolder() == holder);
			m_vomeEngine.SetView(sv);
			m_vomeEngine.SetParam(51, sv);
			debugMsg("[MMKP-mobile] Audio HW decoding is currently set to "+ m_useAudioHWDecoder);
			// Audio decoding uses value 1 only on API 16 or higher with hardware allowed;
			// otherwise it is set to 0.
			if( android.os.Build.VERSION.SDK_INT >= 16 && m_useAudioHWDecoder){
			    m_vomeEngine.SetParam(72, 1); 
			    debugMsg("[MMKP-mobile] set Audio  decoding using  mediaCodec HW decoder");
			}else{
			    m_vomeEngine.SetParam(72, 0); //    Software Audio Decoder
			    debugMsg("[MMKP-mobile] set Audio  decoding using  Software decoder");
			}
			if( android.os.Build.VERSION.SDK_INT >= 16 && m_useHWDecoder ){
				m_vomeEngine.SetParam(22, 6); // AMC Video Decoder
				debugMsg("[MMKP-mobile] set mediaCodec decoder");
			}else{
				if( android.os.Build.VERSION.SDK_INT >= 14 && m_useHWDecoder ){
				    m_vomeEngine.SetParam(22, 5); // Native Video Decoder
				    debugMsg("[MMKP-mobile] set native HW decoder");
				}
			}
		   this.setDisplaySize(m_manager.getDisplayWidth(), m_manager.getDisplayHeight());
		  
			_SignalMediaThread();
		}

		/**
		 * Stops the worker from opening or starting; the view is detached only while the player is
		 * not closed.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			debugMsg("[MMKP-mobile] surface Destroyed "+holder);	
			m_surfaceReady = false;
			if(m_vomeEngine!=null){
			   if(!_isStateSet(m_currentState, STFLG_CLOSE))
			    	m_vomeEngine.SetView(null); //remove just that window drawing
			} 
		}


		public Notification getCallback() {
			return m_notifications;
		}


		public void setCallback(Notification notifications) {
			m_notifications = notifications;
		}

		/**
		 * Returns null, not an empty array, when there is no engine or no subtitle languages.
		 */
		public String[] getSubtitleLanguage(){
			
			String [] languages = null;
			if(m_vomeEngine!=null){
			  List<voOSSubtitleLanguage> language = m_vomeEngine.GetSubtitleLanguageInfo();
			  if(language.size() >0){
			      languages = new String[language.size()];
			      for(int i=0; i < language.size();i++){
				      languages[i] = language.get(i).LangName();
				      debugMsg("subtitle language["+i+"]="+languages[i]);
			      }
			  }
			}
			return languages;
		}
		
		/**
		 * Passes the flag to engine parameter 82 as 1 or 0.
		 */
		public void setVideoAreaClear(boolean bClear){
			if(m_vomeEngine!=null){
			  int val = bClear?1:0;
			  m_vomeEngine.SetParam(82,val);
			}
		}
	    
	    /**
	     * Builds the stream URL from the first variant's Identifier and parts of the current URL,
	     * stores it in the manager, and starts playback. A JSON failure reports protocol error
	     * 0x8700003 and nothing is played.
	     */
	    private void consURLfrmManifest(final String session, final String jsonStat){
	        String strbuild="";
	        int lim = 0;

	        try {
			JSONObject jsonObject = new JSONObject(jsonStat);
			JSONArray variants = jsonObject.getJSONArray("Variants");
			String id = variants.getJSONObject(0).get("Identifier").toString();
	        debugMsg("Var-List:" + id);
			boolean islive=false;
			if(m_url.contains("live")){
				islive=true;
			}
			String[] ary = m_url.split("/");
                        for ( lim = 0; lim < ary.length; lim++){
                        	debugMsg("Split: " + ary[lim] + "\n");
                        }
			String build1 = "/vod/";
			String build2="/start";
			String build3= ary[7]+"/"+ary[8];
			// VOD gives scheme//host/vod/<id>/<part7>/<part8>/start, and live gives
			// scheme//host/live/<id>/<part7>/live; both end in ".fmp4", with "/<session>" inserted
			// before it when a session is used.
			if(islive){
                        	build1 = "/live/";
                        	build2="/live";
                        	build3=ary[7];
			}
			// The session is appended unless it is null or the "SKU_UNDEFINED" marker.
			if( session != null && session != "SKU_UNDEFINED"){
                       		strbuild=ary[0]+"//"+ary[2]+build1+id+"/"+build3+build2+"/"+session+".fmp4";
	                }else{
                    		strbuild=ary[0]+"//"+ary[2]+build1+id+"/"+build3+build2+".fmp4";
                    	}
        	   debugMsg("Streaming URL: " + strbuild);
        	   // The manager is updated before play(), so a later start() rereads the resolved
        	   // stream URL, not the ".ini" one.
        	   m_url= strbuild; 
	           m_manager.setCurrentUrl(m_url);
	           play();
        	} catch (JSONException e) {

                        e.printStackTrace();
                        m_notifications.onProtocolError(m_playbackwrapper , "ME_JSON_PARSE_ERROR: 0x8700003 JSON exception in parsing the variant list",0x8700003);
                        return;
                }
	   }

		/**
		 * Called when the manifest download started by start() completes. On HTTP 200 with the
		 * manifest tag, the source filters the manifest for the manager's SKU and the result is
		 * turned into a stream URL. Any other outcome reports protocol error 0x8700002.
		 */
		public void Response(int responseCode, String xmlVomePlugin, String Mani) {

	        if( responseCode == 200 && Mani.equalsIgnoreCase(MANIFEST_REQ)){
			String session = m_manager.getSKU();
			String jsonStat = null;
			jsonStat = m_source.nativeMKManifestFilter(m_source.getContext(), xmlVomePlugin, session);
			debugMsg(jsonStat);
        	consURLfrmManifest(session, jsonStat);
	        }else{
			m_notifications.onProtocolError(m_playbackwrapper , "ME_MANIF_DWNLD_ERROR: 0x8700002 Failed to download the FMP4 manifest",0x8700002);
		}
	    }
		
	} //  end of MediaPlayer


	/**
	 * Logs under the "MobiMKPlayer" tag only when Config.DEBUG is true.
	 */
	public static void debugMsg(String msg){
    	if(Config.DEBUG)Log.d("MobiMKPlayer", msg);
    }
}
