/*
 * Tracks whether video output is going to an external display, wired or wireless. It merges
 * several vendor broadcast actions, an optional hidden system service reached through reflection,
 * and, on API 17 and up, live-video route changes from MediaRouter. register must run first: it
 * stores the context, creates the route listener, registers this receiver for every action and
 * requests a status broadcast. Broadcasts update the wired flag tvOut or the wireless flag
 * wirelessTvOut. postTvOutEvent then caches the combined result of tvOut() and hands it to the
 * callback given at construction, and route callbacks in the inner class post through the same
 * path.
 */
package com.symerex.common.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;

import java.lang.reflect.Method;

public class HDMIListener extends AndroidReceiver {

    public static final String WFD_STATE_CHANGED_ACTION = "com.lge.systemservice.core.wfdmanager.WFD_STATE_CHANGED";

    public static final String EXTRA_MIRROR_DISPLAY_STATE = "mirror_display_state";

    /**
     * Constant indicating that the mirror display is not available.
     *
     */
    public static final int MIRROR_MODE_DISPLAY_DISABLED = 1;
    /**
     * onReceive treats both 2 and 3 as display on, so a mirror display that is still enabling
     * already counts as output.
     */
    public static final int MIRROR_MODE_DISPLAY_ENABLED = 3;

    /**
     * Constant indicating that the mirror display is currently enabling or
     * disabling.
     *
     */
    public static final int MIRROR_MODE_DISPLAY_ENABLING = 2;

    private static final String MOTO_NEXT_WIRELESS_DISPLAY_ACTION = "com.motorola.wirelessdisplay.service.WIRELESS_DISPLAY_MIRRORING_STATE_CHANGED";
    private static final String MOTO_NEXT_WIRELESS_DISPLAY_EXTRA = "wireless_display_mirroring_state";

    /**
     * The hdmi extra of this action is read as an int, and only the value 1 means wired output is
     * on.
     */
    private static final String MOTO_EXTDISP_PUBLIC_STATE = "com.motorola.intent.action.externaldisplaystate";
    private static final String MOTO_EXTRA_HDMI = "hdmi";
    private static final String MOTO_EXTRA_HDCP = "hdcp";

    private static final String LG_HDMI_STATUS = "com.lge.bridge.HDMI_STATUS";
    private static final String LG_HDMI_STATUS_REQUEST = "com.lge.bridge.HDMI_STATUS_REQUEST";
    private static final String LG_HDMI_STATUS_EXTRA = "status";

    private static final String LG_ACTION_HDMI_PLUG = "android.intent.action.HDMI_PLUG";
    /**
     * Same key as SAMSUNG_HDMI_STATE_EXTRA but read as an int, whereas that one is read as a
     * boolean.
     */
    private static final String LG_HDMI_STATE_EXTRA = "state";

    private static final String SONY_HDMI_EVENT = "com.sonyericsson.intent.action.HDMI_EVENT";

    private static final String SONY_EXTRA_HDMI = "com.sonyericsson.intent.extra.HDMI_STATE";

    private static final String SONY_SCREEN_MIRRORING_STATE_CHANGED_ACTION = "com.sonymobile.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED";

    private static final String SONY_SCREEN_MIRRORING_STATE_CHANGED_EXTRA = "com.sonymobile.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE";

    private static final String SAMSUNG_ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";

    private static final String SAMSUNG_HDMI_STATE_EXTRA = "state";

    /**
     * These two bare actions carry no extras; the action name alone sets the wired flag.
     */
    private static final String HDMI_CABLE_CONNECTED_EVENT = "HDMI_CABLE_CONNECTED";

    private static final String HDMI_CABLE_DISCONNECTED_EVENT = "HDMI_CABLE_DISCONNECTED";

    /**
     * HTC specific standard action for when the mirror display state changes.
     * The mirror state is in the {@link #EXTRA_MIRROR_DISPLAY_STATE} extra.
     *
     * @see #EXTRA_MIRROR_DISPLAY_STATE
     *
     */
    public static final String MIRROR_DISPLAY_STATE_CHANGED_ACTION = "com.htc.MIRROR_DISPLAY_STATE_CHANGED";

    private static final String SAMSUNG_WFD_STATE = "com.samsung.wfd.STATE_CHANGED";

    /**
     * WFD Pair info
     *
     */
    public static final int WFD_STATE_WFD_PAIRED = 5;

    /**
     * Read by two different actions, which apply different rules to the same value.
     */
    private static final String EXTRA_WFD_STATE = "wfd_state";

