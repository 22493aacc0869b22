package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.symerex.client.mediaEngine.MobiUsageStatics;
import com.symerex.client.tv.ui.views.GuideStripChannel;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.resources.DatabaseHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.BackendServer;

/**
 * The launch and the guide's sections, each opened from the navigation bar as the
 * user does, showing the backend stand-in's data; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideSectionsTest {

    @Test
    public void launchShowsLiveTvUnderTheNavigationBarWithABackendProfileAndARegisteredDevice() throws Exception {
        MainActivity activity = launch();

        String bar = AppHost.texts(activity.findViewById(R.id.main_menu_scroll));
        for (String title : new String[] {"Live TV", "Movies", "Networks", "Genres", "My Media"}) {
            assertTrue(bar, bar.contains(title));
        }
        assertEquals("id_live_tv", activity.getGuideBarNavigation().getSelectedMenuelement().id);
        assertTrue(activity.getProfileId(), activity.getProfileId().matches("p\\d+"));
        String deviceId = new JSONObject(MobiUsageStatics.getInstance().getInfo("MDA_GetDeviceId")).getString("DeviceId");
        assertTrue(AppHost.waitFor(() -> BackendServer.registeredKey(deviceId) != null, 20000));
    }

    @Test
    public void liveTvListsThePromoThenEveryChannelWithItsProgramAndACount() {
        MainActivity activity = launch();
        // a channel promotion configured for Kidzone, which the new subscriber has not bought
        DataServerCommunication.getInstance().getConfiguration().channelsPromotions[0].channelName = "Kidzone";
        open(activity, "id_my_media", "Favorites");
        open(activity, "id_live_tv", "Favorite Channels");

        List<String> rows = AppHost.guideRows(activity);
        assertTrue(rows.toString(), rows.get(rows.indexOf("Favorite Channels") + 1).startsWith("Sports Pack | $6.99"));
        // the configured top channels first, then the others by name; the count is of channels only
        assertTrue(rows.toString(), rows.contains("All Channels | 4"));
        List<String> channels = rows.subList(rows.indexOf("All Channels | 4") + 1, rows.size());
        assertTrue(channels.get(0), channels.get(0).matches("Newsline 24 \\| .+ \\| (Morning Headlines|Market Watch|World Report)"));
        assertTrue(channels.get(1), channels.get(1).matches("Sportsnet Live \\| .+ \\| (Match Day Live|Sports Desk)"));
        assertTrue(channels.get(2), channels.get(2).matches("Comedy Hub Live \\| .+ \\| (Morning Laughs|Stand-Up Tonight)"));
        assertTrue(channels.get(3), channels.get(3).matches("Kidzone \\| .+ \\| (Kidzone Adventures|Puzzle Pals)"));
        assertTrue(channels.toString(), channels.get(4).startsWith("Sports Pack | $6.99"));
    }

    @Test
    public void networksListsTheNetworksByNameAndADateNetworkGroupsItsVideosByLength() {
        MainActivity activity = launch();
        open(activity, "id_networks", "All Networks | 5");

        assertEquals(Arrays.asList("All Networks | 5", "Cinema One | 2 videos", "Comedy Hub | 1 show", "Kidzone | 1 show",
                "Newsline | 1 video", "Sportsnet | 1 video"), AppHost.guideRows(activity));

        AppHost.clickRow(activity, "Newsline");
        waitForRows(activity, "Short Videos");
        assertEquals(Arrays.asList("Short Videos", "Headline Minute | 1 minute"), AppHost.guideRows(activity));
    }

    @Test
    public void genresListsTheGenresWithContentAndAGenreRowOpensItsSeries() {
        MainActivity activity = launch();
        open(activity, "id_genres", "All Genres");

        // Drama has no series on the backend and Full Episodes is never a genre
        assertEquals(Arrays.asList("All Genres", "Comedy", "Kids", "News", "Sports", "Movies", "TV Shows"), AppHost.guideRows(activity));

        AppHost.clickRow(activity, "Comedy");
        waitForRows(activity, "All Comedy");
        assertEquals(Arrays.asList("All Comedy | 1", "Morning Laughs | Comedy Hub | 3 episodes"), AppHost.guideRows(activity));
    }

    @Test
    public void moviesListsEveryMovieByNameWithACount() {
        MainActivity activity = launch();
        open(activity, "id_movies", "All Movies");

        assertEquals(Arrays.asList("All Movies | 2", "Night Train | Cinema One", "The Long Harbor | Cinema One"),
                AppHost.guideRows(activity));
    }

    @Test
    public void myShowsListsTheFavouriteChannelsAndShowsThenTheHistory() {
        MainActivity activity = launch();
        DataServerCommunication.getInstance().heartItem(activity, activity.getProfileHandler(), "1003", "channel");
        DataServerCommunication.getInstance().heartItem(activity, activity.getProfileHandler(), "2001", "series");
        BoVODShow watched = new BoVODShow();
        watched.id = "2302";
        watched.type = "vod";
        DatabaseHandler db = new DatabaseHandler(activity);
        db.addRecentlyViewed(watched);
        db.close();

        open(activity, "id_my_media", "Favorites");

        List<String> rows = AppHost.guideRows(activity);
        assertEquals(rows.toString(), "Favorites", rows.get(0));
        assertTrue(rows.toString(), rows.get(1).startsWith("Kidzone | "));
        assertTrue(rows.toString(), rows.get(2).startsWith("Morning Laughs | Comedy Hub"));
        assertEquals(rows.toString(), "History", rows.get(3));
        assertTrue(rows.toString(), rows.get(4).startsWith("Night Train | Cinema One"));
    }

    /**
     * The purchase gate: with nothing bought, no channel shows as subscribed; each offers its
     * package instead (the trial where one exists), and the section promo keeps its price.
     */
    @Test
    public void withoutAPurchaseNoChannelShowsAsSubscribed() {
        MainActivity activity = launch();

        List<String> badges = new ArrayList<String>();
        for (View row : AppHost.guideRowViews(activity)) {
            if (row instanceof GuideStripChannel) {
                ImageView buy = row.findViewById(R.id.buy);
                assertEquals(AppHost.texts(row), View.VISIBLE, buy.getVisibility());
                assertFalse(AppHost.texts(row), row.findViewById(R.id.play).getVisibility() == View.VISIBLE);
                int badge = shadowOf(buy.getDrawable()).getCreatedFromResId();
                badges.add(AppHost.texts(row).split(" \\| ")[0] + ":" + (badge == R.drawable.trial ? "trial" : badge == R.drawable.buy ? "buy" : "?"));
            }
        }
        assertEquals(Arrays.asList("Newsline 24:buy", "Sportsnet Live:trial", "Comedy Hub Live:buy", "Kidzone:buy"), badges);
        assertTrue(AppHost.guideRows(activity).contains("Sports Pack | $6.99 per month | Add the Sports Pack for every game, live"));
    }

    /** A genre page is laid out by its genre's display type: networks and channels, or movies. */
    @Test
    public void genrePagesFollowTheirDisplayType() {
        MainActivity activity = launch();
        open(activity, "id_genres", "All Genres");
        AppHost.clickRow(activity, "News");
        waitForRows(activity, "All News | 2", "Newsline | 1 video", "Newsline 24 | ");

        open(activity, "id_genres", "All Genres");
        AppHost.clickRow(activity, "Movies");
        waitForRows(activity, "All Movies | 2", "Night Train | Cinema One", "The Long Harbor | Cinema One");
    }

    /**
     * Launches the app as a new subscriber and waits until start-up is over and the default
     * section, Live TV, shows the backend's channels.
     */
    private static MainActivity launch() {
        MainActivity activity = AppHost.launchOnNewDevice();
        boolean ready = AppHost.waitFor(() -> activity.isUserAuthentificated()
                && AppHost.guideRows(activity).contains("All Channels | 4"), 30000);
        assertTrue(AppHost.guideRows(activity).toString(), ready);
        assertTrue(AppHost.settle(30000));
        return activity;
    }

    /** Selects the section on the navigation bar and waits until its first row shows the text. */
    private static void open(MainActivity activity, String menuId, String firstRow) {
        AppHost.openSection(activity, menuId);
        waitForRows(activity, firstRow);
        assertTrue(AppHost.settle(20000));
        assertEquals(menuId, activity.getGuideBarNavigation().getSelectedMenuelement().id);
    }

    /** Waits until the guide's rows are, from the first, rows starting with these texts. */
    private static void waitForRows(MainActivity activity, String... starts) {
        boolean shown = AppHost.waitFor(() -> rowsStartWith(activity, starts), 20000);
        assertTrue(Arrays.asList(starts) + " in " + AppHost.guideRows(activity), shown);
    }

    /** Whether the guide's rows are, from the first, rows starting with these texts. */
    private static boolean rowsStartWith(MainActivity activity, String... starts) {
        List<String> rows = AppHost.guideRows(activity);
        if (rows.size() < starts.length) {
            return false;
        }
        for (int i = 0; i < starts.length; i++) {
            if (!rows.get(i).startsWith(starts[i])) {
                return false;
            }
        }
        return true;
    }
}
