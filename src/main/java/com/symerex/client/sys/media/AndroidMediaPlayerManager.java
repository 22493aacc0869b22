package com.symerex.client.sys.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Media.MediaOptions;
import com.symerex.client.sys.Media.Notification;
import com.symerex.client.sys.Media.Playback;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;
import com.symerex.common.utils.AndroidAudioHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks the Media class registered for a URL's scheme and file extension and hands the engine one
 * wrapper Playback that forwards to the playback of the current class. URLs no registered class
 * claims go to AndroidDefaultPlayer.
 */
public class AndroidMediaPlayerManager {
	private static final String TAG = "AndroidMediaPlayerManager";
	private static final String ANY_EXTENSION = "*";

	/** scheme -> extension (".fmp4", or "*" for any) -> class */
	private static final Map<String, Map<String, Class<? extends Media>>> m_registry =
			new HashMap<String, Map<String, Class<? extends Media>>>();
	private static AndroidUsageStatistics m_mda = null;

	private final Context m_activity;
	private final Handler m_handler;
	private final AndroidMediaScreenHooks m_screenHooks;
	private final AndroidAudioHandler m_audioHandler;
	private final Map<Class<? extends Media>, Media> m_medias =
			new HashMap<Class<? extends Media>, Media>();
	private final PlaybackWrapper m_playbackWrapper = new PlaybackWrapper();

	private String m_currentUrl = null;
	private MediaOptions m_streamOpt = new MediaOptions();
	private String m_sku = null;
	private boolean m_offAudioFocusReq = false;
	private boolean m_releaseSurface = false;

	/**
	 * The surface the players draw on and the view that holds it.
	 */
	public interface AndroidMediaScreenHooks {
		boolean isSurfaceViewReady();

		View getVideo();

		void addVideo(View video);

		/** null removes the current video. */
		void removeVideo(View video);
	}

	public interface AndroidPlayback extends Playback {
		void onNetworkInterfaceChanged(String interfaceName);

		void onTvOutStateChanged(boolean connected);
	}

	private static void debugMsg(String msg) {
		if (Config.DEBUG)
			Log.d(TAG, msg);
	}

	/**
	 * A later registration of the same scheme and extension replaces the earlier one.
	 */
	public static synchronized void registerPlayback(String scheme, String[] extensions,
			Class<? extends Media> playbackClass) {
		Map<String, Class<? extends Media>> byExtension = m_registry.get(scheme);
		if (byExtension == null) {
			byExtension = new HashMap<String, Class<? extends Media>>();
			m_registry.put(scheme, byExtension);
		}
		for (String extension : extensions) {
			byExtension.put(extension.toLowerCase(), playbackClass);
		}
		debugMsg("registered " + playbackClass.getName() + " for " + scheme);
	}

	public static void setMDA(AndroidUsageStatistics mda) {
		m_mda = mda;
	}

	public static AndroidUsageStatistics getMDA() {
		return m_mda;
	}

	public AndroidMediaPlayerManager(Context context, Handler handler,
			AndroidMediaScreenHooks screenHooks) {
		m_activity = context;
		m_handler = handler;
		m_screenHooks = screenHooks;
		m_audioHandler = new AndroidAudioHandler(context);
	}

	/**
	 * Makes the playback for url with the class registered for it and returns the wrapper. The
	 * url object itself is kept as the current URL, since players compare it by reference.
	 */
	public synchronized Playback player(String url, Notification notification,
			MediaOptions options) {
		m_playbackWrapper.m_notification = notification;
		m_playbackWrapper.open(url, options);
		return m_playbackWrapper;
	}

	/**
	 * Local paths ("/...") count as "file". The extension is taken from the path only, so a query
	 * string does not hide it.
	 */
	private static synchronized Class<? extends Media> playbackClassFor(String url) {
		Uri uri = Uri.parse(url);
		String scheme = url.startsWith("/") ? "file" : uri.getScheme();
		Map<String, Class<? extends Media>> byExtension =
				scheme == null ? null : m_registry.get(scheme.toLowerCase());
		if (byExtension == null)
			return AndroidDefaultPlayer.class;
		String path = uri.getPath();
		Class<? extends Media> playbackClass = null;
		if (path != null) {
			int dot = path.lastIndexOf('.');
			if (dot > path.lastIndexOf('/'))
				playbackClass = byExtension.get(path.substring(dot).toLowerCase());
		}
		if (playbackClass == null)
			playbackClass = byExtension.get(ANY_EXTENSION);
		return playbackClass != null ? playbackClass : AndroidDefaultPlayer.class;
	}

	/**
	 * Each class is made once per manager; a class that cannot be made falls back to
	 * AndroidDefaultPlayer.
	 */
	private Media mediaFor(Class<? extends Media> playbackClass) {
		Media media = m_medias.get(playbackClass);
		if (media == null) {
			try {
				media = playbackClass.getConstructor(AndroidMediaPlayerManager.class)
						.newInstance(this);
			} catch (Exception e) {
				Log.e(TAG, "cannot make " + playbackClass.getName(), e);
				media = new AndroidDefaultPlayer(this);
			}
			m_medias.put(playbackClass, media);
		}
		return media;
	}

	public Context getActivity() {
		return m_activity;
	}

	public Handler getHandler() {
		return m_handler;
	}

