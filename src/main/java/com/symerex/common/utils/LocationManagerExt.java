/*
 * Decides whether the device is inside the US, using a location fix or, without one, a
 * mobile-country-code fallback. A single instance registers for network-provider updates on the UI
 * thread. checkInsideUS then reads the last known fix (or a selected override entry from a raw
 * JSON resource), tests it against configured inner and outer latitude/longitude boxes, and calls
 * a remote endpoint only when the fix lies in an outer box but no inner box. The result is cached
 * in insideUS together with the fix in currentLocation, so a later check near that fix reuses it.
 * getEasterEggLocation reads resources through the instance's activity, so without an instance it
 * falls back to its single built-in entry.
 */
package com.symerex.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.mobi.common.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.locals.bo.BoLocation;
import com.symerex.common.responses.bo.BoConfiguration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerExt {
    /**
     * Update interval for the network provider in milliseconds: 1000 * 60 * 20 = 1,200,000, which
     * is 20 minutes.
     */
    public final static long REFRESH_INTERVAL = (1000 * 60 * 20);
    public final static long REFRESH_INTERVAL_4_NORMAL = (6 * 60 * 60 * 1000); // 6 hours
    /**
     * A cached fix older than this (21,600,000 ms) counts as stale and is discarded.
     */
    public final static long LAST_KNOWN_LOC_PERIOD = (6 * 60 * 60 * 1000); // 6 hours
    /**
     * A new fix closer than this to currentLocation reuses the cached insideUS instead of
     * re-running the box and server checks.
     */
    public final static float DISTANCE_THRESHOLD = 1000f; // 1000 meters
    /**
     * How many times getLastKnownLocation queries the network provider while it keeps returning
     * null.
     */
    public final static int RETRY_LOCATION_CHECK = 2;
    /**
     * Key of the override entry to use; while it equals EASTER_EGG_DEFAULT_LOCATION (ignoring
     * case), real device locations are used.
     */
    public static String EASTER_EGG_LOCATION = "Default (Real Location)";
    public static String EASTER_EGG_DEFAULT_LOCATION = "Default (Real Location)";
    
    /**
     * Override entries keyed by BoLocation.key, loaded on the first getEasterEggLocation call and
     * kept across reset.
     */
    public static Map<String, BoLocation> easterEggLocations = null;

    private static LocationManagerExt singleInstance = null;
    Activity activity = null;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * Last decided result; the distance shortcut in checkInsideUS returns it unchanged, and
     * checkLocationOnServer also writes it.
     */
    private boolean insideUS = false;
    /**
     * Fix used for the last full check; cleared when location checking is unavailable or the
     * provider is disabled.
     */
    private Location currentLocation = null;
    private boolean locCheckEnabled = true;
    /**
     * Set to "cell" whenever getLastKnownLocation builds an override or queries the network
     * provider, so it reads "gps" only before that happens.
     */
    private String determinedOn = "gps"; // or cell
    
    public boolean isLocCheckEnabled() {
        return locCheckEnabled;
    }

    /**
     * Returns the selected override when it is not the default, otherwise the network provider's
     * last fix, or null when there is none, the manager is missing, or the fix is older than
     * LAST_KNOWN_LOC_PERIOD. The override's value array holds latitude at index 0 and longitude at
     * index 1, and its time is set to now, so callers never see it as stale.
     */
    public Location getLastKnownLocation() {
        Location lastKnownLocation = null;

        BoLocation easterEggLocation = getEasterEggLocation();
        if (easterEggLocation != null && !EASTER_EGG_DEFAULT_LOCATION.equalsIgnoreCase(easterEggLocation.key)) {
            lastKnownLocation = new Location(LocationManager.NETWORK_PROVIDER);
            lastKnownLocation.setLongitude(easterEggLocation.value[1]);
            lastKnownLocation.setLatitude(easterEggLocation.value[0]);
            lastKnownLocation.setTime(System.currentTimeMillis());
            
            determinedOn = "cell";
            lastKnownLocation.setLatitude(PhoneUtils.safeGetLatitude(lastKnownLocation));
            lastKnownLocation.setLongitude(PhoneUtils.safeGetLongitude(lastKnownLocation));
        } else {
            if (locationManager != null) {
                // A second query happens only if the first returns null; any non-null fix ends the
                // loop.
                for (int i = 0; i < RETRY_LOCATION_CHECK; i++) {
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    determinedOn = "cell";

                    if (lastKnownLocation != null) {
                        break;
                    }
                }

                // check if this is stale location
                // Note that: all comparison involved on the device time
                if (lastKnownLocation != null && ((System.currentTimeMillis() - lastKnownLocation.getTime()) > LAST_KNOWN_LOC_PERIOD)) {
                    // Example: a fix stamped 7 hours ago exceeds the 6 hour limit and is dropped,
                    // so the caller sees null.
                    lastKnownLocation = null;
                }
            }
            
            if (lastKnownLocation != null) {
                // Real fixes get the same PhoneUtils coordinate pass as the override branch above.
                lastKnownLocation.setLatitude(PhoneUtils.safeGetLatitude(lastKnownLocation));
                lastKnownLocation.setLongitude(PhoneUtils.safeGetLongitude(lastKnownLocation));
            }
        }

        return lastKnownLocation;
    }

    public String getDeterminedOn() {
        return determinedOn;
    }

    public boolean isInsideUS() {
        return insideUS;
    }
    public Location getCurrentLocation() {
        return currentLocation;
    }
    
    protected LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Creates the shared instance on first use. If construction throws, an alert is shown whose
     * button finishes the activity, and null is returned, so callers must handle null; the next
     * call tries again.
     */
    public static synchronized LocationManagerExt getInstance(final Activity context) {
        if (null == singleInstance) {
            try {
                singleInstance = new LocationManagerExt(context);
            } catch (Exception e) {
                // If --location check-- not allowed show error message and exit app.
                Messages.getInstance().showAlert(context, "location_check_not_allowed", false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.finish();
                    }
                }, null);
            }
        }
        return singleInstance;
    }

    private LocationManagerExt(Context context) {
        activity = (Activity)context;
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // Updates are registered only when the network provider exists; otherwise
        // getLastKnownLocation relies on whatever fix the manager already holds.
        if ((locationManager != null) && (StrUtil.isNullOrEmpty(LocationManager.NETWORK_PROVIDER) == false)
                && (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)) {

            // Registering from the UI thread gives the listener that thread's looper for its
            // callbacks.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A minimum distance of 0 means updates are driven by time only. The listener
                    // only logs, and fixes are read later through getLastKnownLocation. It is
                    // stored in the field so reset can unregister it.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, REFRESH_INTERVAL, 0,
                            locationListener = new LocationListener() {
                                public void onLocationChanged(Location location) {
                                    Log.d("gps.on.location.changed", "123");
                                }

                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                    Log.d("gps.on.status.changed", String.valueOf(status));
                                }

                                public void onProviderEnabled(String provider) {
                                    Log.d("gps.on.provider.enabled", String.valueOf(true));
                                }

                                public void onProviderDisabled(String provider) {
                                    Log.d("gps.on.provider.enabled", String.valueOf(false));
                                    // Clearing the fix turns off the distance shortcut, so the
                                    // next checkInsideUS does a full evaluation.
                                    currentLocation = null;
                                }
                            });
                }
            });
        }
    }

    /**
     * Tests whether a point lies in a box, edges included. bounds[0] is the upper corner and
     * bounds[1] the lower corner, each as {latitude, longitude}. Example: bounds {{40, -70}, {30,
     * -80}} with x = 35, y = -75 gives true, while y = -65 gives false.
     */
    static boolean inBound(double[][] bounds, double x, double y) {
        final double[] ur = bounds[0];
        final double[] ll = bounds[1];
        final double latLow = ll[0];
        final double latUpper = ur[0];
        final double longLow = ll[1];
        final double longHigh = ur[1];

        return (x >= latLow && x <= latUpper && y >= longLow && y <= longHigh);
    }

    /**
     * Runs the cheapest decisive test first: provider availability, then staleness with a
     * country-code fallback, then the distance shortcut, inner boxes, outer boxes and finally the
     * server. The early returns for missing configuration give false and leave insideUS unchanged.
     */
    public boolean checkInsideUS(final BoConfiguration config) {
        Location lastKnownLoc;

        // check if location_check is disabled, promote enable and check again
        Criteria c = new Criteria();
        List<String> providers = locationManager.getProviders(c, true);
        // With the network provider disabled, an alert offers retry, exit and location settings.
        // Retry calls this method again, while this call returns false at once without waiting for
        // the user.
        if (providers.contains(LocationManager.NETWORK_PROVIDER) == false) {
            locCheckEnabled = false;

            Messages.getInstance().showAlert(activity, "location_failure", false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry Button
                            dialog.dismiss();
                            checkInsideUS(config);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit Button
                            activity.finish();
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Settings Button
                            Intent callGPSSettingIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(callGPSSettingIntent);
                        }
                    }, true, null, null, null);

            insideUS = false;
            currentLocation = null;

            return false;

        } else {
            locCheckEnabled = true;
        }

        lastKnownLoc = getLastKnownLocation();
        // stale cached location
        // Note that: all comparison involved on the device time
        if (lastKnownLoc == null || (System.currentTimeMillis() - lastKnownLoc.getTime() > LAST_KNOWN_LOC_PERIOD)) {
            // No usable fix, so isInsideUsByMCC decides and currentLocation is left as it was.
            insideUS = isInsideUsByMCC();
            return insideUS;
        }
        
        // Save some time if the obj has changed less than a city.
        if ((null != currentLocation) && currentLocation.distanceTo(lastKnownLoc) < DISTANCE_THRESHOLD) {
            return insideUS;
        }
        
        // This is updated before the configuration checks, so even when they return false, a
        // nearby next fix takes the shortcut with the old insideUS.
        currentLocation = lastKnownLoc;

        if (null == config || null == config.international_roaming) {
            return false;
        }

        if (null == config.international_roaming.MOBI_SERVER_IR_INNER_BOXES ||
                null == config.international_roaming.MOBI_SERVER_IR_OUTER_BOXES) {
            return false;
        }

        // local inner boxes check
        final double x = PhoneUtils.safeGetLatitude(lastKnownLoc);
        final double y = PhoneUtils.safeGetLongitude(lastKnownLoc);

        // A hit in any inner box decides inside at once, with no server call.
        for (double[][] bounds : config.international_roaming.MOBI_SERVER_IR_INNER_BOXES) {
            if (inBound(bounds, x, y)) {
                insideUS = true;
                return insideUS;
            }
        }

        // local outer boxes check
        boolean outsideUS = true;
        // A point in no outer box is outside. A point in some outer box but no inner box is
        // undecided and goes to the server.
        for (double[][] bounds : config.international_roaming.MOBI_SERVER_IR_OUTER_BOXES) {
            if (inBound(bounds, x, y)) {
                outsideUS = false;
            }
        }

        if (outsideUS) {
            insideUS = false;
            return false;
        }
        
        // remote server check
        insideUS = checkLocationOnServer(lastKnownLoc);
        
        return insideUS;
    }

    /**
     * Sends the coordinates to the remote endpoint, both in the path and as headers. Only a 200
     * response changes insideUS: true when the body is "allow" ignoring case, false for any other
     * body. Other status codes, a null location, a set disable flag, and URL or encoding errors
     * return false and keep insideUS.
     */
    public boolean checkLocationOnServer(Location location) {
        if (null == location) {
            return false;
        }
        
        BoConfiguration config = DataServerCommunication.getInstance().getConfiguration();
        
        final double x = PhoneUtils.safeGetLatitude(location);
        final double y = PhoneUtils.safeGetLongitude(location);

        if (config.international_roaming.MOBI_SERVER_DISABLE_CHECK) {
            return false;
        }
        
        URL url = null;
        HttpUtil.Result result = null;

        try {
            // Locale.US makes %f use a dot decimal separator with six fraction digits, so 38.9
            // becomes 38.900000.
            url = HttpUtil.URL( String.format(Locale.US, "https://api.example/core/v3/user/carrier/app/5.0/US/authorization/location/%f/%f", x, y));
            result = HttpUtil.doRequest(activity, url, new HttpUtil.Param("x-symerex-latitude", String.valueOf(x)),
                            new HttpUtil.Param("x-symerex-longitude", String.valueOf(y)));

            if (result.code == 200) {
                insideUS = "allow".equalsIgnoreCase(result.text);
                return insideUS;
            }
        } catch (MalformedURLException e) {
        } catch (UnsupportedEncodingException e) {
        }

        return false;
    }

    /**
     * Returns the override entry matching EASTER_EGG_LOCATION and fills the map from the raw JSON
     * array on first use. If reading or parsing throws, the map holds only the built-in entry
     * keyed "Default (Real Location)". When keys repeat, the last entry wins.
     */
    public static synchronized BoLocation getEasterEggLocation() {
        BoLocation[] locations = { new BoLocation() };
        locations[0].key = "Default (Real Location)";
        if (null == easterEggLocations) {
            try {
                Gson gs = new Gson();
                InputStream is = singleInstance.activity.getResources().openRawResource(
                        R.raw.easteregg_locations);

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                try {
                    locations = gs.fromJson(br, BoLocation[].class);
                } finally {
                    br.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            easterEggLocations = new HashMap<String, BoLocation>();
            for (BoLocation loc : locations) {
                easterEggLocations.put(loc.key, loc);
            }
        }

        return easterEggLocations.get(EASTER_EGG_LOCATION);
    }

    /**
     * True only when PhoneUtils.getMCC returns one of the four listed codes.
     */
    private boolean isInsideUsByMCC() {
        final int[] USMCCS = new int[] { 310, 311, 313, 316 };
        final int MCC = PhoneUtils.getMCC(activity);
        for (int usmcc : USMCCS) {
            if (MCC == usmcc) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unregisters the listener and drops the instance, so the next getInstance builds a fresh one
     * and registers again. The override map and the selected key stay as they are.
     */
    public static void reset() {
        if (singleInstance != null && singleInstance.locationManager != null && singleInstance.locationListener != null) {
            singleInstance.locationManager.removeUpdates(singleInstance.locationListener);
        }
        singleInstance = null;
    }
}
