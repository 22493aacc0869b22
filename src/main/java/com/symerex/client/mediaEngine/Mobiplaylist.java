package com.symerex.client.mediaEngine;

import android.util.Log;

import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.mediaEngine.utils.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a server playlist through the engine. startPlaylist fetches
 * GET {playlistUrl}/{carrier}/{product}/{version}/{tv|vod}/playlist/{media_id}.json?uid={uid}
 * which answers {"playlist":[{"media_id":"...","type":"vod|ad|...","duration":seconds}, ...]}.
 * The URL builder is then asked for each item's URL in turn; the first item is played with
 * engine.playlist and the others are queued with engine.queuelist.
 */
public class Mobiplaylist implements MobiMediaEngine.MobiPlaylistHandler, HttpTask.HttpResponse {
	private static final String TAG = "Mobiplaylist";
	private static final String PLAYLIST_REQ = "playlist_req";

	/** Builds the playable URL of one item and hands it to notify. */
	public interface MediaURLbuilder {
		void geturl(String media_id, String media_type, MobiPlaylistCallback notify);
	}

	/** Told the items (media ids) of a fetched playlist and their durations. */
	public interface MobiPlaylistNotifier {
		void notifyPlaylistItems(List<String> items, List<String> playlist_durations);
	}

	public interface MobiPlaylistCallback {
		void notifymediaURL(String url, String mediaID);
	}

	private static class Item {
		String mediaId;
		String type;
		int duration;
	}

	private final String m_playlistUrl;
	private final String[][] m_headers;
	private final MobiMediaEngine m_engine;
	private final MediaURLbuilder m_urlBuilder;
	private final MobiPlaylistNotifier m_notifier;
	private final String m_carrier;
	private final String m_product;
	private final String m_version;
	private final String m_uid;

	private MobiMediaEngine.Options m_options = null;
	private final List<Item> m_items = new ArrayList<Item>();
	/** Playable URL -> item, for the engine's questions by URL. */
	private final Map<String, Item> m_itemsByUrl = new HashMap<String, Item>();
	/** The item whose URL is being built. */
	private int m_next = 0;

	/**
	 * @param headers [name, value] rows sent with the playlist request, or null
	 */
	public Mobiplaylist(String playlistUrl, String[][] headers, MobiMediaEngine engine,
			MediaURLbuilder urlBuilder, MobiPlaylistNotifier notifier, String carrier,
			String product, String version, String uid) {
		m_playlistUrl = playlistUrl;
		m_headers = headers;
		m_engine = engine;
		m_urlBuilder = urlBuilder;
		m_notifier = notifier;
		m_carrier = carrier;
		m_product = product;
		m_version = version;
		m_uid = uid;
	}

	private static void debugMsg(String msg) {
		if (Config.DEBUG)
			Log.d(TAG, msg);
	}

	@Override
	public void startPlaylist(String uri, MobiMediaEngine.PlaylistType type,
			MobiMediaEngine.Options mediaOpt) {
		m_options = mediaOpt;
		String url = m_playlistUrl + "/" + m_carrier + "/" + m_product + "/" + m_version
				+ (type == MobiMediaEngine.PlaylistType.CLIPLINEAR ? "/tv" : "/vod")
				+ "/playlist/" + uri + ".json?uid=" + m_uid;
		debugMsg("fetching playlist " + url);
		new HttpTask(this, m_headers).execute(url, PLAYLIST_REQ);
	}

	@Override
	public void Response(int responseCode, String body, String tag) {
		if (responseCode != HttpURLConnection.HTTP_OK || body == null) {
			Log.e(TAG, "playlist request failed: " + responseCode);
			return;
		}
		List<String> ids = new ArrayList<String>();
		List<String> durations = new ArrayList<String>();
		try {
			JSONArray playlist = new JSONObject(body).getJSONArray("playlist");
			for (int i = 0; i < playlist.length(); i++) {
				JSONObject entry = playlist.getJSONObject(i);
				Item item = new Item();
				item.mediaId = entry.getString("media_id");
				item.type = entry.optString("type", "");
				item.duration = entry.optInt("duration", 0);
				m_items.add(item);
				ids.add(item.mediaId);
				durations.add(String.valueOf(item.duration));
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad playlist: " + e.getMessage());
			return;
		}
		m_notifier.notifyPlaylistItems(ids, durations);
		requestNextUrl();
	}

	/**
	 * URLs are asked for one at a time, so the items reach the engine in playlist order.
	 */
	private void requestNextUrl() {
		if (m_next >= m_items.size())
			return;
		final Item item = m_items.get(m_next);
		m_urlBuilder.geturl(item.mediaId, item.type, new MobiPlaylistCallback() {
			@Override
			public void notifymediaURL(String url, String mediaID) {
				debugMsg("item " + item.mediaId + " url " + url);
				m_itemsByUrl.put(url, item);
				if (m_next == 0)
					m_engine.playlist(url, m_options);
				else
					m_engine.queuelist(url);
				m_next++;
				requestNextUrl();
			}
		});
	}

	@Override
	public String getItemType(String uri) {
		Item item = m_itemsByUrl.get(uri);
		return item != null ? item.type : "";
	}

	@Override
	public int getADDuration(String uri) {
		Item item = m_itemsByUrl.get(uri);
		return item != null ? item.duration : 0;
	}

	@Override
	public void onPlayingAD(String uri) {
		debugMsg("playing ad " + uri);
	}

	@Override
	public void onItemStart(String uri) {
		debugMsg("item start " + uri);
	}

	@Override
	public void updatePlaylist(String stats) {
		debugMsg("media stats " + stats);
	}
}
