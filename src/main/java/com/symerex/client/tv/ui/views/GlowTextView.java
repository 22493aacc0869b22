/*
 * Draws the TextView's text itself, centred, with an optional blurred glow behind it. Colours,
 * glow radius, font and the starting state come from the GlowTextView styled attributes read in
 * init. setSelectedState, called by the touch listener or from outside, sets the flag that onDraw
 * reads, and invalidate makes the change show. onDraw never calls the TextView drawing, so all
 * visible text comes from its own passes.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.tv.R;

public class GlowTextView extends TextView {

	protected int		m_nGlowColor;
	protected int		m_nGlowRef;
	protected int		m_nNormalColor;
	protected int		m_nSelectedColor;
	protected int		m_nStrokeWidth;
	protected boolean	m_bSelected;
	protected boolean	m_bHDensity	= false;
	protected Typeface	m_typeface;

	public GlowTextView(Context context) {
		super(context);
		init(null);
	}

	public GlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Without attributes every colour and radius stays zero and the typeface stays null, so the
	 * paint's default font is used. Attributes are read by their index within the styleable. When
	 * the selected colour is absent it falls back to the normal colour.
	 */
	public void init(AttributeSet attrs) {
		if (null != attrs) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.GlowTextView);

			// load typeface from file
			String sFontfile = ta.getString(0);
			if (null != sFontfile) {
				m_typeface = Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s.ttf",//$NON-NLS-1$
						sFontfile));
			}

			m_nGlowColor = ta.getColor(3, -1);
			m_nGlowRef = ta.getInt(1, 50);
			m_nNormalColor = ta.getInt(5, -1);
			m_nSelectedColor = ta.getInt(4, m_nNormalColor);
			m_nStrokeWidth = ta.getInt(2, 50);
			m_bSelected = ta.getBoolean(6, false);
			ta.recycle();
			m_bHDensity = getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XXHIGH;
		}

		// show the glow while the view is pressed, hovered or dragged over
		this.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER
						|| event.getAction() == MotionEvent.ACTION_HOVER_MOVE || event.getAction() == MotionEvent.ACTION_MOVE) {
					setSelectedState(true);
				} else {
					setSelectedState(false);
				}
				// Returning false leaves the event to the normal click handling; any other action,
				// such as up or cancel, clears the glow.
				return false;
			}
		});
	}

	public void setSelectedState(boolean bSelected) {
		m_bSelected = bSelected;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {

		// get paint
		TextPaint tp = new TextPaint(Paint.FAKE_BOLD_TEXT_FLAG);
		tp.setTypeface(m_typeface);
		tp.setTextSize(getTextSize());

		// get drawable
		StaticLayout sl = new StaticLayout(getText(), tp, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

		// The layout is built with tp, so sl.getPaint() is tp and every change to tp below changes
		// how sl draws. For centring, a 200 px wide view whose text needs 120 px gives x = 40.
		float dw = StaticLayout.getDesiredWidth(getText(), tp);
		float x = ((getWidth() - dw) / 2);
		float y = ((getHeight() - sl.getHeight()) / 2);
		canvas.translate(x, y);

		// draw glow
		if (m_bSelected) {
			// Only DENSITY_XXHIGH screens take the second branch, which skips the normal-colour
			// pass and draws two glow passes with radius glowRef+1 and glowRef+5.
			if (!m_bHDensity) {
				Log.d("LOW DEN", "LOW DEN"); //$NON-NLS-1$ //$NON-NLS-2$

				tp.setColor(m_nNormalColor);
				sl.getPaint().setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
				sl.draw(canvas);

				tp.setColor(m_nGlowColor);
				tp.setMaskFilter(new BlurMaskFilter(m_nGlowRef + 5, BlurMaskFilter.Blur.NORMAL));
				sl.draw(canvas);

				tp.setMaskFilter(new BlurMaskFilter(m_nGlowRef, BlurMaskFilter.Blur.NORMAL));
				sl.draw(canvas);
			} else
			{
				Log.d("HIGH DEN", "HIGH DEN"); //$NON-NLS-1$ //$NON-NLS-2$

				tp.setColor(m_nGlowColor);
				tp.setMaskFilter(new BlurMaskFilter(m_nGlowRef + 1, BlurMaskFilter.Blur.NORMAL));
				sl.draw(canvas);

				tp.setMaskFilter(new BlurMaskFilter(m_nGlowRef + 5, BlurMaskFilter.Blur.NORMAL));
				sl.draw(canvas);
			}
		}

		// draw fill, normal state
		sl.getPaint().setMaskFilter(null);
		// The mask filter was cleared just above, so this last pass draws sharp text over the glow
		// in the selected or normal colour.
		sl.getPaint().setTextSize(getTextSize());
		sl.getPaint().setColor(m_bSelected ? m_nSelectedColor : m_nNormalColor);
		sl.getPaint().setFakeBoldText(false);
		sl.getPaint().setAntiAlias(true);
		sl.draw(canvas);

		canvas.save();
		canvas.restore();

	}
}
