package com.evdaro.pinsightmediaplus;

/**
 * Listener for one ad view's events.
 */
public interface IPsmNotificiation {
  /**
   * Called when the ad's content opens a URL. Returning true means the listener took the click and
   * the view does nothing more with it.
   */
  boolean onClick(IPsmAd ad, String url);

  void onError(IPsmAd ad, String errorMsg);

  /** Called when new content has loaded without error. */
  void onImpression(IPsmAd ad);

  /** Called before an ad request is sent for the view. */
  void onRequest(IPsmAd ad);
}
