package com.symerex.client.tv.ui.views;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.utils.HandleNavigationBar;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** What the tests of the guide's pages do as the user: launch, open sections, tap rows, search. */
final class Guide {
    private static long lastTap = 0;

    private Guide() {
    }

    /** Launches on a device of its own and waits for the home page, Live TV. */
    static MainActivity launch() {
        return home(AppHost.launchOnNewDevice());
    }

    /** Waits until start-up is over and Live TV shows the backend's channels. */
    static MainActivity home(MainActivity app) {
        assertTrue(AppHost.waitFor(() -> app.isUserAuthentificated() && AppHost.guideRows(app).contains("All Channels | 4"), 30000));
        assertTrue(AppHost.settle(30000));
        return app;
    }

    /** Selects the section on the navigation bar and waits for its first row. */
    static void open(MainActivity app, String menuId, String firstRow) {
        AppHost.openSection(app, menuId);
        waitForRows(app, firstRow);
    }

    /**
     * Taps the first row starting with the text, as a user does: the list takes a tap that comes
     * within HandleNavigationBar.DOUBLE_TAP_THRESHOLD of the one before for a double tap.
     */
    static void tap(MainActivity app, String text) {
        tap(app, indexOf(app, text));
    }

    static void tap(MainActivity app, int position) {
        AppHost.waitFor(() -> System.currentTimeMillis() - lastTap > HandleNavigationBar.DOUBLE_TAP_THRESHOLD, 2000);
        AppHost.clickRow(app, position);
        lastTap = System.currentTimeMillis();
    }

    /** The list position of the first row starting with the text. */
    static int indexOf(MainActivity app, String text) {
        ListView list = app.findViewById(R.id.main_movie_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && AppHost.texts(adapter.getView(i, null, list)).startsWith(text)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text + " in " + AppHost.guideRows(app));
    }

    /** The list's first item of that class: a row's object, or the row itself for ready-made views. */
    static <T> T item(MainActivity app, Class<T> cls) {
        ListAdapter adapter = ((ListView) app.findViewById(R.id.main_movie_list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (cls.isInstance(adapter.getItem(i))) {
                return cls.cast(adapter.getItem(i));
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " in " + AppHost.guideRows(app));
    }

    /** Types the text into the search field and presses enter, as the user searches. */
    static void search(MainActivity app, String text) {
        app.openSearchBar();
        EditText field = app.findViewById(R.id.textView_search);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits until the guide's rows are, from the first, rows starting with these texts. */
    static void waitForRows(MainActivity app, String... starts) {
        boolean shown = AppHost.waitFor(() -> {
            List<String> rows = AppHost.guideRows(app);
            for (int i = 0; i < starts.length; i++) {
                if (i >= rows.size() || !rows.get(i).startsWith(starts[i])) {
                    return false;
                }
            }
            return true;
        }, 20000);
        assertTrue(Arrays.asList(starts) + " in " + AppHost.guideRows(app), shown);
        assertTrue(AppHost.settle(20000));
    }

    /** Waits for a dialog showing the text, and gives it. */
    static AlertDialog waitForDialog(String text) {
        assertTrue("no dialog: " + text, AppHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && AppHost.texts(d.getWindow().getDecorView()).contains(text);
        }, 20000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