    private static final String ACTION_WIFI_DISPLAY = "android.intent.action.WIFI_DISPLAY";

    /**
     * Package-private and only set in register; it stays null if register is never called.
     */
    Context context;
    /**
     * Wired output flag, written by cable broadcasts and by the reflective service query.
     */
    private boolean tvOut = false;

    /**
     * Wireless output flag, written only by wireless display broadcasts and combined with the
     * others in tvOut().
     */
    private boolean wirelessTvOut = false;

    private boolean hasTvOut = false;

    private AndroidMediaPlayerManager.AndroidPlayback tvOutListener = null;

    /**
     * Stays null below API 17, which is why tvOut() checks the version before using it.
     */
    private SecondaryDisplayListener secondaryDisplayListener;

    /**
     * Receives every computed state, including repeats, because no change check is made before
     * posting.
     */
    OnHdmiCablePlugStatusChanged statusChanged;

    /**
     * Only stores the callback; a null callback throws on the first post.
     */
    public HDMIListener(OnHdmiCablePlugStatusChanged l){
        statusChanged = l;
    }

    @Override
    public Intent register(Context context) {
        this.context = context;
        // The MediaRouter presentation display calls used by the inner class need API 17.
        if (Build.VERSION.SDK_INT >= 17) {
            this.secondaryDisplayListener = new SecondaryDisplayListener(context);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SAMSUNG_WFD_STATE);
        intentFilter.addAction(MOTO_NEXT_WIRELESS_DISPLAY_ACTION);
        intentFilter.addAction(MOTO_EXTDISP_PUBLIC_STATE);
        // LGE uses 2 ways to notify the same info (hdmi event)
        intentFilter.addAction(LG_HDMI_STATUS);
        intentFilter.addAction(LG_ACTION_HDMI_PLUG);

        intentFilter.addAction(SAMSUNG_ACTION_HDMI_PLUGGED);

        intentFilter.addAction(HDMI_CABLE_CONNECTED_EVENT);
        intentFilter.addAction(HDMI_CABLE_DISCONNECTED_EVENT);

        intentFilter.addAction(MIRROR_DISPLAY_STATE_CHANGED_ACTION);
        intentFilter.addAction(SONY_HDMI_EVENT);
        intentFilter.addAction(SONY_SCREEN_MIRRORING_STATE_CHANGED_ACTION);
        intentFilter.addAction(ACTION_WIFI_DISPLAY);
        intentFilter.addAction(WFD_STATE_CHANGED_ACTION);

        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Returns the last sticky broadcast matching the filter, or null; it goes back to the
        // caller unprocessed, so any state it holds is not applied here.
        Intent intent = context.registerReceiver(this, intentFilter);
        // The reply comes back as LG_HDMI_STATUS, which the filter already includes, so the
        // initial wired state can arrive without a plug event.
        context.sendBroadcast(new Intent(LG_HDMI_STATUS_REQUEST));

        // Query the hidden HDMI system service via reflection, where the device has one
        try {
            // ServiceManager.getService("hdmi") yields a binder, Stub.asInterface wraps it, and
            // isHDMIConnected reads the state. Any absent class or method, or an exception from
            // the call, falls into the empty catch, leaving both flags unchanged and posting
            // nothing.
            Class<?> c_ServiceManager = Class.forName("android.os.ServiceManager");
            Method m_getService = c_ServiceManager.getMethod("getService", String.class);
            Class<?> c_IHDMIService = Class.forName("android.os.IHDMIService");
            Class<?> c_IHDMIServiceStub = null;
            // Stub is a nested class, so it is found among the declared member classes by its
            // canonical name.
            for (Class<?> c : c_IHDMIService.getClasses()) {
                if (c.getCanonicalName().equals("android.os.IHDMIService.Stub")) {
                    c_IHDMIServiceStub = c;
                }
            }
            Method m_asInterface = c_IHDMIServiceStub.getMethod("asInterface", m_getService.getReturnType());
            Object HDMIServiceObj = m_asInterface.invoke(null, m_getService.invoke(null, "hdmi"));
            tvOut = (Boolean) c_IHDMIService.getMethod("isHDMIConnected", (Class[]) null).invoke(HDMIServiceObj, null);
            hasTvOut = true;
            // Posts the raw wired flag rather than tvOut(), so wireless and display state are not
            // folded in for this first event.
            postTvOutEvent(tvOut);

        } catch (Exception e) {
        }

        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Branches that depend on extras post nothing when the intent has none.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (action.equals(SAMSUNG_WFD_STATE)) {
            hasTvOut = true;
            if (extras != null) {
                int status = extras.getInt(EXTRA_WFD_STATE);
                // 3 or 5 sets the flag and 1 clears it; any other value keeps the previous flag
                // but still posts. For example, status 2 leaves wirelessTvOut as it was.
                if (status == 3 || status == 5/*WFD_STATE_WFD_PAIRED*/) {
                    wirelessTvOut = true;
                } else if (status == 1) {
                    wirelessTvOut = false;
                }
                postTvOutEvent(tvOut());
            }
        }
        // Unlike the branch above, any value other than 5 clears the flag, and hasTvOut is left
        // untouched.
        if (action.equals(WFD_STATE_CHANGED_ACTION) && extras != null) {
            int wfdstate = extras.getInt(EXTRA_WFD_STATE);
            wirelessTvOut = wfdstate == WFD_STATE_WFD_PAIRED;
            postTvOutEvent(tvOut());
        }

        if (action.equals(MOTO_NEXT_WIRELESS_DISPLAY_ACTION)) {
            hasTvOut = true;
            if (extras != null) {
                int state = extras.getInt(MOTO_NEXT_WIRELESS_DISPLAY_EXTRA);
                // 2 sets the flag and 1 clears it; any other value keeps the previous state.
                if (state == 2) {
                    wirelessTvOut = true;
                } else if (state == 1) {
                    wirelessTvOut = false;
                }
                postTvOutEvent(tvOut());
            }

        }
        if (action.equals(SONY_HDMI_EVENT)) {
            if (extras != null) {
                String res = extras.getString(SONY_EXTRA_HDMI);
                hasTvOut = true;
                // Substring match; a missing string counts as disconnected.
                tvOut = res != null && res.contains("HDMI_IN_USE");
                postTvOutEvent(tvOut());
            } 
        }
        if (action.equals(MOTO_EXTDISP_PUBLIC_STATE)) {
            hasTvOut = true;
            if (extras != null) {
                int res = extras.getInt(MOTO_EXTRA_HDMI);
                extras.getInt(MOTO_EXTRA_HDCP);
                tvOut = res == 1;
                postTvOutEvent(tvOut());
            }
        }
        // Both actions share one branch. The plug action is read with a default of 0, and the
        // status action is read from the extras; with no extras res stays 0, so a disconnect is
        // posted.
        if (action.equals(LG_HDMI_STATUS) || action.equals(LG_ACTION_HDMI_PLUG)) {
            hasTvOut = true;
            int res = 0;
            if (action.equals(LG_ACTION_HDMI_PLUG)) {
                res = intent.getIntExtra(LG_HDMI_STATE_EXTRA, 0);
            } else if (extras != null) {
                res = extras.getInt(LG_HDMI_STATUS_EXTRA);
            }
            tvOut = res == 1;
            postTvOutEvent(tvOut());
        }
        if (action.equals(HDMI_CABLE_CONNECTED_EVENT)) {
            hasTvOut = true;
            tvOut = true;
            postTvOutEvent(tvOut());
        }
        if (action.equals(HDMI_CABLE_DISCONNECTED_EVENT)) {
            hasTvOut = true;
            tvOut = false;
            postTvOutEvent(tvOut());
        }
        // The boolean extra defaults to false, so an intent without it reports unplugged.
        if (action.equals(SAMSUNG_ACTION_HDMI_PLUGGED)) {
            hasTvOut = true;
            boolean res = false;
            if (action.equals(SAMSUNG_ACTION_HDMI_PLUGGED)) {
                res = intent.getBooleanExtra(SAMSUNG_HDMI_STATE_EXTRA, false);
            }
            tvOut = res;
            postTvOutEvent(tvOut());
        }
        if (action.equals(MIRROR_DISPLAY_STATE_CHANGED_ACTION)) {
            hasTvOut = true;
            if (extras != null) {
                int res = extras.getInt(EXTRA_MIRROR_DISPLAY_STATE);
                tvOut = res == MIRROR_MODE_DISPLAY_ENABLING
                        || res == MIRROR_MODE_DISPLAY_ENABLED;
                postTvOutEvent(tvOut());
            }
        }
        if (action.equals(ACTION_WIFI_DISPLAY)) {
            hasTvOut = true;
            if (intent != null) {
                // Only 1 sets the wireless flag; any other value, including a missing extra (0),
                // clears it.
                int wifidisplayState = intent.getIntExtra("state", 0);
                wirelessTvOut = wifidisplayState == 0x01;
                postTvOutEvent(tvOut());
            }
        }
        if (action.equals(SONY_SCREEN_MIRRORING_STATE_CHANGED_ACTION)) {
            hasTvOut = true;
            if (extras != null) {
                int state = extras.getInt(SONY_SCREEN_MIRRORING_STATE_CHANGED_EXTRA);
                // 4 or 5 sets the flag; every other value clears it.
                wirelessTvOut =state == 4 || state == 5;
                postTvOutEvent(tvOut());
            }
        }

        // Gets only the wired flag, not the combined result, and is called for every received
        // intent even when nothing changed.
        if (tvOutListener != null)
            tvOutListener.onTvOutStateChanged(tvOut);
    }

