/*
 * A compound button built from an inflated layout with a GlowTextView label and one of two
 * ImageViews, picked by a styled attribute. Touch listeners on the root, the label and the image
 * switch the label's selected state and swap the image between its default and selected drawables
 * as a press or hover starts and ends. Clicks on the label or the image are forwarded to the
 * root's performClick, so one click listener on the root covers the whole control.
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.symerex.client.tv.R;

public class ButtonCustom extends RelativeLayout
{
	private Context context;
	private View view;
	private ImageView imageView;
	private GlowTextView textView;
	private String text;
	private Drawable imageDefault;
	private Drawable imageSelected;
	private int imageAlignment;

	public ButtonCustom(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout to this RelativeLayout and returns
		// this, so view is the button itself.
		this.view = inflater.inflate(R.layout.button_custom, this);

		initTouch(attrs);
	}

	public void initTouch(AttributeSet attrs)
	{

		textView = (GlowTextView) view.findViewById(R.id.text);
		TypedArray a;
		if (attrs != null)
		{

			a = getContext().obtainStyledAttributes(attrs, R.styleable.ButtonCustom);
			// Indexes 0, 1 and 2 follow the ButtonCustom styleable order. A missing alignment
			// defaults to -1, which selects the right image. If attrs is null, imageAlignment
			// keeps its field default of 0, so the left image is used.
			imageDefault = a.getDrawable(0);
			imageSelected = a.getDrawable(1);
			imageAlignment = a.getInteger(2, -1);
			a.recycle();
		}

		// alignment 0 places the image on the left, anything else on the right
		imageView = (imageAlignment == 0) ? (ImageView) view.findViewById(R.id.image_left) : (ImageView) view.findViewById(R.id.image_right);

		imageView.setImageDrawable(imageDefault);
		imageView.setVisibility(VISIBLE);

		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Down, move, hover enter and hover move show the selected look. Any other action,
				// such as up, cancel or hover exit, restores the default. Returning false leaves
				// the event to the normal touch and click handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_HOVER_MOVE
						|| event.getAction() == MotionEvent.ACTION_MOVE)
				{
					ButtonCustom.this.textView.setSelectedState(true);
					ButtonCustom.this.imageView.setImageDrawable(imageSelected);

				}
				else
				{
					ButtonCustom.this.textView.setSelectedState(false);
					ButtonCustom.this.imageView.setImageDrawable(imageDefault);
				}

				return false;
			}
		});
		textView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_HOVER_MOVE
						|| event.getAction() == MotionEvent.ACTION_MOVE)
				{
					ButtonCustom.this.textView.setSelectedState(true);
					ButtonCustom.this.imageView.setImageDrawable(imageSelected);

				}
				else
				{
					ButtonCustom.this.textView.setSelectedState(false);
					ButtonCustom.this.imageView.setImageDrawable(imageDefault);
				}

				return false;
			}
		});

		imageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_HOVER_MOVE
						|| event.getAction() == MotionEvent.ACTION_MOVE)
				{
					ButtonCustom.this.textView.setSelectedState(true);
					ButtonCustom.this.imageView.setImageDrawable(imageSelected);

				}
				else
				{
					ButtonCustom.this.textView.setSelectedState(false);
					ButtonCustom.this.imageView.setImageDrawable(imageDefault);
				}

				return false;
			}
		});

		// A click on the label or the image is passed to the root, so the button's own listener
		// fires wherever it is tapped.
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				view.performClick();
			}
		});

		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				view.performClick();
			}
		});

	}

	public void setText(String text)
	{
		this.text = text;
		textView.setText(text);
	}
}
