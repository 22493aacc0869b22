/*
 * Builds the rows for a show's detail page: a detail header, then the show's children grouped
 * under localized spacer headings. Children are loaded from the server when none are cached or
 * fewer are cached than the show's inventory ids. They are sorted by name, then by original air
 * date descending, or by upload date if any child lacks an air date. A movie parent puts all
 * children in a name-sorted movies group. Otherwise each child is linked to the parent and split
 * into full episodes and short videos by duration. Empty groups get no heading.
 */
package com.symerex.client.tv.backend.handlers;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideStripDetail;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FullEpisodeHandler implements IOrderHandler
{
	/**
	 * May be null; processData then returns an empty list.
	 */
	protected BoVODShow show;
	
	public FullEpisodeHandler(BoVODShow show)
	{
		this.show = show;
	}
	
	@Override
	public List<Serializable> processData(Map<String, List<Serializable>> input) 
	{
		ArrayList<Serializable> result = new ArrayList();
		if( show != null)
		{
			 result.add(new GuideStripDetail(MainActivity.getInstance(), show));
		}
		
		// Reloads only when children is set and either no objects are cached or the cache is
		// shorter than inventory_ids_list; for example, 3 cached for 5 ids triggers a fetch. The
		// result overwrites childrenObjects on the shared show object.
		if( show != null && ( show.childrenObjects == null
			|| ( show.childrenObjects != null && ( show.children != null && show.children.inventory_ids_list != null && show.childrenObjects.length < show.children.inventory_ids_list.length ) ) ) 
			&& show.children != null)
        {
			show.childrenObjects = DataServerCommunication.getInstance().getVODShows(MainActivity.getInstance(), MainActivity.getInstance().getProfileHandler(), show.children.inventory_ids_list );
        }
		
        if( show != null && show.childrenObjects != null )
        {
        	 // The air-date sort is used only if every child has a date; one null switches all
        	 // children to upload date.
        	 boolean useOriginalAirDate = true;
        	 
	        for(BoVODShow child : show.childrenObjects)
	        {
	        	boolean isMovie = child.isMovie();
	        	if(child.original_air_date == null)
	        	{
	        		useOriginalAirDate = false;
	        		break;
	        	}
	        }
	    	
	        // The name sort runs first, ascending; the date sort after it, descending, decides the
	        // final order.
	        BoShowBase.sort(BoVODShow.SORT_FIELD_NAME, show.childrenObjects, true);
	        
	        BoShowBase.sort(useOriginalAirDate?BoVODShow.SORT_FIELD_ORIGINAL_AIR_DATE:BoVODShow.SORT_FIELD_UPLOAD_DATE, show.childrenObjects, false);
	        
	        List<BoVODShow> moviesList = new ArrayList();
	        
        	ArrayList<BoVODShow> networksVOD = new ArrayList();
	        ArrayList<BoVODShow> shortVOD = new ArrayList();
	        
        	// Grouping depends on the parent's isMovie, not on each child's.
        	if(show.isMovie())
        	{
	        	for(BoVODShow mov : show.childrenObjects)
	        	{
	        		moviesList.add(mov);
	        	}
        	}
        	else
        	{

		        for(BoVODShow ep : show.childrenObjects)
		        {
		        	// Every episode is tied back to this show and given fixed xLength and xWatched
		        	// values before grouping.
		        	ep.xParent = show;
			        ep.xLength = 2;
			        ep.xWatched = 1;
			        
			        // longer than 15 minutes counts as a full episode
			        if(ep.duration > 900)
			        {
			        	networksVOD.add(ep);
			        }
			        else
			        {
			        	// Episodes of exactly 900 are not longer than 900, so they land here among
			        	// the short videos.
			        	shortVOD.add(ep);
			        }
		        }
        	}
	        	
	        	
	        	if(moviesList.size() > 0)
	        	{
	        		// Movies are re-sorted by trimmed name ignoring case, which replaces the date
	        		// order; each name must be non-null.
	        		Collections.sort(moviesList, new Comparator<BoVODShow>()
	    					{
	    						@Override
	    						public int compare(BoVODShow lhs, BoVODShow rhs)
	    						{
	    							return lhs.name.trim().compareToIgnoreCase(rhs.name.trim());
	    						}
	    				 });
			    	
	        		// The heading is added only for a non-empty group and is placed before its
	        		// items.
	        		result.add(new GuideBarSpacer(MainActivity.getInstance(), String.format(Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "vod_childrens_movies"))));
	        		for(BoVODShow vod : moviesList)
	        		{
	        			result.add(vod);
	        		}
	        	}
	        	
	        	if(networksVOD.size() > 0)
			    {
			    	result.add(new GuideBarSpacer(MainActivity.getInstance(), String.format(Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "vod_childrens_episodes"))));
			    	for(BoVODShow vod : networksVOD)
			    	{
			    		result.add(vod);
			    	}
			    }
			    if(shortVOD.size() > 0)
			    {
			    	result.add(new GuideBarSpacer(MainActivity.getInstance(), String.format(Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "vod_childrens_short_videos"))));
			    	for(BoVODShow vod : shortVOD)
			    	{
			    		result.add(vod);
			    	}
			    }
	        
        }
        
        return result;
	}


}
