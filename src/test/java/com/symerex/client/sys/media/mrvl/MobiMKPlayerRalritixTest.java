package com.symerex.client.sys.media.mrvl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.MobiVideoView;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.MobiMKPlayer;
import com.symerex.client.tv.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/**
 * The set-top box's players, MobiMKPlayerRalritix and MobiMKPlayerRalritixAMP, driven by the
 * media engine as a set-top box build registers them, over their native players' stand-ins
 * (standin.shadows.ShadowNativeplayer, MobiAMPPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class MobiMKPlayerRalritixTest {
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch paused = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);

    @After
    public void closeTheEngineAndRegisterTheDefaultPlayerAgain() {
        AppHost.closeMediaEngine();
        MobiMKPlayer.register();
    }

    @Test
    public void engineStartsPausesAndStopsTheSetTopBoxPlayer() throws Exception {
        MobiVideoView video = videoView();
        // it opens the media over the view's surface before its own surface view, made on the
        // main thread, takes that place
        MobiMediaEngine engine = play(MobiMKPlayerRalritix.class, video);
        assertTrue(AppHost.waitFor(() -> engine.getParam(MobiMediaEngine.MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_VIEW)
                == video.getVideo(), 10000));
        surfaceCreated(video);
        pauseAndStop(engine);
    }

    /** The AMP player hands over its own surface view before it is made: the view keeps its own. */
    @Test
    public void engineStartsPausesAndStopsTheSetTopBoxAmpPlayer() throws Exception {
        pauseAndStop(play(MobiMKPlayerRalritixAMP.class, videoView()));
    }

    /** A video view on screen; the window system gives it its surface, which the player needs. */
    private static MobiVideoView videoView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobiVideoView video = new MobiVideoView(activity);
        activity.setContentView(video);
        surfaceCreated(video);
        return video;
    }

    /** Plays a clip through the engine with that player; its callbacks come on its own thread. */
    private MobiMediaEngine play(Class<? extends Media> player, MobiVideoView video) throws Exception {
        MobiMediaEngine engine = new MobiMediaEngine(player);
        engine.init(video.getContext(), video, new MobiMediaEngine.MediaCallback() {
            @Override
            public void onStarted() {
                started.countDown();
            }

            @Override
            public void onPaused() {
                paused.countDown();
            }

            @Override
            public void onStopped() {
                stopped.countDown();
            }
        }, null);
        engine.play(BackendServer.BASE + "media/vod/m2302/H5HVGAH264/sku-MOVIES_VODSERVICE/vod.fmp4", null);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        assertTrue(engine.isPlaying());
        return engine;
    }

    private void pauseAndStop(MobiMediaEngine engine) throws Exception {
        engine.pause();
        assertTrue(paused.await(10, TimeUnit.SECONDS));
        assertFalse(engine.isPlaying());

        engine.stop();
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
    }

    private static void surfaceCreated(MobiVideoView video) {
        SurfaceView surface = (SurfaceView) video.getVideo();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }
}
