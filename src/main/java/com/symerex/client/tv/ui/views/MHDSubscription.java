/*
 * Lazily created single instance that forwards a subscription-success notice to whichever listener
 * was last registered; with no listener set, subscriptionSucces does nothing.
 */
package com.symerex.client.tv.ui.views;

public class MHDSubscription {
    private static MHDSubscription  insance = null;

    private MHDSubscription() {}

    public static MHDSubscription getInsance() {
        if (insance == null)
            insance = new MHDSubscription();
        return insance;
    }

    private MHDSubscriptionListener listener;

    /**
     * Replaces any earlier listener, and passing null stops further notifications.
     */
    public void setmHDListener(MHDSubscriptionListener listen) {
        listener = listen;
    }

    public void subscriptionSucces() {
        if (listener != null) {
            listener.onSubscriptionSuccess();
        }
    }

}
