/*
 * Drives the media engine under Robolectric in two ways: through the full app launched by AppHost,
 * where registration with BackendServer happens during start-up, and through a bare
 * MobiMediaEngine bound to a MobiVideoView in a plain activity. Both tests poll conditions with
 * AppHost.waitFor up to a timeout.
 */
package com.symerex.client.mediaEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;
import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.backend.BackendServer;
import standin.shadows.ShadowAndroidUsageStatistics;

/** The media engine's DRM layer and its plain playback of a URL. */
@RunWith(RobolectricTestRunner.class)
public class MobiMediaEngineTest {

    /**
     * Runs before and after each test, so each one starts without an engine still open from the
     * one before.
     */
    @Before
    @After
    public void closeEngine() {
        AppHost.closeMediaEngine();
    }

    /**
     * At start-up MobiUsageStatics posts the DRM agent's public key to the DRM server and hands
     * its answer back, which registers the device; the agent, holding no licence, then refuses a
     * SKU through MobiMediaEngine.checkSku and hintSku.
     */
    @Test
    public void drmAgentRegistersTheDeviceAndRefusesASkuWithoutLicence() throws Exception {
        MainActivity activity = AppHost.launch();
        // Registration and engine init complete after launch, so the test polls for up to 20 s
        // rather than checking at once.
        assertTrue("media engine inited after the registration", AppHost.waitFor(
                () -> activity.getVideoPlayer() != null && activity.isMediaEngineInitialized(), 20000));
        AndroidUsageStatistics agent = MobiUsageStatics.getInstance();
        String deviceId = new JSONObject(agent.getInfo("MDA_GetDeviceId")).getString("DeviceId");
        String publicKey = new JSONObject(agent.getInfo("MDA_GetPublicKey")).getString("PublicKey");
        // The key BackendServer holds for this device id must equal the agent's public key, which
        // shows the registration post reached the server.
        assertEquals(publicKey, BackendServer.registeredKey(deviceId));

        MobiMediaEngine engine = activity.getVideoPlayer().getMediaEngine();
        // NO_LICENSE is the value from ShadowAndroidUsageStatistics, so the engine's answer is
        // compared with the shadow agent's refusal; hintSku must then give a nonzero result for
        // the same SKU.
        assertEquals(ShadowAndroidUsageStatistics.NO_LICENSE, engine.checkSku("BASIC_VODSERVICE"));
        assertNotEquals(0L, engine.hintSku("BASIC_VODSERVICE", null));
    }

    /** A clip with no SKU, played from its URL, goes through onStarted and onPlaying to its end. */
    @Test
    public void clipWithoutSkuPlaysFromItsUrl() {
        // Started here because this test launches no app.
        BackendServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MobiVideoView view = new MobiVideoView(host);
        host.setContentView(view);
        AppHost.createSurfaces(view);
        // Synchronized because the callbacks may run on another thread while the test polls the
        // list.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        MobiMediaEngine engine = new MobiMediaEngine();
        engine.init(host, view, new MobiMediaEngine.MediaCallback() {
            @Override
            public void onInited(boolean rc, String drmToken) {
                events.add("inited");
            }

            @Override
            public void onStarted() {
                events.add("started");
            }

            @Override
            public void onPlaying() {
                events.add("playing");
            }

            @Override
            public void onEndOfMedia() {
                events.add("end");
            }

            @Override
            public void onError(String error, long errorId) {
                events.add("error " + error);
            }
        }, null);

        engine.play(BackendServer.BASE + "media/vod/m2402/H1QVGAH264/sku-/vod.fmp4", null, null, null);
        assertTrue(AppHost.waitFor(() -> events.contains("end"), 15000));
        // Comparing the whole list checks the order and that no error or repeated event was
        // recorded.
        assertEquals(Arrays.asList("inited", "started", "playing", "end"), events);
    }
}
