package com.symerex.client.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symerex.common.resources.CacheService;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.downloadservice.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/**
 * The host's part of a launch, as Android plays it on a device: the backend stand-in on loopback
 * chosen through the app's own environment preference, granted permissions, an AT&T SIM with a
 * subscriber id, a US location, bound and started services run. Every class it drives is the app's.
 */
public class AppHost {
    public static final String[] PERMISSIONS = {
            "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.GET_ACCOUNTS"};

    /** Prepares the device and the backend, then builds MainActivity and lets its start-up run. */
    public static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static MainActivity launch(Intent intent) {
        prepareDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        waitFor(() -> guideRows(activity).size() > 0 && activity.getProfileHandler().isRealAuthenticationDone(), 30000);
        return activity;
    }

    public static void prepareDevice() {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(EasterEggActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE).edit()
                .putString(EasterEggActivity.PREFERENCES_KEY_ENVIRONMENT, "Local").commit();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(PERMISSIONS);
        shadowApp.grantPermissions(PhoneUtils.permsToRequest);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("310410");
        shadowOf(tm).setNetworkOperatorName("AT&T");
        shadowOf(tm).setNetworkOperator("310410");
        shadowOf(tm).setSubscriberId("310410000000001");
        shadowOf(tm).setLine1Number("15555550100");
        shadowOf(tm).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(39.0997);
        location.setLongitude(-94.5786);
        location.setAccuracy(50);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        bind(app, CacheService.class);
        bind(app, DownloadService.class);
    }

    /** Robolectric binds nothing by itself: create the service and hand its binder to bindService. */
    private static void bind(Application app, Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        Service service = Robolectric.buildService(cls, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
    }

    /** Runs the services the app started (Robolectric only records startService). */
    public static void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public interface Condition {
        boolean met();
    }

    /** Lets the main looper, the app's threads and its services run until the condition holds. */
    public static boolean waitFor(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.met()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The texts of the guide list's rows, as the screen shows them. */
    public static List<String> guideRows(MainActivity activity) {
        List<String> rows = new ArrayList<String>();
        ListView list = (ListView) activity.findViewById(R.id.main_movie_list);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            String text = texts(adapter.getView(i, null, list));
            if (text.length() > 0) {
                rows.add(text);
            }
        }
        return rows;
    }

    /** The visible texts under a view, joined by " | ". */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
