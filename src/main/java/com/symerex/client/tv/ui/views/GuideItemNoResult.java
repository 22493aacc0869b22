/*
 * Inflates the given layout and fills its search_no_result view with the dictionary text for key
 * "search_no_result", so the layout must contain that id.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.widget.TextView;

import com.symerex.client.tv.R;
import com.symerex.common.utils.Statics;

import java.io.Serializable;

public class GuideItemNoResult extends GuideItem implements Serializable {

	
	
	public GuideItemNoResult(Context context, int resourceID) {
		super(context, resourceID);
		
		((TextView)view.findViewById(R.id.search_no_result)).setText(Statics.getText(context, R.raw.dictionary, "search_no_result"));
	}

}
