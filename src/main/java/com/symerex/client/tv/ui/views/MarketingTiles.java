/*
 * Shows marketing tiles in a swipeable pager sized to the screen width, with a row of dots marking
 * the current tile. setupGallery builds the pager, adapter, dots and both listeners. A touch that
 * moves under five pixels horizontally counts as a tap and goes to itemClicked, which flashes a
 * highlight, pushes the pager's next postDelayedScrollNext call 20 seconds out and opens the tile
 * on a background thread with navigation logging. stopTiles and restartTiles clear and re-post
 * that pending scroll, sharing the wasStopped flag.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.ViewPagerExt;
import com.symerex.client.tv.ui.views.adapters.MarketingTilesAdapter;
import com.symerex.common.bo.BoMarketingTile;
import com.symerex.common.logging.bo.BoLogNavigation;
import com.symerex.common.utils.PhoneUtils;

/**
 * 
 * Class manages Marketing Tiles functionality.
 * 
 */
public class MarketingTiles extends FrameLayout {
	/**
	 * Default height in pixels; setupGallery replaces it with the computed tile height plus 2 dip,
	 * and because it is static the last gallery set up decides the value every reader sees.
	 */
	public static int HEIGHT = 218;
	/**
	 * Context of the UI and the view inflated from the layout.
	 */
	private Context context = null;
	private View view = null;
	/** ViewPager of Marketing use for gallery of tiles. */
	private ViewPagerExt viewPager = null;
	/** Data source of Marketing Tiles. */
	private BoMarketingTile[] resources;

	/**
	 * Set by stopTiles and cleared by restartTiles, so a restart re-posts the scroll only once per
	 * stop.
	 */
	private boolean wasStopped = false;
	
	/**
	 * @param context
	 *            Base context of UI.
	 * @param images
	 *            Array of images to display.
	 */
	public MarketingTiles(Context context, BoMarketingTile[] images) {
		super(context);
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout to this FrameLayout, so lookups through
		// view and through this find the same children.
		view = layoutInflater.inflate(R.layout.view_marketing_tiles, this);
		setupGallery(images);
	}

