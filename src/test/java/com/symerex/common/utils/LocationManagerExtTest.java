/*
 * Starts MainActivity on a prepared device whose last known network fix is central London, and
 * expects the start-up location check to answer with the US-only dialog.
 */
package com.symerex.common.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.symerex.client.tv.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocationManagerExt.checkInsideUS at start-up: a fix outside every US box gets the geographic message. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerExtTest {

    @Test
    public void aStartInLondonShowsTheGeographicMessage() {
        AppHost.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643910");
        Location london = new Location(LocationManager.NETWORK_PROVIDER);
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        london.setAccuracy(50);
        london.setTime(System.currentTimeMillis());
        // The fix is set before the start, so it is already the network provider's last known
        // location when the app's check runs; its time is now and its accuracy 50 m.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);

        AppHost.startLoaded(new Intent(app, com.symerex.client.tv.MainActivity.class));

        // The dialog is matched by its full text, and the check must show it within 10 s of the
        // start.
        assertTrue(AppHost.waitFor(() -> AppHost.shownDialog("SymeRex TV is only available in the United States.") != null, 10000));
    }
}
