package com.symerex.common.facebook;

import android.content.Context;

import com.facebook.Session;

/**
 * Keeps the app's Facebook session (Utility.mSession, also the SDK's active session) across
 * starts; the SDK itself keeps the token.
 */
public class SessionStore {

    /**
     * Restores the session at start: the active one, else one built from what the SDK kept. It is
     * not opened here; a login opens it.
     */
    public static void restoreSession(Context context) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session.Builder(context).build();
            Session.setActiveSession(session);
        }
        Utility.mSession = session;
    }

    /**
     * Drops the session and the token the SDK kept. The session is let go before it is closed and a
     * closed one is not closed again, so a listener that clears again on the close (the settings
     * row on logout) ends here.
     */
    public static void clear(Context context) {
        Session session = Session.getActiveSession();
        Session.setActiveSession(null);
        Utility.mSession = null;
        if (session == null) {
            session = new Session.Builder(context).build();
        }
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }
}
