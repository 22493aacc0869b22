/*
 * Builds a guide strip for one genre, with a thumbnail looked up by name among the app's drawables
 * and the genre name as title. Clicking the strip opens the next guide level filled by
 * ShowsByGenreHandler, with the genre name as its "genre" parameter, except when the name matches
 * the dictionary's misc folder name.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.handlers.ShowsByGenreHandler;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.common.bo.BoConfigGenreChannels;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.lang.reflect.Field;

public class GuideStripGenre extends GuideStrip
{    
	/**
	 * Reads the drawable id by reflection from the public R.drawable field named thumbnail_name.
	 * Any failure, such as a name with no matching drawable, is logged and the passed default is
	 * returned instead.
	 */
	public static int getImageResourceForGenre(BoConfigGenreChannels genre, int defaultLogo) {
		try {
			Field f = R.drawable.class.getField(genre.thumbnail_name);
			defaultLogo = f.getInt(R.drawable.class);
		} catch (Exception e) {
			Log.w("com.symerex.client.tv.ui.views.GuideStripGenre.getImageResourceForGenre", StrUtil.safeStr(e.getMessage()), e);
		}
		return defaultLogo;
	}

	public GuideStripGenre(final Context context, BoConfigGenreChannels tag) {
		super(context, getImageResourceForGenre(tag, R.drawable.thumbnail_default_yellow), null);
		init(context, tag);
	}
	
	public void init(final Context context, BoConfigGenreChannels tag){
		setThumbnailResource(getImageResourceForGenre(tag, R.drawable.thumbnail_default_yellow));
		setDetails("");		    
	    setTitle(tag.genreName);
	    final String title = tag.genreName;
		
		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The comparison ignores case, and a strip titled like the misc folder does
				// nothing when clicked.
				if(!title
						.equalsIgnoreCase(String.format(Statics.getText(context, R.raw.dictionary, "misc_folder_name")))){
					Pair<String, Serializable> param1 = new Pair<String, Serializable>("genre", title);
					ServicePopulator sp = new ServicePopulator(MainActivity.getInstance(), ShowsByGenreHandler.class.getName(), true, param1);
					((MainActivity)context).showNextGuide(true, 1, 0, sp);
				}
			}
		});
		
		setIcon(Icon.folder);
	}
}
