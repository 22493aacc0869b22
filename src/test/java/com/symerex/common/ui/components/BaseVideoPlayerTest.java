package com.symerex.common.ui.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.ui.views.VideoPlayer;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.resources.DatabaseHandler;
import com.symerex.common.utils.Messages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.function.Predicate;

import standin.backend.BackendServer;

/**
 * The checks BaseVideoPlayer.play makes before anything reaches the media engine: the purchase
 * gate and the DRM licence, roaming, and the blackout of a location-checked channel.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseVideoPlayerTest {
    private MainActivity activity;
    private VideoPlayer player;
    private MobiMediaEngine engine;

    /** On a phone of its own, so the backend's profile holds only this test's purchases. */
    private void launch() {
        AppHost.closeMediaEngine();
        activity = AppHost.launchOnDevice(String.valueOf(356938035700000L + System.nanoTime() % 100000));
        assertTrue("media engine inited", AppHost.waitFor(
                () -> activity.getVideoPlayer() != null && activity.isMediaEngineInitialized(), 20000));
        player = activity.getVideoPlayer();
        engine = player.getMediaEngine();
        AppHost.createSurfaces(player);
    }

    @After
    public void closeEngine() {
        AppHost.closeMediaEngine();
    }

    /**
     * A clip behind a SKU the profile has not bought is not played; once bought, the DRM agent,
     * holding no licence for it, refuses it and the player reports the error.
     */
    @Test
    public void purchaseGateThenLicenceCheck() {
        launch();
        BoVODShow clip = DataServerCommunication.getInstance().getVODShows(activity, activity.getProfileHandler(), new String[] {"2402"})[0];
        assertTrue(Arrays.asList(clip.sku_ids).contains("FREE_VODSERVICE"));

        activity.showPlayer(clip);
        assertTrue("play asked", AppHost.waitFor(() -> new DatabaseHandler(activity).getRecentlyViewedCount() > 0, 10000));
        assertFalse("nothing reaches the engine", AppHost.waitFor(() -> hasPlayback() || alertShown("err_me_no_fix"), 5000));

        BackendServer.recordPurchase(activity.getProfileId(), "o_free");
        DataServerCommunication.getInstance().getPurchases(activity, activity.getProfileHandler(), activity.getProfileId(), "", true, true,
                activity.getProfileHandler().getToken(), false);
        activity.showPlayer(clip);
        assertTrue("licence refused", AppHost.waitFor(() -> alertShown("err_me_no_fix"), 15000));
        assertFalse("nothing played", hasPlayback());
        assertNull(player.getPlayingShow());
    }

    /** Roaming, the player refuses before it asks anything of the backend. */
    @Test
    public void roamingRefusesPlayback() {
        launch();
        BoVODShow preview = new BoVODShow(DataServerCommunication.getInstance().getMiscellaneous(1004));
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED);
        mobile.setRoaming(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);

        activity.showPlayer(preview);
        assertTrue("roaming alert", AppHost.waitFor(() -> alertShown("roaming_txt"), 10000));
        assertFalse("nothing played", hasPlayback() || player.isVideoIsPlaying());
    }

    /**
     * In the blackout area of a location-checked channel the backend answers 'deny': the viewer is
     * told, the denial logged, and the channel's regular feed asked for instead of the event's.
     */
    @Test
    public void blackoutDenyAsksForTheRegularFeed() {
        launch();
        BackendServer.recordPurchase(activity.getProfileId(), "o_sports");
        DataServerCommunication.getInstance().getPurchases(activity, activity.getProfileHandler(), activity.getProfileId(), "", true, true,
                activity.getProfileHandler().getToken(), false);
        Location newYork = new Location(LocationManager.NETWORK_PROVIDER);
        newYork.setLatitude(40.75);
        newYork.setLongitude(-73.99);
        newYork.setAccuracy(50);
        newYork.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newYork);
        BoChannel sports = null;
        for (BoChannel channel : DataServerCommunication.getInstance().getAllChannels(activity, activity.getProfileHandler())) {
            if ("1002".equals(channel.id)) {
                sports = channel;
            }
        }
        assertTrue(sports.is_location_chk_reqd);

        activity.showPlayer(sports);
        assertTrue("restriction shown", AppHost.waitFor(() -> alertShown("restricted_content_alert"), 15000));
        assertTrue("denial logged", logged(r -> r.contains("event=app_access") && r.contains("rtyp=BLACKOUT") && r.contains("res=DENY")));
        assertTrue("regular feed asked for", logged(r -> r.contains("event=media_error") && r.contains("/media/live/m1002/")));
        assertFalse("event feed never asked for", AppHost.logged(activity, r -> r.contains("/media/live/m1002e/"), 0));
    }

    private boolean hasPlayback() {
        return engine.getParam(MobiMediaEngine.MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_POSITION) != null;
    }

    private boolean alertShown(String id) {
        return AppHost.shownDialog(Messages.getInstance().getMessageByKey(activity, id, null).second) != null;
    }

    /** A record of this session reached the log server. */
    private boolean logged(Predicate<String> record) {
        return AppHost.logged(activity, record, 15000);
    }
}