    /**
     * ORs the wired flag, the wireless flag and, on API 17+, a valid presentation display. For
     * example, wired false, wireless false and a valid display gives true. The call also refreshes
     * isDisplayAdded as a side effect.
     */
    public boolean tvOut() {
        boolean mira = false;
        if (Build.VERSION.SDK_INT >= 17) {
            mira = secondaryDisplayListener.isMiraCastConnected();
        }
        return tvOut || wirelessTvOut || mira;
    }

    public boolean isMirrorLinkSessionEstablished() {
        // Separate from the other state; true only when the property is exactly "1", and a null or
        // any other value gives false.
        String property = AndroidUtil.getSystemProperty("hw.mirroringON");
        return property != null ? property.equals("1") : false;
    }

    /**
     * The parameter shadows the field tvOut. The cached value is the combined state last posted,
     * and it is what isHdmiConnected returns.
     */
    private void postTvOutEvent(boolean tvOut) {
        isHdmiConnected = tvOut;
        statusChanged.connected(tvOut);
    }

    private boolean isHdmiConnected;
    /**
     * Returns false until the first post.
     */
    public boolean isHdmiConnected() {
        return isHdmiConnected;
    }

    public interface OnHdmiCablePlugStatusChanged {
        void connected(boolean hdmiCableConnected);
    }
    @TargetApi(17)
    class SecondaryDisplayListener {
        private MediaRouter mediaRouter;

