package com.symerex.client.tv.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.bo.BoPushNotification;
import com.symerex.common.locals.AlertMessage;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.Messages;

import java.util.ArrayList;

/**
 * Dialog that is showed on point of favorite. It lets the user choose which
 * push notifications (new content, premier events) should be enabled and
 * stores the choice on the server.
 */
public class DialogConfirmFavorite extends LinearLayout implements View.OnClickListener {

	/**
	 * Preference key holding the checkbox state from the last confirmation. A missing value reads
	 * as true, so the dialog appears on first use.
	 */
	public static final String					PREF_DONT_SHOW_AGAIN_VALUE	= "favorite-dialog-dont-show"; //$NON-NLS-1$
	public static String						TAG							= "DialogConfirmFavorite";												//$NON-NLS-1$

	protected View								view						= null;
	protected Button							newContent;
	protected Button							premierEvents;
	protected CheckBox							chkDontShow;

	boolean										newContentSelected;
	boolean										premierEventSelected;

	/**
	 * Creates a new dialog for favorites
	 * 
	 * @param context application context
	 * @param newContentSelected is newContent selected?
	 * @param premierEventSelected is premier event selected?
	 * @param noChkbox is checkbox used
	 * @param showAgain initial checked state of the checkbox
	 */
	public DialogConfirmFavorite(Context context, boolean newContentSelected, boolean premierEventSelected, boolean noChkbox, boolean showAgain) {
		super(context);
		this.newContentSelected = newContentSelected;
		this.premierEventSelected = premierEventSelected;

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = li.inflate(R.layout.dialog_confirm_favorite, this);

		// Texts come from the "vod_settings_notification" alert message: options 0 to 2 label the
		// dialog, and option 3 is the button text in showDialog. Without alert messages the
		// layout's own texts stay.
		if (Messages.getInstance().getAlertMessages() != null) {
			((TextView) view.findViewById(R.id.dialog_confirm_dialog_message)).setText(String.valueOf(Messages.getInstance().getAlertMessages().get("vod_settings_notification").message));  //$NON-NLS-2$ //$NON-NLS-1$
			((TextView) view.findViewById(R.id.dialog_confirm_dialog_lb_new_content)).setText(String.valueOf(Messages.getInstance().getAlertMessages().get("vod_settings_notification").options[0].option_text));  //$NON-NLS-2$ //$NON-NLS-1$
			((TextView) view.findViewById(R.id.dialog_confirm_dialog_lb_premier_events)).setText(String.valueOf(Messages.getInstance().getAlertMessages().get("vod_settings_notification").options[1].option_text));  //$NON-NLS-2$ //$NON-NLS-1$
			((TextView) view.findViewById(R.id.dialog_confirm_favorite_dont_show_again_lb)).setText(String.valueOf(Messages.getInstance().getAlertMessages().get("vod_settings_notification").options[2].option_text));  //$NON-NLS-2$ //$NON-NLS-1$
		}

		newContent = (Button) view.findViewById(R.id.dialog_confirm_favorite_new_content_switch);
		premierEvents = (Button) view.findViewById(R.id.dialog_confirm_favorite_premium_event_switch);
		chkDontShow = (CheckBox) view.findViewById(R.id.dialog_confirm_favorite_dont_show_again_chkbox);

		// The checkbox is only ever set to checked here. When showAgain is false it keeps the
		// layout's initial state.
		if (showAgain) chkDontShow.setChecked(true);

		newContent.setBackgroundResource(!newContentSelected ? R.drawable.button_switch_off : R.drawable.button_switch_on);
		premierEvents.setBackgroundResource(!premierEventSelected ? R.drawable.button_switch_off : R.drawable.button_switch_on);

		newContent.setOnClickListener(this);
		premierEvents.setOnClickListener(this);

		// The checkbox and its label are hidden when noChkbox is false, so noChkbox true means the
		// checkbox is shown.
		if (!noChkbox) {
			chkDontShow.setVisibility(View.GONE);
			view.findViewById(R.id.dialog_confirm_favorite_dont_show_again_lb).setVisibility(View.GONE);
		}
	}

	/**
	 * Simple wrapper to {@link DialogConfirmFavorite#showDialog(Context, boolean)}
	 * 
	 * @param context application context
	 */
	public static void showDialog(Context context) {
		showDialog(context, true);
	}

	/**
	 * Shows dialog for favorites
	 * 
	 * @param context application context
	 * @param noChkbox if false, the dialog is shown even when the stored
	 *            setting says not to show it
	 */
	public static void showDialog(Context context, boolean noChkbox) {
		// The context must be a MainActivity, or this cast throws ClassCastException.
		showDialog(context, noChkbox, ((MainActivity) context).getProfileId(), ((MainActivity) context).getToken());
	}

	/**
	 * Shows dialog for favorites
	 * 
	 * @param context application context
	 * @param noChkbox if false, the dialog is shown even when the stored
	 *            setting says not to show it
	 * @param profileId current user's profileId
	 * @param token current user's token
	 */
	public static void showDialog(final Context context, boolean noChkbox, final String profileId, final BoAuthToken token) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean showAgain = prefs.getBoolean(PREF_DONT_SHOW_AGAIN_VALUE, true);
		String dialogTitle = ""; //$NON-NLS-1$
		String dialogButtonText = ""; //$NON-NLS-1$

		if (Messages.getInstance().getAlertMessages() != null) {
			dialogTitle = Messages.getInstance().getAlertMessages().get("vod_settings_notification").message_title;  //$NON-NLS-2$ //$NON-NLS-1$
			dialogButtonText = Messages.getInstance().getAlertMessages().get("vod_settings_notification").options[3].option_text;  //$NON-NLS-2$ //$NON-NLS-1$
		}

