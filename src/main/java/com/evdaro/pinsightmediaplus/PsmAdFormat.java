package com.evdaro.pinsightmediaplus;

/**
 * Ad space formats, sent as the "format" request parameter. PsmAdView accepts XHTML and XML and
 * refuses WML.
 */
public class PsmAdFormat {
  public static final String XHTML = "XHTML";
  public static final String XML = "XML";
  public static final String WML = "WML";
}
