/*
 * Builds a screen-wide strip image from a drawable resource by repeating it horizontally.
 * repeatTileX reads the display width and sets the tile's bounds to that width and to the image's
 * own height. It then draws the repeated tile into a new bitmap and wraps that bitmap in a fresh
 * BitmapDrawable.
 */
package com.symerex.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class UIHelper {

	/**
	 * Generic tiled BitmapDrawable that repeats along the X axis
	 */
	@SuppressLint("NewApi")
	public static BitmapDrawable repeatTileX(Context context, int imgResourceId) {
		// The cast requires the resource to be a bitmap drawable; any other drawable type throws
		// ClassCastException.
		BitmapDrawable tile = (BitmapDrawable) context.getResources().getDrawable(imgResourceId);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w;
		
		//Support for API levels below 13
		if (Build.VERSION.SDK_INT < 13)
			w = display.getWidth();
		else {
			Point size = new Point();
			display.getSize(size);
			w = size.x;	
		}
		
		//Draw bounds depend on the size of the screen
		int h = tile.getIntrinsicHeight();
		// For example, a 1080-pixel-wide screen and a tile 40 pixels high give a 1080x40 bitmap.
		Rect bounds = new Rect(0,0, w, h);
		
		tile.setTileModeX(Shader.TileMode.REPEAT);

		tile.setBounds(bounds);

		// The new bitmap takes the pixel config of the source tile.
		Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), tile.getBitmap().getConfig());

		Canvas canvas = new Canvas(bitmap);
		tile.draw(canvas);

		tile = new BitmapDrawable(context.getResources(), bitmap);
				
		return tile;
	}
}
