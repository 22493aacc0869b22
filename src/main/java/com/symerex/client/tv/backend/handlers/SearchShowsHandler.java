/*
 * Runs a show search for the given text and returns the guide rows for it. The server searchShows
 * call comes first, and its return value is not used. The rows are built by
 * GuideListFiller.search, and the query is saved to the local search history. A
 * GuideStripEmptySpace is then put at the top, and the finished list is also handed to
 * MainActivity together with the text.
 */
package com.symerex.client.tv.backend.handlers;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.backend.GuideListFiller;
import com.symerex.client.tv.ui.views.GuideStripEmptySpace;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.resources.DatabaseHandler;
import com.symerex.common.resources.bo.BoSearch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SearchShowsHandler implements IOrderHandler{

	private String text;
	
	public SearchShowsHandler( String text){
		this.text = text;
	}
	
	@Override
	public List<Serializable> processData(
			Map<String, List<Serializable>> collectedDataMap){
		
		List<Serializable> result = new ArrayList<Serializable>();

		DataServerCommunication.getInstance().searchShows(MainActivity.getInstance(),
				MainActivity.getInstance().getProfileHandler(), text,
				"");
		ArrayList<Serializable> searchResult = GuideListFiller.search(MainActivity.getInstance(), text, "");

		//save search to history

		DatabaseHandler db = new DatabaseHandler(MainActivity.getInstance());
		BoSearch s = new BoSearch(text, new Date());
		db.addNewSeach(s);
		// The database handle is closed right after the single insert.
		db.close();

		result.addAll(searchResult);
		result.add(0, new GuideStripEmptySpace(MainActivity.getInstance()));
		MainActivity.getInstance().setSearchShowsResult(text, result);

		return result;
	}
}
