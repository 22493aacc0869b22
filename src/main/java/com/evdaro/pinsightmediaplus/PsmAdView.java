package com.evdaro.pinsightmediaplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class PsmAdView extends WebView implements IPsmAd
{
	/**
	 * The same client is set on this view and on any expand WebView, so URL handling and
	 * page-finished handling behave the same in both.
	 */
	private WebViewClient _webviewClient;
	/**
	 * Filled lazily by getParentActivity and reused after that.
	 */
	private Activity _parent;
	/**
	 * Pixel offset chosen in init from screen density; it is the expand dialog's top offset and is
	 * subtracted from the display height in the MRAID expand properties.
	 */
	private int _statusBarHeight;
	/**
	 * Fixed heights per density bucket; any density other than low or high falls back to the
	 * medium value.
	 */
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	/**
	 * Prefix that marks a URL as a command for this view rather than a page to open.
	 */
	private static final String PSMProtocol = "psm://";

	/**
	 * Index, parent and id saved by expandDialog when this view moves into the dialog, so
	 * closeDialog can return it to the same slot.
	 */
	private int _origIndex; 
	private ViewGroup _origParent;
	private int _origID;
	protected static final int PLACEHOLDER_ID = 100;
	protected static final int BACKGROUND_ID = 101;
	/**
	 * Created only when this view expands in place; closeDialog checks it to choose between
	 * restoring into the placeholder's slot and a plain re-add.
	 */
	private FrameLayout _placeHolder;
	/**
	 * State names passed to mraid.setState in the page.
	 */
	private final String EXPAND_STATE = "expanded";
	private final String HIDE_STATE = "hidden";
	private final String DEFAULT_STATE = "default";
	public final String INLINE_PLACEMENT_TYPE = "inline";
	public final String INTERSTITIAL_PLACEMENT_TYPE = "interstitial";
	
	private String _adSpaceID; 
	private String _adSpaceFormat;
	private String _adUnitSize; 
	private Hashtable<String, String> _customParameters;
	private String[] _adKeywords;
	private String[] _adNegativeKeywords;
	private String _placementType;
	private IPsmNotificiation _notification;
	/**
	 * Command text sent to nativeCallComplete after the next successful load in
	 * onLoadDataComplete, then cleared; empty means nothing is pending.
	 */
	private String _sendNativeComplete;
	/**
	 * Set by the client's onReceivedError or by an exception in setAdContent, and cleared at the
	 * start of each setAdContent; onLoadDataComplete reads it to choose between an error and an
	 * impression.
	 */
	private boolean _isLoadError;
	/**
	 * Last non-empty markup passed to setAdContent; while it is still empty, an empty setAdContent
	 * call falls back to the default ad.
	 */
	private String _lastContent;
	/**
	 * This dialog and _expandWebView exist only while expanded; closeDialog cancels the dialog,
	 * destroys the WebView and nulls both.
	 */
	private Dialog _expandDialog; 
	private WebView _expandWebView;
	/**
	 * True when the current content held the mraid.js tag and had the scripts inlined; it gates
	 * setViewable calls and the INIT and state messages sent on page finish.
	 */
	private boolean _didInjectMRAID;
	/**
	 * Seconds between refreshes, where 0 turns refreshing off; lastRefresh is the millisecond time
	 * of the last setAdContent call.
	 */
	private int refreshInterval; 
	private long lastRefresh;
	
	
	
	/**
	 * Each constructor sets the same defaults and then runs init, which builds the client that
	 * reads these fields and loads the default ad.
	 */
	public PsmAdView(Context context) {
		super(context);
		_adSpaceID = "";
		_adSpaceFormat = "";
		_adUnitSize = "";
		_customParameters = new Hashtable<String,String>();
		_adKeywords = new String[0]; 
		_adNegativeKeywords  = new String[0];
		_placementType = PsmAdView.this.INLINE_PLACEMENT_TYPE;
		_notification = null;
		_sendNativeComplete = "";
		_isLoadError = false;
		_lastContent = "";
		_expandDialog = null;
		_expandWebView = null;
		_didInjectMRAID = false;
		refreshInterval = 0;
		lastRefresh = 0;
		init();
	}
	
	public PsmAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_adSpaceID = "";
		_adSpaceFormat = "";
		_adUnitSize = "";
		_customParameters = new Hashtable<String,String>();
		_adKeywords = new String[0]; 
		_adNegativeKeywords  = new String[0];
		_notification = null;
		_placementType = PsmAdView.this.INLINE_PLACEMENT_TYPE;
		_sendNativeComplete = "";
		_isLoadError = false;
		_lastContent = "";
		_expandDialog = null;
		_expandWebView = null;
		_didInjectMRAID = false;
		refreshInterval = 0;
		lastRefresh = 0;
		init();
	}
	
	public PsmAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_adSpaceID = "";
		_adSpaceFormat = "";
		_adUnitSize = "";
		_customParameters = new Hashtable<String,String>();
		_adKeywords = new String[0]; 
		_adNegativeKeywords  = new String[0];
		_notification = null;
		_placementType = PsmAdView.this.INLINE_PLACEMENT_TYPE;
		_sendNativeComplete = "";
		_isLoadError = false;
		_lastContent = "";
		_expandDialog = null;
		_expandWebView = null;
		_didInjectMRAID = false;
		refreshInterval = 0;
		lastRefresh = 0;
		init();
	}
	
	/**
	 * Same as the plain constructor, but the listener is set before init so clicks reach it from
	 * the start.
	 */
	public PsmAdView(Context context, IPsmNotificiation notification) {
		super(context);
		_adSpaceID = "";
		_adSpaceFormat = "";
		_adUnitSize = "";
		_customParameters = new Hashtable<String,String>();
		_adKeywords = new String[0]; 
		_adNegativeKeywords  = new String[0];
		_placementType = PsmAdView.this.INLINE_PLACEMENT_TYPE;
		_notification = notification; 
		_sendNativeComplete = "";
		_isLoadError = false;
		_lastContent = "";
		_expandDialog = null;
		_expandWebView = null;
		_didInjectMRAID = false;
		refreshInterval = 0;
		lastRefresh = 0;		
		init();
	}
	
	@Override 
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registers with the manager using the application context of the hosting activity. Moving
		// this view into or out of the expand dialog detaches and reattaches it, so it unregisters
		// and registers again along the way.
		PsmAdManager.getInstance().register(this, getParentActivity().getApplicationContext());
	}

	@Override 
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		PsmAdManager.getInstance().unregister(this);
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	private void init()
	{
		// Skip setup when rendered inside a layout editor
		if( isInEditMode() )
			return;
		
		// Density picks the status bar offset; for example a high-density screen gives 38, while
		// extra-high and any other bucket get 25.
		DisplayMetrics metrics = new DisplayMetrics();
		Activity parent = getParentActivity();
		WindowManager windowManager = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		switch(metrics.densityDpi)
		{
    		case DisplayMetrics.DENSITY_LOW:
    			_statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
    			break;
    		
    		case DisplayMetrics.DENSITY_MEDIUM:
    			_statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
    			break;
    			
    		case DisplayMetrics.DENSITY_HIGH:
    			_statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
    			break;
    			
    		default:
    			_statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		}
		
		
		setWebChromeClient(new WebChromeClient());		
		
		getSettings().setSupportZoom(false);
		// JavaScript must be on for the bridge scripts and for the javascript: URLs this class
		// loads.
		getSettings().setJavaScriptEnabled(true);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		_webviewClient = new WebViewClient() {
				
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{		
				if( _notification != null && _notification.onClick(PsmAdView.this,  url) )
				{
					// User has captured the click event so we ignore it. 
				}
				else if( !processURL(view, url) )
				{
					// The PsmAdView did not process this URL so we assume this as an external URL. 
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					
					final Context host = view.getContext();
					// If no app can handle the URL, the exception is printed and the click is
					// dropped.
					try {
						host.startActivity(i);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Always true, so the WebView itself never navigates to a clicked URL.
				return true;
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				_isLoadError = true;
			}
			
			public void onPageFinished (WebView view, String url)
			{
				PsmAdView.this.loadUrl("javascript:document.body.style.margin = '0px';");
				
				// A new page does not keep scripts run before it loaded, so the expand WebView
				// gets the bridge again once its page has finished.
				if( view == _expandWebView )
					injectMRAID(view);
				
				// Tells the page's bridge that INIT is done and sets the first state: expanded for
				// the expand WebView, default for any other view.
				if( _didInjectMRAID )
				{
					PsmAdView.this.sendNativeCallComplete(view, "INIT");
					
					if( view == _expandWebView )
						setState(view, EXPAND_STATE);
					else
						setState(view, DEFAULT_STATE);
				}
			}
		};
		
		setWebViewClient(_webviewClient);
		
		// Shows the bundled placeholder ad until real content arrives; before layout the width and
		// height are still zero, which selects the smallest image.
		loadDefaultContent();
	}
	
	/*
	 * Public Interface Methods
	 */
		
	public Boolean processURL(WebView view, String url)
	{
		Boolean handled = false;
		if( url.startsWith(PSMProtocol))
		{
			Uri request = Uri.parse(url);
			int pos = PSMProtocol.length();
			int endPos = url.indexOf("?");
			
			if( endPos == -1 )
				endPos = url.length();
			
			String command = request.toString().substring(pos, endPos);
			
			List<NameValuePair> params = createParamList(url);
			processCommand(view, command, params);
			
			handled = true;
		}
		return handled;
	}
	
	public Boolean processCommand(WebView view, String command, List<NameValuePair> params)
	{
		// Commands match ignoring case; unknown ones return false and get no acknowledgement.
		if( command.equalsIgnoreCase("TEST") )
		{
			String testpage = "<body style='background-color: transparent; margin:0px;'>Place Ad Here!</body>";
			setAdContent(testpage);
		}
		else if( command.equalsIgnoreCase("EXPAND") )
		{
			// The manager learns about the expansion before the dialog is built.
			PsmAdManager.getInstance().setIsExpanded(true);
			processExpandCommand(params);
		}
		else if( command.equalsIgnoreCase("HIDE") )
		{
			// HIDE asks the manager for a fresh ad, then sets the hidden state on this view.
			refreshAd(); 
			setState(PsmAdView.this, HIDE_STATE);
		}
		else if( command.equalsIgnoreCase("CLOSE") )
		{
			processCloseCommand(params);
		}
		else if( command.equalsIgnoreCase("LOG") )	//Used to obtain platform specific logging using PSM 
		{
			processLogCommand(params);
		}
		else
		{
			return false;
		}
		
		// Acknowledged in the view that sent the command, which may be the expand WebView rather
		// than this one.
		sendNativeCallComplete(view, command);
		
		return true;
	}
	
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		// Only pages with the scripts inlined have an mraid object to receive the viewable flag.
		if( _didInjectMRAID )
			loadUrl("javascript:mraid.setViewable(" + getVisibilityString(visibility) + ");");
	}
	
	private String getVisibilityString(int visibility)
	{
		// Any value but VISIBLE, including INVISIBLE and GONE, maps to false.
		String value = "false";
		if( visibility == View.VISIBLE )
			value = "true";
		return value;
	}

	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		Log.d("ShowMote", consoleMessage.message() + " -- From line "
             + consoleMessage.lineNumber() + " of "
             + consoleMessage.sourceId());
		return true;
	}

	public void sendNativeCallComplete(final WebView view, final String command)
	{
		// Posted to this view's message queue, so the JavaScript call runs on the UI thread after
		// the current work, whichever thread calls this.
		post(new Runnable() {
			public void run() 
			{
				view.loadUrl("javascript:psm_mraid_bridge.nativeCallComplete('" + command + "');");
			}
		});
	}
	
	
	private List<NameValuePair> createParamList(String val)
	{
		List<NameValuePair> args = null;
		try {
			// %20 becomes + because form decoding turns + back into a space; a URI that fails to
			// parse gives an empty list instead of null.
			String encoded = val.replace("%20", "+");
			args = URLEncodedUtils.parse(new URI(encoded), "UTF-8");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			args = new ArrayList<NameValuePair>();
		}
		return args;
	}
	
	public String getLogParams(List<NameValuePair> params, String val)
	{
		String retVal = "";
		// Matches when the name contains the key and keeps the last match, so a name like
		// 'xmethod' also matches 'method'; returns an empty string when nothing matches.
		for(int i = 0; i < params.size(); i++)
		{
			if(params.get(i).getName().contains(val))
			{
				retVal = params.get(i).getValue();
			}
		}
		
		return retVal;
	}
	
	public void processLogCommand(List<NameValuePair> params)
	{
		String method = getLogParams(params, "method");
		String error = getLogParams(params, "error");
		
		if(method != null || error != null)
		{
			// Missing fields show up as empty text in the logged message.
			PsmAdManager.getInstance().sendLogMessage("DEBUG",  "MRAID Log Event - Method: " + method + " Message: " + error);
		}
	}
	
	public void processExpandCommand(List<NameValuePair> params)
	{
		// Absent parameters arrive as empty strings, which expandDialog reads as keeping the
		// default size, or, for url, as expanding this view in place.
		expandDialog(getParam(params, "url"), getParam(params, "width"), 
				       getParam(params, "height"),getParam(params, "useCustom"));
		setState(PsmAdView.this, EXPAND_STATE);
	}
	
	public void processCloseCommand(List<NameValuePair> params)
	{
		// Reached both from the page's CLOSE command and from the dialog's close button; the
		// button passes null params, which this method does not read.
		closeDialog();
		PsmAdManager.getInstance().setIsExpanded(false);
		setState(PsmAdView.this, DEFAULT_STATE);
	}
	
	private String getParam(List<NameValuePair> params, String key)
	{
		// Exact, case-sensitive name match; the first match wins, and the result is an empty
		// string when the key is absent.
		String value = "";
		for(NameValuePair param : params)
		{
			if( param.getName().equals(key) )
			{
				value = param.getValue();
				break;
			}
		}
		return value;
	}
	   
	@SuppressLint("SetJavaScriptEnabled")
	public void expandDialog(String url, String width, String height, String useCustom)
	{
		final WebView webview;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The dialog window sits below the status bar. Sizes are parsed as doubles and truncated,
		// so '320.7' gives 320; a bad width skips parsing the height too and leaves the defaults.
		lp.y = _statusBarHeight;
		
		try {
			if( !width.equals("") )
				lp.width = (int) Double.parseDouble(width);
			
			if( !height.equals("") )
				lp.height = (int) Double.parseDouble(height);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Saved before anything moves, so closeDialog knows where to return this view.
		_origParent = (ViewGroup)getParent();
		
		// With a url, a separate WebView loads it and this view stays where it is; without one,
		// this view moves into the dialog itself.
		if( !url.equals("") )
		{
			webview = new WebView(getContext());
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webview.setWebChromeClient(new WebChromeClient());
			webview.setWebViewClient(_webviewClient);
			
			injectMRAID(webview);
			_expandWebView = webview;
			webview.loadUrl(url);
		}
		else
		{
			webview = this;
			
			// The placeholder takes this view's index, layout params and id, so the original
			// parent keeps the slot while this view is away.
			_origIndex = _origParent.indexOfChild(this);
	
			_placeHolder = new FrameLayout(getContext());
			_placeHolder.setId(PLACEHOLDER_ID);
			
			ViewGroup.LayoutParams origLayoutParams = getLayoutParams();
			_origID = getId();
			_placeHolder.setId(_origID);
			_origParent.addView(_placeHolder, _origIndex, origLayoutParams);
			_origParent.removeView(this);
		}
		
		webview.setBackgroundColor(Color.TRANSPARENT);
		
		// A full-screen translucent dialog with no title bar; lp positions its window and also
		// sizes the web content inside it.
		_expandDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		_expandDialog.getWindow().setAttributes(lp);
		webview.setLayoutParams(lp);
		
		Button closeButton = P.getCloseButton(useCustom, _expandDialog.getContext());
		closeButton.setOnClickListener(closeHandler);
		
		RelativeLayout layout = new RelativeLayout(_expandDialog.getContext());
		layout.addView(webview, lp);
		
		RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Close button is pinned to the top right of the dialog layout, over the web content.
		closeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(closeButton, closeParam);
		
		_expandDialog.setContentView(layout);
		_expandDialog.show();
		
	}
	
	private void closeDialog()
	{
		// Returns at once when not expanded, so a repeated close does nothing.
		if( _expandDialog == null )
			return;
		_expandDialog.cancel();
		_expandDialog = null;
		
		if( _expandWebView != null )
		{
			_expandWebView.destroy();
			_expandWebView = null;
		}
		
		if( _placeHolder != null )
		{
			// A view can have only one parent, so this view leaves the dialog layout before it
			// goes back into the placeholder's index with the placeholder's params and its saved
			// id.
			ViewGroup.LayoutParams lp = _placeHolder.getLayoutParams();
			ViewGroup tempParent = (ViewGroup)getParent();
			tempParent.removeView(PsmAdView.this);
			_origParent.removeView(_placeHolder);
			
			PsmAdView.this.setId(_origID);
			
			_origParent.addView(this, _origIndex, lp);
			_origParent.invalidate();
		}
		else if( getParent() != _origParent )
		{
			// Otherwise, if this view sits under another parent, it moves back to the end of the
			// original parent.
			ViewGroup tempParent = (ViewGroup)getParent();
			tempParent.removeView(this);
			_origParent.addView(this);
			_origParent.invalidate();
		}
	}
	
	OnClickListener closeHandler = new OnClickListener() 
	{
		public void onClick(View view) 
		{
			PsmAdView.this.processCloseCommand(null);
		}
	};
	
	public void injectMRAID(WebView webView)
	{
	    // Runs the bridge, mraid.js and the setup calls as a single javascript: URL in the given
	    // view.
	    webView.loadUrl("javascript:" + getMRAIDCode());
	}
	
	public static String convertStreamToString(java.io.InputStream is) {
	    // The \A delimiter makes the scanner return the whole stream as one token; an empty stream
	    // gives an empty string.
	    java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
	
	private String loadTextFile(String fileName)
	{
		// Read through the class loader rather than from assets; a missing file yields empty text
		// without an error.
		InputStream inputStream = getContext().getClassLoader().getResourceAsStream(fileName);
		String temp = "";
		
	    if (inputStream != null)
	    {
	    	temp = convertStreamToString(inputStream);
	    	try {
	    		inputStream.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    return temp;
	}
	
	public String getMRAIDCode()
	{
	    String data = "";
	    
	    // The bridge script goes first, then mraid.js, then calls that set the log level,
	    // platform, current viewability, placement type and expand size.
	    data = data + loadTextFile("pinsightmedia/psm_mraid_bridge.js");
	    data = data + loadTextFile("pinsightmedia/mraid.js");
	    
	    data = data + "psm_mraid_bridge.setLogLevel('" + PsmAdManager.getInstance().getLogLevel() +"');";
		data = data + "psm_mraid_bridge.setPlatform('android');";
	    data = data + "mraid.setViewable(" + this.getVisibilityString(getVisibility()) + ");";
		data = data + "mraid.setPlacementType('"+ _placementType + "');";
		
		Display display = getParentActivity().getWindowManager().getDefaultDisplay();
		int widthT = display.getWidth();
		// The expand size is the display width and the display height minus the status bar; for
		// example 480x800 at high density gives 480 by 762.
		int heightT = display.getHeight() - _statusBarHeight;
		data = data + "mraid.setExpandProperties({width:"+ Integer.toString(widthT) +", height:"
    			+ Integer.toString(heightT)+ ",});";
	    
	    return data;
	}
	
	public String getMRAIDScript()
	{
		// Wrapped in a script tag so it can stand in for the mraid.js tag inside HTML.
		String data = "<script>" + getMRAIDCode() + "</script>";
	    
	    return data;
	}
	
	private String readRawTextFile(int id) {
		// Reads a raw resource line by line, adding a newline after each line; returns null on a
		// read error.
		InputStream inputStream = getResources().openRawResource(id);
	 
		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while (( line = buf.readLine()) != null) text.append(line).append('\n');
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}
	
	private void setState(WebView view, String state)
	{
		view.loadUrl("javascript:mraid.setState('" + state + "');");
	}
	
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		_isLoadError = true;
	}
	
	/*
	 * Other Methods
	 */
	
	public Activity getParentActivity()
	{
		if( _parent != null )
			return _parent;
		
		// The cast throws ClassCastException if the root view's context is not an Activity.
		Activity temp = (Activity) getRootView().getContext();
		_parent = temp;
		return _parent;
	}
	
	public void refreshAd()
	{
		PsmAdManager.getInstance().refreshAd(this);
	}
	
	/*
	 * IPsmAd Implementation Methods
	 */
	
	public void setAdContent(final String content)
	{
		// The error flag and refresh time are reset on the calling thread, before the load is
		// queued on the UI thread.
		_isLoadError = false;
		lastRefresh = System.currentTimeMillis();
		
		getParentActivity().runOnUiThread(new Runnable() {
			public void run() {				
				try
				{
					// Null or empty content keeps the current page unless nothing has loaded yet,
					// in which case the default ad is shown; when something has loaded, neither
					// callback fires.
					if( content != null && content.length() > 0 )
					{
						_lastContent = content;
						String html = content;
						
						// Only this exact tag with single quotes is replaced; any other spelling
						// loads as is, with _didInjectMRAID false.
						if( html.contains("<script src='mraid.js'></script>") )
						{
							_didInjectMRAID = true;
							String script = getMRAIDScript();
							html = html.replace("<script src='mraid.js'></script>", script);
						}
						else
							_didInjectMRAID = false;
												
						loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
						// Called as soon as the load has been started.
						onLoadDataComplete();
					}
					else if( _lastContent.equals("") )
					{
						loadDefaultContent();
						onLoadDataComplete();
					}
				}
				catch( Exception e )
				{
					_isLoadError = true;
					onLoadDataComplete();
				}
			}
		});
		
	}
	
	private void loadDefaultContent()
	{
		String defaultContent = "<a href=http://ads.example><div align=\"center\">"
								 + "<img src=images/" + getDefaultAdFilenameBySize() + " alt=\"\" /></div></a>";
		// The assets base URL lets the relative images/ path resolve to bundled files.
		loadDataWithBaseURL("file:///android_asset/", defaultContent, "text/html", "utf-8", "");
	}
	
	private String getDefaultAdFilenameBySize()
	{
		// Picks the largest bundled image that fits; for example 250x40 fails 300x50 but meets
		// 216x36.
		if( getWidth() >= 300 && getHeight() >= 50 )
			return "psight_300x50.jpg";
		else if( getWidth() >= 216 && getHeight() >= 36 )
			return "psight_216x36.jpg";
		else if( getWidth() >= 168 && getHeight() >= 28 )
			return "psight_168x28.jpg";

		return "psight_120x20.jpg";
	}
	
	protected void onError(final String errorMsg)
	{
		// The listener call is delivered on the UI thread.
		getParentActivity().runOnUiThread(new Runnable() {
			public void run() {				
				getNotification().onError(PsmAdView.this, errorMsg);
			}
		});
	}
	

	protected void onLoadDataComplete()
	{
		// An error reports to the listener; success reports an impression and flushes any pending
		// nativeCallComplete.
		if( _isLoadError )
		{
			if( _notification != null )
				_notification.onError(this, "Error on load data.");
		}
		else
		{
			if( _notification != null )
				_notification.onImpression(this);
		
			if( !_sendNativeComplete.equals("") )
			{
				loadUrl("javascript:psm_mraid_bridge.nativeCallComplete(" + _sendNativeComplete + ");");
				_sendNativeComplete = "";
			}
		}
	}
	

	
	public String getAdSpaceId() {
		return _adSpaceID;
	}
	
	public void setAdSpaceId(String adSpaceID) {
		// A null value is logged and then throws; the other setters follow the same pattern.
		if( adSpaceID == null )
		{
			PsmAdManager.getInstance().sendLogMessage("DEBUG",  "UnsupportedOperationException: Invalid adSpaceID.");
			throw new UnsupportedOperationException();
		}
		
		_adSpaceID = adSpaceID;
	}

	public String getAdSpaceFormat() {
		return _adSpaceFormat;
	}
	
	public void setAdSpaceFormat(String adSpaceFormat) {
		
		if( adSpaceFormat == null )
		{
			PsmAdManager.getInstance().sendLogMessage("DEBUG",  "UnsupportedOperationException: Invalid adSpaceFormat.");
			throw new UnsupportedOperationException();
		}
			
		
		// WML throws, XHTML or PsmAdFormat.XML is stored, and any other value is ignored, keeping
		// the old format.
		if( adSpaceFormat.equals("WML") )
		{
			PsmAdManager.getInstance().sendLogMessage("DEBUG",  "UnsupportedOperationException: Invalid adSpaceFormat.");
			throw new UnsupportedOperationException();
		}
		else if( adSpaceFormat.equals("XHTML") || adSpaceFormat.equals(PsmAdFormat.XML))
			_adSpaceFormat = adSpaceFormat;
	}

	public String getAdUnitSize() {
		return _adUnitSize;
	}
	
	public void setAdUnitSize(String adUnitSize) {
		if( adUnitSize== null )
		{
			PsmAdManager.getInstance().sendLogMessage("DEBUG",  "UnsupportedOperationException: Invalid adUnitSize.");
			throw new UnsupportedOperationException();
		}
		
		
		// Only these four sizes are stored; any other value is ignored.
		if( adUnitSize.equals("MMA_6_1") || adUnitSize.equals("MMA_4_1") ||
				adUnitSize.equals("EXTENDED_MMA_6_1")|| adUnitSize.equals("SQUARE_1_1") )
			_adUnitSize = adUnitSize;
	}

	public Hashtable<String, String> getCustomParameters() {
		return _customParameters;
	}
	
	public void putCustomParameter(String key, String value) {
		if( key == null || value == null )
		{
			PsmAdManager.getInstance().sendLogMessage("DEBUG",  "UnsupportedOperationException: Invalid Custom Parameter.");
			throw new UnsupportedOperationException();
		}
			
		
		// The first value for a key wins; later puts with the same key are ignored.
		if( !_customParameters.containsKey(key) )
			_customParameters.put(key, value);
	}

	public String[] getKeywords() {
		return _adKeywords;
	}
	
	public void setKeywords(String[] adKeywords) {
		if( adKeywords == null )
		{
			PsmAdManager.getInstance().sendLogMessage("DEBUG",  "UnsupportedOperationException: Invalid Keywords.");
			throw new UnsupportedOperationException();
		}
			
		
		
		_adKeywords = adKeywords;
	}

	public String[] getNegativeKeywords() {
		return _adNegativeKeywords;
	}
	
	public void setNegativeKeywords(String[] adNegativeKeywords) {
		if( adNegativeKeywords == null )
		{
			PsmAdManager.getInstance().sendLogMessage("DEBUG",  "UnsupportedOperationException: Invalid Negative Keywords.");
			throw new UnsupportedOperationException();
		}
			
		
		_adNegativeKeywords = adNegativeKeywords;
	}
	
	public String getURL() {
		return PsmAdManager.getInstance().buildURL(this);
	}

	public void setNotification(IPsmNotificiation notification) {
		_notification = notification;
	}

	public IPsmNotificiation getNotification() {
		return _notification;
	}

	public boolean shouldRefresh() {
		long now;
		long elapsedTime;
		long refreshIntervalInMilliSeconds;
		boolean needsRefresh;

		needsRefresh = false;
		// Only shown views with a nonzero interval refresh; with an interval of 30, a last load
		// 31000 ms ago gives true, while exactly 30000 ms gives false.
		if (isShown() && refreshInterval != 0) 
		{
			now = System.currentTimeMillis();
			elapsedTime = now - lastRefresh;
			refreshIntervalInMilliSeconds = refreshInterval * 1000;
			
			if (elapsedTime > refreshIntervalInMilliSeconds) 
				needsRefresh = true;
		}

		return needsRefresh;
	}

	public void setRefreshInterval(int refreshIntervalInSeconds) {
		refreshInterval = refreshIntervalInSeconds;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}
	
	
	public void setPlacementType(String placementType) {
		// Only exact inline or interstitial values are kept; other values are ignored, and a null
		// argument throws NullPointerException.
		if ((placementType.compareTo(this.INLINE_PLACEMENT_TYPE) == 0) || (placementType.compareTo(this.INTERSTITIAL_PLACEMENT_TYPE) == 0))
			_placementType = placementType;
	}

	public String getPlacementType() {
		return _placementType;
	}
}
