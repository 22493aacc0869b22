/*
 * Shows a settings row that toggles the Twitter connection: a click disconnects when connected and
 * otherwise starts OAuth, then init refreshes the caption from the current connection state.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.tv.R;
import com.symerex.client.tv.twitter.TwitterUtils2;

import java.io.Serializable;

public class GuideItemSettingTwitter extends GuideItem implements Serializable {

	private Context context; 
	private boolean clickable = true;

	public GuideItemSettingTwitter(Context context) {
		super(context, R.layout.view_guide_setting);

		this.context = context; 

		init();

		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (TwitterUtils2.isConnected(context))
					TwitterUtils2.disconnectTwitter();
				else
					TwitterUtils2.askOAuth(context);		

				// Re-reads the connection state right after the toggle call returns and updates
				// the caption from it.
				init();
			}
		});
	}

	public void init()
	{
		((TextView)view.findViewById(R.id.caption)).setText(TwitterUtils2.isConnected(context) ? "Log out from Twitter" : "Log in to Twitter");
	}

	/**
	 * Grays the caption while inactive and restores white otherwise, storing the state in
	 * clickable.
	 */
	public void setInactive(boolean flag)
	{
		if (flag)
		{
			((TextView)view.findViewById(R.id.caption)).setTextColor(getResources().getColor(R.color.gray));
			clickable = false;
		}		
		else
		{
			((TextView)view.findViewById(R.id.caption)).setTextColor(getResources().getColor(R.color.white));
			clickable = true;
		}
	}

}
