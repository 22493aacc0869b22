package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.download.IDownloadManager;
import com.symerex.common.utils.Statics;

import java.io.Serializable;

/**
 * Download manager as one item in guide bar.
 */
public class GuideBarDownloads extends GuideItem implements View.OnClickListener, Serializable {

	/**
	 * Android context of main context
	 */
	private Context	context;

	/**
	 * Simple constructor, that creates object, sets defaults and adds listener
	 * 
	 * @param context android context to be read
	 */
	public GuideBarDownloads(Context context) {
		super(context, R.layout.view_guide_downloads);
		// The context must be a MainActivity, since it is cast both here and in onClick.
		this.context = context;
		((TextView) findViewById(R.id.downloads)).setText(Statics.getText(context, R.raw.dictionary, "downloads")); //$NON-NLS-1$
		findViewById(R.id.button_edit_downloads).setOnClickListener(this);
		IDownloadManager downloadManager = ((MainActivity)context).getDownloadManager();
		// The label reflects the edit mode at construction time. editDownloads updates it
		// afterwards.
		if(downloadManager.getEditModeEnabled()){
			((Button)findViewById(R.id.button_edit_downloads)).setText(String.format(Statics.getText(context,
					R.raw.dictionary, "subscriptions_dialog_cancel"))); //$NON-NLS-1$
		}else{
			((Button)findViewById(R.id.button_edit_downloads)).setText(String.format(Statics.getText(context,
					R.raw.dictionary, "button_edit_downloads"))); //$NON-NLS-1$
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button_edit_downloads) {
			IDownloadManager downloadManager = ((MainActivity)context).getDownloadManager();
			// Only toggles the mode. The button label changes only when editDownloads is called.
			downloadManager.editDownloads(!downloadManager.getEditModeEnabled());
		}
	}

	/**
	 * Sets Edit button to be visible or not
	 * 
	 * @param visible visibility state
	 */
	public void setEditButtonVisibility(boolean visible) {
		final float scale = getContext().getResources().getDisplayMetrics().density;

		// Converts dp to pixels with rounding: 40 dp at density 2.0 gives 80 px, and 25 dp at 1.5
		// gives 38 px.
		int pixels = (int) ((visible ? 40 : 25) * scale + 0.5f);

		FrameLayout l = (FrameLayout) findViewById(R.id.editDownloadLayout);
		// editDownloadLayout must sit in a LinearLayout, or this cast throws.
		android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) l.getLayoutParams();
		// The same height goes to the container and to the "downloads" label.
		params.height   = pixels;
		((Button) findViewById(R.id.button_edit_downloads)).setVisibility(visible ? View.VISIBLE : View.GONE);
		((FrameLayout) findViewById(R.id.editDownloadLayout)).setLayoutParams(params);
		((TextView)findViewById(R.id.downloads)).setHeight(pixels);
		
	}
	
	/** Modifier for button 
	 * 	
	 * @param edit state of Download Manager. 
	 */
	public void editDownloads(Boolean edit){
		// A null edit throws NullPointerException on unboxing.
		if(edit){
			((Button)findViewById(R.id.button_edit_downloads)).setText(Statics.getText(context,
					R.raw.dictionary, "subscriptions_dialog_cancel")); //$NON-NLS-1$
		}else{
			((Button)findViewById(R.id.button_edit_downloads)).setText(String.format(Statics.getText(context,
					R.raw.dictionary, "button_edit_downloads"))); //$NON-NLS-1$
		}
	}
}
