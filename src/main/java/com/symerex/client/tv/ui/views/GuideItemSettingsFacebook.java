/*
 * A guide settings row that toggles Facebook login and logout and keeps its caption in step with
 * the session. init runs on the UI thread. It sets the caption from the shared Utility.mSession,
 * makes this row's SessionListener the only one registered with SessionEvents, and attaches a
 * fresh SessionStateListener to the session. A click either closes and clears the open session, or
 * builds or reuses one and opens it for read. State changes come back through
 * onSessionStateChange, which raises SessionEvents that SessionListener answers by switching the
 * caption and logging.
 */
package com.symerex.client.tv.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.symerex.client.tv.R;
import com.symerex.common.facebook.SessionEvents;
import com.symerex.common.facebook.SessionStore;
import com.symerex.common.facebook.Utility;
import com.symerex.common.logging.bo.BoLogFacebook;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.Arrays;

public class GuideItemSettingsFacebook extends GuideItem implements Serializable {
	protected GuideItemSettingsFacebook(Context context, int layout) {
		super(context, layout);
	}

	private Activity mActivity;
	private String[] mPermissions;
	/**
	 * One listener object per row; its identity is what a later row's init removes from
	 * SessionEvents, so it must not be replaced.
	 */
	private SessionListener mSessionListener = new SessionListener();
	/** The listener of the row built last, the one on screen. */
	private static SessionListener sSessionListener;

	public GuideItemSettingsFacebook(final Activity activity, final String[] permissions) {
		super(activity, R.layout.view_guide_setting);
		init(activity, permissions);
	}

	public void init(Activity activity) {
		// With an empty permissions array, the open request asks for no permissions beyond the
		// default.
		init(activity, new String[0]);
	}

	public void init(final Activity activity, final String[] permissions) {
		// All work is posted to the UI thread because it touches views, so mActivity and
		// mPermissions stay null until this runnable has run.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mActivity = activity;
				mPermissions = permissions;

				if (Utility.mSession != null && Utility.mSession.isOpened()) {
					((TextView) view.findViewById((R.id.caption)))
							.setText(com.symerex.common.utils.Statics.getText(activity,
									R.raw.dictionary, "settings_log_out_facebbok", null));
				} else {
					((TextView) view.findViewById((R.id.caption)))
							.setText(com.symerex.common.utils.Statics.getText(activity,
									R.raw.dictionary, "settings_log_in_facebbok", null));
				}
				// This row's listeners replace those of the row built before it.
				SessionEvents.removeAuthListener(sSessionListener);
				SessionEvents.removeLogoutListener(sSessionListener);
				sSessionListener = mSessionListener;
				SessionEvents.addAuthListener(mSessionListener);
				SessionEvents.addLogoutListener(mSessionListener);

				if (Utility.mSession != null) {
					// Utility.mSessionStateListener is shared by every row: the old callback is
					// detached first, so only the newest row's listener receives state changes.
					Utility.mSession.removeCallback(Utility.mSessionStateListener);
				}
				Utility.mSessionStateListener = new SessionStateListener();
				if (Utility.mSession != null) {
					Utility.mSession.addCallback(Utility.mSessionStateListener);
				}

				setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (Utility.mSession != null && Utility.mSession.isOpened()) {
							// Logout is announced here, but onLogoutFinish only follows when the
							// close raises the CLOSED state, which onSessionStateChange turns into
							// that event.
							SessionEvents.onLogoutBegin();
							if (Utility.mSession != null) {

								if (!Utility.mSession.isClosed()) {
									Utility.mSession.closeAndClearTokenInformation();
								}

								// Clearing both the active session and the shared reference makes
								// the next click build a new session.
								Session.setActiveSession(null);
								Utility.mSession = null;
							}

						} else {
							if (Utility.mSession == null) {
								Utility.mSession = new Session.Builder(getContext()).build();
								Session.setActiveSession(Utility.mSession);
							}
							Utility.mSession = Session.getActiveSession();

							// The publish-state callback kept in Utility is detached, so only this
							// row's state callback follows the read login.
							if (Utility.mPublishSessionStateListener != null) {
								Utility.mSession
										.removeCallback(Utility.mPublishSessionStateListener);
							}

							Utility.mSession.addCallback(Utility.mSessionStateListener);

							// openForRead is only attempted on a session that has neither opened
							// nor closed yet.
							if (!Utility.mSession.isOpened() && !Utility.mSession.isClosed()) {
								Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
								if (openRequest != null) {
									openRequest.setPermissions(Arrays.asList(mPermissions));
									Utility.mSession.openForRead(openRequest);
								}
							}
						}
					}
				});
			}
		});

	}

	public void doClick() {
		this.performClick();

	}

	/**
	 * Maps session states onto SessionEvents: OPENED becomes login success and CLOSED becomes
	 * logout finish. CLOSED_LOGIN_FAILED drops the shared session and reports the exception
	 * message; other states are ignored. A cancel exception adds its own localized error, so a
	 * cancelled login that ends in CLOSED_LOGIN_FAILED raises two login errors.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		Log.d("GuideItemSettingsFacebook FACEBOOK", state.name());
		if ((exception != null) && (exception instanceof FacebookOperationCanceledException)) {
			String errMsg = com.symerex.common.utils.Statics.getText(mActivity, R.raw.dictionary,
					"facebook_action_canceled");
			SessionEvents.onLoginError((errMsg == null ? "" : String.format(errMsg)));
			exception.printStackTrace();
		}
		switch (state) {
		case OPENED:
			SessionEvents.onLoginSuccess();
			break;
		case CLOSED:
			SessionEvents.onLogoutFinish();
			break;
		case CLOSED_LOGIN_FAILED:
			if (Utility.mSession != null) {
				Session.setActiveSession(null);
				Utility.mSession = null;
			}
			SessionEvents.onLoginError(exception.getMessage());
			exception.printStackTrace();
			break;
		default:
			break;
		}
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		@Override
		public void onAuthSucceed() {
			((TextView) view.findViewById((R.id.caption)))
					.setText(com.symerex.common.utils.Statics.getText(mActivity,
							R.raw.dictionary, "settings_log_out_facebbok", null));
			BoLogFacebook.LogSocialSignedIn();
		}

		@Override
		public void onAuthFail(String error) {

		}

		@Override
		public void onLogoutBegin() {

		}

		@Override
		public void onLogoutFinish() {
			// Stored session data is cleared before the caption flips back to the log-in text.
			SessionStore.clear(mActivity);
			((TextView) view.findViewById((R.id.caption)))
					.setText(com.symerex.common.utils.Statics.getText(mActivity,
							R.raw.dictionary, "settings_log_in_facebbok", null));
			BoLogFacebook.LogSocialSignedOut();
		}
	}

	private final class SessionStateListener implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	}
}
