package com.symerex.client.tv.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A coming programme's watch button puts it on the watchlist and takes it off. */
@RunWith(RobolectricTestRunner.class)
public class GuideStripProgramTest {

    @Test
    public void watchButtonAddsAndRemovesTheProgramOnTheBackend() {
        MainActivity app = Guide.launch();
        Guide.search(app, "Puzzle");
        Guide.waitForRows(app, "TV Series", "Puzzle Pals | ");
        Guide.tap(app, "Puzzle Pals");
        Guide.waitForRows(app, "Kidzone | ", "On Now");

        // the second Puzzle Pals up next: an hour or more away, and one of the search's hits, which
        // the channel's page shows as its programmes, not as search results
        int next = upNext(app, "Puzzle Pals", 2);
        BoProgram program = (BoProgram) ((ListView) app.findViewById(R.id.main_movie_list)).getAdapter().getItem(next);
        assertEquals(R.drawable.icon_watch, icon(app, next));

        Guide.tap(app, next);
        assertTrue(AppHost.waitFor(() -> watched(app, program.id) != null, 20000));
        assertEquals(R.drawable.icon_clock_active, icon(app, next));

        Guide.tap(app, next);
        assertTrue(AppHost.waitFor(() -> watched(app, program.id) == null, 20000));
        assertEquals(R.drawable.icon_watch, icon(app, next));
    }

    /** The list position of the n-th programme with that name after the "Up Next" header. */
    private static int upNext(MainActivity app, String name, int n) {
        ListView list = app.findViewById(R.id.main_movie_list);
        for (int i = Guide.indexOf(app, "Up Next") + 1; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BoProgram && name.equals(((BoProgram) item).name) && --n == 0) {
                return i;
            }
        }
        throw new AssertionError("no " + name + " up next in " + AppHost.guideRows(app));
    }

    /** The image the row at that position shows on its button. */
    private static int icon(MainActivity app, int position) {
        ListView list = app.findViewById(R.id.main_movie_list);
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
    }

    /** The programme's entry on the backend's watchlist of the profile, or null. */
    private static BoFavorite watched(MainActivity app, String programId) {
        for (BoFavorite w : DataServerCommunication.getInstance().getWatchlistFromServer(app.getProfileId(), app.getToken())) {
            if (programId.equals(w.ref_id) && "program".equals(w.ref_type)) {
                return w;
            }
        }
        return null;
    }
}
