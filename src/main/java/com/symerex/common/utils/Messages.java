/*
 * Keeps one shared instance that loads alert definitions, keyed by code, from the dictionary
 * returned by DataServerCommunication, and turns them into Android dialogs. init must run before
 * getInstance returns anything but null. The showAlert overloads declared before the
 * eleven-argument one only fill in defaults and all end in it; the EULA, view-based and
 * custom-view variants repeat its guard logic on their own. Shared state: the cached map (loaded
 * lazily), the dialog of the last important alert, which blocks other alerts, and the last shown
 * id and dialog, which stop the same alert from stacking.
 */
package com.symerex.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.mobi.common.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.locals.AlertMessage;
import com.symerex.common.logging.LogBoolean;
import com.symerex.common.logging.bo.BoLogApplication;
import com.symerex.common.logging.bo.BoLogNavigation;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Manager of the alerts
 *
 */
public class Messages
{
	/**
	 * Called on the UI thread after create() and before show(), so the caller can adjust the
	 * dialog before it appears.
	 */
	public interface DialogCreated
	{
		void onDialogCreated(AlertDialog dialog);
	}
	
	public static final String TYPE_ERROR = "error";
	public static final String MHD_DEVICE_NOT_SUPPORTED = "mHD_device_not_supported";

	/**
	 * Passed unchanged to dictionaryOverwrite each time the dictionary is loaded.
	 */
	private int dictionaryFileID;
	/**
	 * Assigned only by init; calling init again replaces the instance and drops the loaded alert
	 * map.
	 */
	private static Messages instance;

	/**
	 * Stays null until a load succeeds, and lookups treat null as "no such alert".
	 */
	private Map<String, AlertMessage> alertMessages = null;
	/**
	 * Holds the dialog of an important alert; while it shows, other alerts return without showing,
	 * except important calls to the eleven-argument variant.
	 */
	private Dialog runningDialog = null;
	/**
	 * The id and dialog of the last alert created; a new request with the same id is skipped while
	 * that dialog is still showing.
	 */
	private Pair<String, Dialog> currentDialog = null;


	private Messages(int dictionaryFileID)
	{
		this.dictionaryFileID = dictionaryFileID;
	}

	public static void init(int dictionaryFileID)
	{
		instance = new Messages(dictionaryFileID);
	}

	public static Messages getInstance()
	{
		return instance;
	}

