/*
 * Runs the TV app under Robolectric and follows one Facebook session through it: log in from the
 * Settings row, share a movie from its detail page, then log out. At the end it counts the social
 * records the backend log server got for this app session. The private helpers poll for a guide
 * row by its text, for the next started intent with a given action, and for matching log records.
 * The steps must run in this order, because each one depends on the login state the step before it
 * left.
 */
package com.symerex.common.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.facebook.Session;
import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerBase;
import com.symerex.common.resources.SharedPreferencesHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import standin.backend.BackendServer;

/**
 * Facebook: the settings row logs in and out through the SDK's session, a movie's detail
 * page shares the show, and each step leaves its social record on the log server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * Runs before each test and clears both the static session and the SDK's active session, so
     * the test starts with no open session even if an earlier test in the same JVM left one.
     */
    @Before
    public void noSessionYet() {
        // a new process starts without the SDK's session
        Utility.mSession = null;
        Session.setActiveSession(null);
    }

    @Test
    public void settingsLogInShareAndLogOutAreLogged() {
        MainActivity activity = AppHost.launch();
        Application app = RuntimeEnvironment.getApplication();
        // The trailing "&" closes the ID, so a record of another session whose ID only starts with
        // this one is not counted: with ID 12, "sid=12&" does not match "sid=123&".
        String session = "sid=" + SharedPreferencesHandler.getSessionID(app) + "&";
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(activity).contains("All Channels | 4"), 30000));

        // each opening of Settings builds its rows anew
        AppHost.openSection(activity, MainActivity.MENU_ELEMENT_SETTINGS);
        assertTrue(AppHost.waitFor(() -> row(activity, "Log in to Facebook") != null, 20000));
        AppHost.openSection(activity, "id_live_tv");
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(activity).contains("All Channels | 4"), 20000));
        AppHost.openSection(activity, MainActivity.MENU_ELEMENT_SETTINGS);
        assertTrue(AppHost.waitFor(() -> row(activity, "Log in to Facebook") != null, 20000));
        row(activity, "Log in to Facebook").performClick();
        // This is checked right after the click, with no polling, so the log-in must have opened
        // the session by the time performClick returns.
        assertTrue(Utility.mSession.isOpened());
        assertTrue(AppHost.waitFor(() -> row(activity, "Log out of Facebook") != null, 5000));

        AppHost.openSection(activity, "id_movies");
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(activity).contains("Night Train | Cinema One"), 30000));
        AppHost.clickRow(activity, "Night Train");
        View[] post = new View[1];
        assertTrue(AppHost.waitFor(() -> (post[0] = AppHost.guideRowView(activity, R.id.movie_detail_post)) != null, 20000));
        post[0].performClick();
        // The share button starts a chooser, and the ACTION_SEND intent the chooser offers is read
        // from its EXTRA_INTENT.
        Intent chooser = nextStartedActivity(app, Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(String.format(DataServerBase.FACEBOOK_VIDEO_RESOURCE, "2302"), share.getStringExtra(Intent.EXTRA_TEXT));

        AppHost.openSection(activity, MainActivity.MENU_ELEMENT_SETTINGS);
        assertTrue(AppHost.waitFor(() -> row(activity, "Log out of Facebook") != null, 20000));
        row(activity, "Log out of Facebook").performClick();
        assertTrue(AppHost.waitFor(() -> row(activity, "Log in to Facebook") != null, 5000));

        // Polls until all three kinds of record have arrived; the share record must also name its
        // category and carry the title URL-encoded, so the space in Night Train becomes %20.
        assertTrue(AppHost.waitFor(() -> logged(session, "event=social_signin&") > 0 && logged(session, "event=social_signout&") > 0
                && logged(session, "event=social_action&", "snsactioncategory=share&", "t=Night%20Train") > 0, 30000));
        // one record for the log-in and one for the log-out
        assertTrue(AppHost.settle(20000));
        // These counts are exact, not > 0, so a second sign-in or sign-out record for this session
        // fails here.
        assertEquals(1, logged(session, "event=social_signin&"));
        assertEquals(1, logged(session, "event=social_signout&"));
    }

    /** The next activity the app starts with this action. */
    private static Intent nextStartedActivity(Application app, String action) {
        Intent[] found = new Intent[1];
        assertTrue(AppHost.waitFor(() -> {
            // Each call takes the next started intent off Robolectric's queue, so intents with
            // other actions are dropped while polling, and the first intent with the action ends
            // the wait.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) {
                found[0] = next;
            }
            return found[0] != null;
        }, 20000));
        return found[0];
    }

    /** How many records of this session holding every part the log server got. */
    private static int logged(String session, String... parts) {
        int count = 0;
        for (String record : BackendServer.logRecords()) {
            boolean all = record.contains(session);
            for (String part : parts) {
                all &= record.contains(part);
            }
            if (all) {
                count++;
            }
        }
        return count;
    }

    /** The guide row whose texts are exactly this. */
    private static View row(MainActivity activity, String text) {
        for (View row : AppHost.guideRowViews(activity)) {
            // The row's texts must equal the whole string, so a row whose texts only contain it is
            // skipped; the method returns null when no row matches.
            if (AppHost.texts(row).equals(text)) {
                return row;
            }
        }
        return null;
    }
}