	/**
	 * Setups Marketing Tiles.
	 * 
	 * @param resources
	 *            Array of images in Marketing Tiles.
	 */
	public void setupGallery(final BoMarketingTile[] resources) {
		// With null nothing below runs and viewPager stays null, so stopTiles, restartTiles and
		// selectTileById need a non-null array first.
		this.resources = resources;
		if (resources != null) {
			viewPager = (ViewPagerExt) view
					.findViewById(R.id.marketing_tiles_back);

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			
			int width = metrics.widthPixels;
			// tiles keep a 352(w)x218(h) aspect ratio
			int height = width * 218 / 352 ;
			
			LayoutParams layoutParams = (LayoutParams) viewPager
					.getLayoutParams();
			layoutParams.width = LayoutParams.FILL_PARENT;
			// Example: a 1080-pixel-wide screen gives 1080*218/352 = 668 pixels after integer
			// division.
			layoutParams.height = height;
			// Adds 2 dip, converted to pixels for this device, on top of the tile height.
			HEIGHT = height + PhoneUtils.convertDipToPixels(2, context);
			viewPager.setLayoutParams(layoutParams);
			
			final LinearLayout dots = (LinearLayout) view
					.findViewById(R.id.marketing_tiles_dots);
			
			viewPager.setAdapter(new MarketingTilesAdapter(context, resources));
			// Borrows the second dot's layout params for the new dots, so the layout must start
			// with at least two dots; this read happens before any removal.
			ViewGroup.LayoutParams layout = dots.getChildAt(1)
					.getLayoutParams();
			// The layout starts with two dots: one tile removes the second, no tiles remove both.
			if (resources.length < 2) {
				dots.removeViewAt(1);
				if (resources.length < 1) {
					dots.removeViewAt(0);
				}
			}
			// Adds one dot per tile beyond the first two, e.g. five tiles add three for five in
			// total.
			for (int i = 2; i < resources.length; i++) {
				View toAdd = new View(context);
				toAdd.setLayoutParams(layout);
				toAdd.setBackgroundResource(R.drawable.dot_white);
				dots.addView(toAdd);
			}

			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				// Index of the dot currently glowing, -1 until the first page selection, so no dot
				// is reset on the first call.
				private int lastpos = -1;

				@Override
				public void onPageSelected(int pos) {
					if (resources.length != 0) {
						if (lastpos >= 0) {
							dots.getChildAt(lastpos).setBackgroundResource(
									R.drawable.dot_white);
						}
						// Page positions can exceed the tile count, so the modulo maps them onto a
						// dot, e.g. page 7 with 3 tiles lights dot 1.
						int realPos = pos % resources.length;
						dots.getChildAt(realPos).setBackgroundResource(
								R.drawable.dot_glow);
						lastpos = realPos;
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});

			viewPager.setOnTouchListener(new View.OnTouchListener() {
				float oldX = 0;
				float newX = 0;
				// Largest horizontal travel in pixels between down and up that still counts as a
				// tap.
				float sens = 5;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Stops ancestors from taking over this gesture so horizontal swipes stay with
					// the pager.
					getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						oldX = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						newX = event.getX();
						// Example: down at 100 and up at 103 is a tap that opens the current tile;
						// up at 140 is a swipe, returning false so the pager handles it.
						if (Math.abs(oldX - newX) < sens) {
							itemClicked(viewPager.getCurrentItem());
							return true;
						} else {
							oldX = 0;
							newX = 0;
							return false;
						}
					}
					// Move and other actions are not consumed, letting the pager scroll normally.
					return false;
				}
			});
		}
	}

	/**
	 * Callback for item selection.
	 * 
	 * @param item
	 *            Id of selected item.
	 */
	public void itemClicked(int item) {
		if (resources.length != 0) {
			// Same modulo mapping as the dots, so any page index picks a tile.
			final BoMarketingTile tile = resources[item % resources.length];
			if (tile != null) {
				final View highlightView = this
						.findViewById(R.id.marketingTileHighlight);
				highlightView.setVisibility(View.VISIBLE);
				// Created on the calling thread, so the 500 ms hide of the highlight runs on the
				// thread that handled the touch.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						highlightView.setVisibility(View.GONE);
					}
				}, 500);
                
				// Clears everything queued on the pager's handler, then schedules the next scroll
				// 20 seconds later so the gallery stays on the tapped tile for a while.
				viewPager.getHandler().removeCallbacksAndMessages(null);
				viewPager.getHandler().postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    viewPager.postDelayedScrollNext();
	                }
	                
	            }, 20000);
				Runnable clickTask = new Runnable() {
                    @Override
                    public void run() {
                        MainActivity mainActivity = (MainActivity)context;
                        mainActivity.gotoDetailAndPlay(tile);
                        BoLogNavigation.NavScrn selectedScrn = 
                                new BoLogNavigation.NavScrn(BoLogNavigation.getSelectedScreen(mainActivity.getNavigationBar().getSelectedMenuelement()), ""); 
                        
                        BoLogNavigation.NavActn action = 
                                new BoLogNavigation.NavActn(BoLogNavigation.NAV_ACTN.clkGuide, tile.title); 
                        BoLogNavigation.LogNavigation(selectedScrn, action);
                    }
                };
                // Opening the tile and logging the navigation run off the calling thread.
                new Thread(clickTask).start();
				
			}
		}
	}

	/**
	 * 
	 * @param item
	 *            Id of selected tile not in the list!
	 */
	public void selectTileById(int item) {
		// Smooth-scrolls to the page; the page listener then moves the glowing dot.
		viewPager.setCurrentItem(item, true);
	}

	/**
	 * Switch visibility.
	 */
	public void setLayoutVisibility(int visivility) {
		this.findViewById(R.id.marketing_tiles).setVisibility(visivility);
	}

	/**
	 * @return Height of Marketing Layout.
	 */
	public int getLayoutHeight() {
		return this.findViewById(R.id.marketing_tiles).getHeight();
	}

    public void stopTiles() {
        // Drops any pending scroll posted on the pager's handler and marks the gallery stopped.
        viewPager.getHandler().removeCallbacksAndMessages(null);
        wasStopped = true;
    }

    public void restartTiles() {
        // Only acts after stopTiles, resuming the scroll 5 seconds later; calls without a prior
        // stop do nothing.
        if(wasStopped) {
            viewPager.getHandler().removeCallbacksAndMessages(null);
            viewPager.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.postDelayedScrollNext();
                }
                
            }, 5000);
            wasStopped = false;
        }
    }
}
