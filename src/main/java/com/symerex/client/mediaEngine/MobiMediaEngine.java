/*
 * Exposes a single media player front end over AndroidMediaPlayerManager. It keeps all of its
 * player, view, callback, DRM and playlist state in static fields, so every instance shares them,
 * while the synchronized methods lock only the instance they are called on. The constructor
 * registers player classes by reflection. init() builds the manager and, when DrmOptions are
 * given, a MobiUsageStatics DRM layer. The play and playlist methods create or reuse one Playback.
 * Playback notifications come back through MediaCallbackWrapper, which drives m_engineStatus and
 * forwards them to the user's MediaCallback. The required order is constructor, init(),
 * play/playlist, close(). init() works again only after onClosed has returned the status to
 * ENGINE_UNINIT.
 */
package com.symerex.client.mediaEngine;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Media.MediaOptions;
import com.symerex.client.sys.Media.Notification;
import com.symerex.client.sys.Media.Playback;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.media.AndroidMediaPlayerManager.AndroidMediaScreenHooks;
import com.symerex.client.sys.media.MobiMKPlayer;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics.MDACallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MobiMediaEngine {
	/**
	 * Copied from Version when the class loads; it is public and non-final, so getVersion()
	 * returns whatever it was last set to.
	 */
	public static String MEDIA_ENGINE_VERSION = Version.MEDIA_ENGINE_VERSION;
	
	static {
		// Runs once per class load, before any instance exists.
		System.out.println(" MobiMediaEngien Version: " + Version.MEDIA_ENGINE_VERSION);
	}

    /**
     * Marker meaning "no SKU": play(url, opt) cuts "/SKU_UNDEFINED" out of URLs, and the SKU-aware
     * play() hands it to the manager as the default SKU.
     */
    private static final String SKU_UNDEFINED = "SKU_UNDEFINED";
    private static final String TAG = "MobiMediaEngine";
    /**
     * Created in init() and set to null in close(), so the manager-backed calls need a completed
     * init().
     */
    private static AndroidMediaPlayerManager m_manager = null;
    private static MediaEngineVideoView m_videoView = null;
    private static Playback m_playback = null;
    private static Context m_context = null;
    /**
     * Bound to the main looper when the class loads and handed to every manager that init()
     * creates.
     */
    private static Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Wraps the user's callback; it is replaced by setParam(ENGINE_CALLBACK) and attached to the
     * playback on each play.
     */
    private static MediaCallbackWrapper m_callback = null;
    /**
     * A non-null value means a DRM layer exists; the SKU methods test it but call through
     * MobiUsageStatics.getInstance(). onClosed releases the singleton only while this is null.
     */
    protected static MobiUsageStatics m_mdadrm = null;
    /**
     * The playlist handler, SKU and token are set by playlist(url, ...) and cleared by close();
     * onUrlChanged and onMediaStats consult the handler.
     */
    private static MobiPlaylistHandler m_mobiPlaylist = null;
    private static String m_playlistSkuID = null;
    private static String m_playlistToken = null;
    /**
     * Becomes true when onUrlChanged starts an "ad" item; it is cleared on the next URL change, on
     * onStopped, on stop() and on close().
     */
    private static boolean m_isplayingAD = false;
    private static Config m_config = null;
    
    private static DrmOptions m_drmOpt = null;
    
    /**
     * Lifecycle: init() proceeds only from ENGINE_UNINIT, the wrapper callbacks move between IDLE,
     * BUFFERING, PLAYING and PAUSING, close() sets CLOSING, and onClosed returns to UNINIT.
     */
    private static MEDIA_ENGINE_STATUS m_engineStatus =
    		MEDIA_ENGINE_STATUS.ENGINE_UNINIT;

    public static String PACKAGE_NAME = "UNKNOWN";
    /**
     * Set by setParam id 20 and pushed to the manager in init(), so a value set before init still
     * takes effect; close() resets it to false.
     */
    private static boolean m_offAudioFocusReq = false;

	/**
	 * setPlayer is called by play() and setParam(VIDEO_VIEW) whenever a playback exists.
	 */
	public interface MediaEngineVideoView
			extends AndroidMediaScreenHooks {
        void setPlayer(Playback playback);
    }

	/**
	 * Reads Config.DEBUG on each call, so setParam(DEBUG_LOG) switches logging on or off at
	 * runtime.
	 */
	private void debugMsg(String logs) {
		if (Config.DEBUG)
			Log.i(TAG, logs);
	}

    /**
     * With no arguments only MobiMKPlayer is registered; otherwise each given class is registered
     * in order. Registration is static, so a second engine registers the classes again.
     */
    @SuppressWarnings("unchecked")
	public MobiMediaEngine(Class<? extends Media>... opts) {
		if(opts.length == 0) {
			RegisterMediaPlayerClass(MobiMKPlayer.class);
		} else {
			for(int i = 0; i < opts.length; i++) {
				RegisterMediaPlayerClass(opts[i]);
			}
		}
	}
    
    /**
     * getMethod finds only a public no-argument "register", which is invoked with a null receiver
     * as a static method. The listed reflection exceptions are printed and swallowed, so a class
     * that fails to register does not stop the constructor.
     */
    private static void RegisterMediaPlayerClass(Class<? extends Media> mediaPlayerClass) {
    	Method register;
		try {
			register = mediaPlayerClass.getMethod("register");
			register.invoke(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns 0 when setup starts and -1 in any state other than ENGINE_UNINIT, including CLOSING.
     * With DRM, onInited and the move to IDLE come later from the DRM layer's callback id 1.
     * Without DRM, onInited(false, null) fires before this returns.
     */
    public synchronized int init(Context context, MediaEngineVideoView videoView,
			MediaCallback cb, DrmOptions drmOpt) {
        int ret = 0;
        debugMsg("[MobiMediaEngine] init called");

        if (MEDIA_ENGINE_STATUS.ENGINE_UNINIT == m_engineStatus) {
        	m_context = context;
        	m_videoView = videoView;
        	m_callback = new MediaCallbackWrapper(cb);
        	m_drmOpt = drmOpt;

        	AndroidUtil._copyFromAPK("vomobiVOME2.cfg", m_context);
        	Config.updateConfig();
        	
        	// Replaces the "UNKNOWN" default in the public static field.
        	PACKAGE_NAME = m_context.getPackageName();
        	
        	m_manager = new AndroidMediaPlayerManager(m_context, m_handler,
        			m_videoView);

        	// setParam can reach the manager only once it exists, so the stored flag is applied
        	// here.
        	m_manager.setAudioFocusReq(m_offAudioFocusReq);

        	if (null != m_drmOpt)
        	{
        		// The callback can arrive after init() returns. It locks this engine instance so
        		// the status check and onInited cannot interleave with close() on the same
        		// instance.
        		m_mdadrm = new MobiUsageStatics(context, drmOpt,
        			new MDACallback() {
            		
        			@Override
					public void onMDACallback(int callback_id,
						boolean rc, String drmToken) {
        				switch (callback_id) {
        				// Only id 1 is handled; any other id is ignored.
        				case 1: // DRM init done
        					synchronized (MobiMediaEngine.this) {
                				// When close() has begun, onInited is suppressed so a late DRM
                				// result does not set the status back to IDLE.
                				if (MEDIA_ENGINE_STATUS.ENGINE_CLOSING
									!= m_engineStatus) {
                					debugMsg("[MobiMediaEngine]"
                							+ " m_manager: "
											+ m_manager);                				

                					m_callback.onInited(rc, drmToken); //callback to user
                				}
                            }
        					break;
        				default:
        					;
        				}
        			}
        		});
        		

        		// Registers the DRM singleton with the manager class as a whole, not with this
        		// manager instance.
        		AndroidMediaPlayerManager.setMDA(
					MobiUsageStatics.getInstance());
        	} //if one has drm options
        	else
        	{
        		AndroidMediaPlayerManager.setMDA(null);
        		
        		// Goes through the wrapper, so the status is already ENGINE_IDLE when init()
        		// returns 0. rc is false because no DRM layer exists.
        		m_callback.onInited(false, null); //notify user to start work
        	}
        } else {
        	debugMsg("[MobiMediaEngine] Player already inited");
        	ret = -1;
        }

        return ret;
    }

	public synchronized void play(String url, Options opt) {
		debugMsg("[MobiMediaEngine] play (ver 1) called");
		debugMsg("[MobiMediaEngine] Engine State:" + m_engineStatus);
		debugMsg("[MobiMediaEngine] m_manager: " + m_manager);

        if (opt == null)
            opt = new Options();

		url = url.replace("/" + SKU_UNDEFINED, "");

        if (null != m_playback) {
        	if (m_videoView == null) {
        		System.out.println("ERROR: m_videoView is NULL. The engine is not inited? ");
        	} else {
        		m_videoView.setPlayer(m_playback);
        	}
        	// The callback is re-attached because setParam(ENGINE_CALLBACK) may have replaced
        	// m_callback since the playback was created.
        	m_playback.setCallback(m_callback);
        	// The existing playback is stopped before it is restarted on the new URL, so one
        	// Playback object is reused across plays.
        	m_playback.stop();
        	m_playback.start(url, opt);
        } else {
        	// The URL and options go in at creation, which is why start() below takes no
        	// arguments.
        	m_playback = m_manager.player(url, m_callback, opt);
        	if(m_videoView != null) {
        		m_videoView.setPlayer(m_playback);
            }
        	m_playback.start();
        }
    }

	/**
	 * Checks the SKU license before delegating to play(url, opt). The check is skipped when skuID
	 * is null, equals the marker in any case, or no DRM layer exists. A failed hint reports
	 * through onProtocolError and nothing plays.
	 */
	public synchronized void play(String url, Options opt,
			String skuID, String serviceName) {

		debugMsg("[MobiMediaEngine] play (ver 2) called");

		// Resetting to the marker first keeps a previous clip's SKU from carrying over when this
		// clip skips or fails the check.
		m_manager.setSKU(SKU_UNDEFINED);

        if ((null != skuID) &&
        	(null != m_mdadrm)
			&& (!skuID.equalsIgnoreCase(SKU_UNDEFINED)))
        {
        	MobiUsageStatics.getInstance().setSku(skuID);
		
        	if ( url.startsWith("file") )
        		MobiUsageStatics.getInstance().setLocalLicenseFolder(url.replaceAll("file://", ""));


        	// A nonzero checkSku result leads to a hint. Only a nonzero hint result aborts; a zero
        	// result falls through to play with the SKU.
        	if (0 != MobiUsageStatics.getInstance().checkSku(skuID))
        	{
        		final long rc = MobiUsageStatics.getInstance().hint(
					null, skuID, serviceName);
        		if (0 != rc)
        		{
        			// The code is cast to int before hex formatting. Example: rc 255 gives " DRM
        			// FAILED: error = ff". m_playback may still be null at this point.
        			final String drm_error = " DRM FAILED: error = "
        				+ Integer.toHexString((int)rc);
        			m_callback.onProtocolError(m_playback, drm_error, rc);
        			return;
        		}
        	} 		
        	// Set only after the license check passed or was not needed.
        	m_manager.setSKU(skuID);

        }
        
        play(url, opt);
    
	}

    /**
     * The ad flag is cleared here, so an onStopped arriving after this returns sends no onADEnd.
     */
    public synchronized void stop() {
        debugMsg("[MobiMediaEngine] stop called");
        if (m_playback != null) m_playback.stop();
        m_isplayingAD = false;
    }

    public synchronized void pause() {
    	if(m_playback != null) m_playback.pause();

    }

    public synchronized void resume() {
    	if(m_playback != null) m_playback.resume();
    }

    /**
     * Does nothing in ENGINE_UNINIT or ENGINE_CLOSING. Both branches clear the same state, and
     * each leaves m_callback, m_context, m_videoView and m_drmOpt in place for resetDrm() and a
     * later init().
     */
    public synchronized void close() {
        debugMsg("[MobiMediaEngine] closed called");
        switch (m_engineStatus) {
        case ENGINE_UNINIT:
        case ENGINE_CLOSING:
        	break;
        default:
        	m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_CLOSING;
            if (m_playback != null) {
            	m_playback.close();
            	m_playback = null;		// m_callback will be notified
            								// in onClosed()
            	m_mobiPlaylist = null;
            	m_playlistSkuID = null;
            	m_playlistToken = null;
            	m_isplayingAD = false;
            	m_offAudioFocusReq = false;

            	// Nulling this lets onClosed release the DRM singleton.
            	m_mdadrm = null;
				if (null != m_manager) {
					m_manager.releaseAudioFocus();
					m_manager = null;
				}
            } else {
            	m_playback = null;
            	m_mobiPlaylist = null;
            	m_playlistSkuID = null;
            	m_playlistToken = null;
            	m_isplayingAD = false;
            	m_mdadrm = null;
            	m_offAudioFocusReq = false;

            	if (null != m_manager) {
            		m_manager.releaseAudioFocus();
            		m_manager = null;
            	}
            	// With no playback to report closure, the wrapper's onClosed runs at once. The
            	// status returns to ENGINE_UNINIT before close() returns.
            	m_callback.onClosed(null);
            }
        }
    }

    /**
     * Returns false and changes nothing when url or handler is null. Otherwise it stores the SKU
     * and token for later playlist(uri, opt) calls, and hands the URL, type and options to the
     * handler's startPlaylist.
     */
    public synchronized boolean playlist(String url, String skuID,
        String serviceName, Options playerOptions,
		final PlaylistType playlistType,
		MobiPlaylistHandler handler) {

        boolean rc = false;
        if (null != url && null != handler) {
            m_playlistSkuID = skuID;
            m_playlistToken = serviceName;
            m_mobiPlaylist = handler;
			m_mobiPlaylist.startPlaylist(url, playlistType,
				playerOptions);
            rc = true;
        }
        return rc;
    }
   
    
	/**
	 * Plays one playlist item and uses the SKU-checked path only when playlist() stored a SKU.
	 */
	public synchronized void playlist(String uriClipInfo, Options opt) {

        if (null != m_playlistSkuID) {
			play(uriClipInfo, opt, m_playlistSkuID,
                m_playlistToken);
        } else {
			play(uriClipInfo, opt);
		}
    }
    
	public synchronized void playlist(String uriClipInfo, Options opt,
			String skuID, String serviceName) {

		play(uriClipInfo, opt, skuID, serviceName);
    }
   
    /**
     * Returns false when no playback exists.
     */
    public synchronized boolean queuelist(String uriClipInfo) {
		return m_playback != null ? m_playback.queuelist(uriClipInfo) : false;
    }
    
    public synchronized boolean isPlaying() {
		return m_playback != null ? m_playback.isPlaying() : false;
    }
    

	/**
	 * Parameter ids for getParam and setParam. getParam answers 0, 1, 2, 7 and 9; setParam handles
	 * 0 through 6, 8 and 20.
	 */
	public class MobiMediaEnginePID {
		public static final int MOBIMEDIAENGINE_PARAM_VIDEO_VIEW = 0;
		public static final int MOBIMEDIAENGINE_PARAM_VIDEO_POSITION = 1;
		public static final int MOBIMEDIAENGINE_PARAM_AUDIO_VOLUME = 2;
		public static final int MOBIMEDIAENGINE_PARAM_ENGINE_CALLBACK = 3;
		public static final int MOBIMEDIAENGINE_PARAM_VIDEO_CLOSEDCAPTION = 4;
		public static final int MOBIMEDIAENGINE_PARAM_DEBUG_LOG = 5;
		public static final int MOBIMEDIAENGINE_PARAM_VIDEO_DISPLAYSIZE = 6;
		public static final int MOBIMEDIAENGINE_PARAM_VIDEO_SUBTITLE_LANG = 7;
		public static final int MOBIMEDIAENGINE_PARAM_VIDEO_CLEARAREA = 8;
		public static final int MOBIMEDIAENGINE_PARAM_ENGINE_STATUS = 9;
		public static final int MOBIMEDIAENGINE_PARAM_REQUEST_AUDIOFOCUS_OFF = 20;
	}

	/**
	 * params[0] must be an Integer id. The engine status is always available; every other id gives
	 * null when there is no playback, and an unknown id gives null.
	 */
	public synchronized Object getParam(Object... params) {
		Object obj = null;
        int pid = (Integer)params[0];
        if (pid == MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_ENGINE_STATUS) {
        	obj = m_engineStatus;
        } else if (m_playback == null) {
        	// no playback: nothing to report
        } else {
        	switch (pid) {
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_VIEW:
                obj = m_playback.getVideoView();
                break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_POSITION:
            	// When there is no fmp4 position array, the playback's media time is returned.
            	String[] fmp4PosStrArr = m_playback.getfmp4position();
            	if (fmp4PosStrArr == null) {
            		obj = m_playback.getMediaTime();
            	}
            	else {
            		// Element 1 is the offset and is not guarded, so a non-numeric value throws
            		// NumberFormatException out of getParam.
            		long fmp4Pos = Long.parseLong(fmp4PosStrArr[1]);
            		// The combined value needs a non-empty element 0 and a Boolean true in
            		// params[1].
            		if (fmp4PosStrArr[0].length() > 0 && params.length > 1 
            			&& (Boolean)params[1]) {
            			long seg_duration = 0;
            			try {
                            // Any parse failure, including element 0 lacking ".mp4" so that
                            // indexOf gives -1, leaves seg_duration at 0.
                            seg_duration = Long
                                  .parseLong(fmp4PosStrArr[0]
                                  	.substring(
									0,
									fmp4PosStrArr[0].indexOf(".mp4")));
            			} catch (Exception e) {
            			}
            			// Example: {"12.mp4", "350"} gives 12 * 1000 + 350 = 12350. Without the
            			// flag the result is 350.
            			obj = (long) (seg_duration * 1000 + fmp4Pos);
					} else {
            			obj = fmp4Pos;
            		}
            	}
            	break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_AUDIO_VOLUME:
            	obj = m_playback.getVolume();
                break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_SUBTITLE_LANG:
            	obj = m_playback.getSubtitleLanguage();
                break;
            }
        }
    	return obj;
    }

    /**
     * obj is cast to the type each id expects, so a wrong type throws ClassCastException, and an
     * unknown id is ignored. The view, callback, debug flag and audio-focus flag are stored even
     * without a playback; the other settings are dropped when no playback exists.
     */
    public synchronized void setParam(int pid, Object obj) {
        switch (pid) {
        case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_VIEW:
        	// The view is stored so the next play() binds it. With a live playback it is bound
        	// both ways at once.
        	m_videoView = (MediaEngineVideoView)obj;
        	if (m_playback != null) {
        		m_videoView.setPlayer(m_playback);
        		m_playback.setVideoView(m_videoView);
        	}
            break;
        case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_POSITION:
        	if (m_playback != null)
        		m_playback.setMediaTime((Integer)obj);
            break;
        case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_AUDIO_VOLUME:
        	if(m_playback != null)
                m_playback.setVolume((Integer)obj);
            break;
        case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_ENGINE_CALLBACK:
        	MediaCallback user_callback = (MediaCallback)obj;
        	// A null user callback is replaced by a no-op MediaCallback inside the wrapper.
        	m_callback = new MediaCallbackWrapper(user_callback);
        	if(m_playback != null) {
        		m_playback.setCallback(m_callback);
            }
        	break;
        case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_CLOSEDCAPTION:
            System.out.println("MOBIMEDIAENGINE_PARAM_VIDEO_CLOSEDCAPTION called");
        	if(m_playback != null)
                m_playback.setClosedCaption(obj);
            break;
        case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_DEBUG_LOG:
        	Config.DEBUG = (Boolean) obj;
        	break;

        case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_DISPLAYSIZE:
        	// Only the Rect's width and height are used; its position is ignored.
        	Rect rect = (Rect)obj;
        	if (m_playback != null) 
        		m_playback.setDisplaySize(rect.width(), rect.height());
            break;

        case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_CLEARAREA:
        	// Only 1 clears the video area; any other value passes false.
        	int is_nsas_shown = (Integer)obj;
        	if (m_playback != null) 
        		m_playback.setVideoAreaClear((is_nsas_shown == 1));
       	 	break;

        case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_REQUEST_AUDIOFOCUS_OFF:
        	// 1 turns the flag on and any other value turns it off. The manager receives it now if
        	// it exists, and otherwise at the next init().
        	m_offAudioFocusReq = (((Integer)obj) == 1) ? true : false;
            if (null != m_manager)
            	m_manager.setAudioFocusReq(m_offAudioFocusReq);
            break;
        
        }   	
    }
    
    /**
     * Returns -1 when no DRM layer exists; otherwise it returns the singleton's result. hintSku
     * and deleteLicense follow the same rule.
     */
    public synchronized long checkSku(String skuID) {

    	return 	(null != m_mdadrm) ?  
    		MobiUsageStatics.getInstance().checkSku(skuID): -1;
    }


    public synchronized long hintSku(String skuID, String serviceName) {    	
		return (null != m_mdadrm) ?
        		MobiUsageStatics.getInstance().hint(null, skuID, serviceName)
			: -1;
    }

    public synchronized long deleteLicense(String skuID, String serviceName) {    	
		return (null != m_mdadrm) ?
        		MobiUsageStatics.getInstance().delete(skuID, serviceName) : -1;
    }

    
    /**
     * Without a DRM layer this does nothing and client_cb is never called.
     */
    public synchronized void cleanupsku(MDACallback client_cb,
		boolean force) {

        if (null != m_mdadrm) {
        	MobiUsageStatics.getInstance().cleanup(client_cb, force);
        }
    }
    
    /**
     * Resets the DRM singleton, runs close(), then rebuilds the DRM layer from the stored
     * DrmOptions. m_manager stays null afterwards, so init() must run again before play. When
     * close() finds no playback, onClosed runs inside it while m_mdadrm is null, so the old
     * singleton is released before the new one is built.
     */
    public synchronized void resetDrm() {

    	if (null != m_mdadrm)
    	{
    		MobiUsageStatics.getInstance().resetDrm();
    	}

    	close();
    	
    	if (null != m_drmOpt) {
    		// Here callback id 1 means the reset finished and is reported as onDrmReseted. This
    		// callback takes no lock.
    		m_mdadrm = new MobiUsageStatics(m_context, m_drmOpt, new MDACallback() {

                @Override
				public void onMDACallback(int callback_id,
					boolean rc, String reason) {
                	if (callback_id == 1) { // DRM reset done
                		m_callback.onDrmReseted(rc, reason);
                	}
                }

            });
    		AndroidMediaPlayerManager.setMDA(
				MobiUsageStatics.getInstance());
        } else {
        	AndroidMediaPlayerManager.setMDA(null);
			// Without DRM options the reset result is reported at once as false.
			m_callback.onDrmReseted(false, null);
        }
    }
    
    
    /**
     * Returns null when no DRM layer exists.
     */
    public synchronized String getSkuConstraint(String skuID,
        String constraint) {
		return (null != m_mdadrm) ?
			MobiUsageStatics.getInstance().getInfo(skuID, constraint)
			: null;
    }

    public String getVersion() {
    	return MEDIA_ENGINE_VERSION;
    }

    /**
     * Adapts playback Notification calls to the user's MediaCallback. It drops the Playback
     * argument and updates the shared m_engineStatus before forwarding.
     */
    private class MediaCallbackWrapper implements Notification {

    	private MediaCallback cb = null;

    	MediaCallbackWrapper(MediaCallback cb) {
    		if (cb != null) {
    			this.cb = cb;
            } else {
            	this.cb = new MediaCallback();
            }
    	}

		/**
		 * Called from init() and the DRM callback, not by the playback. The status becomes IDLE
		 * even when rc is false.
		 */
		public void onInited(boolean rc, String drmToken) {
        	debugMsg("[MobiMediaEngine] onInited called");
        	m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_IDLE;
        	cb.onInited(rc, drmToken);
        }

		public void onDrmReseted(boolean rc, String drmToken) {
        	debugMsg("[MobiMediaEngine] onDrmReseted called");
        	cb.onDrmReseted(rc, drmToken);
        }

		@Override
		public void onStarted(Playback comp) {
			debugMsg("[MobiMediaEngine] onStarted called");
			cb.onStarted();
		}

		@Override
		public void onSizeAvailable(Playback playback,
			int width, int height) {
			cb.onVideoSize(width, height);
		}

		@Override
		public void onStopped(Playback comp) {
			debugMsg("[MobiMediaEngine] onStopped called");
			m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_IDLE;
			// An ad still playing is closed first, so the user sees onADEnd before onStopped.
			if (m_isplayingAD) {
				cb.onADEnd();
                m_isplayingAD = false;
            }
        	cb.onStopped();
		}

		@Override
		public void onPaused(Playback comp) {
			m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_PAUSING;
			cb.onPaused();
		}

		@Override
		public void onError(Playback comp, String error) {
			debugMsg("[MobiMediaEngine] onError called");
			// Plain errors always carry code -1.
			cb.onError(error, -1);
		}

        @Override
		public void onProtocolError(Playback comp, String response_line,
				int error_code) {
        	debugMsg("[MobiMediaEngine] onProtocolError (ver 1) called");
        	// The int code widens to the long parameter of onError.
        	cb.onError(response_line, error_code);
        }
        
        @Override
		public void onProtocolError(Playback comp, String response_line,
				long error_code) {
        	debugMsg("[MobiMediaEngine] onProtocolError (ver 2) called");
        	cb.onError(response_line, error_code);
        }
        
        /**
         * String error codes are only logged and never reach the user callback.
         */
        @Override
		public void onProtocolError(Playback comp, String response_line,
				String error_code) {
        	debugMsg("[MobiMediaEngine] onProtocolError (ver 3) called");
        }        

		@Override
		public void onEndOfMedia(Playback comp) {
			debugMsg("[MobiMediaEngine] onEndOfMedia called");
			m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_IDLE;
			cb.onEndOfMedia();
		}

		@Override
		public void onBuffering(Playback comp, int percent) {
			m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_BUFFERING;
			cb.onBuffering(percent);
		}

		@Override
		public void onPlaying(Playback comp) {
			debugMsg("[MobiMediaEngine] onPlaying called");
			m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_PLAYING;
			cb.onPlaying();
		}

		@Override
		public void onClosed(Playback comp) {
			debugMsg("[MobiMediaEngine] onClosed called");
			// Returning to ENGINE_UNINIT lets init() run again. The DRM singleton is released at
			// the same moment, unless resetDrm() has already built a new DRM layer.
			m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_UNINIT;
			if (null == m_mdadrm)
				MobiUsageStatics.ReleaseInstance();
			cb.onClosed();
		}

		@Override
		public void onStatus(Playback comp, String message) {
			cb.onStatus(message);
		}

        @Override
		public void onPreempted(Playback comp) {
        	debugMsg("[MobiMediaEngine] onPreempted called");
        	cb.onPreempted();
        }

        @Override
		public void onResumable(Playback comp) {
        	debugMsg("[MobiMediaEngine] onResumable called");
        	cb.onResumable();			
		}

		/**
		 * Order matters: a running ad is ended, then an item the handler types as "ad" (any case)
		 * is marked and reported with its duration, then onItemStart runs for every item, and last
		 * the user's onUrlChanged. Two ads in a row therefore give onADEnd followed by onADBegin.
		 */
		@Override
		public void onUrlChanged(Playback comp, String url, float fps) {
			debugMsg("[MobiMediaEngine] onUrlChanged called");
			debugMsg("@@@@@ Changing url: " + url);

			if(m_isplayingAD) {
				cb.onADEnd();
                m_isplayingAD = false;
            }
			if(m_mobiPlaylist != null) {
				if(m_mobiPlaylist.getItemType(url).equalsIgnoreCase("ad")) {
					m_mobiPlaylist.onPlayingAD(url);
                    m_isplayingAD = true;
                    cb.onADBegin(m_mobiPlaylist.getADDuration(url));
                }
            	m_mobiPlaylist.onItemStart(url);
            }
			cb.onUrlChanged(url, fps);		
		}

        @Override
		public void onMediaDuration(Playback comp, int duration) {
        	cb.onMediaDuration(duration);
        }

        @Override
		public void onMediaStats(Playback comp, String jsonMediaStats) {
        	// The user sees the stats before the playlist handler updates from them.
        	cb.onMediaStats(jsonMediaStats);
            if (m_mobiPlaylist != null) {
                m_mobiPlaylist.updatePlaylist(jsonMediaStats);
            }
        }

        @Override
		public void onMediaMetadata(Playback comp, String data) {
        	cb.onMediaMetadata(data);
        }

        @Override
		public void onProgress(Playback comp, int position) {
        	cb.onProgress(position);
        }

        @Override
		public void onProgress(Playback comp, int segmentDuration,
				int fmp4Position) {
        	// The two values are passed positionally to onProgress(int, int).
        	cb.onProgress(segmentDuration, fmp4Position);
        }

        @Override
		public void onManifestDownload() {
        	cb.onManifestDownload();
        }
    }

    /**
     * Holds the settings used to build MobiUsageStatics in init() and again in resetDrm(). Every
     * constructor goes through _init; the shorter ones default appVersion to null and hardwareDRM
     * to false.
     */
    public static class DrmOptions {
    	private String mProfileId = null;
    	private String mAppId = null;
    	private String mKeyStore = null;
    	private String mLicenseStore = null;
    	private String mDefaultLM = null;
    	private String mRMServer = null;
    	private String mType = null;
    	private String mToken = null;
    	private String mAppVersion = null;
    	
    	private boolean mHardwarDRM = false;

        public DrmOptions(String profileId, String appId, String keyStore,
			String licenseStore, String dEFAULT_LM, String rMServer,
			String type, String token) {
            _init(profileId, appId, keyStore, licenseStore,
				dEFAULT_LM, rMServer, type, token, null, false);
        }

        public DrmOptions(String profileId, String appId,
			String keyStore, String licenseStore,
			String dEFAULT_LM, String rMServer,
			String type, String token, String appVersion) {
        	_init(profileId, appId, keyStore, licenseStore,
				dEFAULT_LM, rMServer, type, token, appVersion, false);
        }

        public DrmOptions(String profileId, String appId,
			String keyStore, String licenseStore,
			String dEFAULT_LM, String rMServer,
			String type, String token, String appVersion,
			boolean hardwareDRM) {
        	_init(profileId, appId, keyStore, licenseStore,
				dEFAULT_LM, rMServer, type, token,
				appVersion, hardwareDRM);
        }

        public String getProfileId() { 
        	return mProfileId; 
        }

        public String getAppId()     { 
        	return mAppId;     
        }

        public String getKeyStore()  { 
        	return mKeyStore;
        }

        public String getLicenseStore() { 
        	return mLicenseStore; 
        }

        public String getDefaultLM() { 
        	return mDefaultLM; 
        }

        public String getRMServer() { 
        	return mRMServer; 
        }

        public String getType() { 
        	return mType; 
        }

        public String getToken() { 
        	return mToken; 
        }
        
        public String getAppVersion() { 
        	return mAppVersion; 
        }

        public boolean isHardwareDRM() { 
        	return mHardwarDRM; 
        }


        private void _init(String profileId, String appId, String keyStore,
        	String licenseStore, String dEFAULT_LM, String rMServer,
			String type, String token, String appVersion,
			boolean hardwareDRM) {
        	mProfileId = profileId;
        	mAppId = appId;
        	mKeyStore = keyStore;
        	mLicenseStore = licenseStore;
        	mDefaultLM = dEFAULT_LM;
        	mRMServer = rMServer;
        	mType = type;
        	mToken = token;
        	mAppVersion = appVersion;
        	mHardwarDRM = hardwareDRM;
        }
    }

    /**
     * Callback interface for MobiMediaEngine Notifications
     */
    public static class MediaCallback {

        /**
         * Callback indicating the player is initialized 
         */
        public void onInited(boolean rc, String drmToken) {}

        /**
         * Callback indicating that the DRM is reset 
		 * by resetDrm()
         */
        public void onDrmReseted(boolean rc, String drmToken) {}

        /**
         * Callback indicating that the player
		 * has started the playback
         */
        public void onStarted() {}

        /**
         * Called when the video size is available
         * @param width Movie's frame width
         * @param height Movie's frame height
         */
        public void onVideoSize(int width, int height) {}

        /**
         * Callback indicating the player has stopped the playback
         */
        public void onStopped() {}
        
        /**
         * Callback indicating that the playback has been paused
         */
        public void onPaused() {}

        /**
         * Callback indicating an error has occurred
         * @param error The error string
         * @param error_id Error status code
         */
        public void onError(String error, long error_id) {}

        /**
         * Callback indicating the end of playback has been reached
         */
        public void onEndOfMedia() {}

        /**
         * Callback indicating buffering progress
         * @param percentage Progress in percentage
         */
        public void onBuffering(int percentage) {}

        /**
         * Callback indicating playback is in progress
         */
        public void onPlaying() {}

        /**
         * Callback indicating the player has closed
         */
        public void onClosed() {}

        /**
         * Status message from the player
         * @param json status payload
         */
        public void onStatus(String json) {}
        /**
         * Forwarded from the playback's onPreempted and onResumable.
         */
        public void onPreempted() {}
        public void onResumable() {}

		/**
		 * @param ad_duration passes the duration of the ad
		 */
        public void onADBegin(int ad_duration) {}
        /**
         * Sent on a URL change or onStopped while an ad was marked as playing.
         */
        public void onADEnd() {}

        /**
         * Callback indicating the player has downloaded the manifest.
         */
        public void onManifestDownload() {}
        
        /**
         * x receives the fps value passed to onUrlChanged.
         */
        public void onUrlChanged(String url, float x) {}
        public void onMediaDuration(int ms) {}
        public void onMediaStats(String jsonMediaStats) {}
        public void onMediaMetadata(String jsonMediaMetadata) {}
        /**
         * Receives the playback's position value unchanged.
         */
        public void onProgress(int percentage) {}
        /**
         * Receives segmentDuration and then fmp4Position, in that order.
         */
        public void onProgress(int duration_total, int progress_in_percentage) {}
    }
    
    public static interface Callback {
    	
        void onHintSku(boolean rc,String serviceName);
    	void onCleanupSku(boolean rc,String serviceName);

    }

    /**
     * Written by init(), close() and the wrapper callbacks, and readable through getParam id 9.
     */
    public enum MEDIA_ENGINE_STATUS {
    	ENGINE_UNINIT,
    	ENGINE_IDLE,
    	ENGINE_BUFFERING,
    	ENGINE_PLAYING,
    	ENGINE_PAUSING,
    	ENGINE_CLOSING,
    }

    /**
     * Handed unchanged to MobiPlaylistHandler.startPlaylist.
     */
    public enum PlaylistType {
        CLIPLINEAR,
        VOD,
    }

    /**
     * playlist() calls startPlaylist; each URL change calls getItemType and onItemStart, plus
     * onPlayingAD and getADDuration for "ad" items; each stats report calls updatePlaylist.
     */
    public static interface MobiPlaylistHandler {
        void onPlayingAD(String uri);

		int getADDuration(String uri);

        String getItemType(String uri);
        void onItemStart(String uri);

        /**
         * Callback provided for the user to handle the playlist
         * @param uri: Playlist URI
         * @param type: Playlist type
         */
        void startPlaylist(String uri, PlaylistType type, Options mediaOpt);

        /**
         * Updates the playlist with the latest media stats
         * @param stats: media stats payload
         */
        void updatePlaylist(String stats);
    }

    /**
     * A non-static inner class, so creating one outside the engine needs an engine instance.
     * play() creates a default one when given null. The full constructor passes every argument to
     * MediaOptions.
     */
    public class Options extends MediaOptions {
		public Options(String url, String title, String useragent,
			String cookie, int playback_start_block, int maxBitrate,
			int cachingTime, byte[] decryptedKey, int decodeInterval,
			int bufferSize, int startBitrateIndex,
			boolean enableBitrateSwitch, String[][] options,
			long flags) {
            super(url, title, useragent, cookie, playback_start_block,
				maxBitrate, cachingTime,
				decryptedKey, decodeInterval, bufferSize,
				startBitrateIndex, enableBitrateSwitch,
				options, flags);
        }

        public Options(){
        }
    }
   
}
