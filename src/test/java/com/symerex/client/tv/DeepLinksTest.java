package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.symerex.client.tv.ui.ViewPagerExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** mobitvng:// links handed to the running app (MainActivity.onNewIntent) through its manifest's filter. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    @Test
    public void eachKindOfLinkOpensItsPageAndAnUnknownIdLogsAnError() {
        final MainActivity activity = AppHost.launchLoaded("356938035643901");
        // shop and search act only for a user counted as authenticated: token and media engine
        assertTrue("media engine not inited", AppHost.waitFor(activity::isUserAuthentificated, 20000));
        // the engine's onInited reloads the first section; links come after that
        AppHost.settle(20000);

        // a channel the profile has no subscription for opens the package that holds it
        open(activity, "mobitvng://live/1001", rowsContain(activity, "Basic | $4.99 per month | Live news"));
        assertEquals("id_live_tv", activity.getNavigationBar().getSelectedMenuelement().id);
        open(activity, "mobitvng://vod/2001", rowsContain(activity, "Morning Laughs: Pilot"));
        assertEquals("id_tv_shows", activity.getNavigationBar().getSelectedMenuelement().id);
        // the package's details, then its items
        open(activity, "mobitvng://package/o_sports", () -> rowsContain(activity, "Sports Pack | $6.99 per month | Sportsnet live").met()
                && rowsContain(activity, "Sportsnet Live | ").met());
        open(activity, "mobitvng://shop", rowsContain(activity, "Your Subscriptions"));
        open(activity, "mobitvng://networks", () -> "id_networks".equals(activity.getNavigationBar().getSelectedMenuelement().id)
                && AppHost.guideRows(activity).toString().contains("All Networks"));
        open(activity, "mobitvng://search", () -> activity.findViewById(R.id.search_bar).getVisibility() == View.VISIBLE);

        // campaign/N selects marketing tile page N modulo 9 (the tiles' auto-scroll may step on at once)
        final ViewPagerExt pager = activity.findViewById(R.id.marketing_tiles_back);
        final int page = (pager.getCurrentItem() + 7) % 9;
        open(activity, "mobitvng://campaign/" + (page + 9), () -> pager.getCurrentItem() == page || pager.getCurrentItem() == page + 1);
        // without a tile number the tiles stay as they are
        open(activity, "mobitvng://campaign", () -> pager.getAdapter().getCount() > 0);

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mobitvng://settings/about")));
        assertTrue(AppHost.waitFor(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && AboutActivity.class.getName().equals(started.getComponent().getClassName());
        }, 15000));

        // no channel, program or section 9999: live TV opens and the error goes to the log server
        open(activity, "mobitvng://live/9999", () -> BackendServer.logRecords().stream().anyMatch(
                r -> r.contains("event=link_error") && r.contains("dl=mobitvng://live/9999") && r.contains("m=Network%20not%20found")));
        assertEquals("id_live_tv", activity.getNavigationBar().getSelectedMenuelement().id);
    }

    /** Hands the link to the activity Android resolves it to, as a browser's tap does. */
    private static void open(MainActivity activity, String link, AppHost.Condition condition) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(link, MainActivity.class.getName(), target == null ? null : target.activityInfo.name);
        activity.onNewIntent(intent);
        boolean opened = AppHost.waitFor(condition, 20000);
        assertTrue(link + " shows " + AppHost.guideRows(activity), opened);
        assertTrue(link + " closes its loading dialog", AppHost.waitFor(() -> activity.getCurrentProgressDialog() == null
                || !activity.getCurrentProgressDialog().isShowing(), 20000));
    }

    private static AppHost.Condition rowsContain(MainActivity activity, String text) {
        return () -> AppHost.guideRows(activity).toString().contains(text);
    }
}
