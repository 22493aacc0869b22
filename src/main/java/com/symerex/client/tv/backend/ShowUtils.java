/*
 * Gathers a signed-in user's favourite VOD items and genre shows into list rows. Favourites are
 * fetched from the data server by profile and token for series, vod and episode types. They are
 * then matched to show objects, either through a second server lookup of their ids or against a
 * supplied show array. Each added show is flagged hearted and recorded as vod:<id> in the caller's
 * uniqueItems set. Genre shows are queried by the genre's configured ref types and genre list,
 * falling back to series and the raw genre name.
 */
package com.symerex.client.tv.backend;

import android.content.Context;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoConfigGenreChannels;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.Profiler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShowUtils {
    private static final String TAG = "ShowUtils";

    /**
     * Keeps favourite order, not show order. For each favourite, the first show whose id equals
     * ref_id ignoring case is taken once, so favourites [b,a] over shows [a,b] yield [b,a].
     * Favourites with no matching show are dropped, and neither array may be null.
     */
    public static BoVODShow[] selectFavoriteShows(BoVODShow[] shows, BoFavorite[] favoriteList) {
        ArrayList<BoVODShow> result = new ArrayList<BoVODShow>();
        for (BoFavorite fav : favoriteList) {
            for (BoVODShow show : shows) {
                if (show.id.equalsIgnoreCase(fav.ref_id)) {
                    result.add(show);
                    break;
                }
            }
        }
        return result.toArray(new BoVODShow[result.size()]);
    }

    /**
     * Runs only for an authenticated user, and c must be a MainActivity because it is cast for
     * profile and token. Found shows are flagged hearted and not a folder, then appended to
     * result.
     */
    public static void prepareFavoriteShows(Context c, List<Serializable> result, Set<String> uniqueItems) {
    	Profiler profiler = new Profiler("prepareFavoriteShows");
    	if (MainActivity.getInstance().isUserAuthentificated()) {
	    	BoFavorite [] favoriteList = DataServerCommunication.getInstance().getFavoriteList(((MainActivity)c).getProfileId(), ((MainActivity)c).getToken(), "series,vod,episode");
	    	if (favoriteList != null && favoriteList.length > 0) {
		    	String[] ref_ids = new String[favoriteList.length];
		    	Set<String> favIds = new HashSet<String>();
		    	for(int i=0; i<favoriteList.length; i++){
		    		ref_ids[i] = favoriteList[i].ref_id;
		    		favIds.add(favoriteList[i].ref_id);
		    	}
		        BoVODShow[] shows = DataServerCommunication.getInstance().getVODShows(MainActivity.getInstance(), MainActivity.getInstance().getProfileHandler(), ref_ids);
		        if (shows != null) {
			        Log.d("ShowUtilstotal found vods", ""+shows.length);
			        // Sorting by name ascending happens before appending, so rows follow name
			        // order rather than the favourite list's order.
			        BoShowBase.sort(BoVODShow.SORT_FIELD_NAME, shows, true);
			        for (BoVODShow show : shows) {
			            show.xIsHearted = true;
			            show.xIsFolder = false;
			            result.add(show);
			            uniqueItems.add("vod:" + show.id);
			        }
		        }
		    }
	        // The timer is ended only when the user is authenticated.
	        profiler.endTimer();	        
    	}
    }

    
    /**
     * Fetches all shows for the genre from the server, then keeps only the favourites among them.
     */
    private static void prepareFavoriteShowsByGenre(Context c, List<Serializable> result, Set<String> uniqueItems, String genre)
    {
    	if(((MainActivity)c).isUserAuthentificated())
    	{
	    	BoVODShow[] shows = ShowUtils.selectGenreShows(c, genre);
	    	prepareFavoriteShows(c, result, uniqueItems, shows);
    	}
    }
    
    /**
     * Unlike the other overload, this one does not sort or clear xIsFolder, and the rows keep
     * favourite order.
     */
    public static void prepareFavoriteShows(Context c, List<Serializable> result, Set<String> uniqueItems, BoVODShow [] shows) {
    	if(((MainActivity)c).isUserAuthentificated())
    	{
	        BoFavorite [] favoriteListVOD = DataServerCommunication.getInstance().getFavoriteList(((MainActivity)c).getProfileId(), ((MainActivity)c).getToken(), "series,vod,episode");
	        BoVODShow [] favoriteVOD = selectFavoriteShows(shows, favoriteListVOD);
	        for (BoVODShow show : favoriteVOD) {
	            show.xIsHearted = true;
	            result.add(show);
	            uniqueItems.add("vod:" + show.id);
	        }
    	}
    }    

    public static BoVODShow[] selectGenreShows(Context ctx, String genre)
    {
    	Profiler profiler = new Profiler("selectGenreShows: "+ genre);
    	BoVODShow [] allVodShows = null;

        //get VOD and Series
    	String type = "series";
    	String genre2 = genre;
    	BoConfigGenreChannels genreCfg = DataServerCommunication.getInstance().getGenreConfigByName(genre);
    	if( genreCfg != null)
    	{
    		type = genreCfg.queryRefTypes;
    		genre2 = genreCfg.queryGenreList;
    	}
    	allVodShows = DataServerCommunication.getInstance().getVODShowsByGenreAndType(ctx, ((MainActivity)ctx).getProfileHandler(),"", genre2, type, "", "");
    	
    	profiler.endTimer();
        return allVodShows;
    }    
    
    /**
     * Keeps shows whose genre_list contains genre ignoring case; the break adds each show at most
     * once, and shows with a null genre_list are skipped.
     */
    private static BoVODShow[] selectGenreShows(String genre, BoVODShow[] allVodShows) {
        ArrayList<BoVODShow> result = new ArrayList<BoVODShow>();
        for (BoVODShow show : allVodShows) {
        	if( show.genre_list != null)
        	for(String st : show.genre_list)
        	{
	            if (st.equalsIgnoreCase(genre)) {
	                result.add(show);
	                break;
	            }
        	}
        }
        return result.toArray(new BoVODShow[result.size()]);
    }
}
