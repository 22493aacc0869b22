/*
 * Builds a guide strip for one program. init compares start and end times with the current time in
 * seconds to classify the program as on air, planned or expired, then sets the live marker, time
 * range, detail line and action icon to match. A click acts on the icon state: it plays (after an
 * authentication check when waiting for it), opens the detail guide, or adds or removes the
 * program from the watchlist on the shared task queue. With no icon state, a click opens a detail
 * guide, or, for a search result, a channel listing around the program. The static dialog helpers
 * show a notice with a checkbox whose state is stored in shared preferences.
 */
package com.symerex.client.tv.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ChannelUtils;
import com.symerex.client.tv.utils.LocalPopulator;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.locals.AlertMessage;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.Calendar;

public class GuideStripProgram extends GuideStrip {
	public static String TAG = "GuideStripShow";
	private BoProgram program = null;
	/**
	 * When set, a program that is on air gets no icons, so the strip offers no play action inside
	 * an offer listing.
	 */
	private BoOffer callingOffer; //offer in which program was a part of

	public GuideStripProgram(Context c, BoProgram prog, BoOffer bo) {
		super(c, R.drawable.thumbnail_show, prog.id);
		this.callingOffer = bo;
		init(c, prog);
	}

	public void init(final Context context, final BoProgram prog) {
		program = prog;

		setTitle(program.name);

		// This is seconds since the epoch, the same unit as start_time and end_time. On air is
		// strict like BoProgram.isNow(), so a program whose start equals now counts as planned.
		long now_time = Calendar.getInstance().getTimeInMillis() / 1000;
		if (program.end_time > now_time && program.start_time < now_time) { // currently on air
			setLiveLogoOn(true);
			setLiveOn(StrUtil.formatTimeInterval(program.start_time, program.end_time));

			// Search results show the channel name instead of icons in every time state, so search
			// strips never receive an icon here.
			if (program.xIsSearchResult) {
				setDetails(program.xChannel.name);
			} else {
				if(callingOffer != null){
					setIcon(null);
				}
				else{
					setIcon(Icon.play, Icon.info, program.xIsPlaying);
				}
			}

		} else if (program.start_time >= now_time) { // planned
			
			setLiveLogoOn(false);
			setLiveOn(StrUtil.formatTimeInterval(program.start_time, program.end_time));

			if (program.xIsSearchResult) {
				setDetails(program.xChannel.name);
			} else {
				// The icon follows the cached watchlist flag, and a click toggles between the two
				// watch states.
				if (program.xIsOnWachList) {
					setIcon(Icon.watchAdded, null);
				} else {
					setIcon(Icon.watch, null);
				}
			}
		} else { //expired
			// Expired programs get no live marker, time range or icon; only search results get the
			// channel name.
			if (program.xIsSearchResult) {
				setDetails(program.xChannel.name);
			}
			
		}

		// The thumbnail id comes from the channel, while the formats come from the program itself.
		setThumbnail(program.xChannel.thumbnail_id, null, null, program.thumbnail_formats, null, BackendUtils.IMAGE_SIZE.NORMAL_THUMBNAIL);

		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The switch keys off iconState. Any state without a case does nothing on click.
				if (iconState != null) {
					switch (iconState) {

					case waitAuth: //not logged in
						// waitAuth checks authentication again at click time: if it is still
						// pending, the auth_pending alert shows; otherwise playback starts.
						if (!((MainActivity) context).getProfileHandler().isUserAuthentificated()) {
							Messages.getInstance().showAlert((Activity) context, "auth_pending");
						} else { // authentication was successful
							((MainActivity) context).showPlayer(program);
						}
						break;

					case play:
						((MainActivity) context).showPlayer(program);
						break;

					case info:
						LocalPopulator e = new LocalPopulator(MainActivity.getInstance(), 1) {
							@Override
							public void populate() {
								// The detail flag is set on the shared program object when the
								// guide populates, not at click time.
								program.xUseOnDetailPage = true;
								result = new Serializable[] { program };
							}
						};
						((MainActivity) context).showNextGuide(true, 1, 0, e);
						break;

					case watch: // adding to watchlist
						// The icon and flag change before the backend call, which runs later on
						// the task queue. The watchlist dialog opens immediately.
						setIcon(Icon.watchAdded, null);
						program.xIsOnWachList = true;

						Runnable addTask = new Runnable() {
							@Override
							public void run() {
								DataServerCommunication.getInstance().heartItemBackground(context, ((MainActivity) context).getProfileHandler(), program.id, program.type);
							}
						};
						DataServerCommunication.getInstance().getTaskQueue().execute(addTask);
						
						showWatchListDialog(context);
						break;
						
					case watchAdded: //removing from watchlist
						setIcon(Icon.watch, null);
						program.xIsOnWachList = false;
						Runnable removeTask = new Runnable() {
							@Override
							public void run() {
								// Removal needs the watchlist entry id rather than the program id.
								// The task therefore fetches the watchlist and unhearts the first
								// entry whose ref_id matches. A null list or no match leaves the
								// backend unchanged, although the icon was already switched.
								BoFavorite[] watchlist = DataServerCommunication.getInstance().getWatchlist(((MainActivity) context).getProfileId(),
										((MainActivity) context).getToken());
								if (watchlist != null) {
									for (int i = 0; i < watchlist.length; i++) {
										if (watchlist[i].ref_id.equals(program.id)) {
											DataServerCommunication.getInstance().unHeartItemBackground(context, ((MainActivity) context).getProfileHandler(),
													watchlist[i].id, watchlist[i].ref_type, watchlist[i].ref_id);
											break;
										}
									}
								}
							}
						};
						DataServerCommunication.getInstance().getTaskQueue().execute(removeTask);
						break;
					}
				} else { // no state, go to detail page
					if (program.xIsSearchResult) {
						LocalPopulator f = new LocalPopulator(MainActivity.getInstance(), 1) {

							@Override
							public void populate() {
								// Clearing the flag lets the program render as a normal item in
								// the channel listing. The listing is built from the program, its
								// channel, that channel's programs and the current time in
								// seconds.
								program.xIsSearchResult = false;

								Serializable[] result = ChannelUtils.getGuideItemListChannels(program,// tag obj
										program.xChannel, // channel
										DataServerCommunication.getProgramsByChannel(program.xChannel), // channel program list
										Calendar.getInstance().getTimeInMillis() / 1000);

								this.result = result;
							}
						};
						((MainActivity) context).showNextGuide(true, 1, 1, f);
					} else {
						LocalPopulator e = new LocalPopulator(MainActivity.getInstance(), 1) {
							@Override
							public void populate() {
								program.xUseOnDetailPage = true;
								result = new Serializable[] { program };
							}
						};
						((MainActivity) context).showNextGuide(true, 1, 0, e);
					}
				}
			}
		});

	}

	public static void showWiFiDialog(final Context context){
		// The dialog appears only while the stored flag reads true. The checkbox starts checked,
		// and on click its state is written back as the new flag value.
		if (SharedPreferencesHandler.getWiFiDialogDontShow(context)){
			
			final View checkBoxView = View.inflate(context, R.layout.dialog_ext_checkbox, null);
			String message = "";
			
			if (Messages.getInstance().getAlertMessages() != null) {
				// The label text is the first option of the wifi_notice alert; with no alert
				// messages loaded, the label stays empty.
				message = String.valueOf(((AlertMessage) Messages.getInstance().getAlertMessages().get("wifi_notice")).options[0].option_text);
			}
			
			TextView checkboxLabel = (TextView)checkBoxView.findViewById(R.id.dialog_ext_checkbox_dont_show_again_lb);
			checkboxLabel.setText(message);
			final CheckBox checkBox = (CheckBox)checkBoxView.findViewById(R.id.dialog_ext_checkbox_dont_show_again_chkbox);
			checkBox.setChecked(true);
			
			Messages.getInstance().showAlert((Activity) context, "wifi_notice", false, checkBoxView, null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					dialog.dismiss();
					
					// This finds the same checkbox as the outer one again in the inflated view.
					final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.dialog_ext_checkbox_dont_show_again_chkbox);
					
					if (checkBox.isChecked()){
						SharedPreferencesHandler.setWiFiDialogDontShow(context, true);
					}
					else{
						SharedPreferencesHandler.setWiFiDialogDontShow(context, false);
					}
				}
			}, true, true);
		}
	}
	
	public static void showWatchListDialog(final Context context){
		// Works like showWiFiDialog, using the watchlist flag and the watch_list_description
		// alert.
		if (SharedPreferencesHandler.getWatchlistDialogDontShow(context)){
			
			final View checkBoxView = View.inflate(context, R.layout.dialog_ext_checkbox, null);
			String message = "";
			
			if (Messages.getInstance().getAlertMessages() != null) {
				message = String.valueOf(((AlertMessage) Messages.getInstance().getAlertMessages().get("watch_list_description")).options[0].option_text);
			}
			
			TextView checkboxLabel = (TextView)checkBoxView.findViewById(R.id.dialog_ext_checkbox_dont_show_again_lb);
			checkboxLabel.setText(message);
			final CheckBox checkBox = (CheckBox)checkBoxView.findViewById(R.id.dialog_ext_checkbox_dont_show_again_chkbox);
			checkBox.setChecked(true);
			
			Messages.getInstance().showAlert((Activity) context, "watch_list_description", false, checkBoxView, null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					dialog.dismiss();
					
					final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.dialog_ext_checkbox_dont_show_again_chkbox);
					
					if (checkBox.isChecked()){
						SharedPreferencesHandler.setWatchlistDialogDontShow(context, true);
					}
					else{
						SharedPreferencesHandler.setWatchlistDialogDontShow(context, false);
					}
				}
			}, true, true);
		}
	}
	
	public BoProgram getProgram() {
		return program;
	}
}
