package com.symerex.client.tv.backend.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shop lists your and the available subscriptions; a package row opens its page. */
@RunWith(RobolectricTestRunner.class)
public class ShopHandlerTest {

    @Test
    public void shopListsSubscriptionsAndAPackageRowOpensItsDetailsAndItems() {
        MainActivity app = AppHost.launchOnNewDevice();
        AppHost.openSection(app, "id_subscriptions");
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(app).contains("Available Subscriptions"), 20000));
        // nothing bought yet; the Sports Pack is offered through its trial while that can be taken
        assertEquals(Arrays.asList("Your Subscriptions", "Browse the packages below and subscribe to watch more.",
                "Available Subscriptions", "Basic | $4.99 per month", "Free Previews", "Movie Club | $7.99 per month",
                "Sports Pack Trial | Start Free Trial"), AppHost.guideRows(app));

        AppHost.clickRow(app, "Basic");
        // the package's details, then its channels, series and movies
        AppHost.waitFor(() -> AppHost.guideRows(app).toString().contains("Morning Laughs"), 20000);
        assertEquals("Basic | $4.99 per month | Live news, kids and comedy channels with their shows on demand. | Preview | Subscribe",
                AppHost.guideRows(app).get(0));
        assertEquals(Arrays.asList("Comedy Hub Live", "Kidzone", "Newsline 24", "Kidzone Adventures", "Morning Laughs"),
                titles(AppHost.guideRows(app).subList(1, AppHost.guideRows(app).size())));
    }

    private static List<String> titles(List<String> rows) {
        List<String> titles = new ArrayList<String>();
        for (String row : rows) {
            titles.add(row.split(" \\| ")[0]);
        }
        return titles;
    }
}
