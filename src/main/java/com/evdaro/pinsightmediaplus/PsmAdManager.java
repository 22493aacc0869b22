package com.evdaro.pinsightmediaplus;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.pinsightmediaplus.id.PinsightID;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class PsmAdManager {
  private final static String TAG = "PSM AdManager";

  private static PsmAdManager _instance = null;
  private static boolean _isUnitTestMode = false;

  
  private boolean isExpanded = false;
  
  private String _userAgent; // sent with every ad request
  
  private static String SDK_VERSION = "1.0";
  private static String SDK_PLATFORM = "android";  
  
  private ArrayList<IPsmAd> _adViews = new ArrayList<IPsmAd>(); // Maintain a list of registered AdViews
  
  private Hashtable<String, String> _customParameters = new Hashtable<String, String>();
  private Context _context;
  
  
  private TimerTask _timerTask;
  private Timer _timer;
  private boolean _timerStopped = false; // set when the last view is unregistered
  
  private String DEFAULT_AD_SPACE_ID = "10831";

  private String _latitude = "";
  private String _longitude = "";
  
  private int TIMER_START_DELAY = 0;// ms
  
  private String _logLevel = "NONE"; // valid values are NONE or DEBUG

  private class AdTimer extends AsyncTask<String, Integer, String> {
    @Override
    protected String doInBackground(String... sUrl) {
      try {
          // Replacing any earlier timer keeps only one refresh loop running after
          // setRefreshInterval.
          if(_timer != null)
              _timer.cancel();
          _timer = new Timer();
          _timerTask = new TimerTask(){
            @Override
            public void run() {
              refreshAllAds(); 
            }
          };          
          // The period is in milliseconds. AD_REFRESH_TIME "45" gives 45000 ms; "10" is raised to
          // 30, so 30000 ms. A missing or non-numeric value makes getRefreshInterval throw, so
          // nothing is scheduled.
          _timer.schedule(_timerTask, TIMER_START_DELAY, (getRefreshInterval() * 1000));
      } catch (Exception e) {
      }
      
      return null;
    }    
  }

  
  /**
   * The first call loads psm.properties and then psm_override.properties. It also starts the
   * refresh timer unless UNIT_TEST_MODE is "true".
   */
  public static PsmAdManager getInstance() {
    if (_instance == null) {
      _instance = new PsmAdManager();
      String fileName = "psm_override.properties";
      _instance.init(null, fileName);
    }
    return _instance;
  }
  
  public static void destroyInstance() {_instance = null;}
  
  private void init(Activity context, String fileName) {
    P.loadSdkProps(fileName);
    // The flag is static and is never reset to false, so it outlasts destroyInstance for the rest
    // of the process.
    if (P.get("UNIT_TEST_MODE").equals("true"))
      _isUnitTestMode = true;
    if (!_isUnitTestMode)
      setTimer();
  }
  
  private void setTimer() {
    new AdTimer().execute("");
  }
  
  public static String getSDKversion() {return SDK_VERSION;}
  
  /**
   * Registers AdView with the AdManager and generates an initial Ad request for the AdView.  
   * This must be called before the AdView takes part in the timed refresh loop.
   * @param adView AdView to register
   */
  public void register(IPsmAd adView, Context context) {
    // Each registration overwrites the shared context and user agent. The last registered view's
    // values are used for every request.
    _context = context;
    synchronized (_adViews) {
      _adViews.add(adView);
      if (_timerStopped) {
        _timerStopped = false;
        setTimer();
      }
    }
    
    // if expanded, don't grab ad
    if (!isExpanded()){
      new GrabAd().execute(adView);
    }
    
    // get user agent 
    WebView tempWebView = new WebView (context);
    _userAgent = tempWebView.getSettings().getUserAgentString();
  }
  
  /**
   * Removes AdView from the loop and stops any refreshes or forced refreshes of this AdView.
   * @param adView AdView to unregister
   */
  public void unregister(IPsmAd adView) {
    synchronized (_adViews) {
      _adViews.remove(adView);
      // Registering a view after the last one is removed schedules a new timer.
      if (_adViews.size() == 0 && _timer != null) {
        _timer.cancel();// No Adviews left end timer
        _timerStopped = true;
      }
    }
  }
  


  
  /**
   * Retrieves current logging level
   * @return The current logging level
   */  
  public String getLogLevel() {return _logLevel;}
  
  /**
   * Sets the logging level.  Valid values are NONE and DEBUG
   * @param level
   */
  public void setLogLevel(String level) {
    if (level.equals("NONE") || level.equals("DEBUG"))
      _logLevel = level;
  }
  
  /**
   * Sends the message given the messages LogType and current logging level.
   * @param logType The LogType for the message String
   * @param message The message to send to the log
   */
  public void sendLogMessage(String logType, String message) {
    if (_logLevel.equals("DEBUG") && logType.equals("DEBUG")) Log.d(TAG, message);
  }
  
  /**
   * Formats the URL for the AdView passed in and returns a String containing 
   * the URL properly formatted.
   * @param adView AdView object to use to format URL
   * @return String URL for the Ad server 
   */
  public String buildURL(IPsmAd adView) {

    Hashtable<String, String> adManagerCustomParameters = ((PsmAdManager)getInstance()).getCustomParameters();
    Hashtable<String, String> adViewCustomParameters = adView.getCustomParameters();
    String gatewayUrl = P.get("SERVER_URL");
    
    // Check and fix the AdSpace ID
    if (adView.getAdSpaceId().equals(""))
      adView.setAdSpaceId(DEFAULT_AD_SPACE_ID);

    // Build the core URL
    String PARAM_ADREQ = "?";
    // addParam prefixes "&", so the query begins "?&", e.g.
    // "?&n=10831&sdk_version=1.0&sdk_platform=android".
    PARAM_ADREQ += addParam("n", adView.getAdSpaceId());
    if (adView.getAdSpaceFormat().length() != 0) {
      PARAM_ADREQ += addParam("format", adView.getAdSpaceFormat());
    }
    
    // mock server
    if (P.get("PRODUCTION_MODE").equals("false"))
      PARAM_ADREQ += "&TS=1";
    
    // add adunit parameters
    if (adView.getAdUnitSize().length() != 0) {
      PARAM_ADREQ += addParam("f", "MobileBanner");
      PARAM_ADREQ += addParam("rt", adView.getAdUnitSize());
    }
    
    // add adview custom parameters
    if (adViewCustomParameters.size() > 0) {
      // Hashtable enumeration order is unspecified, so parameter order in the query can vary
      // between requests.
      Enumeration<String> keys = adViewCustomParameters.keys();
      while(keys.hasMoreElements()) {
        String key = keys.nextElement();
        String value = adViewCustomParameters.get(key);
        PARAM_ADREQ += addParam(key, value);
      }
    }

    // add admanager custom parameters - only adds if they aren't in the list above
    if (adManagerCustomParameters.size() > 0) {
      Enumeration<String> keys = adManagerCustomParameters.keys();
      while(keys.hasMoreElements()) {
        String key = keys.nextElement();
        if (adManagerCustomParameters.get(key) != null && adViewCustomParameters.get(key) == null) {
          PARAM_ADREQ += addParam(key, adManagerCustomParameters.get(key));
        }
      }
    }

    // add keywords
    if (adView.getKeywords().length > 0) {
      // Keywords are joined with "|" before encoding: {"a","b"} gives "a|b", sent as "a%7Cb".
      String keywords = "";
      for (int i = 0; i < adView.getKeywords().length; i++) {
        keywords += adView.getKeywords()[i];
        if (i < adView.getKeywords().length - 1)
          keywords += "|";
      }
      PARAM_ADREQ += addParam("keywords", keywords);
    }
    
    // add negative keywords
    if (adView.getNegativeKeywords().length > 0) {
      String nKeywords = "";
      for (int i = 0; i < adView.getNegativeKeywords().length; i++) {
        nKeywords += adView.getNegativeKeywords()[i];
        if (i < adView.getNegativeKeywords().length - 1)
          nKeywords += "|";
      }
      PARAM_ADREQ += addParam("nkeywords", nKeywords);
    }
    
    // add location info
    if (getLatitude().length() != 0 && getLongitude().length() != 0) {
      PARAM_ADREQ += addParam("lat", getLatitude());
      PARAM_ADREQ += addParam("long", getLongitude());
    }
    
    // add SDK version and platform info
    PARAM_ADREQ += addParam("sdk_version", SDK_VERSION);
    PARAM_ADREQ += addParam("sdk_platform", SDK_PLATFORM);
    return gatewayUrl + PARAM_ADREQ;
  }
  
  /**
   * URLEncoder does form encoding, turning spaces into "+" and leaving "*" unchanged. Rewriting
   * gives percent encoding: "a b*" becomes "a%20b%2A". A literal "+" is already "%2B" and is
   * untouched.
   */
  private String fixedURLencode(String str) {
    String result;
    
    try {
      result = URLEncoder.encode(str, "UTF-8");
      result = result.replaceAll("\\*", "\\%2A").replaceAll("\\+", "\\%20");
    } 
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      result = "";
    }
    
    return result;
  }
  
  private String addParam(String keyword, String value) {
    value = fixedURLencode(value);
    keyword = fixedURLencode(keyword);
    return "&" + keyword + "=" + value;
  }
  
  public void refreshAd(IPsmAd adView) {
    sendLogMessage("DEBUG", "refreshAd()");

    // No request is made while an ad is expanded, while the view is hidden, or in unit test mode.
    if (isExpanded())
      sendLogMessage("DEBUG", " In Expand Stated refreshAd() Stopped.");
    else if (!adView.isShown() || _isUnitTestMode) {
      return;
    } else {
      // notify the listener that a request is being made
      if (adView.getNotification() != null) {
        // The onRequest notification is queued before the ad fetch starts.
        new SendOnRequest().execute(adView);
      }

      new GrabAd().execute(adView);
    }    
  }
  
  
  public void refreshAllAds() {   
    synchronized (_adViews) {
      for (Iterator<IPsmAd> iter = _adViews.iterator(); iter.hasNext(); ) {
        IPsmAd adView = iter.next();
        refreshAd(adView);
      }
    }
  }
  public int getRefreshInterval() {
    // The value is in seconds, with a floor of 30.
    int result = (int)Long.parseLong(P.get("AD_REFRESH_TIME"));
    if (result < 30)
      result = 30;
    return result;
  }
  
    
  private boolean isExpanded(){
      return isExpanded;
  }
  
  public void setIsExpanded(boolean value){
      isExpanded = value;
  }
  
  public void setRefreshInterval(int interval) {
    P.set("AD_REFRESH_TIME", String.valueOf(interval));
    setTimer();    
  }
  

  /**
   * Sets the production mode where a value of true is production and false is a development
   * @param bool true is production and false turns on development mode.
   */
  public void setProductionMode(boolean bool) {
    if (bool)
      P.set("PRODUCTION_MODE", "true");
    else
      P.set("PRODUCTION_MODE", "false");
  }
  

  /**
   * Sets the amount of time in seconds to wait for a response from the Ad Server before the request is timed out.
   * @param value Amount of time in seconds
   */
  public void setRequestTimeout(long value) {
    P.set("REQUEST_TIMEOUT", String.valueOf(value));    
  }
  
    /**
     * Sets the amount of time in seconds to wait for a response to connect to the Ad server
     * @param value Amount of time in seconds
     */
    public void setConnectionTimeout(long value) {
    P.set("CONNECTION_TIMEOUT", String.valueOf(value));
  }
  
 
    /**
     * Provides a way to set the server URL for PsmCoreAdserver.
     * Server URL can be a production or mock servers   
     * @param url url string
     */
    public void setServerURL(String url) {
    P.set("SERVER_URL", url);    
  }

    /**
     * Set the user agent property.
     * @param httpUserAgent
     */
    public void setUserAgent(String httpUserAgent) {
    P.set("USER_AGENT", httpUserAgent);    
  }
  
    /**
     * Returns the custom parameters associated with the AdManager.  
     * Allows applications to add Key/Value custom parameters that are sent with all Ad requests in the loop.
     * @return custom parameters List associated with the AdManager
     */
    public Hashtable<String, String> getCustomParameters() {return _customParameters;}
  
    /*
     * Allows applications to add Key/Value custom parameters that are sent with all Ad requests in the loop.
     * These custom parameters are unique for each key. If two custom pararmeters come in with the same
     * key, then the first defined custom parameter takes precedence.
     */    
    public void putCustomParameter(String key, String value) {
      // A null key or value throws. For a repeated key, the first value is kept.
      if (key == null || value == null) {
          sendLogMessage("DEBUG", "UnsupportedOperationException: bad Custom Parameters.");
          throw new UnsupportedOperationException();
      }
      else if ((_customParameters.containsKey(key))) {
        return;
      }
      else {
        _customParameters.put(key, value);
      }
    }
  
    /**
     * Returns latitude.
     * @return latitude
     */
    public String getLatitude(){return _latitude;}
  
    /**
     * Returns longitude.
     * @return longitude
     */
    public String getLongitude(){return _longitude;}
    
        /**
         * set latitude and longitude from the given location
         * @param location location to use, ignored if null
         */
    public void setLocation(Location location){
      // A null location keeps the previous coordinates.
      if(location != null){
        _latitude = Double.toString(location.getLatitude());
        _longitude = Double.toString(location.getLongitude());
      }
    }
    
      /**
       * Checks the Ad Server for a new Ad and updates the PsmAdView content. 
       *
       */
      class GrabAd extends AsyncTask<IPsmAd, Void, String> {
        private IPsmAd _adView;
        private String _url;
 
        @Override
        protected String doInBackground(IPsmAd... adViews) {
          String results;
          
          // Failures notify the view's listener and yield empty content, which blanks the view.
          try {
            _adView = adViews[0];
            _url = _adView.getURL();
            results = loadAd();
          }
          catch (Exception e) {
            new SendOnError().execute(_adView);
            results = "";
          }
          
          return results;
        }
     
        @Override
        protected void onPostExecute(String result) {
          sendLogMessage("DEBUG", "***HTTP CONTENT to setAdContent(): " + result);
          // This runs on the UI thread. While expanded, the current content is left as is.
          if (isExpanded){
            sendLogMessage("DEBUG", "In Expanded State. No Ad Content Set.");
          }else{
              if (result != null && result.length() > 0)
                _adView.setAdContent(result);
              else
                _adView.setAdContent(""); // If 0 results, set content to blank
          }
          
          
        }
        
        public String getURL()                        { return _url;             }
    
        
        public String loadAd() {
          String results = "";
          HttpURLConnection urlConnection = null;
          int timeoutConnection = 5;// default 5 SECONDS
          int timeoutSocket = 5;
          
          // If either value fails to parse, both timeouts fall back to 5 seconds.
          try {
              timeoutConnection = Integer.parseInt(P.get("CONNECTION_TIMEOUT"));
              timeoutSocket = Integer.parseInt(P.get("REQUEST_TIMEOUT"));
          } catch (Exception e) {
            // use default connection timeout
            timeoutConnection = 5;
          }
          
          try {
            URL url = new URL(_url);
            sendLogMessage("DEBUG", "URL: " + url.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            // Seconds become milliseconds: 5 becomes 5000.
            urlConnection.setConnectTimeout(timeoutConnection * 1000);// Takes timing values in ms
            urlConnection.setReadTimeout(timeoutSocket * 1000);

            // set the PinsightID Cookie
            String pinsightID = PinsightID.getPinsightID(_context.getApplicationContext(), "com.pinsightmediaplus");
            urlConnection.addRequestProperty("Cookie", "PinsightID=" + pinsightID);
            
            String customUserAgent = P.get("USER_AGENT");
            urlConnection.addRequestProperty("User-Agent",
                (customUserAgent != null && customUserAgent.length() > 0) ? customUserAgent : _userAgent);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            sendLogMessage("DEBUG", "***HTTP RESPONSE CODE: " + urlConnection.getResponseCode());
            sendLogMessage("DEBUG", "***HTTP RESPONSE HEADERS:" + urlConnection.getHeaderFields().toString());
            // Error statuses that make getInputStream throw go to the catch and notify onError.
            // Other non-200 codes return empty content without a notification.
            if (urlConnection.getResponseCode() != 200) 
              return "";
            
            results = readStream(in);
          }
          catch (Exception e) {
            new SendOnError().execute(_adView);
          }
          finally {
            if (urlConnection != null) urlConnection.disconnect();
          }
          
          return results;
        }
     
        /**
         * The response bytes are decoded as UTF-8.
         */
        private String readStream(InputStream is) {
          StringWriter writer = new StringWriter();
     
          try {
              InputStreamReader reader = new InputStreamReader(is, "UTF-8");
              int b = reader.read();
              while (b != -1) {
                  writer.append((char) b);
                  b = reader.read();
              }
              is.close();
          } catch (IOException e) {
              e.printStackTrace();
          }
          
          String result = writer.toString();
          return result;
        }
      }
    
      /**
       * The background step does nothing. It exists so onPostExecute delivers the listener
       * callback on the UI thread.
       */
      class SendOnError extends AsyncTask<IPsmAd, Void, IPsmAd> {
        @Override
        protected IPsmAd doInBackground(IPsmAd... params) {
          return params[0];
        }
        
        @Override
        protected void onPostExecute(IPsmAd adView) {
          if (adView.getNotification() != null)
            adView.getNotification().onError(adView, "Error on URL load.");
        }
      }
      
      class SendOnRequest extends AsyncTask<IPsmAd, Void, IPsmAd> {
        @Override
        protected IPsmAd doInBackground(IPsmAd... params) {
          return params[0];
        }
        
        @Override
        protected void onPostExecute(IPsmAd adView) {
          if (adView.getNotification() != null)
            adView.getNotification().onRequest(adView);
        }
      }
}
