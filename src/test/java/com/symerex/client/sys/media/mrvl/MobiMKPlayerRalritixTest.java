package com.symerex.client.sys.media.mrvl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.MobiVideoView;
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
 * The set-top box's player, MobiMKPlayerRalritix, driven by the media engine as a set-top box
 * build registers it, over its native player's stand-in (standin.shadows.ShadowNativeplayer).
 */
@RunWith(RobolectricTestRunner.class)
public class MobiMKPlayerRalritixTest {

    @After
    public void registerTheDefaultPlayerAgain() {
        MobiMKPlayer.register();
    }

    @Test
    public void engineStartsPausesAndStopsTheSetTopBoxPlayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobiVideoView video = new MobiVideoView(activity);
        activity.setContentView(video);
        // the window system gives the view its surface; the player needs it to open the media
        surfaceCreated(video);

        // the player's callbacks come on its own thread; it opens the media over the view's surface
        // before its own surface view, made on the main thread, takes that place
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        MobiMediaEngine engine = new MobiMediaEngine(MobiMKPlayerRalritix.class);
        engine.init(activity, video, new MobiMediaEngine.MediaCallback() {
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
        // the player's own surface view, made on the main thread, is now in the video view
        assertTrue(AppHost.waitFor(() -> engine.getParam(MobiMediaEngine.MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_VIEW)
                == video.getVideo(), 10000));
        surfaceCreated(video);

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
