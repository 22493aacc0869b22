/*
 * Turns a ViewPager into a self-advancing slideshow. Every 5000 ms, a Runnable posted on the
 * view's own Handler reschedules itself and moves to the next page, wrapping from the last page
 * back to the first. The loop starts in each constructor. It is cleared and restarted on attach,
 * and cleared on detach.
 */
package com.symerex.client.tv.ui;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Class that extends ViewPager allowing to implement gallery auto forward
 */
public class GalleryExt extends ViewPager {

	private Context activity;
	private Handler handler;

	public GalleryExt(Context context) {
		super(context);

		this.activity = context;
		this.handler = new Handler();
		
		postDelayedScrollNext();

		setSoundEffectsEnabled(false);
		
	}

	public GalleryExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = context;
		this.handler = new Handler();

		postDelayedScrollNext();
		
		setSoundEffectsEnabled(false);
		}

	public GalleryExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.activity = context;
		this.handler = new Handler();

		postDelayedScrollNext();
		
		setSoundEffectsEnabled(false);
	}

		/**
	 * Method that post a delayed scroll next
	 */public void postDelayedScrollNext() {
			
			 if(handler == null)
			    	handler = new Handler();
			 
				handler.postDelayed(new Runnable() {
					
					public void run() {

						//First runs post delayed then scroll
						postDelayedScrollNext();
						
						// Without an adapter, or with 0 or 1 pages, nothing
						// moves, but the timer keeps running.
						if (GalleryExt.this.getAdapter() != null && GalleryExt.this.getAdapter().getCount() > 1){
							GalleryExt.this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);

							// The modulo wraps the index: with 4 pages, item 3 goes to (3+1)%4 =
							// 0.
							GalleryExt.this.setCurrentItem((GalleryExt.this.getCurrentItem() + 1) % GalleryExt.this.getAdapter().getCount(), true);
						}
					}
							
		}, 5000);
}

@Override
public Handler getHandler() {
	return handler;
}

@Override
protected void onAttachedToWindow() {
	super.onAttachedToWindow();
	// Dropping the loop the constructor already started keeps attach from running two loops at
	// once.
	if (handler != null)
		handler.removeCallbacksAndMessages(null);
	postDelayedScrollNext();
}

@Override
protected void onDetachedFromWindow() {
	// Without this, the self-reposting Runnable would keep firing after the view leaves the
	// window.
	if (handler != null)
		handler.removeCallbacksAndMessages(null);
	super.onDetachedFromWindow();
}
			
}
