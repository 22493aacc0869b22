package com.evdaro.pinsightmediaplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.symerex.client.tv.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicInteger;

import standin.backend.BackendServer;

/**
 * The ad SDK through its public calls: a PsmAdView placed in an activity fetches its ad from the
 * stand-in's ad server (psm_override.properties) and shows it, follows the psm:// commands of the
 * ad (MRAID expand / close), opens other links, refreshes on the manager's timer; an interstitial
 * shows an ad in a dialog until closed.
 */
@RunWith(RobolectricTestRunner.class)
public class PsmAdViewTest {
    /** Texts of the stand-in's two ads, which it serves in turn. */
    private static final String SPORTS = "Sportsnet Live: every match, live.";
    private static final String MOVIES = "Movie Club: The Long Harbor, now on demand.";

    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger impressions = new AtomicInteger();
    private Activity activity;

    private final IPsmNotificiation listener = new IPsmNotificiation() {
        public boolean onClick(IPsmAd ad, String url) {
            return false;
        }

        public void onError(IPsmAd ad, String errorMsg) {
        }

        public void onImpression(IPsmAd ad) {
            impressions.incrementAndGet();
        }

        public void onRequest(IPsmAd ad) {
            requests.incrementAndGet();
        }
    };

    @Before
    public void setUp() {
        BackendServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void adViewShowsTheServersAdFollowsItsCommandsAndRefreshes() {
        PsmAdView ad = new PsmAdView(activity, listener);
        ad.setAdSpaceFormat(PsmAdFormat.XHTML);
        FrameLayout content = new FrameLayout(activity);
        content.addView(ad, new ViewGroup.LayoutParams(320, 50));
        activity.setContentView(content);

        // placed on the screen, it asks the ad server and shows the answer, MRAID script filled in
        assertTrue(AppHost.waitFor(() -> shown(ad).contains(SPORTS) || shown(ad).contains(MOVIES), 20000));
        assertTrue(impressions.get() > 0);
        if (shown(ad).contains(SPORTS)) {
            assertFalse(shown(ad).contains("<script src='mraid.js'></script>"));
            assertTrue(shown(ad).contains("psm_mraid_bridge"));
        }

        // the ad's psm:// commands: expand into a dialog, then close it
        WebViewClient client = shadowOf(ad).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(ad, "psm://EXPAND?width=300&height=200&useCustom=false"));
        Dialog expanded = ShadowDialog.getLatestDialog();
        assertTrue(expanded.isShowing());
        assertEquals("javascript:mraid.setState('expanded');", shadowOf(ad).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(ad, "psm://CLOSE"));
        assertFalse(expanded.isShowing());
        assertEquals("javascript:mraid.setState('default');", shadowOf(ad).getLastLoadedUrl());
        assertTrue(AppHost.waitFor(() -> "javascript:psm_mraid_bridge.nativeCallComplete('CLOSE');"
                .equals(shadowOf(ad).getLastLoadedUrl()), 5000));

        // any other link of the ad opens outside
        client.shouldOverrideUrlLoading(ad, BackendServer.BASE);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(BackendServer.BASE, open.getDataString());

        // the timer refreshes the ads: at most every 30 s, the first time at once
        int before = requests.get();
        int seen = impressions.get();
        PsmAdManager.getInstance().setRefreshInterval(10);
        assertEquals(30, PsmAdManager.getInstance().getRefreshInterval());
        assertTrue(AppHost.waitFor(() -> requests.get() > before && impressions.get() > seen, 20000));
    }

    @Test
    public void interstitialShowsAnAdUntilClosed() {
        PsmInterstitialAdView.showAd(activity, "10831");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PsmInterstitialAdView);
        assertTrue(dialog.isShowing());
        PsmAdView ad = find(dialog.getWindow().getDecorView(), PsmAdView.class);
        assertTrue(AppHost.waitFor(() -> shown(ad).contains(SPORTS) || shown(ad).contains(MOVIES), 20000));

        find(dialog.getWindow().getDecorView(), Button.class).performClick();
        assertFalse(dialog.isShowing());
    }

    private static String shown(PsmAdView ad) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(ad).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
