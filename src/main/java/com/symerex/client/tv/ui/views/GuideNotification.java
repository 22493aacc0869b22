/*
 * A guide row that only shows one line of text, given directly or as a string resource id; it is
 * made non-clickable.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.widget.TextView;

import com.symerex.client.tv.R;

import java.io.Serializable;

public class GuideNotification extends GuideItem implements Serializable {


	public GuideNotification(Context context, String notificationString) {
		super(context, R.layout.view_guide_notification);

		((TextView)view.findViewById(R.id.notification)).setText(notificationString);
		this.setClickable(false);
	}
	public GuideNotification(Context context, int notificationResource) {
		this(context, context.getResources().getString(notificationResource));
	}

}
