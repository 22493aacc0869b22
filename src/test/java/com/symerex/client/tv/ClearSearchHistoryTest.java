/*
 * Checks the settings row that clears recent searches. One search is stored through
 * DatabaseHandler, and the row's alert is answered twice. The first answer, the positive button,
 * must keep the search. The second, the neutral Clear button, must empty the stored list. The
 * alert helper waits up to five seconds for a dialog showing the given text.
 */
package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.symerex.common.resources.DatabaseHandler;
import com.symerex.common.resources.bo.BoSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The settings row Clear Search History: its alert's Cancel keeps the recent searches, its Clear
 * (the neutral button, as Messages maps a two-option alert) deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearSearchHistoryTest {

    @Test
    public void clearSearchHistoryDeletesOnlyOnClear() {
        MainActivity activity = openSettings("356938035643905");
        final DatabaseHandler db = new DatabaseHandler(activity);
        db.addNewSeach(new BoSearch("harbor", new Date()));

        click(activity, "Clear Search History");
        final AlertDialog cancel = alert("Clear your recent searches?");
        // The positive button is the Cancel answer here, so exactly one search must remain once
        // the alert closes.
        cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> !cancel.isShowing(), 5000));
        assertEquals(1, db.getSearches("", 0).size());

        click(activity, "Clear Search History");
        AlertDialog clear = alert("Clear your recent searches?");
        assertEquals("Clear", clear.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Deletion is polled rather than read once, since it may complete after the click returns.
        clear.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(AppHost.waitFor(() -> db.getSearches("", 0).isEmpty(), 5000));
        db.close();
    }

    private static MainActivity openSettings(String deviceId) {
        final MainActivity activity = AppHost.launchLoaded(deviceId);
        AppHost.openSection(activity, MainActivity.MENU_ELEMENT_SETTINGS);
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(activity).contains("Clear Search History"), 15000));
        return activity;
    }

    private static void click(MainActivity activity, String row) {
        AppHost.clickRow(activity, row);
    }

    private static AlertDialog alert(final String text) {
        assertTrue(text, AppHost.waitFor(() -> AppHost.shownDialog(text) != null, 5000));
        return (AlertDialog) AppHost.shownDialog(text);
    }
}
