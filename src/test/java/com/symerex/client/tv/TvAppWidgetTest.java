package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Home-screen widgets through AppWidgetManager: TvAppWidget and LargeTvAppWidget show the current
 * marketing tile of the stand-in's tiles.json through TvUpdateService, move it on PREV / NEXT
 * (each widget on its own), keep it on REFRESH, and open the app on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class TvAppWidgetTest {
    private ShadowAppWidgetManager widgets;

    @Test
    public void widgetsShowTheMarketingTilesAndMoveThroughThem() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.launch();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // as a home screen does, each update's views are applied afresh (the small widget starts
        // from another layout)
        widgets.setAlwaysRecreateViewsDuringUpdate(true);

        int small = widgets.createWidget(TvAppWidget.class, R.layout.appwidget);
        int large = widgets.createWidget(LargeTvAppWidget.class, R.layout.appwidget_4x1);

        // the visible tiles of tiles.json, in order: the first one to start with
        showing(small, "Newsline 24 is live");
        showing(large, "Newsline 24 is live");

        tap(large, R.id.appwidget_next);
        showing(large, "Morning Laughs: all episodes");
        tap(large, R.id.appwidget_refresh);
        showing(large, "Morning Laughs: all episodes");
        tap(large, R.id.appwidget_prev);
        showing(large, "Newsline 24 is live");
        // before the first comes the last
        tap(small, R.id.appwidget_prev);
        showing(small, "Try the Sports Pack");
        showing(large, "Newsline 24 is live");

        // a tap on the tile opens the app at it
        widgets.getViewFor(small).findViewById(R.id.appwidget_item).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("mobitvng:///symerex/3", open.getDataString());
    }

    /** A tap on a button; the home screen's copy of the title is cleared, so the next one comes from this tap. */
    private void tap(int widget, int button) {
        ((TextView) widgets.getViewFor(widget).findViewById(R.id.appwidget_item_title)).setText("");
        widgets.getViewFor(widget).findViewById(button).performClick();
    }

    private String title(int widget) {
        TextView title = widgets.getViewFor(widget).findViewById(R.id.appwidget_item_title);
        return title == null ? null : String.valueOf(title.getText());
    }

    private void showing(int widget, String title) {
        assertTrue(title, AppHost.waitFor(() -> title.equals(title(widget)), 20000));
    }
}
