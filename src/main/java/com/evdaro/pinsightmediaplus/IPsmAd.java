package com.evdaro.pinsightmediaplus;

import java.util.Hashtable;

/**
 * An ad view as PsmAdManager sees it: the values it builds the ad request URL from, the content
 * setter it fills with the server's answer, and the listener it notifies.
 */
public interface IPsmAd {
  boolean isShown();

  void setAdContent(String content);

  String getAdSpaceId();
  void setAdSpaceId(String adSpaceID);

  String getAdSpaceFormat();
  void setAdSpaceFormat(String adSpaceFormat);

  String getAdUnitSize();
  void setAdUnitSize(String adUnitSize);

  Hashtable<String, String> getCustomParameters();
  void putCustomParameter(String key, String value);

  String[] getKeywords();
  void setKeywords(String[] adKeywords);

  String[] getNegativeKeywords();
  void setNegativeKeywords(String[] adNegativeKeywords);

  String getURL();

  void setNotification(IPsmNotificiation notification);
  IPsmNotificiation getNotification();

  boolean shouldRefresh();
  void setRefreshInterval(int refreshIntervalInSeconds);
  int getRefreshInterval();

  void setPlacementType(String placementType);
  String getPlacementType();
}
