/*
 * Holds two static listener lists, one for login results and one for logout steps. Each list is
 * guarded by synchronizing on the list itself. Add and remove lock the list while they change it.
 * Each event method takes a copy under the lock and then calls the listeners outside the lock, in
 * the order they were added, so a callback never runs while the lock is held.
 */
package com.symerex.common.facebook;

import java.util.ArrayList;

/**
 * Hands Facebook login and logout events on to the listeners registered for them. A listener
 * added more than once is told once.
 */
public class SessionEvents {

    private static final ArrayList<AuthListener> mAuthListeners = new ArrayList<AuthListener>();

    private static final ArrayList<LogoutListener> mLogoutListeners = new ArrayList<LogoutListener>();

    public static void addAuthListener(AuthListener listener) {
        synchronized (mAuthListeners) {
            // contains compares with equals, so a listener equal to one already registered is not
            // added again.
            if (!mAuthListeners.contains(listener)) {
                mAuthListeners.add(listener);
            }
        }
    }

    public static void addLogoutListener(LogoutListener listener) {
        synchronized (mLogoutListeners) {
            if (!mLogoutListeners.contains(listener)) {
                mLogoutListeners.add(listener);
            }
        }
    }

    public static void removeAuthListener(AuthListener listener) {
        synchronized (mAuthListeners) {
            // Removing a listener that was never added leaves the list unchanged.
            mAuthListeners.remove(listener);
        }
    }

    public static void removeLogoutListener(LogoutListener listener) {
        synchronized (mLogoutListeners) {
            mLogoutListeners.remove(listener);
        }
    }

    public static void onLoginSuccess() {
        // The loop runs over a snapshot. A listener added during this loop is not told of this
        // login, and one removed during it is still told.
        for (AuthListener listener : authListeners()) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : authListeners()) {
            listener.onAuthFail(error);
        }
    }

    public static void onLogoutBegin() {
        for (LogoutListener listener : logoutListeners()) {
            listener.onLogoutBegin();
        }
    }

    public static void onLogoutFinish() {
        for (LogoutListener listener : logoutListeners()) {
            listener.onLogoutFinish();
        }
    }

    // Copies, so a listener may register others while being told.
    private static ArrayList<AuthListener> authListeners() {
        synchronized (mAuthListeners) {
            return new ArrayList<AuthListener>(mAuthListeners);
        }
    }

    private static ArrayList<LogoutListener> logoutListeners() {
        synchronized (mLogoutListeners) {
            return new ArrayList<LogoutListener>(mLogoutListeners);
        }
    }

    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    public interface LogoutListener {
        void onLogoutBegin();

        void onLogoutFinish();
    }
}
