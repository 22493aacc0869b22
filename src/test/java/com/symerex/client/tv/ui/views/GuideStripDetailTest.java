package com.symerex.client.tv.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoPushNotification;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A detail page's heart button, the favourite confirm dialog and its push settings. */
@RunWith(RobolectricTestRunner.class)
public class GuideStripDetailTest {

    @Test
    public void heartAddsAndRemovesTheFavouriteAndTheDialogSendsPushSettings() {
        MainActivity app = Guide.launch();
        Guide.open(app, "id_genres", "All Genres");
        Guide.tap(app, "Comedy");
        Guide.waitForRows(app, "All Comedy");
        Guide.tap(app, "Morning Laughs");
        Guide.waitForRows(app, "Morning Laughs | ", "Episodes");
        View heart = Guide.item(app, GuideStripDetail.class).findViewById(R.id.view_guide_strip_detail_fav_btn);

        heart.performClick();
        // on the backend, and in the local cache under the backend's id
        assertTrue(AppHost.waitFor(() -> favourite(server(app), "2001", "series") != null && favourite(local(), "2001", "series") != null
                && favourite(server(app), "2001", "series").id.equals(favourite(local(), "2001", "series").id), 20000));

        // the confirm dialog: the new-content switch turned over and saved reaches the backend
        AlertDialog dialog = Guide.waitForDialog("Tell me about my favorites:");
        DialogConfirmFavorite content = (DialogConfirmFavorite) AppHost.find(dialog.getWindow().getDecorView(),
                v -> v instanceof DialogConfirmFavorite);
        boolean newContent = !content.isNewContentSelected();
        content.findViewById(R.id.dialog_confirm_favorite_new_content_switch).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String pushId = SharedPreferencesHandler.getPushNotificationID(app);
        assertTrue(AppHost.waitFor(() -> {
            List<String> events = pushEvents(app, pushId);
            return events != null && events.contains("favorite") == newContent
                    && events.containsAll(Arrays.asList("subscription", "watchlist"));
        }, 20000));

        heart.performClick();
        assertTrue(AppHost.waitFor(() -> favourite(server(app), "2001", "series") == null && favourite(local(), "2001", "series") == null, 20000));
        assertEquals(0, server(app).length);
    }

    /**
     * A movie's heart (its genres "movies" and "drama") makes one call a tap: it adds the movie
     * and shows it added, and a second tap on that visit removes it; on the next visit the heart
     * shows it and a tap removes it, no call refused.
     */
    @Test
    public void movieHeartAddsTheMovieAndRemovesItWithOneCallATap() throws Exception {
        MainActivity app = Guide.launch();
        View heart = movieHeart(app);
        heart.performClick();
        assertTrue(AppHost.waitFor(() -> favourite(server(app), "2302", "vod") != null, 20000));
        Guide.waitForDialog("Tell me about my favorites:").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        heart.performClick();
        assertEquals(R.drawable.button_video_overlay_favorite, shadowOf(heart.getBackground()).getCreatedFromResId());
        assertTrue(AppHost.waitFor(() -> favourite(server(app), "2302", "vod") == null, 20000));
        noRefusal(app);

        heart.performClick();
        assertEquals(R.drawable.button_favorite_on, shadowOf(heart.getBackground()).getCreatedFromResId());
        assertTrue(AppHost.waitFor(() -> favourite(server(app), "2302", "vod") != null, 20000));

        heart = movieHeart(app);
        assertEquals(R.drawable.button_favorite_on, shadowOf(heart.getBackground()).getCreatedFromResId());
        heart.performClick();
        assertEquals(R.drawable.button_video_overlay_favorite, shadowOf(heart.getBackground()).getCreatedFromResId());
        assertTrue(AppHost.waitFor(() -> favourite(server(app), "2302", "vod") == null, 20000));
        noRefusal(app);
    }

    /** Once the calls the taps queued are done, no alert says that a removal failed. */
    private static void noRefusal(MainActivity app) throws Exception {
        DataServerCommunication.getInstance().getTaskQueue().submit(() -> { }).get(20, TimeUnit.SECONDS);
        assertTrue(AppHost.settle(20000));
        assertNull(AppHost.shownDialog(Messages.getInstance().getMessageByKey(app, "remove_favorite_failed", null).second));
    }

    /** Opens Night Train's page from Movies; its heart button. */
    private static View movieHeart(MainActivity app) {
        AppHost.openSection(app, "id_movies");
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(app).contains("Night Train | Cinema One"), 20000));
        Guide.tap(app, "Night Train | Cinema One");
        Guide.waitForRows(app, "Night Train | 1 hour 40 minutes");
        return Guide.item(app, GuideStripMovieDetail.class).findViewById(R.id.movie_detail_favorite_button);
    }

    private static BoFavorite[] server(MainActivity app) {
        return DataServerCommunication.getInstance().getFavoriteListFromServer(app.getProfileId(), app.getToken());
    }

    private static BoFavorite[] local() {
        return DataServerCommunication.getCacheService().getFavoriteList().toArray(new BoFavorite[0]);
    }

    /** The favourite of that item (2001: the series Morning Laughs) in the list, or null. */
    private static BoFavorite favourite(BoFavorite[] list, String refId, String refType) {
        for (BoFavorite f : list) {
            if (refId.equals(f.ref_id) && refType.equals(f.ref_type) && !f.xDeleted) {
                return f;
            }
        }
        return null;
    }

    /** The events the backend's push settings of this device enable, or null while it has none. */
    private static List<String> pushEvents(MainActivity app, String pushId) {
        BoPushNotification settings = DataServerCommunication.getInstance().getPushNotification(app.getProfileId(), app.getToken());
        for (BoPushNotification.BoPushNotificationElement e : settings.notification_settings) {
            if ("gcm".equals(e.push_type) && pushId.equals(e.push_id) && e.bundle_id != null && !e.bundle_id.isEmpty()) {
                return Arrays.asList(e.enabled_events);
            }
        }
        return null;
    }
}
