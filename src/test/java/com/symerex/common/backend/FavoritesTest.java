/*
 * Calls heartItem and unHeartItem directly after launching on a new device, then compares the
 * backend's favourite list with the local cache. The first test hearts one channel twice and
 * expects exactly one live entry, with the same id on both sides, before removing it by that id.
 * The second test hearts a ref the backend refuses and waits for the failure alert.
 */
package com.symerex.common.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.common.bo.BoFavorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The favourites rules under the heart buttons: heartItem and unHeartItem, the backend and the local cache. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void anItemHeartedTwiceIsOneFavouriteAndUnheartingRemovesIt() {
        MainActivity app = AppHost.launchOnNewDevice();
        DataServerCommunication dsc = DataServerCommunication.getInstance();
        dsc.heartItem(app, app.getProfileHandler(), "1004", "channel");
        // A second heart for the same ref and type must not produce a second favourite.
        dsc.heartItem(app, app.getProfileHandler(), "1004", "channel");

        assertTrue(AppHost.waitFor(() -> {
            List<BoFavorite> server = server(app, "1004"), local = local("1004");
            return server.size() == 1 && local.size() == 1 && server.get(0).id.equals(local.get(0).id);
        }, 20000));
        // Settling lets any queued work finish, so the counts below show that no duplicate arrives
        // late, and not just that both sides agreed for a moment.
        assertTrue(AppHost.settle(20000));
        assertEquals(1, server(app, "1004").size());
        assertEquals(1, local("1004").size());

        // unHeartItem is given the favourite's own id, taken from the local cache, which by now
        // equals the backend's id, along with the type and ref id.
        dsc.unHeartItem(app, app.getProfileHandler(), local("1004").get(0).id, "channel", "1004");
        assertTrue(AppHost.waitFor(() -> server(app, "1004").isEmpty() && local("1004").isEmpty(), 20000));
    }

    @Test
    public void aFavouriteTheBackendRefusesIsReported() {
        MainActivity app = AppHost.launchOnNewDevice();
        DataServerCommunication.getInstance().heartItem(app, app.getProfileHandler(), "9999", "channel");

        // The check requires the latest dialog to be showing and to carry the message, so a stale
        // or closed dialog does not count.
        assertTrue(AppHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing()
                    && AppHost.texts(d.getWindow().getDecorView()).contains("The item could not be added to your favorites.");
        }, 20000));
    }

    /** The profile's favourites of this item on the backend. */
    private static List<BoFavorite> server(MainActivity app, String refId) {
        return of(DataServerCommunication.getInstance().getFavoriteListFromServer(app.getProfileId(), app.getToken()), refId);
    }

    /** The favourites of this item in the app's local cache. */
    private static List<BoFavorite> local(String refId) {
        return of(DataServerCommunication.getCacheService().getFavoriteList().toArray(new BoFavorite[0]), refId);
    }

    private static List<BoFavorite> of(BoFavorite[] list, String refId) {
        List<BoFavorite> found = new ArrayList<BoFavorite>();
        for (BoFavorite f : list) {
            // Entries flagged xDeleted are skipped, so an item that is only marked removed counts
            // as gone; when nothing matches, the result is an empty list, not null.
            if (refId.equals(f.ref_id) && !f.xDeleted) {
                found.add(f);
            }
        }
        return found;
    }
}