        private boolean isDisplayAdded = false;

        private MediaRouter.RouteInfo changedRoute;

        /**
         * Seeds isDisplayAdded from the currently selected live-video route, checking only for a
         * non-null display, and then subscribes to route callbacks.
         */
        public SecondaryDisplayListener(Context context) {
            mediaRouter = ((MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE));
            changedRoute = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (changedRoute != null) {
                Display d = changedRoute.getPresentationDisplay();
                if (d != null) {
                    isDisplayAdded = true;
                }else {
                    isDisplayAdded = false;
                }
            }
            mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, new MediaRouterCallback());
        }

        /**
         * Rechecks the display on each call and also requires isValid(); if no route is known, it
         * returns the last cached value.
         */
        public boolean isMiraCastConnected() {
            if (changedRoute != null) {
                Display d = changedRoute.getPresentationDisplay();
                if (d != null && d.isValid()) {
                    isDisplayAdded = true;
                } else {
                    isDisplayAdded = false;
                }
            }
            return isDisplayAdded;
        }

        public class MediaRouterCallback extends MediaRouter.SimpleCallback {

            /**
             * Posts the given value and also passes the same value to tvOutListener.
             */
            private void postTvOutEventMR(boolean tvout) {
                postTvOutEvent(tvout);
                if (tvOutListener != null) {
                    tvOutListener.onTvOutStateChanged(tvout);
                }

            }

            /**
             * Recomputes the combined state whenever a route's presentation display changes.
             */
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router,
                    MediaRouter.RouteInfo info) {
                changedRoute = info;
                postTvOutEventMR(tvOut());
            }

            /**
             * Add, change and remove only record the route and post nothing; the next tvOut() call
             * re-evaluates it.
             */
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
                changedRoute = info;
            }

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                changedRoute = info;
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
                changedRoute = info;
            }

            /**
             * Posts only when the combined state is on, so a selection that leaves no output posts
             * nothing.
             */
            @Override
            public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                changedRoute = info;
                if (tvOut()) {
                    postTvOutEventMR(true);
                }
            }

            /**
             * Posts only the wired and wireless flags, leaving out the route display because that
             * route is being unselected.
             */
            @Override
            public void onRouteUnselected(MediaRouter router, int type,
                    MediaRouter.RouteInfo info) {
                changedRoute = info;
                postTvOutEventMR(tvOut || wirelessTvOut);
            }
        }

    }
}
