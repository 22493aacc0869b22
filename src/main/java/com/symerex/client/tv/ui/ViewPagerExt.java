/*
 * Works like GalleryExt, but schedules each tick with postAtTime at uptime plus 5000 ms and uses
 * the view itself as the message token. Because of that token, attach and detach remove only this
 * view's pending ticks rather than every message on the handler. Each tick reschedules first, then
 * steps to the next page with wrap-around when the adapter has more than one page.
 */
package com.symerex.client.tv.ui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Class that extends ViewPager allowing to implement view pager auto forward
 */
public class ViewPagerExt extends ViewPager {

	private Context activity;
	private Handler handler;

	public ViewPagerExt(Context context) {
		super(context);

		this.activity = context;
		this.handler = new Handler();
		
		postDelayedScrollNext();

		setSoundEffectsEnabled(false);
		
	}

	public ViewPagerExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = context;
		this.handler = new Handler();

		postDelayedScrollNext();
		
		setSoundEffectsEnabled(false);
		}

	public ViewPagerExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.activity = context;
		this.handler = new Handler();

		postDelayedScrollNext();
		
		setSoundEffectsEnabled(false);
	}

		/**
	 * Method that post a delayed scroll next
	 */
	public void postDelayedScrollNext() {
			
			 if(handler == null)
			    	handler = new Handler();
			 
				// Tagging the tick with this lets removeCallbacksAndMessages(this) find it. The
				// deadline is taken fresh at each call, which gives a 5 s gap between ticks.
				handler.postAtTime(new Runnable() {
					
					public void run() {
						
						//First runs post delayed then scroll
						postDelayedScrollNext();
						
							// Without an adapter, or with a single-page or empty one, the pager
							// never moves, but ticks continue.
							if (ViewPagerExt.this.getAdapter() != null && ViewPagerExt.this.getAdapter().getCount() > 1){
								ViewPagerExt.this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
								ViewPagerExt.this.setCurrentItem((ViewPagerExt.this.getCurrentItem() + 1) % ViewPagerExt.this.getAdapter().getCount(), true);
							}
					}
							
		}, this, SystemClock.uptimeMillis() + 5000);
}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Clears the tick queued by the constructor before starting a new one, so only one chain
		// runs.
		handler.removeCallbacksAndMessages(this);
		postDelayedScrollNext();
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacksAndMessages(this);
		super.onDetachedFromWindow();
	}
	
	
	@Override
	public Handler getHandler() {
		// Returns the same Handler the ticks are posted on, creating one if none exists yet.
		if(handler == null)
			handler = new Handler();
		
		return handler;
	}
			
}
