/*
 * Serves as the base row for guide entries: the constructor inflates a layout resource into this
 * LinearLayout, and subclasses look up children through view. setThumbnailUrl loads the first URL
 * of a list into an ImageView, drops failing URLs one at a time, and falls back to a default image
 * when none are left.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.images.UrlImageViewCallback;
import com.symerex.common.images.UrlImageViewHelper;

import java.io.Serializable;
import java.util.List;

public class GuideItem extends LinearLayout implements Serializable {
	
	protected View view = null;
	
	protected GuideItem(Context context, int id) {
		super(context);
		

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		// Inflating with this as root attaches the layout's children to this row, and the returned
		// view is this row itself.
		view = inflater.inflate(id, this);	
	}
	
	protected String formatStr(int resourceId, Object ... args)
	{
		return String.format(getResources().getString(resourceId), args);
	}
	
	/**
	 * A null or empty list shows the default image at once. Otherwise the first URL loads; on
	 * failure it is removed from the caller's list and the method recurses, so [a, b] with a
	 * failing becomes [b], and an emptied list ends on the default image. The list must allow
	 * removal.
	 */
	protected void setThumbnailUrl(final ImageView view, final List<String> urls, final int defaultResourceID)
	{		
		if (urls==null || urls.size()==0)
			view.setImageResource(defaultResourceID);
		else 
		if (urls!=null && urls.size()>0)
		{
			UrlImageViewHelper.setUrlDrawable(view, urls.get(0), new UrlImageViewCallback(){
	
				@Override
				public void onLoaded(ImageView imageView, Drawable loadedDrawable,
						String url, boolean loadedFromCache) {
					if (loadedDrawable == null)
					{			
						// try the next url in the list
						if (urls.size()>0)
						{
							urls.remove(0);
							setThumbnailUrl(view, urls, defaultResourceID);
						}
					}
					else 
					{
						// The fade-in plays only for images not served from cache and only when
						// the configuration enables animations.
						if (!loadedFromCache && DataServerCommunication.getInstance().getConfiguration().enableAnimations)
						{
							Animation anim  = AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.fade_in); 
							imageView.setAnimation(anim);
						}
					}
				}	
			});
		}
	}
	

}
