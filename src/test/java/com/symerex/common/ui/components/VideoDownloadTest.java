package com.symerex.common.ui.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.views.GuideBarDownloads;
import com.symerex.client.tv.ui.views.GuideStripDownload;
import com.symerex.client.tv.ui.views.VideoPlayer;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.download.PersistencyManager;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.backend.BackendServer;

/**
 * Downloads: the player's download button (startVideoDownload) through the DownloadManager and the
 * download service to the file, the Downloads rows of My Media, pause, resume, delete, and the
 * licence the saved show needs to play.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    /** Night Train: a movie of the Movie Club with a download (M2G) sku. */
    private static final String SHOW = "2302";

    private File storage;
    private MainActivity activity;
    private long lastTap;

    @Before
    public void playAShowThatCanBeDownloaded() {
        Application app = RuntimeEnvironment.getApplication();
        // the device: a mounted card with room on it; the app's first launch on it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = app.getExternalFilesDirs(null)[0];
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        activity = AppHost.launch();
        // downloads run on wifi; there is no mobile data
        wifi(true);
        network(ConnectivityManager.TYPE_MOBILE, false);
        BackendServer.recordPurchase(activity.getProfileId(), "o_movies");
        DataServerCommunication.getInstance().loadSubscibedOffers(activity, activity.getProfileHandler());
        assertTrue(AppHost.waitFor(() -> activity.getVideoPlayer() != null && activity.isMediaEngineInitialized(), 30000));

        BoVODShow show = DataServerCommunication.getInstance().getVODShows(activity, activity.getProfileHandler(), new String[] {SHOW})[0];
        activity.showPlayer(show);

        // playing it asks the media policy for its download address; then the player offers the download
        assertTrue(AppHost.waitFor(() -> download().getVisibility() == View.VISIBLE, 30000));
    }

    private VideoPlayer player() {
        return activity.getVideoPlayer();
    }

    private View download() {
        return player().findViewById(R.id.button_video_overlay_download_portrait_vod);
    }

    @Test
    public void downloadFromThePlayerIsFetchedListedPausedResumedAndDeleted() throws Exception {
        String url = player().getDownloadUrl()[0].URL;
        File file = new File(storage, "SprintTV/" + SHOW + "/MOVIES_M2G.fmp4");

        download().performClick();
        // while it is queued or saved the player offers it no more
        assertEquals(View.GONE, download().getVisibility());
        // the player paused the service before queuing; the request resumed it
        assertTrue(activity.getDownloadManager().isDownloadsEnabled());
        // out of wifi (and with no mobile data) the service fetches nothing until the pause below
        wifi(false);

        // My Media lists it under Downloads; pause and resume from its row
        GuideStripDownload pending = row(false);
        assertTrue(AppHost.texts(pending).contains(text("downloading_now")));
        tap(pending);
        assertFalse(activity.getDownloadManager().isDownloadsEnabled());
        assertTrue(AppHost.texts(pending).contains(text("download_paused")));
        wifi(true);
        tap(pending);
        assertTrue(activity.getDownloadManager().isDownloadsEnabled());

        // progress shows as the blocks come in, then the file is whole
        ProgressBar progress = pending.findViewById(R.id.progress_downloaded);
        assertTrue(AppHost.waitFor(() -> progress.getProgress() > 0, 60000));
        assertTrue(AppHost.waitFor(() -> PersistencyManager.getInstance(activity).isShowDownloaded(SHOW), 60000));
        assertArrayEquals(get(url), Files.readAllBytes(file.toPath()));
        assertEquals(0, activity.getDownloadManager().listPendingDownloads().length);
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Night Train"), 10000));

        // then it is listed as saved, with its licence: the licence server refuses one
        GuideStripDownload saved = row(true);
        assertTrue(AppHost.texts(saved).contains(text("license_expired")));
        // so a tap on it does not play it
        tap(saved);
        AppHost.waitFor(() -> player().isPlaying(), 3000);
        assertFalse(player().isPlaying());

        // delete it in edit mode
        bar().findViewById(R.id.button_edit_downloads).performClick();
        tap(saved);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Messages.getInstance().getMessageByKey(activity, "delete_download", null).second,
                String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> bar() == null && AppHost.guideRows(activity).contains("Favorites"), 30000));
        assertFalse(file.exists());
        assertNull(PersistencyManager.getInstance(activity).getVodRequestByShowID(SHOW));
    }

    /** Waits for the Downloads row of the show in the guide, pending or saved. */
    private GuideStripDownload row(boolean saved) {
        GuideStripDownload[] found = new GuideStripDownload[1];
        assertTrue(AppHost.waitFor(() -> {
            ListAdapter adapter = ((ListView) activity.findViewById(R.id.main_movie_list)).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof GuideStripDownload) {
                    GuideStripDownload row = (GuideStripDownload) adapter.getItem(i);
                    if (row.getRequest().show.id.equals(SHOW) && row.getRequest().isCompleted == saved) {
                        found[0] = row;
                        return true;
                    }
                }
            }
            return false;
        }, 30000));
        return found[0];
    }

    /** A tap on a row of the guide list, at a user's pace (the list ignores a second tap within 500 ms). */
    private void tap(GuideStripDownload row) {
        AppHost.waitFor(() -> System.currentTimeMillis() - lastTap > 600, 1000);
        ListView list = activity.findViewById(R.id.main_movie_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == row) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        lastTap = System.currentTimeMillis();
    }

    /** The Downloads bar of the guide, or null. */
    private GuideBarDownloads bar() {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.main_movie_list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof GuideBarDownloads) {
                return (GuideBarDownloads) adapter.getItem(i);
            }
        }
        return null;
    }

    private void wifi(boolean connected) {
        network(ConnectivityManager.TYPE_WIFI, connected);
    }

    private void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private String text(String code) {
        return Statics.getText(activity, R.raw.dictionary, code);
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
