/*
 * Turns server search suggestions for a typed text into clickable guide rows. Each suggestion
 * becomes a GuideSearchElement; a click on it starts a show search with that element's text and
 * hides the soft keyboard of the search field. The list then gets a suggestions header, only when
 * there is at least one suggestion, and always an empty strip above everything.
 */
package com.symerex.client.tv.backend.handlers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideSearchElement;
import com.symerex.client.tv.ui.views.GuideStripEmptySpace;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoSearchSuggestion;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchSuggestionsHandler implements IOrderHandler {

	protected String text;

	public SearchSuggestionsHandler(String text) {
		this.text = text;
	}

	@Override
	public List<Serializable> processData(
			Map<String, List<Serializable>> collectedDataMap) {
		BoSearchSuggestion[] sugg = DataServerCommunication.getInstance()
				.getSearchSuggestions(text);


		ArrayList<Serializable> result = new ArrayList<Serializable>();
		for (BoSearchSuggestion s : sugg) {	
			GuideSearchElement se = new GuideSearchElement(MainActivity.getInstance(), s.name , new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The clicked view is cast back to GuideSearchElement to read its own text, so
					// each listener searches for the element it is attached to.
					MainActivity.getInstance().searchShows(
							((GuideSearchElement)v).getSearchText()
							);
					InputMethodManager mgr = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(MainActivity.getInstance().getSearchEditText().getWindowToken(), 0);
				}
			}
			);		
			result.add(
					se
				);
		}

		// Both inserts use index 0, so the final order is empty strip, header, suggestions. With
		// no suggestions the list holds only the strip.
		if (result != null && result.size() != 0) {
			result.add(0, new GuideBarSpacer(MainActivity.getInstance(),
					Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "search_suggestions") ));
		}
		result.add(0, new GuideStripEmptySpace(MainActivity.getInstance()));

		return result;
	}

}
