/*
 * Closes the dialog it is attached to on any button click. It ignores which button was pressed.
 */
package com.symerex.client.tv.backend;

import android.content.DialogInterface;

/** Dismisses the dialog when clicked. */
final class ShopUtilsDismissListener implements DialogInterface.OnClickListener {
	ShopUtilsDismissListener() {}

	@Override
	public void onClick(DialogInterface dialog,
			int which) {
		dialog.dismiss();
	}
}
