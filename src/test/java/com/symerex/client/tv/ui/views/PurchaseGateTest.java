package com.symerex.client.tv.ui.views;

import static org.junit.Assert.assertNull;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.IProfileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The purchase gate with nothing bought: no channel or show counts as subscribed, and asking to
 * watch one opens its package instead of the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGateTest {

    @Test
    public void withNoPurchaseNothingIsSubscribedAndWatchingOpensThePackage() {
        MainActivity app = Guide.launch();
        DataServerCommunication dsc = DataServerCommunication.getInstance();
        IProfileHandler handler = app.getProfileHandler();
        for (BoChannel channel : dsc.getAllChannels(app, handler)) {
            assertNull(channel.name, dsc.getOfferIfSubscribed(app, handler, channel));
        }
        for (BoVODShow show : dsc.getVODShows(app, handler, new String[] {"2001", "2002", "2101", "2102", "2103", "2111", "2112",
                "2301", "2302", "2401", "2402"})) {
            assertNull(show.name, dsc.getOfferIfSubscribed(app, handler, show));
        }

        // a channel row: its package, not the player
        Guide.tap(app, "Kidzone");
        Guide.waitForRows(app, "This show is part of the packages below.", "Basic | ");
        assertNull(app.getVideoPlayer().getPlayingShow());

        // a movie's "Get It Now": its package, not the player
        Guide.open(app, "id_movies", "All Movies");
        Guide.tap(app, "Night Train");
        Guide.waitForRows(app, "Night Train | ");
        Guide.item(app, GuideStripMovieDetail.class).findViewById(R.id.movie_watch_movie_button).performClick();
        Guide.waitForRows(app, "This show is part of the packages below.", "Movie Club | ");
        assertNull(app.getVideoPlayer().getPlayingShow());
    }
}
