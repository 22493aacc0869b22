package com.symerex.client.tv.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** A row's tap opens its detail page. */
@RunWith(RobolectricTestRunner.class)
public class DetailPagesTest {

    @Test
    public void rowTapsOpenTheirDetailPages() {
        MainActivity app = Guide.launch();

        // a channel not bought: the page of the package that holds it
        Guide.tap(app, "Sportsnet Live");
        Guide.waitForRows(app, "This show is part of the packages below.", "Sports Pack Trial | Seven days of the Sports Pack for free.");

        // a movie: its detail strip, with the way to buy it
        Guide.open(app, "id_movies", "All Movies");
        Guide.tap(app, "Night Train");
        Guide.waitForRows(app, "Night Train | 1 hour 40 minutes  |  2011 | Strangers share a compartment through the night. | Get It Now");

        // a series: its detail strip, then its episodes, the newest first
        Guide.open(app, "id_genres", "All Genres");
        Guide.tap(app, "Comedy");
        Guide.waitForRows(app, "All Comedy");
        Guide.tap(app, "Morning Laughs");
        Guide.waitForRows(app, "Morning Laughs | ", "Episodes");
        List<String> rows = AppHost.guideRows(app);
        assertEquals(Arrays.asList("Morning Laughs: Closing Time", "Morning Laughs: The Rush", "Morning Laughs: Pilot"),
                Arrays.asList(rows.get(2).split(" \\| ")[0], rows.get(3).split(" \\| ")[0], rows.get(4).split(" \\| ")[0]));

        // a programme found by search: its channel's programmes, the one on now, then those up next
        Guide.search(app, "Puzzle");
        Guide.waitForRows(app, "TV Series", "Puzzle Pals | ");
        Guide.tap(app, "Puzzle Pals");
        Guide.waitForRows(app, "Kidzone | ", "On Now");
        rows = AppHost.guideRows(app);
        assertEquals(rows.toString(), "Up Next", rows.get(3));
        assertTrue(rows.toString(), rows.get(2).matches("(Kidzone Adventures|Puzzle Pals) \\| .+"));
        assertTrue(rows.toString(), rows.get(4).matches("(Kidzone Adventures|Puzzle Pals) \\| .+"));
    }
}
