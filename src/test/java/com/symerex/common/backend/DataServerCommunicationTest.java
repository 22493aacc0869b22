package com.symerex.common.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoPurchase;
import com.symerex.common.bo.BoSearchElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

import standin.backend.BackendServer;

/** The client's backend calls, answered by the stand-in from its data. */
@RunWith(RobolectricTestRunner.class)
public class DataServerCommunicationTest {

    @Test
    public void clientCallsAreAnsweredFromTheBackendData() {
        MainActivity app = AppHost.launchOnNewDevice();
        DataServerCommunication dsc = DataServerCommunication.getInstance();
        String profile = app.getProfileId();

        // live channels of the data; the cliplinear one is left out, as the client config says
        TreeSet<String> names = new TreeSet<String>();
        for (BoChannel channel : dsc.getAllChannels(app, app.getProfileHandler())) {
            names.add(channel.name);
        }
        assertEquals("[Comedy Hub Live, Kidzone, Newsline 24, Sportsnet Live]", names.toString());

        // search filters by type, genre and sku, and by the words asked
        assertArrayEquals(new String[] {"2301", "2302"}, refIds(dsc.search4AllItems("", "vod", "movies", "", "MOVIES_VODSERVICE")));
        BoSearchElement harbor = dsc.search4AllItems("harbor", "series,vod,episode", "", "", "");
        assertArrayEquals(new String[] {"2301"}, refIds(harbor));
        assertEquals(1, harbor.total);

        // a hearted channel reaches the profile's favourites on the backend
        dsc.heartItem(app, app.getProfileHandler(), "1004", "channel");
        assertTrue(AppHost.waitFor(() -> hasRef(dsc.getFavoriteListFromServer(profile, app.getToken()), "1004"), 10000));

        // no purchase: nothing purchased, no offer subscribed
        assertEquals(0, dsc.getPurchases(app, profile, "", true, true, app.getToken()).length);
        assertEquals(0, dsc.getSubscribedOffers(app, app.getProfileHandler()).length);

        // a purchase the billing side holds: listed with its time left, and its offer subscribed
        BackendServer.recordPurchase(profile, "o_movies");
        BoPurchase[] purchases = dsc.getPurchases(app, profile, "", true, true, app.getToken());
        assertEquals(1, purchases.length);
        assertEquals("o_movies", purchases[0].offer_id);
        assertEquals("active", purchases[0].status);
        assertTrue(purchases[0].remaining_duration > 29 * 86400 && purchases[0].remaining_duration <= 30 * 86400);
        BoOffer[] subscribed = dsc.getSubscribedOffers(app, app.getProfileHandler());
        assertEquals(1, subscribed.length);
        assertEquals("Movie Club", subscribed[0].name);
    }

    private static String[] refIds(BoSearchElement result) {
        String[] ids = new String[result.hits.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = result.hits[i].ref_id;
        }
        Arrays.sort(ids);
        return ids;
    }

    private static boolean hasRef(BoFavorite[] list, String refId) {
        for (BoFavorite f : list) {
            if (refId.equals(f.ref_id)) {
                return true;
            }
        }
        return false;
    }
}
