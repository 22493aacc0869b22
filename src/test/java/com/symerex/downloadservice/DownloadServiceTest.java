/*
 * Exercises the download service through its client API. Each test binds a DownloadService through
 * Robolectric and connects a DownloadServiceAPI whose callbacks land in an Events recorder. It
 * then sets the network settings, queues Requests, and polls the recorder until the engine thread
 * reports. Finished files are compared byte for byte with a direct GET of the same URL. The queue,
 * progress, paused state and errors are checked both through the API and through a FileBackend
 * over the app's files.
 */
package com.symerex.downloadservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.symerex.client.tv.AppHost;
import com.symerex.downloadservice.frontend.DownloadServiceAPI;
import com.symerex.downloadservice.frontend.DownloadServiceNotificaion;
import com.symerex.downloadservice.message.Error;
import com.symerex.downloadservice.message.Network;
import com.symerex.downloadservice.message.Request;
import com.symerex.downloadservice.message.Schedule;
import com.symerex.downloadservice.message.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.BackendServer;

/**
 * The download service library through DownloadServiceAPI: requests queued, fetched by the engine
 * with ranged GETs from the media host of the backend stand-in, kept in the service's files across
 * a restart, and run under the settings the client gives.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * A path under BackendServer.BASE that both the service and the reference get() fetch, so the
     * two byte arrays must match.
     */
    private static final String MEDIA = "media/m2g/m2302/H8VGAH264/sku-MOVIES_M2G/download.fmp4";

    /**
     * Holds every service that connect creates, so tearDown can destroy each one; a test that
     * destroys a service itself removes it first so it is not destroyed twice.
     */
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();
    private Application app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(app.getExternalFilesDir(null), "downloads");
        folder.mkdirs();
        // Registers block counts for the folder with the StatFs shadow, so a free-space query on
        // it sees room instead of an unregistered path.
        ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        // Starts on mobile data with wifi off: a service with settings("mobile") can fetch at
        // once, while the wifi-only test must wait.
        setConnected(ConnectivityManager.TYPE_MOBILE, true);
        setConnected(ConnectivityManager.TYPE_WIFI, false);
    }

    @After
    public void tearDown() {
        // the engine thread ends with its service
        for (ServiceController<DownloadService> service : services) {
            service.destroy();
        }
    }

    @Test
    public void queuedRequestIsFetchedByRangedGetsAndLeavesThePersistedQueue() throws Exception {
        Events events = new Events();
        DownloadServiceAPI api = connect(events);
        api.setServiceSettings(settings("mobile"));
        Request request = new Request(new File(folder, "a.fmp4").getPath(), BackendServer.BASE + MEDIA);

        api.requestDownload(request);

        assertTrue(AppHost.waitFor(() -> events.ended.size() == 1, 30000));
        // A null in the first errors slot means the fetch ended without an error.
        assertNull(events.errors.get(0));
        byte[] served = get(BackendServer.BASE + MEDIA);
        assertArrayEquals(served, Files.readAllBytes(new File(request.destination()).toPath()));
        // several blocks, each one further on, the last one complete
        assertTrue(events.updates.size() > 1);
        for (int i = 1; i < events.updates.size(); i++) {
            assertTrue(events.updates.get(i).bytesDownloaded() > events.updates.get(i - 1).bytesDownloaded());
        }
        Request last = events.updates.get(events.updates.size() - 1);
        // The last update's byte count and content size both equal the served length, so nothing
        // was cut short or counted twice.
        assertEquals(served.length, last.bytesDownloaded());
        assertEquals(served.length, last.contentSize());
        assertEquals(0, api.listPendingDownloads().length);
        // A fresh FileBackend over the app's files lists nothing, so the finished request is gone
        // from the persisted queue as well as from the API's pending list.
        assertEquals(0, new FileBackend(app).listRequests().length);
    }

    @Test
    public void pausedDownloadSurvivesARestartAndGoesOnFromWhereItStopped() throws Exception {
        final Events first = new Events();
        final DownloadServiceAPI api = connect(first);
        api.setServiceSettings(settings("mobile"));
        // Pauses from inside the first progress callback, on the engine thread; Runnable cannot
        // throw checked exceptions, so one thrown by pauseService is rethrown unchecked.
        first.onUpdate = () -> {
            try {
                api.pauseService();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        Request request = new Request(new File(folder, "b.fmp4").getPath(), BackendServer.BASE + MEDIA);
        api.requestDownload(request);
        assertTrue(AppHost.waitFor(() -> first.updates.size() == 1, 30000));
        // The byte count of the first block is the point the restarted service must go on from.
        long stoppedAt = first.updates.get(0).bytesDownloaded();
        // Removed from the list before it is destroyed, so tearDown does not destroy it again; the
        // new service below has only what this one left in its files.
        services.remove(0).destroy();

        // a new service reads the queue, the progress and the paused state back from its files
        Events second = new Events();
        DownloadServiceAPI again = connect(second);
        // The new API has made no pauseService call, so the paused state must have come back from
        // the files.
        assertTrue(again.isServicePaused());
        Request[] pending = again.listPendingDownloads();
        assertEquals(1, pending.length);
        assertEquals(request.url(), pending[0].url());
        assertEquals(request.destination(), pending[0].destination());
        assertEquals(stoppedAt, pending[0].bytesDownloaded());
        // another show queued while paused waits behind it
        Request other = new Request(new File(folder, "c.fmp4").getPath(), BackendServer.BASE + MEDIA);
        again.requestDownload(other);

        // Both requests are now pending, and resuming runs them until ended holds two entries.
        again.resumeService();

        assertTrue(AppHost.waitFor(() -> second.ended.size() == 2, 30000));
        assertNull(second.errors.get(0));
        assertNull(second.errors.get(1));
        assertArrayEquals(get(BackendServer.BASE + MEDIA), Files.readAllBytes(new File(other.destination()).toPath()));
        // The first update after the restart is past stoppedAt, so the download went on from the
        // kept progress rather than starting again from byte zero.
        assertTrue(second.updates.get(0).bytesDownloaded() > stoppedAt);
        assertArrayEquals(get(BackendServer.BASE + MEDIA), Files.readAllBytes(new File(request.destination()).toPath()));
        assertEquals(0, new FileBackend(app).listRequests().length);
    }

    @Test
    public void failedFetchIsKeptAsAnErrorAndTheRequestDropped() throws Exception {
        Events events = new Events();
        DownloadServiceAPI api = connect(events);
        api.setServiceSettings(settings("mobile"));
        // Uses a media id the server does not serve, so the fetch fails with 404, which the error
        // reports as -404.
        Request request = new Request(new File(folder, "c.fmp4").getPath(), BackendServer.BASE + "media/m2g/nosuchmedia/x/download.fmp4");

        api.requestDownload(request);

        assertTrue(AppHost.waitFor(() -> events.ended.size() == 1, 30000));
        Error error = events.errors.get(0);
        assertEquals(-404, error.errorCode());
        // The failed request leaves the pending queue and is kept only in the error list, with its
        // URL and destination.
        assertEquals(0, api.listPendingDownloads().length);
        Error[] errors = api.listErrors();
        assertEquals(1, errors.length);
        assertEquals(request.url(), errors[0].url());
        assertEquals(request.destination(), errors[0].destination());
        // No partial file is left at the destination.
        assertFalse(new File(request.destination()).exists());

        api.removeError(errors[0]);
        assertEquals(0, api.listErrors().length);
    }

    @Test
    public void engineWaitsForANetworkItsSettingsAllow() throws Exception {
        Events events = new Events();
        DownloadServiceAPI api = connect(events);
        // Wifi is the only network the settings allow, while setUp left only mobile connected.
        api.setServiceSettings(settings("wifi"));
        Request request = new Request(new File(folder, "d.fmp4").getPath(), BackendServer.BASE + MEDIA);

        api.requestDownload(request);

        // on mobile only, a wifi-only service keeps the request queued
        assertFalse(AppHost.waitFor(() -> !events.started.isEmpty(), 3000));
        assertEquals(1, api.listPendingDownloads().length);

        // Only the shadow network changes and no API call follows, so the engine must notice the
        // wifi connection on its own to finish.
        setConnected(ConnectivityManager.TYPE_WIFI, true);

        assertTrue(AppHost.waitFor(() -> events.ended.size() == 1, 30000));
        assertNull(events.errors.get(0));
        assertEquals(0, api.listPendingDownloads().length);
    }

    /** Creates the service as Android does on a bind, and connects to it through the API. */
    private DownloadServiceAPI connect(Events events) {
        services.add(AppHost.bind(app, DownloadService.class));
        DownloadServiceAPI api = new DownloadServiceAPI(app, events);
        api.connectDownloadService();
        // Idling the main looper delivers the bind, so serviceBound has run by the time bound is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.bound);
        return api;
    }

    /** All day, every day, on one network type. */
    private static Settings settings(String type) {
        // The schedule runs from 00:00 to 23:59 of today; only the hour and minute are set, so
        // seconds and milliseconds keep the values of the current time.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        java.util.Date start = day.getTime();
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        Schedule[] allDay = {new Schedule(start, day.getTime())};
        return new Settings(new Network[] {new Network(type, 1024 * 1024, allDay)});
    }

    private void setConnected(int type, boolean connected) {
        // Replaces the shadow's info for one network type, with both the detailed state and the
        // state set to match connected.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole response into memory to serve as the expected bytes.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** What the service tells its client; called on the engine's thread. */
    private static class Events implements DownloadServiceNotificaion {
        /**
         * The fields are volatile or copy-on-write lists because the engine thread writes them
         * while the test thread polls them.
         */
        volatile boolean bound;
        volatile Runnable onUpdate;
        final List<Request> started = new CopyOnWriteArrayList<>();
        final List<Request> updates = new CopyOnWriteArrayList<>();
        final List<Request> ended = new CopyOnWriteArrayList<>();
        final List<Error> errors = new CopyOnWriteArrayList<>();

        public void serviceBound() {
            bound = true;
        }

        public void serviceUnbound() {
        }

        public void downloadStarted(Request req) {
            started.add(req);
        }

        public void downloadUpdated(Request req) {
            updates.add(req);
            // Only the restart test sets onUpdate; in the other tests it stays null and updates
            // are just recorded.
            if (onUpdate != null) {
                onUpdate.run();
            }
        }

        public void downloadEnded(Request req, Error err) {
            // the error first: a waiter on ended reads it next
            errors.add(err);
            ended.add(req);
        }

        public String tonkenizeURL(String url) {
            return null;
        }
    }
}
