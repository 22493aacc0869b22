package com.symerex.client.sys;

import java.util.Arrays;

/**
 * A media player plug-in. AndroidMediaPlayerManager makes one instance per registered class and
 * asks it for a Playback per stream.
 */
public interface Media {

	Playback player(String url, Notification notifications, MediaOptions options);

	Playback getCurrentPlayback();

	/**
	 * Stream options. policy holds [name, value] rows handed to the media kit; useProxy 1 turns
	 * the proxy on; an mp_buffer_size_* of 0 keeps the player's default.
	 */
	public static class MediaOptions {
		public String url = null;
		public String title = null;
		public String useragent = null;
		public String cookie = null;
		public int playback_start_block = 0;
		public int maxBitrate = 0;
		public int cachingTime = 0;
		public byte[] decryptedKey = null;
		public int decodeInterval = 0;
		public int bufferSize = 0;
		public int startBitrateIndex = 0;
		public boolean enableBitrateSwitch = false;
		public String[][] policy = null;
		public long flags = 0;

		public int useProxy = 0;
		public String proxyHost = null;
		public int proxyPort = 0;

		public int mp_buffer_size_start_ms = 0;
		public int mp_buffer_size_underrun_ms = 0;
		public int mp_buffer_size_high_ms = 0;
		public int mp_buffer_size_low_ms = 0;

		public MediaOptions() {
		}

		public MediaOptions(String url, String title, String useragent,
				String cookie, int playback_start_block, int maxBitrate,
				int cachingTime, byte[] decryptedKey, int decodeInterval,
				int bufferSize, int startBitrateIndex,
				boolean enableBitrateSwitch, String[][] policy,
				long flags) {
			this.url = url;
			this.title = title;
			this.useragent = useragent;
			this.cookie = cookie;
			this.playback_start_block = playback_start_block;
			this.maxBitrate = maxBitrate;
			this.cachingTime = cachingTime;
			this.decryptedKey = decryptedKey;
			this.decodeInterval = decodeInterval;
			this.bufferSize = bufferSize;
			this.startBitrateIndex = startBitrateIndex;
			this.enableBitrateSwitch = enableBitrateSwitch;
			this.policy = policy;
			this.flags = flags;
		}

		/**
		 * Equal when every field holds the same value; the players compare the manager's options
		 * with their own to decide whether the media policy must be applied again.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof MediaOptions))
				return false;
			MediaOptions m = (MediaOptions) o;
			return eq(url, m.url) && eq(title, m.title) && eq(useragent, m.useragent)
					&& eq(cookie, m.cookie)
					&& playback_start_block == m.playback_start_block
					&& maxBitrate == m.maxBitrate && cachingTime == m.cachingTime
					&& Arrays.equals(decryptedKey, m.decryptedKey)
					&& decodeInterval == m.decodeInterval && bufferSize == m.bufferSize
					&& startBitrateIndex == m.startBitrateIndex
					&& enableBitrateSwitch == m.enableBitrateSwitch
					&& Arrays.deepEquals(policy, m.policy) && flags == m.flags
					&& useProxy == m.useProxy && eq(proxyHost, m.proxyHost)
					&& proxyPort == m.proxyPort
					&& mp_buffer_size_start_ms == m.mp_buffer_size_start_ms
					&& mp_buffer_size_underrun_ms == m.mp_buffer_size_underrun_ms
					&& mp_buffer_size_high_ms == m.mp_buffer_size_high_ms
					&& mp_buffer_size_low_ms == m.mp_buffer_size_low_ms;
		}

		@Override
		public int hashCode() {
			return 31 * Arrays.deepHashCode(policy) + (url == null ? 0 : url.hashCode());
		}

		private static boolean eq(Object a, Object b) {
			return a == null ? b == null : a.equals(b);
		}
	}

	/**
	 * One stream of a player. Times are in milliseconds.
	 */
	public interface Playback {
		void start();

		boolean start(String url, MediaOptions options);

		boolean playlist(String url, MediaOptions options);

		boolean queuelist(String url);

		void stop();

		void pause();

		void resume();

		void close();

		boolean isPlaying();

		int getDuration();

		long getMediaTime();

		void setMediaTime(long time);

		int getVolume();

		void setVolume(int volume);

		boolean setClosedCaption(Object opt);

		String[] getSubtitleLanguage();

		void setDisplaySize(int width, int height);

		void setVideoAreaClear(boolean clear);

		Object getVideoView();

		void setVideoView(Object videoView);

		/**
		 * [0] the current item's URL, [1] the position in it, [2] the total time; null when the
		 * player has no such data.
		 */
		String[] getfmp4position();

		Notification getCallback();

		void setCallback(Notification notifications);
	}

	/**
	 * The events a Playback reports. comp is the manager's wrapper Playback.
	 */
	public interface Notification {
		void onStarted(Playback comp);

		void onSizeAvailable(Playback comp, int width, int height);

		void onStopped(Playback comp);

		void onPaused(Playback comp);

		void onError(Playback comp, String error);

		void onProtocolError(Playback comp, String response_line, int error_code);

		void onProtocolError(Playback comp, String response_line, long error_code);

		void onProtocolError(Playback comp, String response_line, String error_code);

		void onEndOfMedia(Playback comp);

		void onBuffering(Playback comp, int percent);

		void onPlaying(Playback comp);

		void onClosed(Playback comp);

		void onStatus(Playback comp, String message);

		void onPreempted(Playback comp);

		void onResumable(Playback comp);

		void onUrlChanged(Playback comp, String url, float fps);

		void onMediaDuration(Playback comp, int duration);

		void onMediaStats(Playback comp, String jsonMediaStats);

		void onMediaMetadata(Playback comp, String data);

		void onProgress(Playback comp, int position);

		void onProgress(Playback comp, int segmentDuration, int fmp4Position);

		void onManifestDownload();
	}
}
