package com.symerex.client.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.tv.backend.ShopUtils;
import com.symerex.client.tv.ui.views.ElementTopNavigation;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.resources.CacheService;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.downloadservice.DownloadService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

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

    /** The subscriber id of the SIM. */
    public static final String SUBSCRIBER_ID = "310410000000001";

    /** Prepares the device and the backend, then builds MainActivity and lets its start-up run. */
    public static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static MainActivity launch(Intent intent) {
        prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> guideRows(activity).size() > 0 && activity.isUserAuthentificated(), 30000);
        settle(30000);
        return activity;
    }

    private static String nextDeviceId;

    /**
     * Launches as launch() does, on a device of its own: the backend (one per JVM) sees a new
     * subscriber, with none of the favourites or purchases other tests left for the usual one.
     */
    public static MainActivity launchOnNewDevice() {
        nextDeviceId = String.format("35%013d", Math.floorMod(new Random().nextLong(), 10000000000000L));
        return launch();
    }

    /**
     * Launches as launch() does, on the device with this IMEI: the backend keeps one profile per
     * device, so a test can give that device's subscriber state before the app starts.
     */
    public static MainActivity launchOnDevice(String imei) {
        nextDeviceId = imei;
        return launch();
    }

    /**
     * The subscriber of this device bought the offer before the app starts: the device's profile
     * is asked of the backend's identity service as the app asks it (gateway token, then profile),
     * and the purchase recorded for it on the billing stand-in.
     */
    public static void purchasedBeforeLaunch(String imei, String offerId) {
        BackendServer.start();
        try {
            String base = BackendServer.BASE;
            JsonObject token = JsonParser.parseString(http("POST", base + "identity/v5/oauth2/host/symerex/5.0/tokens.json",
                    "{\"grant_type\":\"gateway_header\",\"client_id\":\"" + imei + "\"}", null)).getAsJsonObject();
            String profile = JsonParser.parseString(http("GET", base + "core/v5/session/host/symerex/5.0/current/profile.json", null,
                    "Bearer " + token.get("access_token").getAsString())).getAsJsonObject().get("profile_id").getAsString();
            BackendServer.recordPurchase(profile, offerId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String http(String method, String url, String body, String auth) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void prepareDevice() {
        BackendServer.start();
        startClock();
        newProcess();
        intentServices.clear();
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
        shadowOf(tm).setSubscriberId(SUBSCRIBER_ID);
        shadowOf(tm).setLine1Number("15555550100");
        shadowOf(tm).setDeviceId(nextDeviceId != null ? nextDeviceId : "356938035643809");
        nextDeviceId = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(39.0997);
        location.setLongitude(-94.5786);
        location.setAccuracy(50);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        // as on a device, a service the app binds is created when it binds it, after start-up's
        // data wipe (Robolectric's real bound services)
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * On a device each launch runs in a new process (MainActivity.onDestroy ends it with
     * System.exit), while Robolectric keeps the app's classes, and their statics, from one test to
     * the next. The media engine keeps its status in a static: left initialised by an earlier
     * test, init() would do nothing and the app would never count as authenticated.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(MobiMediaEngine.class, "m_engineStatus", MobiMediaEngine.MEDIA_ENGINE_STATUS.ENGINE_UNINIT);
    }

    private static Thread clock;

    /**
     * A device's clock moves on by itself, whatever the main thread does. Robolectric's stands
     * still until told: this moves it on with real time, so that animations which re-post
     * themselves until their time is up (the navigation bar's fling) end, and delayed work runs.
     */
    private static synchronized void startClock() {
        if (clock == null) {
            clock = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                }
            }, "device-clock");
            clock.setDaemon(true);
            clock.start();
        }
    }

    /** The services the app binds: Robolectric also lists their bind intents as started ones. */
    private static final Set<String> BOUND = new HashSet<String>(
            Arrays.asList(CacheService.class.getName(), DownloadService.class.getName()));

    /**
     * For a test that drives a service itself: create the service and hand its binder to
     * bindService. A later bind gets the new one.
     */
    public static <T extends Service> ServiceController<T> bind(Application app, Class<T> cls) {
        Intent intent = new Intent(app, cls);
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), controller.get().onBind(intent));
        return controller;
    }

    /** The IntentServices runStartedServices started, to tell when their work is done. */
    private static final List<IntentService> intentServices = new ArrayList<IntentService>();

    /** Runs the services the app started (Robolectric only records startService). */
    public static void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (BOUND.contains(intent.getComponent().getClassName())) {
                // a bind of a running service, not a second instance of it
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
                if (service instanceof IntentService) {
                    intentServices.add((IntentService) service);
                }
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

    /**
     * Waits until the app has nothing left to do for now: every IntentService it started (the
     * guide's LoaderService among them) has finished its work, none is waiting to start, and the
     * main looper has nothing due; twice in a row, so that work a background thread hands on just
     * then is not missed.
     */
    public static boolean settle(long timeoutMs) {
        boolean[] quietBefore = {false};
        return waitFor(() -> {
            boolean quiet = shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
            for (IntentService service : intentServices) {
                quiet &= shadowOf(service).isStoppedBySelf();
            }
            boolean settled = quiet && quietBefore[0];
            quietBefore[0] = quiet;
            return settled;
        }, timeoutMs);
    }

    /**
     * Prepares the device with the given IMEI, then startLoaded with the launcher's intent. The
     * IMEI is the app's client id, so the backend gives the test a profile of its own.
     */
    public static MainActivity launchLoaded(String deviceId) {
        nextDeviceId = deviceId;
        prepareDevice();
        return startLoaded(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Builds MainActivity on a prepared device (prepareDevice, then any change a test makes) and
     * waits until start-up has finished: guide shown, authentication done, the launch intent's deep
     * link and the location check run (isMarkApplicationLoaded).
     */
    public static MainActivity startLoaded(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (!waitFor(() -> activity.isMarkApplicationLoaded() && guideRows(activity).size() > 0, 30000)) {
            throw new AssertionError("start-up did not finish; the guide shows " + guideRows(activity));
        }
        return activity;
    }

    /** Builds and sets up an activity the app started (the intent Robolectric recorded), as Android would run it. */
    public static <T extends Activity> T startActivity(Class<T> cls, Intent intent) {
        settle(20000);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The showing dialog whose texts contain the given text, or null. */
    public static Dialog shownDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** Taps the navigation bar's element with the given menu id (id_settings, id_live_tv, ...). */
    public static void openSection(MainActivity activity, String menuId) {
        View entry = find(activity.findViewById(R.id.main_menu_scroll_layout),
                v -> v instanceof ElementTopNavigation && menuId.equals(((ElementTopNavigation) v).getElement().id));
        if (entry == null) {
            throw new AssertionError("no navigation element " + menuId);
        }
        entry.performClick();
    }

    /** Taps the first guide row whose texts start with the text, as the list passes taps on. */
    public static void clickRow(MainActivity activity, String text) {
        ListView list = activity.findViewById(R.id.main_movie_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).startsWith(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row with " + text + " in " + guideRows(activity));
    }

    /** Taps the guide row at this position of the list, as the list passes taps on. */
    public static void clickRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.main_movie_list);
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** The first view under root that passes the test, or null. */
    public static View find(View root, Predicate<View> test) {
        if (root == null || test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The window system's part that Robolectric leaves out: the surfaces of the SurfaceViews under
     * the view are created, and their holders' callbacks told so.
     */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The media engine keeps its state in statics for the life of the process, which on a device
     * ends with MainActivity. Closes the engine an earlier launch in this JVM left, so that the
     * next VideoPlayer inits it afresh and its DRM agent registers the device.
     */
    public static void closeMediaEngine() {
        final MobiMediaEngine engine = new MobiMediaEngine();
        if (engine.getParam(MobiMediaEngine.MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_ENGINE_STATUS)
                != MobiMediaEngine.MEDIA_ENGINE_STATUS.ENGINE_UNINIT) {
            engine.close();
            waitFor(() -> engine.getParam(MobiMediaEngine.MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_ENGINE_STATUS)
                    == MobiMediaEngine.MEDIA_ENGINE_STATUS.ENGINE_UNINIT, 10000);
        }
        settle(20000);
    }

    /** Taps the preview button of the basic package's subscription strip, once it shows. */
    public static void clickPreview(MainActivity activity) {
        View strip = (View) ShopUtils.prepareSubscriptionDetails(activity,
                DataServerCommunication.getInstance().getOfferByIDs(activity, "o_basic")[0])[0];
        View preview = strip.findViewById(R.id.preview);
        if (!waitFor(() -> preview.getVisibility() == View.VISIBLE, 5000)) {
            throw new AssertionError("no preview button");
        }
        preview.performClick();
    }

    /** Whether a record of the app's session (URL-decoded) that passes the test reaches the log server in time. */
    public static boolean logged(Context app, Predicate<String> record, long timeoutMs) {
        String session = "sid=" + SharedPreferencesHandler.getSessionID(app) + "&";
        return waitFor(() -> BackendServer.logRecords().stream()
                .map(r -> URLDecoder.decode(r, StandardCharsets.UTF_8))
                .anyMatch(r -> r.contains(session) && record.test(r)), timeoutMs);
    }

    /** The guide list's row views, in order. */
    public static List<View> guideRowViews(MainActivity activity) {
        List<View> rows = new ArrayList<View>();
        ListView list = activity.findViewById(R.id.main_movie_list);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The view with this id in the guide list's rows, or null. */
    public static View guideRowView(MainActivity activity, int id) {
        for (View row : guideRowViews(activity)) {
            View found = row.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the guide list's rows, as the screen shows them. */
    public static List<String> guideRows(MainActivity activity) {
        List<String> rows = new ArrayList<String>();
        for (View row : guideRowViews(activity)) {
            String text = texts(row);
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
