/*
 * Turns android.media.Metadata for a URI into VideoInfo or AudioInfo records. Each method resolves
 * a source type from the URI, reads selected metadata keys, falling back to defaults, and writes
 * them as numbered entries between appendSize and updateSize.
 */
package com.ralritix.tv.mediadevices;

import android.media.Metadata;
import android.net.Uri;
import android.util.Log;

public final class A3CEMetadata {

	private static final String LOG_TAG = "A3CEMetadata-java";
	private static final boolean DEBUG = true;

	public static final int AUDIO_STD = 8192;
	public static final int VIDEO_STD = 8193;
	public static final int AUDIO_MODE = 8194;

	public static VideoInfo getVideoInfo(android.media.Metadata data, Uri uri) {
		if (DEBUG)
			Log.d(LOG_TAG, "getVideoInfo");

		VideoInfo info = null;
		int sourceType = MediaSourceTypes.getSourceType(uri);

		// A source type of 0 yields null instead of a record.
		if (sourceType == 0) {
			Log.e(LOG_TAG, "VideoInfo: sourceType is unknown");
			return null;
		}

		// first get the data from the metadata
		String videoCodec = "";
		// Missing metadata keys leave these defaults of -1 and an empty codec, so every record
		// holds the full set of entries.
		int videoStd = -1;
		int videoWidth = -1;
		int videoHeight = -1;

		// start getting everything we care about.
		if (data.has(27)) {
			videoCodec = data.getString(27);
		}
		if (data.has(A3CEMetadata.VIDEO_STD)) {
			videoStd = data.getInt(A3CEMetadata.VIDEO_STD);
		}
		if (data.has(29)) {
			videoWidth = data.getInt(29);
		}
		if (data.has(28)) {
			videoHeight = data.getInt(28);
		}

		if (DEBUG)
			Log.d(LOG_TAG, "getVideoInfo: " + videoCodec + " " + videoStd + " "
					+ videoWidth + " " + videoHeight);

		info = new VideoInfo(sourceType);
		info.appendSize();

		// Entry keys 0 to 3 are fixed positions that readers look up by number.
		info.appendString(0, videoCodec);
		info.appendInt(1, videoStd);
		info.appendInt(2, videoWidth);
		info.appendInt(3, videoHeight);

		// Must follow the last append so the header length covers every entry.
		info.updateSize();
		return info;
	}

	public static AudioInfo getAudioInfo(android.media.Metadata data, Uri uri) {
		if (DEBUG)
			Log.d(LOG_TAG, "getAudioInfo");

		AudioInfo info = null;
		int sourceType = MediaSourceTypes.getSourceType(uri);

		if (sourceType == 0) {
			Log.e(LOG_TAG, "AudioInfo: sourceType is unknown");
			return null;
		}

		// first get the data from the metadata
		String codec = "";
		// As with video, a missing audio standard is written as -1.
		int audioStd = -1;

		if (data.has(26)) {
			codec = data.getString(26);
		}
		if (data.has(A3CEMetadata.AUDIO_STD)) {
			audioStd = data.getInt(A3CEMetadata.AUDIO_STD);
		}

		if (DEBUG)
			Log.d(LOG_TAG, "getAudioInfo: " + codec + " " + audioStd);

		info = new AudioInfo(sourceType);
		info.appendSize();

		info.appendString(0, codec);
		info.appendInt(1, audioStd);

		info.updateSize();
		return info;
	}
}
