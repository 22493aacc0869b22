package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.symerex.client.tv.R;
import com.symerex.common.locals.bo.BoTopMenuElementExt;

/**
 * Custom view for element that should be placed in top navigation bar
 */
public class ElementTopNavigation extends LinearLayout {

	/** Tag used for logging for this class */
	public static String	TAG		= "ListViewExt"; //$NON-NLS-1$

	/** button showing the element title */
	private GlowTextView			btn;

	boolean					flag	= false;

	private BoTopMenuElementExt	element;

	/**
	 * delivers element represented by this view
	 * 
	 * @return mix bo element
	 */
	public BoTopMenuElementExt getElement() {
		return element;
	}

	/**
	 * sets element to be represented by this view
	 * 
	 * @param element bo
	 */
	public void setElement(BoTopMenuElementExt element) {
		this.element = element;
	}

	/**
	 * Inflates the layout and shows the element title on the button
	 * 
	 * @param context to be inflated and read resources
	 * @param element navigation element that should be represented
	 */
	public ElementTopNavigation(Context context, BoTopMenuElementExt element) {
		super(context);
		this.element = element;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = li.inflate(R.layout.element_top_navigation, this);

		btn = (GlowTextView) view.findViewById(R.id.navigation_bar_button);
		// element must not be null, since its title is read here.
		btn.setText(element.title);

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Forwards the inner button's click to this view, so callers register their click
				// listener on ElementTopNavigation itself.
				performClick();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d(TAG + "ElementTopNavigation - onDraw", "ccc"); //$NON-NLS-1$ //$NON-NLS-2$
		super.onDraw(canvas);
	}

	@Override
	public void setSelected(boolean bSelected) {
		// Only the button's glow state changes. super is not called, so this view's own selected
		// state stays as it was.
		btn.setSelectedState(bSelected);
	}
}
