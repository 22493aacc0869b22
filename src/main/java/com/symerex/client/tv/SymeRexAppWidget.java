/*
 * Drives a home-screen app widget that rotates through a list of marketing tiles. Widget system
 * callbacks and the PREV, NEXT and REFRESH broadcasts become intents for an update service, with
 * the widget ID carried as the intent's data URI. The service class comes from the overridable
 * getUpdateServiceClass. The static helpers pick a tile for a widget by stepping a stored position
 * through the shared tiles list. Each widget's position lives in a map that is saved to and
 * reloaded from widgettiles.txt in the given files directory, and onUpdate also derives a shared
 * tile size from the screen.
 */
package com.symerex.client.tv;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

@SuppressLint({ "UseSparseArrays", "UseValueOf" })
public class SymeRexAppWidget extends AppWidgetProvider {

    // Log tag for messages from this class's methods; TvAppWidget hides it with its own field.
    public static final String identifier = "SymeRexAppWidget";

    // Action strings checked in onReceive; each of the three is forwarded to the update service
    // with the same action.
    public static final String INTENT_PREV = "PREV";
    public static final String INTENT_NEXT = "NEXT";
    public static final String INTENT_REFRESH = "REFRESH";
    public static final String INTENT_TYPE = "type";

    // getMarketingTile picks from this shared list, and while it is null or empty every tile
    // lookup returns null.
    public static ArrayList<MarketingTile> tiles;
    public static ArrayList<String> tileIds;
    public static Context mycontext;
    // These are defaults until onUpdate first runs, which overwrites both with values derived from
    // the screen size.
    public static int TILE_WIDTH = 300;
    public static int TILE_HEIGHT = 400;
    public static Boolean processingPathKey = false;

    // just maps appwidgetid -> tile id for the most recent tile seen
    public static HashMap<Integer, Integer> currentTileIdForAppwidget = new HashMap<Integer, Integer>();

    // Values are soft references, so the garbage collector may clear a cached bitmap under memory
    // pressure, and an entry can then hold a reference whose get() returns null.
    public static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
    
    // Service that every intent from this provider is sent to; set once in the constructor.
    public Class updateServiceClass = null;
    
    // Calls the overridable getUpdateServiceClass during construction, so a subclass's override
    // decides the service before any callback runs. That override must not rely on subclass
    // fields, which are not yet initialized at this point.
    public SymeRexAppWidget() {
        Log.v(identifier, "@@@ ************SymeRexAppWidget************");
        updateServiceClass = getUpdateServiceClass();
    }
    
    // Subclasses override this to route updates to their own service; the base class returns
    // UpdateService.
    public Class getUpdateServiceClass() {
        Log.v(identifier, "@@@ ************getUpdateServiceClass************");
        return UpdateService.class;
    }

