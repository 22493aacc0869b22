/*
 * Adapts an array of grid cells to views, inflating a new cell layout for each position and
 * filling in its label and image. The label shows the title, or the ID when the title is null. The
 * cell's type decides how the ID is read: as a drawable resource number for "image", or as a hex
 * colour for "color".
 */
package com.symerex.client.tv.ui.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.tv.R;
import com.symerex.client.tv.utils.CcGridCell;

public class GridArrayAdapter extends ArrayAdapter<CcGridCell> {
	public static String			TAG		= "GridArrayAdapter";//$NON-NLS-1$
	private final Context			context;
	private final CcGridCell[]		values;

	/**
	 * 
	 * @param context application context
	 * @param values CcGridCell List with values to be represented within grid
	 */
	public GridArrayAdapter(Context context, CcGridCell[] values) {
		super(context, R.layout.cc_grid_cell, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vw = inflater.inflate(R.layout.cc_grid_cell, parent, false);
		TextView textView = (TextView) vw.findViewById(R.id.grid_cell_text);
		ImageView imageView = (ImageView) vw.findViewById(R.id.grid_cell_image);
		if (values[position].itemTitle != null) {
			textView.setText(values[position].itemTitle);
		} else {
			textView.setText(values[position].itemID);
		}

		if (values[position].itemType.equalsIgnoreCase("image")) { //$NON-NLS-1$
			imageView.setImageResource(Integer.parseInt(values[position].itemID));
		}

		if (values[position].itemType.equalsIgnoreCase("color")) { //$NON-NLS-1$

			try {
				// Skips the first character and parses the rest as hex. Subtracting 0x1000000 sets
				// the alpha byte for six digits, so "#FF0000" gives 0xFF0000 - 0x1000000 =
				// 0xFFFF0000, opaque red. A string that fails to parse falls back to opaque black.
				int color = Integer.parseInt(values[position].itemID.substring(1), 16) - 0x1000000;
				imageView.setBackgroundColor(color);
			} catch (Exception e) {
				Log.e(TAG, "getView() failed", e); //$NON-NLS-1$
				imageView.setBackgroundColor(0xff000000);
			}
		}
		return vw;
	}
}