	/**
	 * Loads only once per instance. If the fetch throws or returns no array, the map stays null,
	 * the error is only logged, and the next call tries again.
	 */
	public void initDictionary(Context context)
	{
		if (alertMessages == null)
		{
			try
			{
				AlertMessage[] messages = DataServerCommunication.getInstance().dictionaryOverwrite(context, true, dictionaryFileID).alert_messages;
				if (messages != null)
				{
					alertMessages = new HashMap<String, AlertMessage>();
					for (AlertMessage alertMessage : messages)
					{
						// If two entries share a code, the later one replaces the earlier.
						alertMessages.put(alertMessage.code, alertMessage);
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TYPE_ERROR, StrUtil.safeStr(e.getMessage()), e);
			}
		}
	}

	public void showAlert(final Activity context, final String id)
	{
		// Defaults: cancellable, no listeners, not important, no placeholders.
		showAlert(context, id, true, null, null);
	}

	public void showAlert(final Activity context, final String id, final String errorCode)
	{
		showAlert(context, id, true, null, null, null, false, null, null, errorCode);
	}

	public void showAlert(final Activity context, final String id, final boolean cancellable, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick)
	{
		showAlert(context, id, cancellable, onPositiveClick, onNegativeClick, false, (DialogCreated) null);
	}
	
	public void showAlert(final Activity context, final String id, final boolean cancellable, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick, final String defaultMessage)
	{
		showAlert(context, id, cancellable, onPositiveClick, onNegativeClick, null, false, null, (DialogCreated) null, null, defaultMessage);
	}
	
	public void showAlert(final Activity context, final String id, final boolean cancellable, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick, final DialogCreated onCreated)
	{
		showAlert(context, id, cancellable, onPositiveClick, onNegativeClick, false, onCreated);
	}

	public void showAlert(final Activity context, final String id, final boolean cancellable, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick,
			final Map<String, String> nameValue)
	{
		showAlert(context, id, cancellable, onPositiveClick, onNegativeClick, false, nameValue);
	}

	public void showAlert(final Activity context, final String id, final boolean cancellable, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick,
			final boolean important, final DialogCreated onCreated)
	{
		showAlert(context, id, cancellable, onPositiveClick, onNegativeClick, null, important, null, onCreated, null);
	}

	public void showAlert(final Activity context, final String id, final boolean cancellable, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick,
			final boolean important, final Map<String, String> nameValues)
	{
		showAlert(context, id, cancellable, onPositiveClick, onNegativeClick, null, important, nameValues, null, null);
	}

	public void showAlert(final Activity context, final String id, final boolean cancellable, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick,
			final DialogInterface.OnClickListener onNeutralButtonClick, final boolean important, final Map<String, String> nameValues, final DialogCreated onCreated, final String errorCode)
	{
		showAlert(context, id, cancellable, onPositiveClick, onNegativeClick, onNeutralButtonClick, important, nameValues, onCreated, errorCode, null);
	}
	
	/**
	 * Checks the guards, looks up the alert, logs error-type alerts, builds title, message and
	 * buttons, logs a popup navigation event, then creates and shows the dialog on the UI thread.
	 */
	public void showAlert(final Activity context, final String id, final boolean cancellable, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick,
			final DialogInterface.OnClickListener onNeutralButtonClick, final boolean important, final Map<String, String> nameValues, final DialogCreated onCreated, final String errorCode, final String defaultMessage)
	{
		// An important call skips this check, so it can open while another important dialog is
		// still showing.
		if ((!important) && (runningDialog != null) && (runningDialog.isShowing()))
		{
			return;
		}
		// Cleared before the id check, so a stale reference to a dismissed dialog never blocks
		// later calls.
		runningDialog = null;
		// A different id is not blocked here, so two different alerts can be open at once.
		if ((currentDialog != null) && (currentDialog.first.equals(id)) && (currentDialog.second.isShowing()))
		{
			return;
		}
		currentDialog = null;

		initDictionary(context);
		// An unknown id or an unloaded dictionary shows nothing and reports nothing to the caller.
		AlertMessage alertMessage = alertMessages == null ? null : alertMessages.get(id);
		if (alertMessage != null)
		{
			// Log error messages
			if (TYPE_ERROR.equalsIgnoreCase(alertMessage.type))
			{
				// errorCode, when given, replaces the id as the logged code.
				BoLogApplication.LogApplicationError(new LogBoolean(true), errorCode == null ? id : errorCode, alertMessage.message);
			}
			
			String title = alertMessage.message_title;
			String message = alertMessage.message;

			// Looks up the same entry again, so for a known id this yields the title and message
			// with the $NAME placeholders filled in.
			Pair<String, String> titleMessage = getMessageByKey(context, id, nameValues);
			if (titleMessage != null)
			{
				title = titleMessage.first;
				message = titleMessage.second;
			}
			message = StrUtil.nonNullOrEmpty(message, defaultMessage);
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(cancellable);
			// Buttons follow the option count: one gives a positive button; two give positive plus
			// a neutral button that calls onNegativeClick; three or more give positive, neutral
			// (onNeutralButtonClick) and negative (options[2]). Options past the third are
			// ignored.
			if (alertMessage.options != null)
			{
				if (alertMessage.options.length > 0)
				{
					builder.setPositiveButton(alertMessage.options[0].option_text, onPositiveClick);
				}
				if (alertMessage.options.length > 2)
				{
					builder.setNeutralButton(alertMessage.options[1].option_text, onNeutralButtonClick);
					builder.setNegativeButton(alertMessage.options[2].option_text, onNegativeClick);
				}
				else if (alertMessage.options.length > 1)
				{
					builder.setNeutralButton(alertMessage.options[1].option_text, onNegativeClick);
				}
			}
			
			// Log navigation event
			BoLogNavigation.LogNavigation(
				new BoLogNavigation.NavScrn(
					BoLogNavigation.NAV_SCRN.PopUp, 
					title),
				new BoLogNavigation.NavActn(
					BoLogNavigation.NAV_ACTN.clkBttn, ""));
			
			// The state fields are set inside the runnable, so two calls made before it runs can
			// both pass the guards.
			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog dlg = builder.create();
					if (onCreated != null)
					{
						onCreated.onDialogCreated(dlg);
					}
					if (important)
					{
						// Only important dialogs go into runningDialog; every dialog becomes
						// currentDialog.
						runningDialog = dlg;
					}
					currentDialog = new Pair<String, Dialog>(id, dlg);
					dlg.show();
				}
			});
		}
	}

	/**
	 * Differs from the eleven-argument variant: any important dialog that is still showing blocks
	 * this call, even if this call is important itself, error-type alerts are not logged, and
	 * eulaMessage is appended to the message.
	 */
	public void showAlert(final Activity context, final String id, final boolean cancellable, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick,
			final DialogInterface.OnClickListener onNeutralButtonClick, final boolean important, final Map<String, String> nameValues, final DialogCreated onCreated, final String errorCode, final String defaultMessage,
			final String eulaMessage)
	{
		if ((runningDialog != null) && (runningDialog.isShowing()))
		{
			return;
		}
		runningDialog = null;
		if ((currentDialog != null) && (currentDialog.first.equals(id)) && (currentDialog.second.isShowing()))
		{
			return;
		}
		currentDialog = null;

		initDictionary(context);
		AlertMessage alertMessage = alertMessages == null ? null : alertMessages.get(id);
		if (alertMessage != null)
		{
			String title = alertMessage.message_title;
			String message = alertMessage.message;

			Pair<String, String> titleMessage = getMessageByKey(context, id, nameValues);
			if (titleMessage != null)
			{
				title = titleMessage.first;
				message = titleMessage.second;
			}
			// Append the EULA text to the message body
			message = (message == null ? "" : message) + (eulaMessage == null ? "" : eulaMessage);
			// A null message or null EULA text counts as empty, so a null message with EULA text
			// shows just the EULA text.
			message = StrUtil.nonNullOrEmpty(message, defaultMessage);
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(cancellable);
			if (alertMessage.options != null)
			{
				if (alertMessage.options.length > 0)
				{
					builder.setPositiveButton(alertMessage.options[0].option_text, onPositiveClick);
				}
				if (alertMessage.options.length > 2)
				{
					builder.setNeutralButton(alertMessage.options[1].option_text, onNeutralButtonClick);
					builder.setNegativeButton(alertMessage.options[2].option_text, onNegativeClick);
				}
				else if (alertMessage.options.length > 1)
				{
					builder.setNeutralButton(alertMessage.options[1].option_text, onNegativeClick);
				}
			}

			// Log navigation event
			BoLogNavigation.LogNavigation(
				new BoLogNavigation.NavScrn(
					BoLogNavigation.NAV_SCRN.PopUp, 
					title),
				new BoLogNavigation.NavActn(
					BoLogNavigation.NAV_ACTN.clkBttn, ""));

			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog dlg = builder.create();
					if (onCreated != null)
					{
						onCreated.onDialogCreated(dlg);
					}
					if (important)
					{
						runningDialog = dlg;
					}
					currentDialog = new Pair<String, Dialog>(id, dlg);
					dlg.show();
				}
			});
		}
	}

	public void showAlert(final Activity context, final String id, final boolean cancellable, final View view, final String defaultMessage, 
			final DialogInterface.OnClickListener onPositiveClick, final boolean important, final boolean isCustomView)
	{
		showAlert(context, id, cancellable, view, defaultMessage, onPositiveClick, important, isCustomView, null);
	}
	
	/**
	 * The lookup, logging and dialog creation all run inside the UI-thread runnable; only the
	 * dictionary load runs on the calling thread.
	 */
	public void showAlert(final Activity context, final String id, final boolean cancellable, final View view, final String defaultMessage, 
			final DialogInterface.OnClickListener onPositiveClick, final boolean important, final boolean isCustomView, final String errorCode)
	{
		if ((runningDialog != null) && (runningDialog.isShowing()))
		{
			return;
		}
		runningDialog = null;
		if ((currentDialog != null) && (currentDialog.first.equals(id)) && (currentDialog.second.isShowing()))
		{
			return;
		}
		currentDialog = null;

		initDictionary(context);
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertMessage alertMessage = alertMessages == null ? null : alertMessages.get(id);
				if (alertMessage != null)
				{
					if (TYPE_ERROR.equalsIgnoreCase(alertMessage.type))
					{
						BoLogApplication.LogApplicationError(new LogBoolean(true), errorCode != null ? errorCode : id, alertMessage.message);
					}

					Dialog alertDialog = null;
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(alertMessage.message_title);
					// Title and message come straight from the entry, with no placeholder
					// substitution.
					builder.setMessage(StrUtil.nonNullOrEmpty(alertMessage.message, defaultMessage));
					builder.setCancelable(cancellable);
					if (view != null)
						builder.setView(view);
					// With isCustomView set, the entry must have non-null options with at least
					// two entries; the second option's text becomes the only button.
					if (isCustomView)
					{
						builder.setPositiveButton(alertMessage.options[1].option_text, onPositiveClick);
					}
					else if (alertMessage.options != null)
					{
						// Every button here, positive, neutral or negative, calls the same
						// onPositiveClick listener.
						if (alertMessage.options.length > 0)
						{
							builder.setPositiveButton(alertMessage.options[0].option_text, onPositiveClick);
						}
						if (alertMessage.options.length > 1)
						{
							builder.setNeutralButton(alertMessage.options[1].option_text, onPositiveClick);
						}
						if (alertMessage.options.length > 2)
						{
							builder.setNegativeButton(alertMessage.options[2].option_text, onPositiveClick);
						}
					}
					AlertDialog dlg = builder.create();
					if (important)
					{
						runningDialog = dlg;
					}
					currentDialog = new Pair<String, Dialog>(id, dlg);
					alertDialog = dlg;
					// Unlike the other variants, the navigation event is logged after the dialog
					// is shown.
					alertDialog.show();
					
					// Log navigation event
					BoLogNavigation.LogNavigation(
						new BoLogNavigation.NavScrn(
							BoLogNavigation.NAV_SCRN.PopUp, 
							alertMessage.message_title),
						new BoLogNavigation.NavActn(
							BoLogNavigation.NAV_ACTN.clkBttn, ""));
				}
			}
		});
	}
	
	/**
	 * Shows a plain borderless Dialog whose whole content is customView. The dictionary entry must
	 * still exist, but only its type, message (for error logging) and title (for navigation
	 * logging) are used; its text and options are not displayed.
	 */
	public void showCustomAlert(final Activity context, final String id, final View customView, final boolean cancellable, final boolean important, final boolean isCustomView, final String errorCode)
	{
		if ((runningDialog != null) && (runningDialog.isShowing()))
		{
			return;
		}
		runningDialog = null;
		if ((currentDialog != null) && (currentDialog.first.equals(id)) && (currentDialog.second.isShowing()))
		{
			return;
		}
		currentDialog = null;

		initDictionary(context);
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertMessage alertMessage = alertMessages == null ? null : alertMessages.get(id);
				if (alertMessage != null)
				{
					if (TYPE_ERROR.equalsIgnoreCase(alertMessage.type))
					{
						BoLogApplication.LogApplicationError(new LogBoolean(true), errorCode != null ? errorCode : id, alertMessage.message);
					}

					// A plain Dialog with no content view is shown empty when customView is null.
					Dialog alertDialog = new Dialog(context, R.style.DialogNoBorder);
					alertDialog.setCancelable(cancellable);
					if (customView != null)
					{
						alertDialog.setContentView(customView);
					}
					if (important)
					{
						runningDialog = alertDialog;
					}
					currentDialog = new Pair<String, Dialog>(id, alertDialog);
					alertDialog.show();
					
					// Log navigation event
					BoLogNavigation.LogNavigation(
						new BoLogNavigation.NavScrn(
							BoLogNavigation.NAV_SCRN.PopUp, 
							alertMessage.message_title),
						new BoLogNavigation.NavActn(
							BoLogNavigation.NAV_ACTN.clkBttn, ""));
				}
			}
		});
	}

	/**
	 * Replaces each "$NAME" placeholder, where NAME is the upper-cased map key. replaceAll treats
	 * the pattern as regex; the value is inserted literally.
	 * Example: {"count" -> "3"} turns "$COUNT items" into "3 items", and also turns "$COUNTRY"
	 * into "3RY". Keys are applied in the map's iteration order.
	 */
	public Pair<String, String> getMessageByKey(Context context, String key, Map<String, String> nameValue)
	{
		// Unlike showAlert, the map is used without a null check, so the dictionary must have
		// loaded or this throws a NullPointerException.
		initDictionary(context);
		AlertMessage alertMessage = alertMessages.get(key);
		if (alertMessage == null)
		{
			// The showAlert variants only call this once the key is known, so there they always
			// get a pair.
			return null;
		}

		String title = alertMessage.message_title;
		String message = alertMessage.message;

		if (nameValue != null)
		{
			for (String name : nameValue.keySet())
			{
				// When nameValue is non-null, the title, message and each map value must be
				// non-null, because replaceAll and quoteReplacement do not accept null.
				title = title.replaceAll("\\$" + name.toUpperCase(), Matcher.quoteReplacement(nameValue.get(name)));
				message = message.replaceAll("\\$" + name.toUpperCase(), Matcher.quoteReplacement(nameValue.get(name)));
			}
		}

		return new Pair<String, String>(title, message);
	}

	public Map<String, AlertMessage> getAlertMessages()
	{
		// Returns the cached map itself, or null if not loaded, so changes made by a caller alter
		// later lookups.
		return alertMessages;
	}
}