	public AndroidMediaScreenHooks getScreenHooks() {
		return m_screenHooks;
	}

	public Playback getPlaybackWrapper() {
		return m_playbackWrapper;
	}

	public MediaOptions getStreamOpt() {
		return m_streamOpt;
	}

	public String getCurrentUrl() {
		return m_currentUrl;
	}

	public void setCurrentUrl(String url) {
		m_currentUrl = url;
	}

	public String getSKU() {
		return m_sku;
	}

	public void setSKU(String sku) {
		m_sku = sku;
	}

	/**
	 * True once the wrapper is closed: a closing player then removes the surface view. A player
	 * closed because another class takes over leaves it to its successor.
	 */
	public boolean releaseSurfaceView() {
		return m_releaseSurface;
	}

	public int getDisplayWidth() {
		return m_activity.getResources().getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return m_activity.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * off = true stops start() from asking for audio focus.
	 */
	public void setAudioFocusReq(boolean off) {
		m_offAudioFocusReq = off;
	}

	public void releaseAudioFocus() {
		m_audioHandler.abandonAudioFromSystem();
	}

	/**
	 * The single Playback the engine sees. It forwards to the playback of the class that plays
	 * the current URL and swaps that playback when a new URL needs another class.
	 */
	private class PlaybackWrapper implements AndroidPlayback {
		private Notification m_notification = null;
		private Class<? extends Media> m_class = null;
		private AndroidPlayback m_current = null;

		/**
		 * A replaced playback is closed with a silent callback, so the engine does not take its
		 * onClosed for the end of the session.
		 */
		private void open(String url, MediaOptions options) {
			m_currentUrl = url;
			m_streamOpt = options != null ? options : new MediaOptions();
			Class<? extends Media> playbackClass = playbackClassFor(url);
			if (m_current == null || playbackClass != m_class) {
				debugMsg("playing " + url + " with " + playbackClass.getName());
				if (m_current != null) {
					m_current.setCallback(SILENT);
					m_current.close();
				}
				m_class = playbackClass;
				m_current = (AndroidPlayback) mediaFor(playbackClass).player(url,
						m_notification, m_streamOpt);
			}
		}

		@Override
		public void start() {
			if (!m_offAudioFocusReq)
				m_audioHandler.requestAudioFromSystem();
			m_current.start();
		}

		/**
		 * The engine's replay: the URL and options become current, the playback of the class
		 * for url is made if needed and started. A new playback is bound to the screen hooks.
		 */
		@Override
		public boolean start(String url, MediaOptions options) {
			AndroidPlayback previous = m_current;
			open(url, options);
			if (m_current != previous)
				m_current.setVideoView(m_screenHooks);
			start();
			return true;
		}

		@Override
		public boolean playlist(String url, MediaOptions options) {
			return m_current.playlist(url, options);
		}

		@Override
		public boolean queuelist(String url) {
			return m_current.queuelist(url);
		}

		@Override
		public void stop() {
			m_current.stop();
		}

		@Override
		public void pause() {
			m_current.pause();
		}

		@Override
		public void resume() {
			m_current.resume();
		}

		@Override
		public void close() {
			m_releaseSurface = true;
			m_current.close();
		}

		@Override
		public boolean isPlaying() {
			return m_current.isPlaying();
		}

		@Override
		public int getDuration() {
			return m_current.getDuration();
		}

		@Override
		public long getMediaTime() {
			return m_current.getMediaTime();
		}

		@Override
		public void setMediaTime(long time) {
			m_current.setMediaTime(time);
		}

		@Override
		public int getVolume() {
			return m_current.getVolume();
		}

		@Override
		public void setVolume(int volume) {
			m_current.setVolume(volume);
		}

		@Override
		public boolean setClosedCaption(Object opt) {
			return m_current.setClosedCaption(opt);
		}

		@Override
		public String[] getSubtitleLanguage() {
			return m_current.getSubtitleLanguage();
		}

		@Override
		public void setDisplaySize(int width, int height) {
			m_current.setDisplaySize(width, height);
		}

		@Override
		public void setVideoAreaClear(boolean clear) {
			m_current.setVideoAreaClear(clear);
		}

		@Override
		public Object getVideoView() {
			return m_current.getVideoView();
		}

		@Override
		public void setVideoView(Object videoView) {
			m_current.setVideoView(videoView);
		}

		@Override
		public String[] getfmp4position() {
			return m_current.getfmp4position();
		}

		@Override
		public Notification getCallback() {
			return m_notification;
		}

		@Override
		public void setCallback(Notification notifications) {
			m_notification = notifications;
			m_current.setCallback(notifications);
		}

		@Override
		public void onNetworkInterfaceChanged(String interfaceName) {
			m_current.onNetworkInterfaceChanged(interfaceName);
		}

		@Override
		public void onTvOutStateChanged(boolean connected) {
			m_current.onTvOutStateChanged(connected);
		}
	}

	/** Drops every event of a playback that has been replaced. */
	private static final Notification SILENT = (Notification) java.lang.reflect.Proxy
			.newProxyInstance(Notification.class.getClassLoader(),
					new Class<?>[] { Notification.class },
					new java.lang.reflect.InvocationHandler() {
						@Override
						public Object invoke(Object proxy, java.lang.reflect.Method method,
								Object[] args) {
							return null;
						}
					});
}
