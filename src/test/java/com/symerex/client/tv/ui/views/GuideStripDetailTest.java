package com.symerex.client.tv.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoPushNotification;
import com.symerex.common.resources.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Job 10: a detail page's heart button, the favourite confirm dialog and its push settings. */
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
        assertTrue(AppHost.waitFor(() -> favourite(server(app)) != null && favourite(local()) != null
                && favourite(server(app)).id.equals(favourite(local()).id), 20000));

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
        assertTrue(AppHost.waitFor(() -> favourite(server(app)) == null && favourite(local()) == null, 20000));
        assertEquals(0, server(app).length);
    }

    private static BoFavorite[] server(MainActivity app) {
        return DataServerCommunication.getInstance().getFavoriteListFromServer(app.getProfileId(), app.getToken());
    }

    private static BoFavorite[] local() {
        List<BoFavorite> list = DataServerCommunication.getCacheService().getFavoriteList();
        return list.toArray(new BoFavorite[0]);
    }

    /** The favourite of the series Morning Laughs in the list, or null. */
    private static BoFavorite favourite(BoFavorite[] list) {
        for (BoFavorite f : list) {
            if ("2001".equals(f.ref_id) && "series".equals(f.ref_type) && !f.xDeleted) {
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
