/*
 * Supplies the widget update service with this app's layout, view ids, tile drawable and strings,
 * and names TvAppWidget as the widget class. On each start it fills the shared resources holder
 * and sets domain and scheme from string resources. Only after that does it hand control to the
 * parent's onStart.
 */
package com.symerex.client.tv;

import android.content.Intent;
import android.util.Log;

/**
 * This class provides implementation of {@link UpdateService} for TV application widget.
 */
@SuppressWarnings("rawtypes")
public class TvUpdateService extends UpdateService {
	
	private static final String TAG = "TvAppWidget";
	
	public void setResources() {
		Log.v(TAG, "@@@ ************setResources************");
		Log.v(TAG, R.drawable.tile_default + "," + R.id.appwidget_item + "," + R.string.widget_vid);
		// The holder is filled only on the first start; later starts keep the object and values
		// already set.
		if (widgetResources == null) {
			widgetResources = Resources.getInstance();
			widgetResources.setDrawableTileDefault(R.drawable.tile_default);
			widgetResources.setIdAppwidgetItem(R.id.appwidget_item);
			widgetResources.setIdAppwidgetItemTitle(R.id.appwidget_item_title);
			widgetResources.setIdAppwidgetLogo(R.id.appwidget_logo);
			widgetResources.setIdAppwidgetNext(R.id.appwidget_next);
			widgetResources.setIdAppwidgetPrev(R.id.appwidget_prev);
			widgetResources.setIdAppwidgetRefresh(R.id.appwidget_refresh);
			widgetResources.setIdAppwidgetTile(R.id.appwidget_tile);
			widgetResources.setLayoutAppWidget4x1(R.layout.appwidget_4x1);
			widgetResources.setStringDefaultDescription(getString(R.string.default_description));
			widgetResources.setStringDefaultLabel(getString(R.string.default_label));
			widgetResources.setStringVID(getString(R.string.widget_vid));
			widgetResources.setStringTileShade(getString(R.string.tile_shade));
		}
	}

	/**
	 * Returns {@link TvAppWidget} class.
	 * 
	 * @return {@link TvAppWidget} class.
	 */
	@Override
	public Class getAppWidgetClass() {
		Log.v(TAG, "@@@ ************getTvAppWidgetClass************");
		return TvAppWidget.class;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.v(TAG, "@@@ ************onStart************");

		setResources();
		domain = getString(R.string.domain);
		scheme = getString(R.string.scheme);

		// Called last so that widgetResources, domain and scheme are already set when the parent's
		// start logic runs.
		super.onStart(intent, startId);
	}
}
