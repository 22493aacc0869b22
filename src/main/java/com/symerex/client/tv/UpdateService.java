/*
 * Runs each widget update on its own thread. The widget id travels as the intent's data string,
 * and the marketing tiles held in the static SymeRexAppWidget.tiles are reloaded when empty or on
 * REFRESH. The action then decides whether the widget's tile moves back, moves forward or stays.
 * The tile's title and its image, fetched once per URL and kept in a soft-reference cache, fill a
 * RemoteViews built from widgetResources. Each button sends its action with the same id back to
 * the widget provider.
 */
package com.symerex.client.tv;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoFolderAndLineup;
import com.symerex.common.utils.StrUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;

/**
 * Updates a home-screen widget, whose id is the intent data: loads the marketing tiles (again on
 * REFRESH), moves the widget's tile on PREV/NEXT and shows it with its buttons. Subclasses set
 * widgetResources, domain and scheme before calling onStart.
 */
@SuppressWarnings("rawtypes")
public abstract class UpdateService extends Service {

	private static final String TAG = "UpdateService";

	protected Resources widgetResources = null;
	protected String domain;
	protected String scheme;

	/**
	 * The widget provider that receives the PREV, NEXT and REFRESH clicks.
	 */
	public abstract Class getAppWidgetClass();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The id comes back as the data string that getWidgetIntent sets; data that is not a
		// number throws NumberFormatException here.
		final int appWidgetId = Integer.parseInt(intent.getDataString());
		final String action = intent.getAction();
		// tiles and images come from the network, so not on the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateWidget(appWidgetId, action);
			}
		}).start();
	}

	/**
	 * Synchronized, so updates started by quick successive clicks run one after another on this
	 * service and do not reload or move the tiles at the same time.
	 */
	private synchronized void updateWidget(int appWidgetId, String action) {
		File fileDir = getFilesDir();
		// An empty list, which is also what loadTiles leaves when no lineups come back, makes
		// every later update try the load again.
		if (SymeRexAppWidget.tiles == null || SymeRexAppWidget.tiles.size() == 0 || SymeRexAppWidget.INTENT_REFRESH.equals(action)) {
			loadTiles();
		}
		MarketingTile tile;
		if (SymeRexAppWidget.INTENT_NEXT.equals(action)) {
			tile = SymeRexAppWidget.moveToNextMarketingTile(appWidgetId, fileDir);
		} else if (SymeRexAppWidget.INTENT_PREV.equals(action)) {
			tile = SymeRexAppWidget.moveToPrevMarketingTile(appWidgetId, fileDir);
		} else {
			// A null action, or any other action, shows the widget's current tile unchanged.
			tile = SymeRexAppWidget.getCurrentMarketingTile(appWidgetId, fileDir);
		}

		RemoteViews views = new RemoteViews(getPackageName(), widgetResources.getLayoutAppWidget4x1());
		// With no tile, or no image for it, the default drawable and the default label are shown.
		Bitmap image = (tile != null) ? getImage(tile.imageUrl) : null;
		if (image != null) {
			views.setImageViewBitmap(widgetResources.getIdAppwidgetTile(), image);
		} else {
			views.setImageViewResource(widgetResources.getIdAppwidgetTile(), widgetResources.getDrawableTileDefault());
		}
		views.setTextViewText(widgetResources.getIdAppwidgetItemTitle(), (tile != null) ? tile.title : widgetResources.getStringDefaultLabel());

		views.setOnClickPendingIntent(widgetResources.getIdAppwidgetPrev(), getWidgetIntent(SymeRexAppWidget.INTENT_PREV, appWidgetId));
		views.setOnClickPendingIntent(widgetResources.getIdAppwidgetNext(), getWidgetIntent(SymeRexAppWidget.INTENT_NEXT, appWidgetId));
		views.setOnClickPendingIntent(widgetResources.getIdAppwidgetRefresh(), getWidgetIntent(SymeRexAppWidget.INTENT_REFRESH, appWidgetId));

		// a tap opens the app; the ":///" link marks it as opened from the widget
		Intent open = new Intent(this, MainActivity.class);
		if (tile != null) {
			open.setData(Uri.parse(scheme + ":///" + domain + "/" + tile.tile_index));
		}
		views.setOnClickPendingIntent(widgetResources.getIdAppwidgetItem(),
				PendingIntent.getActivity(this, appWidgetId, open, PendingIntent.FLAG_UPDATE_CURRENT));

		AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
	}

	/**
	 * The visible lineups of tiles.json, as the tiles header of the app shows them.
	 */
	private void loadTiles() {
		BoFolderAndLineup[] lineups = DataServerCommunication.getInstance().getFolderAndLineup();
		ArrayList<MarketingTile> tiles = new ArrayList<MarketingTile>();
		if (lineups != null) {
			for (BoFolderAndLineup lineup : lineups) {
				if (lineup.visible) {
					// tile_index is the number of visible lineups added before this one, so
					// visible, hidden, visible gives indices 0 and 1.
					tiles.add(new MarketingTile(tiles.size(), lineup.name, BackendUtils.getTileImageUrl(lineup,
							SymeRexAppWidget.TILE_WIDTH, SymeRexAppWidget.TILE_HEIGHT, "png")));
				}
			}
		}
		// The list is published only once it is complete.
		SymeRexAppWidget.tiles = tiles;
	}

	private PendingIntent getWidgetIntent(String action, int appWidgetId) {
		Intent intent = new Intent(this, getAppWidgetClass());
		intent.setAction(action);
		intent.setData(Uri.parse(String.valueOf(appWidgetId)));
		// Request code 0 is shared, but PendingIntents with a different action or data are
		// distinct, so each button of each widget gets its own.
		return PendingIntent.getBroadcast(this, 0, intent, 0);
	}

	private Bitmap getImage(String url) {
		SoftReference<Bitmap> cached = SymeRexAppWidget.imageCache.get(url);
		Bitmap image = (cached != null) ? cached.get() : null;
		// A soft reference that has been cleared counts as a miss, and the image is fetched again.
		if (image == null) {
			try {
				InputStream in = new URL(url).openStream();
				image = BitmapFactory.decodeStream(in);
				in.close();
				SymeRexAppWidget.imageCache.put(url, new SoftReference<Bitmap>(image));
			} catch (Exception e) {
				// On failure null is returned and the widget falls back to the default drawable.
				Log.e(TAG, StrUtil.safeStr(e.getMessage()), e);
			}
		}
		return image;
	}
}
