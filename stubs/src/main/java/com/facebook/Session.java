/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK (sign-in service, not rebuilt; not
 * served by Maven Central). Only the members GuideItemSettingsFacebook and MainActivity call, and
 * openForPublish for the share path. There is no login screen: opening a session (read or publish)
 * moves it to OPENED at once and calls every added callback with OPENED; closing moves it to CLOSED
 * and calls them with CLOSED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static final String TAG = "Session";

    private static Session sActiveSession = null;

    private SessionState mState = SessionState.CREATED;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session() {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    public void addCallback(StatusCallback callback) {
        synchronized (mCallbacks) {
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void removeCallback(StatusCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    public void openForRead(OpenRequest openRequest) {
        open(openRequest);
    }

    public void openForPublish(OpenRequest openRequest) {
        open(openRequest);
    }

    public void closeAndClearTokenInformation() {
        Log.d(TAG, "close");
        setState(SessionState.CLOSED);
    }

    /**
     * No login activity is ever started, so there is no result to take: answers false.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void open(OpenRequest openRequest) {
        Log.d(TAG, "open with permissions " + openRequest.mPermissions);
        setState(SessionState.OPENED);
    }

    private void setState(SessionState state) {
        mState = state;
        List<StatusCallback> callbacks;
        synchronized (mCallbacks) {
            callbacks = new ArrayList<StatusCallback>(mCallbacks);
        }
        for (StatusCallback callback : callbacks) {
            callback.call(this, state, null);
        }
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {

        private List<String> mPermissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }
    }
}
