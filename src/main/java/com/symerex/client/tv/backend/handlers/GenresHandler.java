/*
 * Builds the genre list: a localized all-genres spacer followed by configured genres that are not
 * already top menu items. A series search supplies a genre_list navigator, whose counts drop
 * TopLevelSeries genres that have no series. The Full Episodes genre is always skipped. The
 * remaining genres pass through GuideListFiller.prepareHighlightedGenres and are appended in the
 * order it returns.
 */
package com.symerex.client.tv.backend.handlers;

import android.content.Context;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.GuideListFiller;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoConfigGenreChannels;
import com.symerex.common.bo.BoSearchElement;
import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GenresHandler implements IOrderHandler
{
    /**
     * Taken from the singleton activity when the handler is constructed.
     */
    protected Context context = MainActivity.getInstance();

    @Override
    public List<Serializable> processData( Map<String, List<Serializable>> input )
    {
        return loadGenres(context);
    }
    
    public static List<Serializable> loadGenres(Context c)
    {
    	Profiler profiler = new Profiler("GenresHandler");
        ArrayList<Serializable> result = new ArrayList();
        BoTopMenuElement [] menuElements = DataServerCommunication.getInstance().getConfiguration().menuElements;
        
        BoConfigGenreChannels [] allGenres = DataServerCommunication.getInstance().getConfiguration().genreChannels;
        ArrayList<BoConfigGenreChannels> secondaryGenres = new ArrayList<BoConfigGenreChannels>();

    	// The dictionary text is formatted with Genres as its argument.
    	result.add(new GuideBarSpacer(c, String.format( 
				 Statics.getText(c, R.raw.dictionary, "genre_all"), "Genres")));
        
        // The search is used only for its navigators; if several are named genre_list, the last
        // one wins.
        BoSearchElement search = DataServerCommunication.getInstance().search4AllItems(null, "series", null, null, "", 0, 1);
        BoSearchElement.BONavigator genre_list = null;
        if( search != null)
        {
			for(BoSearchElement.BONavigator nav : search.navigators)
			{
				if( nav.name.equals("genre_list") )
				{
					genre_list = nav;
				}
			}
        }
        
        for(BoConfigGenreChannels genre : allGenres)
        {
        	boolean found = false;
        	if(genre.genreName.equals("Full Episodes")) //exclude from genres
        		continue;
        	// Without the navigator, TopLevelSeries genres are kept unchecked. With it, the lookup
        	// uses the lowercased queryGenreList, and a missing element or a count of 0 hides the
        	// genre.
        	if( genre.displayType.equals("TopLevelSeries") && genre_list != null)
        	{
        		BoSearchElement.BONavigatorElement element = genre_list.find(genre.queryGenreList.toLowerCase());
        		if( element == null || element.count == 0)
        			continue;
        	}
        	
        	// A genre counts as a menu item only if a menu title equals its name ignoring case and
        	// that element's mappedGenreName is genre.
        	for(BoTopMenuElement el : menuElements)
            {
            	if(el.title.equalsIgnoreCase(genre.genreName)
            			&& "genre".equals(el.mappedGenreName))
            		found = true;
            }
        	if(!found)
        	{
        		secondaryGenres.add(genre);
        	}
        }
        
        BoConfigGenreChannels [] genres2Add = GuideListFiller.prepareHighlightedGenres(secondaryGenres.toArray(new BoConfigGenreChannels[secondaryGenres.size()]));
        for(BoConfigGenreChannels genre : genres2Add)
        {
        	result.add(genre);
        }
        
        profiler.endTimer();
        
        return result;
    }
}
