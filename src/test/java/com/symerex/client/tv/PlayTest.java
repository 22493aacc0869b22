/*
 * Exercises video playback through the app's player. Each test launches on a device id, waits for
 * the player and media engine, creates the player's surfaces and lets the guide settle, then acts
 * through the overlay buttons. The fields activity, player and engine are set only by launch and
 * read by the helpers, so launch must run first in every test. The engine is closed before each
 * launch and after each test. Checks read the engine's status and position params and the records
 * on the log server.
 */
package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.MobiMediaEngine.MEDIA_ENGINE_STATUS;
import com.symerex.client.tv.ui.views.VideoPlayer;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.Messages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import standin.backend.BackendServer;

/**
 * Play: a play button goes MainActivity.showPlayer → VideoPlayer → MobiMediaEngine →
 * AndroidMediaPlayerManager → MobiMKPlayer and plays what passes the checks through the engine
 * stand-in; the overlay's controls act on it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private MainActivity activity;
    private VideoPlayer player;
    private MobiMediaEngine engine;

    private void launch(String deviceId) {
        // Closing first keeps an engine from an earlier test from satisfying the wait below.
        AppHost.closeMediaEngine();
        activity = AppHost.launchOnDevice(deviceId);
        assertTrue("media engine inited", AppHost.waitFor(
                () -> activity.getVideoPlayer() != null && activity.isMediaEngineInitialized(), 20000));
        player = activity.getVideoPlayer();
        engine = player.getMediaEngine();
        AppHost.createSurfaces(player);
        // the clips last two seconds: the guide's reload that follows the engine's init goes first
        AppHost.settle(20000);
    }

    @After
    public void closeEngine() {
        AppHost.closeMediaEngine();
    }

    /** A package's preview button: the media policy URL is built and the clip plays to its end. */
    @Test
    public void previewPlaysThroughTheEngineToItsEnd() {
        launch(null);
        AppHost.clickPreview(activity);

        assertTrue("playing", AppHost.waitFor(() -> player.isVideoIsPlaying(), 15000));
        // The seek bar's max is the clip's length in milliseconds: 2000 for the two-second clip.
        assertEquals("duration on the seek bar", 2000, seekBar().getMax());
        assertTrue("position moved", position() > 0);
        // End of media counts only when the engine is idle, no show is playing and the movie box
        // is empty.
        assertTrue("end of media closes the player", AppHost.waitFor(() -> status() == MEDIA_ENGINE_STATUS.ENGINE_IDLE
                && player.getPlayingShow() == null && activity.getMovieBox().getChildCount() == 0, 10000));
        // The access record must carry finish=EOM, the media policy URL path with a sid, and
        // pls_id=NA.
        assertTrue("started, and access logged with the media policy URL", logged(r -> r.contains("event=media_access")
                && r.contains("finish=EOM") && r.contains("/media/vod/m1004/H1QVGAH264/sku-SKU_UNDEFINED/vod.fmp4?sid=")
                && r.contains("pls_id=NA")));
    }

    /**
     * Pause, full screen with captions, resume, seek, rewind and back to portrait act on the
     * playing preview.
     */
    @Test
    public void overlayControlsActOnThePlayingVideo() {
        launch(null);
        // the user turns captions on in the system settings, at one and a half times the size
        CaptioningManager captioning = (CaptioningManager) activity.getSystemService(Context.CAPTIONING_SERVICE);
        shadowOf(captioning).setEnabled(true);
        // A font scale of 1.5 must show up in the caption log record as fontsize=150.
        shadowOf(captioning).setFontScale(1.5f);
        AppHost.clickPreview(activity);
        assertTrue("started", AppHost.waitFor(() -> engine.isPlaying(), 15000));

        click(R.id.button_video_overlay_play_portrait);
        // The same play button pauses; the engine must report ENGINE_PAUSING and stop playing.
        assertTrue("paused", AppHost.waitFor(() -> status() == MEDIA_ENGINE_STATUS.ENGINE_PAUSING && !engine.isPlaying(), 5000));
        // Stores the position at pause so the resume check can require progress past it.
        long pausedAt = position();

        click(R.id.button_video_overlay_minimize_portrait_vod);
        // Full screen means landscape plus FLAG_FULLSCREEN set in the window's flags.
        assertTrue("full screen", activity.isLandscape()
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue("captions on, in the user's style", logged(r -> r.contains("event=cc_status") && r.contains("fontsize=150&")));
        // the preview has no chapters: next is enabled and leaves it where it is
        click(R.id.button_video_overlay_next_landscape);

        click(R.id.button_video_overlay_play_landscape);
        assertTrue("resumed", AppHost.waitFor(() -> position() > pausedAt, 5000));

        SeekBar seekBar = seekBar();
        // Seeks the way a touch does: start tracking, set progress to 1000 of 2000, stop tracking;
        // the position must then reach at least 1000.
        SeekBar.OnSeekBarChangeListener touch = shadowOf(seekBar).getOnSeekBarChangeListener();
        touch.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1000);
        touch.onStopTrackingTouch(seekBar);
        assertTrue("seeked", AppHost.waitFor(() -> position() >= 1000, 5000));

        click(R.id.button_video_overlay_rewind_landscape);
        // After rewinding, the position must lie in 0 to 999; a missing position reads as -1 and
        // fails.
        assertTrue("rewound", AppHost.waitFor(() -> position() >= 0 && position() < 1000, 5000));

        click(R.id.button_video_overlay_minimize_landscape_vod);
        // The landscape minimize returns to portrait and must hide the landscape overlay.
        assertFalse("back to portrait", activity.isLandscape());
        assertEquals(View.GONE, player.findViewById(R.id.video_player_overlay_landscape_vod).getVisibility());
        assertTrue("plays on to its end", AppHost.waitFor(() -> status() == MEDIA_ENGINE_STATUS.ENGINE_IDLE
                && player.getPlayingShow() == null, 10000));
    }

    /**
     * A purchased episode in two chapters: next and previous move between them, and then the DRM
     * agent, holding no licence for the SKU, stops it with the player's error.
     */
    @Test
    public void chapterButtonsMoveBetweenChaptersUntilTheLicenceIsRefused() {
        // Adds System.nanoTime() % 100000 to the base number so each run registers a new device
        // id.
        launch(String.valueOf(356938035600000L + System.nanoTime() % 100000));
        BackendServer.recordPurchase(activity.getProfileId(), "o_basic");
        // Reloads purchases after the backend records o_basic, so the app sees the purchase before
        // the episode is played.
        DataServerCommunication.getInstance().getPurchases(activity, activity.getProfileHandler(), activity.getProfileId(), "", true, true,
                activity.getProfileHandler().getToken(), false);
        BoVODShow episode = DataServerCommunication.getInstance().getVODShows(activity, activity.getProfileHandler(), new String[] {"2101"})[0];
        TextView chapter = player.findViewById(R.id.text_video_overlay_chapter_nr);
        View next = player.findViewById(R.id.button_video_overlay_next_landscape);
        View previous = player.findViewById(R.id.button_video_overlay_prev_landscape);

        activity.showPlayer(episode);
        // "1|2" is the first of two chapters; next must be enabled and previous disabled.
        assertTrue(AppHost.waitFor(() -> "1|2".contentEquals(chapter.getText()), 10000));
        assertTrue(next.isEnabled() && !previous.isEnabled());
        next.performClick();
        assertEquals("2|2", chapter.getText().toString());
        assertTrue(!next.isEnabled() && previous.isEnabled());
        previous.performClick();
        assertEquals("1|2", chapter.getText().toString());

        // Fetches the err_me_no_fix message text, then waits for a showing dialog that contains
        // it.
        String refused = Messages.getInstance().getMessageByKey(activity, "err_me_no_fix", null).second;
        assertTrue("licence refused", AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && AppHost.texts(d.getWindow().getDecorView()).contains(refused)), 15000));
        // A null position means the engine never played the episode.
        assertEquals("nothing played", null, engine.getParam(MobiMediaEngine.MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_POSITION));
        assertEquals(null, player.getPlayingShow());
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button without one fails
        // here.
        assertTrue(player.findViewById(id).performClick());
    }

    private SeekBar seekBar() {
        return player.findViewById(R.id.button_video_overlay_seek_bar);
    }

    private Object status() {
        return engine.getParam(MobiMediaEngine.MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_ENGINE_STATUS);
    }

    private long position() {
        Object position = engine.getParam(MobiMediaEngine.MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_POSITION);
        // Returns -1 when the engine has no position, so comparisons such as position() > 0 fail
        // instead of throwing.
        return position == null ? -1 : (Long) position;
    }

    /** A record of this session reached the log server. */
    private boolean logged(Predicate<String> record) {
        return AppHost.logged(activity, record, 15000);
    }
}