    // Asks the update service to redraw the resized widget. The intent carries no action, unlike
    // the forwarded PREV, NEXT and REFRESH requests, and its data URI is the widget ID as a
    // decimal string.
    @Override
    public void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Intent svcIntent = new Intent(context, updateServiceClass);
        svcIntent.setAction(null);
        svcIntent.setData(Uri.parse(String.valueOf(appWidgetId)));
        context.startService(svcIntent);
    }

    // Starts the update service for each widget and recomputes the tile size
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        Log.v(identifier, "@@@ ******************* onUpdate ***********************");

        for (int appWidgetId : appWidgetIds) {
            // One service start per widget, with the widget ID carried in the data URI.
            Intent svcIntent = new Intent(context, updateServiceClass);
            svcIntent.setData(Uri.parse(String.valueOf(appWidgetId)));
            context.startService(svcIntent);
        }

        // Replaces the shared static context on every update.
        mycontext = context;
        int tile_height;
        int tile_width;

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Starts from the metrics size. The reflective calls below replace it when they succeed
        // and leave it unchanged when they throw.
        int breadth = metrics.widthPixels;
        int length = metrics.heightPixels;

        // API 14-16: raw display size through hidden methods
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                Method mGetRawWidth = Display.class.getMethod("getRawWidth");
                Method mGetRawHeight = Display.class.getMethod("getRawHeight");
                breadth = (Integer) mGetRawWidth.invoke(display);
                length = (Integer) mGetRawHeight.invoke(display);
            } catch (Exception e) {
            }
        }

        // API 17 and above: real display size
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                Method mGetRealSize = Display.class.getMethod("getRealSize",
                        Point.class);
                mGetRealSize.invoke(display, realSize);
                breadth = realSize.x;
                length = realSize.y;
            } catch (Exception e) {
            }
        }

        // Width is the shorter screen side and height is half of it, so a 1920x1080 screen gives
        // 1080x540 in either orientation.
        tile_width = (breadth < length) ? breadth : length;

        tile_height = tile_width / 2;
        // Written to the shared statics that other code reads as the tile size.
        TILE_HEIGHT = tile_height;
        TILE_WIDTH = tile_width;
        Log.v(identifier, "(" + TILE_HEIGHT + "," + TILE_WIDTH + ") ("
                + length + "," + breadth + ")");
    }

    @Override
    public void onReceive(Context ctxt, Intent intent) {
        Log.v(identifier, "@@@ ******************* onReceive ***********************"); 
        Log.v(identifier, "intent:" + intent);
        final String action = intent.getAction();

        Log.v(identifier, "onReceive:action=" + action);

        // The device counts as offline when there is no active network.
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) ctxt
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            connected = ni.isConnected();
        }

        if (!connected) {
            Bundle extras = intent.getExtras();

            // Offline with no extras: the method returns here, so none of the actions below are
            // handled.
            if (extras == null) {
                return;
            }

            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            AppWidgetManager aWm = AppWidgetManager.getInstance(ctxt);
            AppWidgetProviderInfo appWidgetInfo = aWm
                    .getAppWidgetInfo(appWidgetId);

            // Only widgets created with the appwidget layout get the default tile, because the
            // view ID set here belongs to that layout. Afterward the action is still dispatched
            // below.
            if (appWidgetInfo != null
                    && appWidgetInfo.initialLayout == R.layout.appwidget) {
                // No network: show the default tile in the appwidget layout
                RemoteViews views = new RemoteViews(ctxt.getPackageName(),
                        R.layout.appwidget);
                views.setImageViewResource(R.id.appwidget_tile,
                        R.drawable.tile_default);
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(ctxt);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }

        if (INTENT_PREV.equals(action) || INTENT_NEXT.equals(action)
                || INTENT_REFRESH.equals(action)) {
            Intent svcIntent = new Intent(ctxt, updateServiceClass);
            svcIntent.setAction(action);

            // The data string must be the decimal widget ID, or Integer.valueOf throws
            // NumberFormatException. It is parsed and re-encoded into the service intent's data.
            int appWidgetId = Integer.valueOf(intent.getDataString());
            svcIntent.setData(Uri.parse(String.valueOf(appWidgetId)));
            ctxt.startService(svcIntent);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            int appWidgetId = intent
                    .getExtras()
                    .getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // super.onReceive is not reached on this path, so onDeleted is called directly.
                onDeleted(ctxt, new int[] { appWidgetId });

                // Loads the saved map first if the in-memory one is empty. Persisting after the
                // removal then keeps the other widgets' entries instead of overwriting the file
                // with an empty map.
                getTileIdForAppwidget(appWidgetId, ctxt.getFilesDir());
                currentTileIdForAppwidget.remove(Integer.valueOf(appWidgetId));
                persistMap(currentTileIdForAppwidget, ctxt.getFilesDir());
            }
        } else {
            // Every other action, including the standard update broadcast, goes through
            // AppWidgetProvider's own dispatch to onUpdate and the other callbacks.
            super.onReceive(ctxt, intent);
        }
    }
    
    // Reads widgettiles.txt from fileDir as comma-separated id:tile pairs; for example, 7:2,9:0,
    // yields {7=2, 9=0}. A missing file gives an empty map, and an entry that does not parse as
    // two integers is logged and skipped.
    private static HashMap<Integer, Integer> retrieveMap(File fileDir) {
    	HashMap<Integer, Integer> sizes = new HashMap<Integer, Integer>();
    	String filepath = fileDir + "/widgettiles.txt";
		BufferedReader reader = null;

    	try {
			StringBuilder sb = new StringBuilder();
			String line = null;
			reader = new BufferedReader(new FileReader(filepath));
			// Lines are joined with no separator, so the whole file is parsed as one string,
			// matching the single line persistMap writes.
			while ((line = reader.readLine()) != null) {
			  sb.append(line);
			}

			line = sb.toString();
			TextUtils.StringSplitter comma = new TextUtils.SimpleStringSplitter(',');
			TextUtils.StringSplitter colon = new TextUtils.SimpleStringSplitter(':');
			// split the listing of appid/tile pairs into the pairs
			comma.setString(line);
			for (String intermed : comma) {
				String key = null;
				String value = null;
				// split each pair into appwidgetid/tile
				colon.setString(intermed);
				// grab the appwidgetid/tile
				for (String pair : colon) {
					// The first piece is the key and each later piece overwrites the value, so
					// 1:2:3 maps 1 to 3.
					if (key == null) {
						key = pair;
					} else {
						value = pair;
					}
				}

				try {
					// A missing key or value passes null to the Integer constructor, which throws
					// NumberFormatException, so that entry is dropped.
					sizes.put(new Integer(key), new Integer(value));
				}
				catch (NumberFormatException e) {
					Log.v(identifier, "retrieveMap", e);	
				}
			}
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (IOException e){
			Log.e(identifier, "retrieveMap: reading from " + filepath, e);	
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.v(identifier, "retrieveMap: closing reader", e);					
				}
			}
		}
    	
		return sizes;
    }

    // Overwrites widgettiles.txt with every entry written as key:value followed by a comma, in
    // HashMap iteration order; an empty map leaves an empty file. Write errors are only logged, so
    // the file may then be incomplete.
    private static void persistMap(HashMap<Integer, Integer> sizes, File fileDir) {
    	BufferedWriter writer = null;
    	StringBuilder sb = new StringBuilder(); 
        String filepath = fileDir + "/widgettiles.txt";

    	try {
    		writer = new BufferedWriter(new FileWriter(filepath));
    		Set keys = sizes.keySet();
    		Iterator iter = keys.iterator();
    		while (iter.hasNext())
    		{
    			Integer key = (Integer) iter.next();    		
    			Integer value = sizes.get(key);
    			sb.append(key + ":" + value + ",");
    		}
    		writer.write(sb.toString());
    	} catch (IOException e) {
    		Log.e(identifier, "persistMap: writing to " + filepath, e);			
    	} finally {
    		if (writer != null) {
    			try {		
    				writer.flush();
    				writer.close();
    			} catch (IOException e) {
    				Log.v(identifier, "persistMap: closing writer", e);		
    			}
    		}
    	}
    	    	
    }
    
    // Returns the stored tile for the widget, or null. The file is read only when the lookup
    // misses and the in-memory map is empty, as after a process restart, and the loaded map then
    // replaces the static one. If other widgets are already in memory, a miss returns null without
    // reading the file.
    private static Integer getTileIdForAppwidget(Integer appWidgetId, File fileDir) {
    	Integer tileId = currentTileIdForAppwidget.get(appWidgetId);
        // if the tile we want was retrieved we can return it,
        // otherwise we try to retrieve the value from the file
        if ((tileId == null) && (currentTileIdForAppwidget.size() == 0)) {
        	// if we couldn't find one (like in the case when we have just
        	// restarted) then we initialize with all of the saved tile ids
        	currentTileIdForAppwidget = SymeRexAppWidget.retrieveMap(fileDir);
        	tileId = currentTileIdForAppwidget.get(appWidgetId);
        }

    	return tileId;
    }
	
	// Clears every widget's position and writes an empty file, so later lookups find nothing and
	// start from tile 0.
	public static void resetMarketingTilesForAll(File fileDir) {
    	currentTileIdForAppwidget.clear();
    	persistMap(currentTileIdForAppwidget, fileDir);
    }
	
    // Returns the tile that lies offset steps from the widget's stored position, without changing
    // that position; a widget with no stored position counts from 0. The index wraps around the
    // list: with 5 tiles, stored 4 and offset 1 give 0, and stored 0 and offset -1 give (0 - 1 +
    // 5) % 5 = 4.
    public static MarketingTile getMarketingTile(int appWidgetId, int currTileOffset, File fileDir) {
        MarketingTile marketingTile = null;

        // use the previously retrieved selection of tiles or the first tile in the list if we don't have one

        Integer tileId = getTileIdForAppwidget(appWidgetId, fileDir);

        int tileIdMinusOne = 0;

        if (tileId != null) {
        	tileIdMinusOne = tileId;
        }

        if (tiles != null && tiles.size() > 0) {
            int numTiles = tiles.size();
            int index = 0;

            // get the index offset of the new tile
            if (currTileOffset >= 0 ) {
                index = (tileIdMinusOne + currTileOffset) % numTiles;
            }
            else {
                index = (tileIdMinusOne + currTileOffset + numTiles) % numTiles;
            }

            marketingTile = tiles.get(index);
        }

        return marketingTile;
    }

    // These three wrappers only look up a tile and leave the widget's stored position unchanged,
    // unlike the moveTo variants.
    public static MarketingTile getNextMarketingTile(int appWidgetId, File fileDir) {
        return getMarketingTile(appWidgetId, 1, fileDir);
    }
    
    public static MarketingTile getPrevMarketingTile(int appWidgetId, File fileDir) {
        return getMarketingTile(appWidgetId, -1, fileDir);
    }
    
    public static MarketingTile getCurrentMarketingTile(int appWidgetId, File fileDir) {
        return getMarketingTile(appWidgetId, 0, fileDir);
    }
    
    // Looks up the tile as getMarketingTile does, then stores it as the widget's new position and
    // saves the map to disk. When no tile is found, nothing is stored.
    public static MarketingTile moveMarketingTile(int appWidgetId, int currTileOffset, File fileDir) {
        MarketingTile tile = getMarketingTile(appWidgetId, currTileOffset, fileDir);
        if (tile != null) {
        	// The stored value is the tile's tile_index, and later steps start from it and treat
        	// it as a list position.
        	currentTileIdForAppwidget.put(appWidgetId, tile.tile_index);
        	persistMap(currentTileIdForAppwidget, fileDir);
        }
        return tile;
    }
    
    public static MarketingTile moveToNextMarketingTile(int appWidgetId, File fileDir) {
        return moveMarketingTile(appWidgetId, 1, fileDir);
    }
    
    public static MarketingTile moveToPrevMarketingTile(int appWidgetId, File fileDir) {
        return moveMarketingTile(appWidgetId, -1, fileDir);
    }
}
