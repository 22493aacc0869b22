/*
 * Shows a titled AlertDialog holding a grid of CcGridCell items. Choosing one writes its title, or
 * its ID when the title is null, into the given TextView and closes the dialog. The layout is
 * inflated by a throwaway instance whose constructor fills the static fields that showDialog
 * reads.
 */
package com.symerex.client.tv.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerex.client.tv.R;
import com.symerex.client.tv.utils.CcGridCell;

public class DialogCcGrid extends LinearLayout
{

	public static String TAG = "DialogCcGrid";
	/**
	 * Static and shared: each showDialog call fills them with a freshly inflated layout and
	 * clears them once the dialog is shown.
	 */
	static GridView gridView;
	static View view = null;

	public DialogCcGrid(Context context)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.cc_grid, this);
		gridView = (GridView) findViewById(R.id.cc_grid);
	}

	public static void showDialog(Context context, final CcGridCell[] items, String dlgTitle, final TextView tv, final View customView)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(dlgTitle);
		// the constructor sets the static view and gridView
		new DialogCcGrid(context);
		dlg.setView(view);

		gridView.setAdapter(new GridArrayAdapter(context, items));

		final Dialog dialog = dlg.create();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long itemId)
			{

				tv.setText((items[position].itemTitle == null) ? items[position].itemID : items[position].itemTitle);
				if(customView != null) {
					// The optional customView is shown only when the picked title equals Custom,
					// ignoring case, and is hidden for any other pick.
					customView.setVisibility("Custom".equalsIgnoreCase(items[position].itemTitle)?View.VISIBLE:View.GONE);
				}
				
				dialog.dismiss();
			}
		});
		dialog.show();
		// Clearing the fields after show works because the dialog and the listener already hold
		// their own references.
		view = null;
		gridView = null;

	}

}
