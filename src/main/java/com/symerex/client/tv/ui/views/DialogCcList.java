/*
 * Shows a titled AlertDialog with a single-choice list of strings. It preselects the entry
 * matching the TextView's current text and writes the tapped entry back into it before closing. As
 * in DialogCcGrid, a throwaway instance inflates the layout into static fields that showDialog
 * reads and then clears.
 */
package com.symerex.client.tv.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symerex.client.tv.R;

public class DialogCcList extends LinearLayout {

	public static String TAG = "DialogCcOption";
	static ListView lsView;
	/**
	 * Static and shared: each showDialog call fills them with a freshly inflated layout and
	 * clears them once the dialog is shown.
	 */
	static View view = null;

	public DialogCcList(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.cc_opt_list, this);
		lsView = (ListView) findViewById(R.id.cc_list);
	}

	public static void showDialog(Context context, final String[] items,
			String dlgTitle, final TextView tv) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(dlgTitle);
		// the constructor sets the static view and lsView
		new DialogCcList(context);
		dlg.setView(view);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_single_choice, items);
		lsView.setAdapter(adapter);
		lsView.setHeaderDividersEnabled(true);
		// Preselects the current value. When nothing matches, the position passed is -1.
		lsView.setItemChecked(getItemPos(items, tv), true);
		final Dialog dialog = dlg.create();
		lsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long itemId) {
				tv.setText(items[position]);
				dialog.dismiss();
			}
		});
		dialog.show();
		view = null;
		lsView = null;

	}

	/**
	 * Compares case-insensitively and stops at the first hit, so with items {Off, On} and text
	 * "on" it returns 1. Duplicates resolve to the earliest index, and no match gives -1.
	 */
	private static int getItemPos(String[] items, TextView tv) {
		int pos = -1;

		for (int i = 0; i < items.length; i++) {
			if (tv.getText().toString().equalsIgnoreCase(items[i])) {
				pos = i;
				break;
			}
		}
		return pos;
	}

}
