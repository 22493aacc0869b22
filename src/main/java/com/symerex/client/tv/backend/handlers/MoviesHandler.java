/*
 * Builds the Movies guide list from the server's VOD shows in the "Movies" genre with types
 * episode and vod. A chapter is swapped for its parent show: each parent ID is collected once and
 * fetched in a single call. Then the full set is sorted by name. Signed-in users first get their
 * favorites, marked hearted. The remaining movies follow, and a shared "type:id" set keeps any
 * show from appearing twice. An empty result ends with a notification; otherwise an "all Movies"
 * bar carrying the count of non-favorite movies is placed at the top.
 */
package com.symerex.client.tv.backend.handlers;

import android.content.Context;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ShowUtils;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideNotification;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoviesHandler implements IOrderHandler {
	public static final String TAG = "MoviesHandler";
	protected MainActivity activity;

	public MoviesHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public List<Serializable> processData(Map<String, List<Serializable>> map) {
		Profiler profiler = new Profiler("MoviesHandler");
		List<Serializable> mainList = new ArrayList<Serializable>();
		Set<String> existing = new HashSet<String>();

		prepareAllMovies(activity, mainList, existing, (String) "Movies");

		profiler.endTimer();
		return mainList;
	}

	/**
	 * The context must be a MainActivity, because it is cast to one for the profile handler,
	 * sign-in state and token. Entries are appended to menuItems, and the keys of added shows are
	 * recorded in existing as "type:id".
	 */
	public static void prepareAllMovies(Context context,
			List<Serializable> menuItems, Set<String> existing, String menuElement) {
		Profiler profiler = new Profiler("prepareAllMovies");
		BoVODShow[] bos = DataServerCommunication.getInstance()
				.getVODShowsByGenreAndType(context,
						((MainActivity) context).getProfileHandler(), null,
						(String) "Movies", (String) "episode,vod",
						(String) "", (String) "");

		// movies/epsiodes only
		ArrayList<BoVODShow> allMedia = new ArrayList<BoVODShow>();
		// select all parents
		ArrayList<String> allParentIDs = new ArrayList<String>();
		// chapters are replaced by their parent shows
		for (BoVODShow b : bos) {
			// Two chapters that share episode_id "E1" add "E1" only once. Chapters with no
			// episode_id are dropped.
			if (b.isChapter()) {
				if (!StrUtil.isNullOrEmpty(b.episode_id)
						&& !allParentIDs.contains(b.episode_id))
					allParentIDs.add(b.episode_id);
			} else
				allMedia.add(b);
		}

		// fetch the parents of the chapters
		BoVODShow[] parents = DataServerCommunication.getInstance()
				.getVODShows(context,
						((MainActivity) context).getProfileHandler(),
						allParentIDs.toArray(new String[allParentIDs.size()]));

		for (BoVODShow b : parents)
			allMedia.add(b);

		bos = allMedia.toArray(new BoVODShow[allMedia.size()]);
		BoShowBase.sort(BoVODShow.SORT_FIELD_NAME, bos, true);

		int count = 0;

		if (((MainActivity) context).isUserAuthentificated()) {
			BoFavorite[] dbList = DataServerCommunication.getInstance()
					.getFavoriteList(
							((MainActivity) context).getProfileId(),
							((MainActivity) context).getToken(),
							(String) "episode,vod");
			// Only favorites found among the sorted shows are used. They keep that sorted order
			// and are marked hearted.
			BoVODShow[] vods = ShowUtils.selectFavoriteShows(bos, dbList);

			for (BoVODShow b : vods) {
				if (!existing.contains(b.type + ":" + b.id)) {
					// A show is accepted only if it is an episode, or a vod with a null or empty
					// episode_id. Other types are skipped.
					if ((b.type.equals("episode"))
							|| ((b.type.equals("vod")) && (b.episode_id == null || b.episode_id
									.equals("")))) {
						b.xIsHearted = true;
						b.xIsFolder = false;
						b.xIsMovie = true;
						b.xFromMoviesMenu = true;
						// A missing aspect ratio defaults to "4x3".
						if (b.media_aspect_ratio == null)
							b.media_aspect_ratio = "4x3";
						menuItems.add(b);
						existing.add(b.type + ":" + b.id);
					}
				}
			}
		}
		// load the genre configuration when online
		if (PhoneUtils.isNetworkAvailable(context)) {
			// The return value is not used here; this call only requests the genre configuration.
			DataServerCommunication.getInstance().getGenreConfigByName(menuElement);
		}

		// Taken after favorites; the total counts only the movies added below, not the spacer.
		int initCount = menuItems.size();
		if (bos != null) {
			Log.d("MoviesHandler total found vods", "" + (bos.length));
			for (BoVODShow b : bos) {
				if (!existing.contains(b.type + ":" + b.id)) {
					if ((b.type.equals("episode"))
							|| ((b.type.equals("vod")) && (b.episode_id == null || b.episode_id
									.equals("")))) {
						b.xIsHearted = false;
						b.xIsFolder = false;
						b.xIsMovie = true;
						b.xFromMoviesMenu = true;
						if (b.media_aspect_ratio == null)
							b.media_aspect_ratio = "4x3";
						menuItems.add(b);
						existing.add(b.type + ":" + b.id);
						count++;
					}
				}
			}
		}

		// Suppose there are 2 favorites and 5 other movies. Then initCount is 2 and count is 5,
		// and the bar at index 0 reads 5, above the favorites. If no non-favorite movie was added,
		// the notification is appended instead, even when favorites exist.
		if (menuItems.size() == initCount) {
			menuItems.add(new GuideNotification(context, String.format(
					Statics.getText(context, R.raw.dictionary,
							(String) "empty_genre"), (String) "Movies")));
		} else {
			// spacer
			GuideBarSpacer spacer = new GuideBarSpacer(context, String.format(
					Statics.getText(context, R.raw.dictionary,
							(String) "genre_all"), (String) "Movies"));
			menuItems.add(0, spacer);
			String value = String.format(
					Statics.getText(context, R.raw.dictionary,
							(String) "genre_total_separator"), (int) count);
			spacer.setValue(value);
		}
		profiler.endTimer();
	}
}
