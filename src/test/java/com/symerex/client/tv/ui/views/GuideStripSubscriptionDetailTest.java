/*
 * Drives a package page's subscription button through the running app and checks what the backend
 * holds afterwards. Both tests open the shop, tap a package row, wait for its page, click the
 * subscription button and press the dialog's neutral button. The first test starts with nothing
 * bought, expects an error dialog, and then finds no purchases and no subscribed offers. The
 * second records a trial purchase for a fixed device before launch, expects the cancel message,
 * and then finds that purchase listed as expired.
 */
package com.symerex.client.tv.ui.views;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A package page's subscribe and cancel buttons, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuideStripSubscriptionDetailTest {

    @Test
    public void subscribeAsksAndTheDeclinedPurchaseSubscribesNothing() {
        MainActivity app = Guide.launch();
        openPackage(app, "Basic", "Comedy Hub Live");
        Guide.item(app, GuideStripSubscriptionDetail.class).findViewById(R.id.subscription).performClick();
        AlertDialog confirm = Guide.waitForDialog("Subscribe to Basic?");
        // The test waits for the failure message next, so the neutral button is the one that
        // carries the request on.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // the billing side declines: the app says so, and nothing is bought or subscribed
        Guide.waitForDialog("Something went wrong.");
        DataServerCommunication dsc = DataServerCommunication.getInstance();
        // A zero length on both lists means the declined attempt left no purchase and no
        // subscription for the profile.
        assertEquals(0, dsc.getPurchases(app, app.getProfileId(), "", true, true, app.getToken()).length);
        assertEquals(0, dsc.getSubscribedOffers(app, app.getProfileHandler()).length);
    }

    @Test
    public void cancelTrialRunsItsTransaction() {
        // Because the app is launched afterwards on the same device id, it starts with the trial
        // already bought.
        AppHost.purchasedBeforeLaunch("356938035643322", "o_sports_trial");
        MainActivity app = Guide.home(AppHost.launchOnDevice("356938035643322"));
        openPackage(app, "Sports Pack Trial", "Sportsnet Live");
        Guide.item(app, GuideStripSubscriptionDetail.class).findViewById(R.id.subscription).performClick();
        AlertDialog confirm = Guide.waitForDialog("Do you want to cancel your free trial of Sports Pack Trial?");
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        Guide.waitForDialog("Your free trial of Sports Pack Trial has been canceled.");
        BoPurchase[] purchases = DataServerCommunication.getInstance().getPurchases(app, app.getProfileId(), "", true, true, app.getToken());
        // Cancelling keeps the single purchase record and only changes its status, so the count
        // stays one.
        assertEquals(1, purchases.length);
        assertEquals("o_sports_trial", purchases[0].offer_id);
        assertEquals("expired", purchases[0].status);
    }

    /** Opens the shop and the package's row, and waits for the package page with its first item. */
    private static void openPackage(MainActivity app, String name, String item) {
        Guide.open(app, "id_subscriptions", "Your Subscriptions");
        Guide.tap(app, name);
        // The wait needs both the "name | " header row and the item, because callers read the page
        // through Guide.item right after.
        Guide.waitForRows(app, name + " | ", item);
    }
}
