package com.symerex.client.tv.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.ViewPagerExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The header tiles built from tiles.json (visible ones, in order: Newsline 24, Morning
 * Laughs, The Long Harbor, Sports Pack) advance by themselves; a tap opens the tile's page through
 * MainActivity.gotoDetailAndPlay.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketingTilesTest {

    @Test
    public void tilesAdvanceAndATapOpensTheTilesShow() {
        final MainActivity activity = AppHost.launchLoaded("356938035643902");
        final ViewPagerExt pager = activity.findViewById(R.id.marketing_tiles_back);
        final int start = pager.getCurrentItem();

        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() > start && pager.getCurrentItem() % 4 == 1, 30000));
        tap(pager);

        assertTrue(AppHost.guideRows(activity).toString(), AppHost.waitFor(
                () -> AppHost.guideRows(activity).toString().contains("Morning Laughs: Pilot"), 20000));
        assertEquals("id_tv_shows", activity.getNavigationBar().getSelectedMenuelement().id);
    }

    /** A touch that goes down and up at one place, as a finger's tap. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 20, 20, 0));
    }
}