		// This reduces to showAgain || !noChkbox. A stored false suppresses the dialog only when
		// noChkbox is true.
		if (showAgain || !showAgain && !noChkbox) {

			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle(dialogTitle);

			BoPushNotification notif = DataServerCommunication.getInstance().getPushNotificationSettingsLocally(context, profileId, token);

			Gson gson = new Gson();
			String txtObj = gson.toJson(notif, BoPushNotification.class);

			if (notif != null && notif.notification_settings != null) {
				Log.d(TAG, "Push NS count: " + notif.notification_settings.length); //$NON-NLS-1$
				Log.d(TAG, "Push NS content: " + txtObj); //$NON-NLS-1$
			}

			final String pushID = SharedPreferencesHandler.getPushNotificationID(context);

			boolean newContent = false;
			boolean premium = false;
			BoPushNotification.BoPushNotificationElement tempPne = null;

			// Only an element with this device's push ID and a type other than "apn" counts. If
			// several match, the last one wins. "favorite" drives the new content switch and
			// "marketing" the premier events switch.
			if (notif != null && notif.notification_settings != null) for (BoPushNotification.BoPushNotificationElement pne : notif.notification_settings) {
				if (pne.push_id != null && !pne.push_type.equals("apn") && pne.push_id.equals(pushID)) { //$NON-NLS-1$
					Log.d(TAG + "get.push.setting", gson.toJson(pne)); //$NON-NLS-1$
					tempPne = pne;
					for (final String el : pne.enabled_events) {
						if ("favorite".equalsIgnoreCase(el)) //$NON-NLS-1$
							newContent = true;
						if ("marketing".equalsIgnoreCase(el)) //$NON-NLS-1$
							premium = true;
					}
				}
			}
			// A final copy is needed so the listener and the thread below can capture it.
			final BoPushNotification.BoPushNotificationElement finalPne = tempPne;

			// Passing true keeps the checkbox visible inside the dialog.
			final DialogConfirmFavorite content = new DialogConfirmFavorite(context, newContent, premium, true, showAgain);

			dlg.setView(content);

			dlg.setPositiveButton(dialogButtonText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SharedPreferences.Editor editor = prefs.edit();
					// The checkbox state decides whether a later showDialog call with noChkbox
					// true shows the dialog again.
					editor.putBoolean(PREF_DONT_SHOW_AGAIN_VALUE, content.isShowAgainSelected());

					final ArrayList<String> selectedElements = new ArrayList<String>();
					// "subscription" and "watchlist" are always sent as enabled. Only "favorite"
					// and "marketing" follow the switches.
					selectedElements.add("subscription"); //$NON-NLS-1$
					selectedElements.add("watchlist"); //$NON-NLS-1$

					if (content.newContentSelected) selectedElements.add("favorite"); //$NON-NLS-1$
					if (content.premierEventSelected) selectedElements.add("marketing"); //$NON-NLS-1$

					editor.apply();

					// The server call runs off the UI thread, after the dialog is dismissed.
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							BoPushNotification pushNotification = new BoPushNotification();
							pushNotification.notification_settings = new BoPushNotification.BoPushNotificationElement[1];
							// The matched element is reused so fields not set below keep their
							// values. A new element is used when nothing matched.
							pushNotification.notification_settings[0] = finalPne;
							if (finalPne == null) {
								pushNotification.notification_settings[0] = new BoPushNotification.BoPushNotificationElement();
							}
							pushNotification.notification_settings[0].bundle_id = "YOUR_GCM_SENDER_ID"; //$NON-NLS-1$
							pushNotification.notification_settings[0].enabled_events = selectedElements.toArray(new String[selectedElements.size()]);
							// The push ID is read again at send time, not taken from pushID
							// captured earlier.
							pushNotification.notification_settings[0].push_id = SharedPreferencesHandler.getPushNotificationID(context);
							pushNotification.notification_settings[0].push_type = "gcm"; //$NON-NLS-1$

							// Exactly one element is sent, with the four fields above overwritten.
							DataServerCommunication.getInstance().addPushNotification(context, profileId, token, pushNotification);
						}
					});
					thread.start();

				}
			});

			dlg.show();

		}
	}

	/**
	 * Handles click for switches
	 */
	@Override
	public void onClick(View v) {
		// new content or special promotion button
		if (v.getId() == R.id.dialog_confirm_favorite_new_content_switch) {
			// The background is chosen from the old value before the toggle, so true shows the off
			// image and then flips to false.
			v.setBackgroundResource(newContentSelected ? R.drawable.button_switch_off : R.drawable.button_switch_on);
			newContentSelected = !newContentSelected;
		}

		// All other premium events button
		if (v.getId() == R.id.dialog_confirm_favorite_premium_event_switch) {
			v.setBackgroundResource(premierEventSelected ? R.drawable.button_switch_off : R.drawable.button_switch_on);
			premierEventSelected = !premierEventSelected;
		}
	}

	/**
	 * returns true if newContent selected
	 * 
	 * @return true if newContent selected
	 */
	public boolean isNewContentSelected() {
		return newContentSelected;
	}

	/**
	 * returns true if premierEvents selected
	 * 
	 * @return true if premierEvents selected
	 */
	public boolean isPremierEventSelected() {
		return premierEventSelected;
	}

	/**
	 * returns true if the checkbox is checked
	 * 
	 * @return true if the checkbox is checked
	 */
	public boolean isShowAgainSelected() {
		// Returns the checkbox state that showDialog stores under PREF_DONT_SHOW_AGAIN_VALUE.
		return chkDontShow.isChecked();
	}
}
