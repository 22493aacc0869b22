/*
 * Drives MainActivity's search bar as a user would: openSearch waits for the start page and shows
 * the bar, then the tests type text, press enter, tap rows or return a voice result. The guide
 * rows are read with rows, and the caption above them with spacer. startedHandlers empties
 * Robolectric's started-service queue and gives the handler named by each request. searches reads
 * the stored searches from the app's SQLite DatabaseHandler. The first test covers suggestions,
 * sectioned results, recent searches and voice; the second covers enter on an empty or blank
 * field.
 */
package com.symerex.client.tv.backend.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.services.LoaderService;
import com.symerex.common.resources.DatabaseHandler;
import com.symerex.common.resources.bo.BoSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search from the search bar: suggestions, sectioned results, recent searches kept in
 * SQLite, a voice result; and an empty search field.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchBarSuggestsFindsBySectionAndKeepsRecentSearches() {
        MainActivity activity = openSearch();
        EditText field = activity.findViewById(R.id.textView_search);

        // one letter: no suggestions asked for, the recent searches (none yet)
        field.setText("n");
        // Because startedHandlers empties the queue, this covers every service started since
        // launch, including any started by the one-letter text.
        assertTrue(!startedHandlers().contains(SearchSuggestionsHandler.class.getName()));
        assertEquals("[]", rows(activity).toString());

        field.setText("nig");
        // At three letters exactly one suggestion comes back, under its header.
        waitRows(activity, () -> rows(activity).equals(Arrays.asList("Suggestions", "Night Train")), 20000);
        AppHost.clickRow(activity, "Night Train");
        // A tapped suggestion runs as a search; this one matches only a movie.
        waitRows(activity, () -> rows(activity).equals(Arrays.asList("Movies", "Night Train | Cinema One")), 20000);
        assertEquals("Results for \"Night Train\"", spacer(activity));

        // enter: a channel, programs and series, movies and short videos, each under its header
        field.setText("the");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The wait ends once the last section header appears.
        waitRows(activity, () -> rows(activity).contains("Short Videos"), 30000);
        List<String> rows = rows(activity);
        // Networks comes first, followed by its channel row and then the TV Series header.
        assertEquals(Arrays.asList("Networks", "Newsline 24", "TV Series"), rows.subList(0, 3));
        int movies = rows.indexOf("Movies");
        // The list from the Movies header to its end has two sections, movies and then short
        // videos.
        assertEquals(Arrays.asList("Movies", "Night Train | Cinema One", "The Long Harbor | Cinema One", "Short Videos",
                "Newsline | Headline Minute | 1 minute", "Sportsnet | Top Plays of the Week | 3 minutes"), rows.subList(movies, rows.size()));
        // The series row's position within its section is not fixed, so only its presence is
        // checked.
        assertTrue(rows.contains("Morning Laughs | Comedy Hub | 3 episodes"));

        // both texts are kept in SQLite and listed as recent searches; one runs again on a tap
        field.setText("");
        // Three rows here means the Recent Searches header plus the two searches made so far.
        waitRows(activity, () -> rows(activity).size() == 3, 10000);
        assertEquals("Recent Searches", rows(activity).get(0));
        assertTrue(rows(activity).containsAll(Arrays.asList("the", "Night Train")));
        // Both the typed "the" and the tapped suggestion are stored.
        assertEquals(2, searches().size());
        AppHost.clickRow(activity, "Night Train");
        waitRows(activity, () -> rows(activity).equals(Arrays.asList("Movies", "Night Train | Cinema One")), 20000);

        // a voice result is searched as if typed
        activity.findViewById(R.id.search_voice).performClick();
        // The voice button starts the recognizer for a result rather than running any recognition
        // itself.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The result is handed back as though the recognizer heard "kidzone".
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("kidzone"))));
        waitRows(activity, () -> rows(activity).contains("Kidzone Adventures | Kidzone | 2 episodes"), 30000);
        // the network (with its count of hits) and its channel
        List<String> voiced = rows(activity);
        // The row at index 1 is skipped here and checked on its own below.
        assertEquals(Arrays.asList("Networks", "Kidzone", "TV Series"), Arrays.asList(voiced.get(0), voiced.get(2), voiced.get(3)));
        // The network row carries a hit count, so only its pattern is matched.
        assertTrue(voiced.get(1), voiced.get(1).matches("Kidzone \\| \\d+ shows"));
        // The count goes from 2 to 3 across the rerun of "Night Train" and the voice search, so
        // together they stored only one new search.
        assertEquals(3, searches().size());
    }

    @Test
    public void enterOnAnEmptyOrBlankFieldSearchesNothing() {
        MainActivity activity = openSearch();
        EditText field = activity.findViewById(R.id.textView_search);
        // The loop checks both an empty field and a whitespace-only one.
        for (String text : new String[] {"", "   "}) {
            field.setText(text);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertTrue(!startedHandlers().contains(SearchShowsHandler.class.getName()));
            // The caption stays empty, so the results screen never opened.
            assertEquals("", spacer(activity));
        }
        waitRows(activity, () -> rows(activity).isEmpty(), 10000);
        // Neither empty text was stored as a search.
        assertEquals(0, searches().size());
    }

    /** Launches, lets the start page settle and taps the search button. */
    private static MainActivity openSearch() {
        MainActivity activity = AppHost.launch();
        // The start page counts as settled once the "All Channels | 4" row appears.
        boolean settled = AppHost.waitFor(() -> AppHost.guideRows(activity).contains("All Channels | 4"), 30000);
        assertTrue(AppHost.guideRows(activity).toString(), settled);
        activity.findViewById(R.id.main_button_search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_bar).getVisibility());
        return activity;
    }

    /** Waits for the rows to be as told; fails showing them. */
    private static void waitRows(MainActivity activity, AppHost.Condition condition, long timeoutMs) {
        boolean met = AppHost.waitFor(condition, timeoutMs);
        // On a timeout the failure message shows the rows as they were.
        assertTrue(rows(activity).toString(), met);
    }

    /** The handlers of the loader services the app has asked for since the last call (not run). */
    private static List<String> startedHandlers() {
        List<String> handlers = new ArrayList<String>();
        Intent started;
        // Each getNextStartedService call removes the request it returns, so the loop empties the
        // queue and the next call sees only new requests.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            handlers.add(started.getStringExtra(LoaderService.ORDER_HANDLER));
        }
        return handlers;
    }

    private static List<String> rows(MainActivity activity) {
        return AppHost.guideRows(activity);
    }

    private static String spacer(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.search_spacer_text)).getText().toString();
    }

    private static List<BoSearch> searches() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        List<BoSearch> searches = db.getSearches("", 0);
        // The helper opens its own database handler and closes it once the rows are read.
        db.close();
        return searches;
    }
}
