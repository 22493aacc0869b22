/*
 * Launches MainActivity with AppHost.launchLoaded, opens the settings section and waits for its
 * seven rows, then taps each row in turn. Each tap is checked in one of two ways: by the activity
 * it started, through started, or by the dialog it showed, through shows. Both helpers take the
 * intent off Robolectric's started-activity queue, so no tap leaves an intent behind for the next
 * row's check. The help row is also followed through to its page, which fetch loads over HTTP.
 */
package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.Statics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The rows of the settings page (navigation bar id_settings) and what each opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {

    @Test
    public void eachSettingsRowOpensItsScreen() throws Exception {
        final MainActivity activity = AppHost.launchLoaded("356938035643904");
        AppHost.openSection(activity, MainActivity.MENU_ELEMENT_SETTINGS);
        // containsAll ignores the order of the rows and any extra ones, and waitFor allows up to
        // 15 seconds for them to appear.
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(activity).containsAll(Arrays.asList(
                "Help & FAQ", "Manage Notifications", "Closed Captioning", "Clear Search History", "Terms of Use",
                "Privacy Policy", "About")), 15000));

        // Help: the online help page, served by the backend, in DisplayHtmlScreen
        Intent help = started(activity, "Help & FAQ");
        assertEquals(DisplayHtmlScreen.class.getName(), help.getComponent().getClassName());
        DisplayHtmlScreen screen = AppHost.startActivity(DisplayHtmlScreen.class, help);
        // The test expects the WebView as the first child of the content frame; any other root
        // view would fail this cast.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page loads exactly the URL passed in the "resource" extra.
        assertEquals(help.getStringExtra("resource"), url);
        assertTrue(fetch(url).contains("<h1>Help</h1>"));

        shows(activity, "Manage Notifications", "Tell me about my favorites:");

        // API 19 and later hand captioning to the platform's settings (CcActivity is the older path)
        assertEquals(Settings.ACTION_CAPTIONING_SETTINGS, started(activity, "Closed Captioning").getAction());

        shows(activity, "Clear Search History", "Clear your recent searches?");

        Dialog eula = shows(activity, "Terms of Use", "Accept");
        eula.findViewById(R.id.button_accept).performClick();
        // The accept button's click has to write the acceptance to shared preferences before this
        // read.
        assertTrue(SharedPreferencesHandler.getEulaAccepted(activity));

        Intent privacy = started(activity, "Privacy Policy");
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The expected link is looked up under the key settings_privacy_link in the raw dictionary
        // resource, the same way the app reads it.
        assertEquals(Statics.getText(activity, R.raw.dictionary, "settings_privacy_link"), privacy.getDataString());

        Intent about = started(activity, "About");
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(activity.getProfileId(), about.getStringExtra("profileID"));
    }

    /** Taps the row; returns the activity it started. */
    private static Intent started(final MainActivity activity, String row) {
        AppHost.clickRow(activity, row);
        // The peek leaves the intent on the queue, and the row text becomes the failure message.
        assertTrue(row, AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        // This call removes the intent from the queue, so the next row's check starts with an
        // empty queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the row; returns the dialog it shows, found by a text of it. */
    private static Dialog shows(MainActivity activity, String row, final String text) {
        AppHost.clickRow(activity, row);
        assertTrue(row, AppHost.waitFor(() -> AppHost.shownDialog(text) != null, 5000));
        // This also removes any intent the tap started, so a row that both opens a dialog and
        // starts an activity fails here.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The lookup runs again because the wait's lambda can only answer true or false, not hand
        // back the dialog.
        return AppHost.shownDialog(text);
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test, with the URL as the message.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The body is decoded as UTF-8, and try-with-resources closes the stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
