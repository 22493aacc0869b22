package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.PhoneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * AboutActivity, opened from the settings row, shows device, app and profile values; five
 * taps on the hidden field and the password open EasterEggActivity, whose clear-cache button
 * stores the chosen environment and location and wipes the app's data.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsItsValuesAndTheEasterEggSwitchesEnvironmentAndLocation() throws Exception {
        MainActivity main = AppHost.launchLoaded("356938035643906");
        Intent aboutIntent = aboutIntent(main);
        final AboutActivity about = AppHost.startActivity(AboutActivity.class, aboutIntent);

        assertEquals("5.0.0.1", text(about, R.id.aboutAppVersionValue));
        assertEquals(main.getProfileId(), text(about, R.id.aboutProfileIDValue));
        assertTrue(text(about, R.id.aboutUserIDValue).startsWith("u"));
        // filled in from the SIM (MCC of 310410) and the last known location, on a thread of their own
        Location here = ((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        final String latitude = String.valueOf(PhoneUtils.safeGetLatitude(here));
        final String longitude = String.valueOf(PhoneUtils.safeGetLongitude(here));
        assertTrue(AppHost.waitFor(() -> "310".equals(text(about, R.id.aboutMccValue))
                && latitude.equals(text(about, R.id.aboutLatitudeValue)) && longitude.equals(text(about, R.id.aboutLongitudeValue)), 10000));

        // a wrong password keeps the dialog up with a toast and opens nothing
        AlertDialog dialog = enterPassword(about, "password");
        assertTrue(AppHost.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(about).getNextStartedActivityForResult());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        enterPassword(about, "Password");
        Intent eggIntent = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals(EasterEggActivity.class.getName(), eggIntent.getComponent().getClassName());
        EasterEggActivity egg = AppHost.startActivity(EasterEggActivity.class, eggIntent);

        Spinner environments = egg.findViewById(R.id.easteregg_activity_spinner_environments);
        assertEquals("Local", environments.getSelectedItem().toString());
        select(environments, "QA_MSISDN");
        select(egg.findViewById(R.id.easteregg_activity_spinner_location), "London");
        File cached = new File(main.getCacheDir(), "cached.bin");
        assertTrue(cached.createNewFile());
        String subscriber = SharedPreferencesHandler.getSubsciberId(main);

        egg.findViewById(R.id.easteregg_activity_clearCacheButton).performClick();

        assertFalse(cached.exists());
        // the app's next start makes its files dir again; this process goes on, and the log
        // queue (a singleton shared by the tests after this one) may live there
        main.getFilesDir();
        SharedPreferences prefs = main.getSharedPreferences(EasterEggActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        assertEquals("QA_MSISDN", prefs.getString(EasterEggActivity.PREFERENCES_KEY_ENVIRONMENT, null));
        assertEquals("London", prefs.getString(EasterEggActivity.PREFERENCES_KEY_LOCATION, null));
        assertEquals(subscriber, SharedPreferencesHandler.getSubsciberId(main));
        assertTrue(egg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(egg).getResultCode());

        // About and then MainActivity close on that result, so the app starts again with the choice
        shadowOf(about).receiveResult(eggIntent, Activity.RESULT_OK, eggIntent);
        assertTrue(about.isFinishing());
        shadowOf(main).receiveResult(aboutIntent, Activity.RESULT_OK, aboutIntent);
        assertTrue(main.isFinishing());
    }

    /** The intent the settings page's About row starts. */
    private static Intent aboutIntent(final MainActivity main) {
        AppHost.openSection(main, MainActivity.MENU_ELEMENT_SETTINGS);
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(main).contains("About"), 15000));
        AppHost.clickRow(main, "About");
        shadowOf(main).getNextStartedActivity();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Five quick taps on the hidden field, then the password typed and Enter pressed. */
    private static AlertDialog enterPassword(AboutActivity about, String password) {
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.easteregg).performClick();
        }
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.password) != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
