/*
 * Callback that MHDSubscription invokes each time subscriptionSucces is called.
 */
package com.symerex.client.tv.ui.views;

public interface MHDSubscriptionListener {
    public void onSubscriptionSuccess();
}
