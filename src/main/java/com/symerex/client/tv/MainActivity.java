/*
 * Hosts the whole client. Start-up waits for runtime permissions, then binds a cache service and
 * loads the server configuration on a worker thread. After that it builds the navigation bar, the
 * marketing tiles header, the guide list and the video player. Each guide page comes from a
 * populator given to showNextGuide: local populators fill the page in place, and service
 * populators run a named handler. showNextGuide records the page in a PageCallStack, so goBack can
 * replay or restore earlier pages. showPlayer moves the movie box above the list through
 * VideoPlayerAction states, animating its height before onAnimationEndAction starts, resumes or
 * clears playback. Deep links, push alerts and tile taps walk path segments from last to first and
 * open the first matching menu section, channel, program, show or offer, or the package to buy
 * when the user lacks access.
 */
package com.symerex.client.tv;

import static android.content.pm.ActivityInfo.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.symerex.client.tv.backend.ChannelUtils;
import com.symerex.client.tv.backend.GuideListFiller;
import com.symerex.client.tv.backend.ShopUtils;
import com.symerex.client.tv.backend.handlers.FirstTimeLoaderHandler;
import com.symerex.client.tv.backend.handlers.FullEpisodeHandler;
import com.symerex.client.tv.backend.handlers.GenresHandler;
import com.symerex.client.tv.backend.handlers.GotoPackageDetailHandler;
import com.symerex.client.tv.backend.handlers.LiveTvHandler;
import com.symerex.client.tv.backend.handlers.MoviesHandler;
import com.symerex.client.tv.backend.handlers.MyShowsHandler;
import com.symerex.client.tv.backend.handlers.NetworksHandler;
import com.symerex.client.tv.backend.handlers.PackageDetailHandler;
import com.symerex.client.tv.backend.handlers.PackageItemHandler;
import com.symerex.client.tv.backend.handlers.PrepareVODNetworkHandler;
import com.symerex.client.tv.backend.handlers.SearchShowsHandler;
import com.symerex.client.tv.backend.handlers.SearchSuggestionsHandler;
import com.symerex.client.tv.backend.handlers.ShopHandler;
import com.symerex.client.tv.backend.handlers.ShowsByGenreHandler;
import com.symerex.client.tv.business.locals.BoEnvironment;
import com.symerex.client.tv.business.locals.PageCallStack;
import com.symerex.client.tv.constants.FacebookConstants;
import com.symerex.client.tv.download.DownloadManager;
import com.symerex.client.tv.services.AuthenticationResultHandler;
import com.symerex.client.tv.services.AuthenticationService;
import com.symerex.client.tv.services.ResultHandler;
import com.symerex.client.tv.twitter.TwitterUtils2;
import com.symerex.client.tv.ui.views.ButtonCustom;
import com.symerex.client.tv.ui.views.DialogConfirmFavorite;
import com.symerex.client.tv.ui.views.ElementTopNavigation;
import com.symerex.client.tv.ui.views.GuideBarNavigationNew;
import com.symerex.client.tv.ui.views.GuideBarSearch;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideItemSetting;
import com.symerex.client.tv.ui.views.GuideItemSettingTwitter;
import com.symerex.client.tv.ui.views.GuideItemSettingsFacebook;
import com.symerex.client.tv.ui.views.GuideSearchElement;
import com.symerex.client.tv.ui.views.GuideStripChannel;
import com.symerex.client.tv.ui.views.GuideStripDownload;
import com.symerex.client.tv.ui.views.GuideStripEmptySpace;
import com.symerex.client.tv.ui.views.GuideStripEpisode;
import com.symerex.client.tv.ui.views.GuideStripGenre;
import com.symerex.client.tv.ui.views.GuideStripLoading;
import com.symerex.client.tv.ui.views.GuideStripMovieDetail;
import com.symerex.client.tv.ui.views.GuideStripPack;
import com.symerex.client.tv.ui.views.GuideStripProgram;
import com.symerex.client.tv.ui.views.GuideStripSeries;
import com.symerex.client.tv.ui.views.GuideStripVODNetwork;
import com.symerex.client.tv.ui.views.MarketingTiles;
import com.symerex.client.tv.ui.views.VideoPlayer;
import com.symerex.client.tv.ui.views.adapters.GuideStripAdapter;
import com.symerex.client.tv.utils.BatteryListener;
import com.symerex.client.tv.utils.BtSetReceiver;
import com.symerex.client.tv.utils.HandleNavigationBar;
import com.symerex.client.tv.utils.LocalPopulator;
import com.symerex.client.tv.utils.NetWatcher;
import com.symerex.client.tv.utils.ProfileHandler;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.client.tv.utils.VideoPlayerAction;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoFolderAndLineup;
import com.symerex.common.bo.BoMarketingTile;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.bo.BoPurchase;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.constants.AppStatics;
import com.symerex.common.download.IDownloadManager;
import com.symerex.common.facebook.SessionStore;
import com.symerex.common.locals.DeepLinkMap;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.locals.bo.BoTopMenuElementExt;
import com.symerex.common.logging.BackgroundLogsSender;
import com.symerex.common.logging.LogBoolean;
import com.symerex.common.logging.bo.BoLog;
import com.symerex.common.logging.bo.BoLogAccessRestrictions;
import com.symerex.common.logging.bo.BoLogApplication;
import com.symerex.common.logging.bo.BoLogDeepLinking;
import com.symerex.common.logging.bo.BoLogNavigation;
import com.symerex.common.logging.bo.BoLogTelemetry;
import com.symerex.common.logging.bo.BoNetworkStatisticsLogging;
import com.symerex.common.resources.CacheService;
import com.symerex.common.resources.DatabaseHandler;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.resources.bo.BoSearch;
import com.symerex.common.responses.bo.BoConfiguration;
import com.symerex.common.utils.AndroidAudioHandler;
import com.symerex.common.utils.BaseAsyncTask;
import com.symerex.common.utils.ErrorsHandler;
import com.symerex.common.utils.HDMIListener;
import com.symerex.common.utils.Helper;
import com.symerex.common.utils.HttpUtil;
import com.symerex.common.utils.IPopulator;
import com.symerex.common.utils.IProfileHandler;
import com.symerex.common.utils.LocationManagerExt;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.PhoneCallListener;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.SoupHelpParser;
import com.symerex.common.utils.SprintUtils;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Callers without a reference reach the running activity through the static instance field.
 * doAppInits sets that field, so getInstance returns null until permissions have been granted and
 * the inits have run.
 */
public class MainActivity extends Activity implements Serializable {

	private static final long serialVersionUID = 2415787491109023077L;
	public static final Boolean DEVICE_NOT_WHITELISTED = false;
	/**
	 * onResume sets this to true, but only while the phone is idle, and onPause sets it back to
	 * false. Being static, it can be read without a reference to the activity.
	 */
	public static boolean appActive = false;
	/**
	 * createPopulator and the settings deep link match this menu element id. For it, the settings
	 * page is built locally instead of through a service handler.
	 */
	public static final String MENU_ELEMENT_SETTINGS = "id_settings";
	public static final String MENU_ELEMENT_EXIT = "id_exit";
	/**
	 * Each keyword is the first path segment, or the host, of a deep link, and initDeepLinking
	 * compares it ignoring case to choose a branch. The settings keys below are compared with the
	 * second segment instead.
	 */
	private static final String DEEP_LINK_LIVE_CHANEL = "live";
	private static final String DEEP_LINK_PACKAGE = "package";
	private static final String DEEP_LINK_SHOP = "shop";
	private static final String DEEP_LINK_SEARCH = "search";
	private static final String DEEP_LINK_VOD = "vod";
	private static final String DEEP_LINK_NETWORKS = "networks";
	private static final String DEEP_LINK_SETTINGS = "settings";
	private static final String DEEP_LINK_SETTINGS_HELP = "help";
	private static final String DEEP_LINK_SETTINGS_MANAGE_NOTIFICATIONS = "manage_notifications";
	private static final String DEEP_LINK_SETTINGS_CLOSED_CAPTIONING = "closed_captioning";
	private static final String DEEP_LINK_SETTINGS_CLEARSEARCHHISTORY = "clear_search_history";
	private static final String DEEP_LINK_SETTINGS_ABOUT = "about";
	private static final String DEEP_LINK_SETTINGS_FACEBOOK = "facebook";
	private static final String DEEP_LINK_CAMPAIGN = "campaign";
	/**
	 * initDeepLinking logs this text for a failed link when no more specific message was set.
	 */
	public static final String DEEPLINK_ERROR_MSG = "Deeplink not found";
	/**
	 * This is the same key string that clearSharedPrefKeys and clearSharedPrefKeys2 define locally
	 * for the stored app version.
	 */
	private static final String PREFERENCES_KEY_APP_VERSION = "APPVERSION";
	
	public static final String UPGRADE_DENY = "deny";
	public static final String UPGRADE_ALLOW = "allow";
	public static final String UPGRADE_OPTIONAL_UPGRADE = "optional_upgrade";
	public static final String UPGRADE_FORCE_UPGRADE = "forced_upgrade";

	/**
	 * Keys of the push alert extras, read by logAppOpened and handleNotification.
	 */
	public static final String MSG_EVENT = "event";
	// "series" or "program"
	public static final String MSG_REF_TYPE = "ref_type";
	public static final String MSG_REF_ID = "ref_id";
	// e.g. "series:<id>", "program:<channel>_<suffix>" or "series:series"
	public static final String MSG_KEY = "collapse_key";
	public static final String MSG_ALERT = "alert";

	public static String TAG = "MainActivity";
	protected Dialog mSplashDialog;
	protected Dialog eulaDialog = null;
	/**
	 * Set when a search deep link arrives before the user is authenticated. This class reads and
	 * clears it only through isPendingDeepSearch and setPendingDeepSearch.
	 */
	private boolean pendingDeepSearch = false;
	private GuideStripEmptySpace emptyItem;
	long diffBetweenMsg = 0;
	private String widgetType;
	/**
	 * Lineups last stored by initMarketingTiles. initList reads its own local copy from the server
	 * layer instead of this field.
	 */
	private BoFolderAndLineup[] lineups;
	/**
	 * Upper limit passed to the database when getLastSearches lists recent searches.
	 */
	public final static int DEFAULT_NR_OF_SEARCHES = 10;

	/**
	 * The field initializer creates this handler on the main thread, so exitRunnable, posted here,
	 * runs on the UI thread.
	 */
	Handler exitHandler = new Handler();

	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * startLogHeartbeats creates the heartbeat task and its timer, and stopLogHeartbeats cancels
	 * them together. A non-null task is what marks a running timer.
	 */
	private TimerTask task;
	private Timer timer;
	// previous playing action, used to resume stopped video
	private VideoPlayerAction previousAction;

	/**
	 * The binding in doAppInits completes asynchronously, so this stays null until
	 * onServiceConnected runs.
	 */
	protected CacheService cacheService;
	protected IProfileHandler profileHandler;
	/**
	 * Handler for the background HandlerThread that getWorkerHandler creates on first use.
	 * Configuration loading, initialSequence and deep-link resolution run on it, so they must send
	 * view changes back through runOnUiThread.
	 */
	protected Handler workerHandler;
	private ServiceConnection csconn;
	
	private boolean wifiDisabling = false;
	

	/**
	 * The four-argument initMenuElement locks on this, so menu section switches are issued one at
	 * a time. It is exposed so other classes can lock on the same object.
	 */
	private Object menubarMutex = new Object();

	/**
	 * Loading dialog shared by deep links and push alerts. showNextGuide hides it once a local
	 * populator has delivered its page, and initDeepLinking dismisses it when resolution ends.
	 */
	private ProgressDialog currentProgressDialog;

	/**
	 * Set when the app starts and again in onStop. onRestart compares it with the current time to
	 * decide whether the device check and the session refresh are due.
	 */
	private long startUpTime;

	/**
	 * Shared background log sender. startupSequence starts it, and onDestroy cancels its sending.
	 */
	BackgroundLogsSender logsSender = null;

	public Object getMenubarMutex() {
		return menubarMutex;
	}

	public String getHowAppOpened() {
		return howAppOpened;
	}

	public void setHowAppOpened(String appStartupInfo) {
		this.howAppOpened = appStartupInfo;
	}

	public CacheService getCacheService() {
		return cacheService;
	}

	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}

	private static MainActivity instance = null;

	/**
	 * Needs both a successful profile authentication and an initialized media engine. A null
	 * profile handler or player makes the result false instead of failing.
	 */
	public boolean isUserAuthentificated() {
		return (profileHandler != null
				&& videoPlayer != null
				&& profileHandler.isUserAuthentificated() && videoPlayer
					.isMediaEngineInitialized());
	}

	/**
	 * Precondition: initMovieTiles must already have created videoPlayer.
	 */
	public boolean isMediaEngineInitialized() {
		return videoPlayer.isMediaEngineInitialized();
	}

	/**
	 * The layout is set before the permission check so the permission dialogs have a window to
	 * attach to. Without all permissions only the alert is shown, and doAppInits waits for
	 * onRequestPermissionsResult.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (!PhoneUtils.allPermissionsGranted(this)) {
			showPermAlertOnAppLaunch();
		} else {
			doAppInits();
		}
	}

	/**
	 * Runs once, after all permissions are granted, and its order matters. Singletons are reset
	 * and the instance is published first. AppStatics must hold the app version before
	 * clearSharedPrefKeys compares it, the URLs are set before any server call, and Messages is
	 * initialised before the splash screen reads its texts. The cache service binding later
	 * triggers configuration loading and initialSequence on the worker thread. The other fields
	 * are filled right here, and initDone is set last, so key handling and onResume stay inactive
	 * until then.
	 */
	private void doAppInits() {
		LocationManagerExt.reset();
		DataServerCommunication.reset();

		instance = this;
		AppStatics.init(getResources().getString(R.string.app_version), getResources()
				.getString(R.string.player_version));

		ErrorsHandler.init(this);

		BoLog.init(this);

		clearSharedPrefKeys(this);
		
		// MDN number and subscriber id
		String mPhoneNumber = null;
		String subIdFresh = null;
		// The phone number and subscriber id are read only when the phone-state permission is
		// granted. Without it both stay null, so the number becomes UNKNOWN and the subscriber
		// check below always counts as a change.
		if (PhoneUtils.checkPermission(this, Manifest.permission.READ_PHONE_STATE, 0)) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			mPhoneNumber = tm.getLine1Number();
			subIdFresh = tm.getSubscriberId();
		}
		if (mPhoneNumber == null)
			mPhoneNumber = "UNKNOWN";
		HttpUtil.mdn = mPhoneNumber;

		// a different subscriber wipes the cached application data
		String subIdCached = SharedPreferencesHandler.getSubsciberId(this);
		// A null fresh id also takes this branch, so cached data is cleared on every launch that
		// has no subscriber id. Example: cached A and fresh B clears the data and stores B; cached
		// B and fresh B skips the clearing.
		if((subIdFresh == null) || !subIdFresh.equals(subIdCached)) {
			Helper.clearApplicationData(this);
			clearSharedPrefKeys2(this);
			SharedPreferencesHandler.setSubsciberId(this, subIdFresh);
		}
		
		initUrls();
		this.setLocale();
		Messages.init(R.raw.dictionary);

		showSplashScreen(); // this must run after Message.init

		Messages.getInstance().initDictionary(this);

		Intent intent = new Intent(this, CacheService.class);
		// The connection callback runs on the main thread. The configuration load is therefore
		// posted to the worker handler, and initialSequence is queued after it on the same thread
		// because it reads that configuration.
		csconn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName CName) {
		
			}
		
			@Override
			public void onServiceConnected(ComponentName arg0, IBinder binder) {
				CacheService.LocalBinder b = (CacheService.LocalBinder) binder;
				cacheService = b.getService();
				Log.d("TAG", "Cache service initialized ");
				cacheService.setContext(MainActivity.this);
				
				DataServerCommunication.initCacheService(cacheService);
				
				getWorkerHandler().post(new Runnable(){
					@Override 
					public void run() {
						DataServerCommunication.initConfiguration(MainActivity.this, R.raw.att_config_file, R.raw.att_config_menu_file, getResources().getString(R.string.player_version));
						initialSequence();
					}
				});
				
			}
		};
		// BIND_AUTO_CREATE creates the service if it is not running, and onDestroy unbinds csconn.
		bindService(intent, csconn, BIND_AUTO_CREATE);
	
		// Created right after bindService returns, and the connection callback that leads to
		// initialSequence runs after onCreate returns, so initialSequence can rely on this
		// handler.
		profileHandler = new ProfileHandler(this, getResources().getString(R.string.app_version), getResources().getString(R.string.player_version));
		// The movie box must be set before any showPlayer call, because showPlayer reads its
		// height and layout params.
		setMovieBox((FrameLayout) findViewById(R.id.main_movie_box));
	
		startUpTime = System.currentTimeMillis();
	
		//Init twitter
		TwitterUtils2.initTwitter(this);
	
		audioHandler = new AndroidAudioHandler(this);

		// BT remote control receiver
		mRemoteControl = new ComponentName(getPackageName(), BtSetReceiver.class.getName());

		// Used with mRemoteControl: onResume registers the media button receiver, and onPause and
		// onDestroy unregister it.
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		logAppOpened();
		
		// onKeyDown and onResume check this flag and do nothing until this point has been reached.
		initDone = true;
	}

	/**
	 * Works out from the launching intent how the app was opened. Any data string counts as a deep
	 * link, and the widget type is set only when that string contains ':///'. An alert extra then
	 * overrides this as a push alert and is handled at once. The push type and link go to the open
	 * log only for push alerts, so other openings log null for both.
	 */
	private void logAppOpened() {
		if (getIntent().getDataString() != null) {
			howAppOpened = "deep_link";
			setDeeplink(getIntent().getDataString());
			if (getDeeplink().contains(":///")) {
				setWidgetType("SymeRexAppWidget");
			}
		}

		
		if (getIntent().getStringExtra(MSG_ALERT) != null) {
			setHowAppOpened("push_alert");
			String ppp = getIntent().getExtras().toString();
			Log.e("", ppp);
			String im = getIntent().getStringExtra(MSG_ALERT);
			Log.d(TAG + " PUSHED", im);
			Bundle b = getIntent().getExtras();
			handleNotification(b);

			setPushNotifLink(getIntent().getExtras().toString());
		} 

		boolean openedByPushAlert = "push_alert".equalsIgnoreCase(getHowAppOpened());
		BoLogApplication.LogApplicationOpened(getDeeplink(), 
				getHowAppOpened(), 
				openedByPushAlert ? getPushNotifType() : null, 
				openedByPushAlert ? getPushNotifLink() : null, 
				getWidgetType());

	}

	/**
	 * Chooses the server environment by name from EasterEggActivity's list. A stored preference
	 * wins; otherwise QA_MSISDN is used when useOutsideUS is true, else Production. The manager
	 * flag then forces Production over both. If no environment has that name, every endpoint and
	 * the client id stay empty strings and are still passed to initURLs.
	 */
	private void initUrls() {
		
		BoEnvironment[] environments = EasterEggActivity.getEnvironments(MainActivity.this);
		String environment = getSharedPreferences(EasterEggActivity.PREFERENCES_FILENAME, MODE_PRIVATE)
				 				.getString(EasterEggActivity.PREFERENCES_KEY_ENVIRONMENT, 
								(ProfileHandler.useOutsideUS(MainActivity.this))
								 ? "QA_MSISDN"
								 : "Production");
		
		// Applied after the preference lookup, so a stored environment choice is ignored under the
		// manager flag.
		if (ProfileHandler.managerFlag(MainActivity.this)) {
			// the managers app always uses production
			environment = "Production";
		}
		
		BoEnvironment env = null;
		for (BoEnvironment _env : environments) {
			if (_env.name.equals(environment)) {
				env = _env;
				break;
			}
			
		}
		
		String location = getSharedPreferences(EasterEggActivity.PREFERENCES_FILENAME, MODE_PRIVATE)
			 				.getString(EasterEggActivity.PREFERENCES_KEY_LOCATION, 
			 						(ProfileHandler.useDevMode(MainActivity.this)) ? "San Francisco" : LocationManagerExt.EASTER_EGG_DEFAULT_LOCATION);
		
		String v5 = "";
		String v3 = "";
		String log = "";
		String clientId = "";
		if (env != null) {
			v5 = env.v5;
			v3 = env.v3;
			log = env.log;
			clientId = env.clientId;
		}
		
		DataServerCommunication.initURLs(this, v5, v3, log, location, clientId);
	}

	/**
	 * Compares the version stored under APPVERSION in the default preferences with the running
	 * version, ignoring case. On first launch (stored value NA) or on any change, it clears the
	 * keys handled on forced upgrade and the stored Facebook session, then stores the current
	 * version. The next launch with the same version therefore skips the clearing.
	 */
	public void clearSharedPrefKeys( Context context) {

		String currentAppVersion = AppStatics.getAppVersion();
		String APPVERSION_KEY="APPVERSION";
		
		String val = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString(APPVERSION_KEY, "NA");
		// first launch or app version changed: invalidate the stored keys and the session
		if (val.equalsIgnoreCase("NA") || !val.equalsIgnoreCase(currentAppVersion)) {
			SharedPreferencesHandler.clearKeysOnForcedUpgrade(context);

			SessionStore.clear(context);
	
			SharedPreferences settingsForMainpreferenceHandler = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = settingsForMainpreferenceHandler.edit();
			editor.putString(APPVERSION_KEY, currentAppVersion);
			// make it persistent
			editor.commit();
		}

	}

	/**
	 * Does the same clearing as clearSharedPrefKeys, but always. doAppInits calls it after
	 * clearApplicationData whenever the subscriber id changes.
	 */
	public void clearSharedPrefKeys2( Context context) {

		
		String currentAppVersion = AppStatics.getAppVersion();
		String APPVERSION_KEY="APPVERSION";
		
			SharedPreferencesHandler.clearKeysOnForcedUpgrade(context);

			SessionStore.clear(context);
			SharedPreferences settingsForMainpreferenceHandler = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
			
			SharedPreferences.Editor editor = settingsForMainpreferenceHandler.edit();
			editor.putString(APPVERSION_KEY, currentAppVersion);
			// make it persistent
			editor.commit();
		

	}

	


	/**
	 * Only the JVM default locale changes; the resource configuration is left as it is.
	 */
	private void setLocale() {
		// now all messages are en-US
		Locale l = Locale.US;
		Locale.setDefault(l);
	}

	/**
	 * Builds one page: the navigation header rows (no search box, no loading strip) followed by
	 * the subscription details for offer. The page is pushed with the back stack enabled, and the
	 * populator runs synchronously inside showNextGuide.
	 */
	public void gotoSubscription(final BoOffer offer) {
		LocalPopulator lp = new LocalPopulator(this, 0){
			@Override
			public void populate() {
				List<Serializable> list1 = Arrays.asList(getGuideBarNavigation(false, false, null)); 
				List<Serializable> list2 = Arrays.asList(ShopUtils.prepareSubscriptionDetails(MainActivity.this, offer));
				List<Serializable> listRes = new ArrayList<Serializable>();
				listRes.addAll(list1);
				listRes.addAll(list2);
				Serializable[] array = listRes.toArray(new Serializable[list1.size()]);
				this.result = array;
			}
		};
		showNextGuide(true, 1, 0, lp);
	}

	/**
	 * Resetting the clock here means onRestart measures only the time spent in the background.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		startUpTime = System.currentTimeMillis();
	}

	/**
	 * Releases what startupSequence and initMovieTiles registered, stopping the player before
	 * unregistering its receiver. It then ends the process with System.exit, which also discards
	 * every static field, such as instance and appActive.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (csconn != null) {
			unbindService(csconn);
		}
		
		// ensure there are no pending calls into the app after the activity instance is gone
		// e.g. the delayed app-exit log call
		exitHandler.removeCallbacksAndMessages(null);

		if(videoPlayer!=null){
			HDMIListener hdmiListener = videoPlayer.getHDMIListener();
			if(hdmiListener!=null){
				// These calls go through the overridden unregisterReceiver, which does nothing for
				// receivers not registered through this activity. The HDMI, GCM and airplane calls
				// below therefore pass even when start-up never registered those receivers.
				unregisterReceiver(hdmiListener);
			}
		}
		
		if (mRemoteControl != null)
			mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControl);

		if (gcmReceiver != null)
			unregisterReceiver(gcmReceiver);

		if (airplaneListener != null)
			unregisterReceiver(airplaneListener);

		BatteryListener.unregisterListener();

		stopLogHeartbeats();

		if(logsSender != null){
			logsSender.cancelSending();
		}

		if (videoPlayer != null) {
			if (videoPlayer.isPlaying()) {
				videoPlayer.stop();
			}

			videoPlayer.unRegisterIntentReceiver();
		}

		if (downloadManager != null) {

			downloadManager.unbindService();
		}

		// initMovieTiles adds the caption change listener only above API 18, so removal uses the
		// same condition.
		if (android.os.Build.VERSION.SDK_INT > 18) {
			VideoPlayer.rmvCcChangeListener(this);
		}

		// System.exit ends the process once all the releases above have run.
		System.exit(0);
	}

	/**
	 * Asks LocationManagerExt whether the device is inside the US under the server configuration.
	 * The alert is shown only when the device is outside and the location check is enabled. The
	 * access-restriction log is written on every call, however: DENY with the alert text when
	 * outside, ALLOW otherwise. The inside flag is returned even when the check is disabled.
	 */
	public boolean checkLocation() {
		boolean insideUS = LocationManagerExt.getInstance(this).checkInsideUS(
				DataServerCommunication.getInstance().getConfiguration());
		if (!insideUS && LocationManagerExt.getInstance(this).isLocCheckEnabled()) {
			Messages.getInstance().showAlert(this, "geographic_auth_msg", false,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, null);
		}

		if (!insideUS) {
			Pair<String, String> message = Messages.getInstance().getMessageByKey(this, "geographic_auth_msg", null);
			BoLogAccessRestrictions.LogAccessRestrictions(BoLogAccessRestrictions.rtyp_value.GEO, "DENY", null, (String) (message != null ? message.second : message), new LogBoolean(true));
		} else {
			BoLogAccessRestrictions.LogAccessRestrictions(BoLogAccessRestrictions.rtyp_value.GEO, "ALLOW", null, null, new LogBoolean(false));
		}

		return insideUS;
	}

	/**
	 * A push alert is handled at once on the UI thread, and the status-bar notification with id
	 * 111 is cancelled. Any other intent is treated as a possible deep link and resolved on the
	 * worker thread, because resolution makes blocking server calls. setIntent keeps getIntent
	 * pointing at the newest intent.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		Log.d(TAG, " New intent received");
		String st = intent.getStringExtra(MSG_ALERT);
		if (st != null) {
			handleNotification(intent.getExtras());
			final NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.cancel(111);
		} else {
			getWorkerHandler().post(new Runnable(){
				@Override
				public void run() {
					initDeepLinking(intent);
				}
			});
		}
		setIntent(intent);
	}

	/**
	 * screenWidth is captured once, at the first focus change, from the decor view.
	 * setVideoOrientation later uses that portrait width as the movie box height in landscape.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		try {
			if (windowFocusChangedFirstTime) {
				windowFocusChangedFirstTime = false;
				screenWidth = getWindow().getDecorView().getWidth();
			}

			if (windowFocusChangedOnResume) {
				windowFocusChangedOnResume = false;
			}

		} catch (Exception ex) {

			Log.e(TAG, StrUtil.safeStr(ex.getMessage()));
		}
	}

	/**
	 * Does nothing beyond logging until startupSequence has built the navigation bar. In portrait,
	 * scrolling is re-enabled and, after 500 ms, the bar scrolls so the current element's centre
	 * sits at the screen centre. Example: a 1080-pixel screen (half 540) and an element at left
	 * 900 with width 200 give a scroll x of 900 + 100 - 540 = 460. In landscape the selected
	 * element is marked again, and portrait is forced back when nothing plays.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("on.configuration.changed.landscape",
				String.valueOf(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE));
		super.onConfigurationChanged(newConfig);

		if (guideBarNavigation != null) {
			setVideoOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, false);

			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				guideBarNavigation.setScrollEnabled(true);

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				final int half = metrics.widthPixels / 2;

				// center the current menu element
				if (handle.getNavBarVisibility() == View.VISIBLE) {
					final ElementTopNavigation element = getGuideBarNavigation().getCurrentElement();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							guideBarNavigation.smoothScrollTo(element.getLeft() + element.getWidth() / 2 - half, 0);
						}
					}, 500);
				}
			} else {
				guideBarNavigation.markElement(guideBarNavigation.getSelectedMenuelement());

				// back to portrait when the video is not playing
				if (videoPlayer != null && !videoPlayer.isPlaying()) {
					MainActivity.this.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}
	}

	/**
	 * Every key is consumed until initDone is set. For Back without repeat: in landscape with
	 * video playing, it only returns to portrait. In portrait, goBack handles it, and because
	 * goBack always returns true, the exit confirmation below is reached only in landscape when
	 * nothing plays. Other keys after init go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;

		if (initDone) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				Log.d(TAG + "CDA", "onKeyDown Called");
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (videoPlayer != null && videoPlayer.isPlaying()) {
						setVideoOrientation(false, true);
						return res;
					}
				} else {
					if (goBack()) {
						return res;
					}
				}

				Messages.getInstance().showAlert(this, "exit_confirm", false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendLogsAndExitApp();
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						});

				return res; // always eat it!
			}

			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	/**
	 * With forcePortrait and a real change, the requested orientation is pinned to the sensor
	 * variant of the target. A one-shot listener then releases it to full sensor once the device
	 * has turned more than 70 and less than 290 degrees from its first reading. Example: a first
	 * reading of 10 and a later one of 95 differ by 85, so the lock is released. Readings of 350
	 * and 5 differ by 345, which is the same heading, so nothing happens. Without forcePortrait
	 * only the layout changes.
	 */
	public void setVideoOrientation(boolean landscape,boolean forcePortrait) {
		if(isLandscape()!=landscape && forcePortrait){
			final OrientationEventListener orientationListener = new OrientationEventListener(this) {
				private Integer lastOrientation = null;

				@Override
				public void onOrientationChanged(int orientation) {
					// The first callback only records a baseline, and later readings are measured
					// against it.
					if (lastOrientation == null)
						lastOrientation = orientation;

					// make a wide sector, so there is no initial variation
					if ((Math.abs(lastOrientation - orientation) > 70)
							&& (Math.abs(lastOrientation - orientation) < 290)) {
						MainActivity.this.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR);
						lastOrientation = null;
						this.disable();
					}
				}
			};
			// first enable, so we'll get a call back
			if (orientationListener.canDetectOrientation()) {
				setRequestedOrientation(landscape ? SCREEN_ORIENTATION_SENSOR_LANDSCAPE : SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				orientationListener.enable();
			}
		}
		// The stored landscape flag changes even without a player, but the movie box, window flags
		// and menu change only when a player exists.
		setLandscape(landscape);
		if (videoPlayer != null) {
			videoPlayer.updateOverlayOrientation(isLandscape());
			// when landscape: set the closed captions, go full screen, set the movie box to the width of screen and hide the menu
			View playerShadow = getMovieBox().findViewById(R.id.playerShadow);
			if (isLandscape()) {
				if(videoPlayer != null)
					videoPlayer.setClosedCaptioning(true);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// In landscape the portrait width captured in onWindowFocusChanged becomes the box
				// height, while the menu and pointer are hidden.
				getMovieBox().getLayoutParams().height = screenWidth;
				Log.d(TAG, "applyTransformation screenWidth= " + screenWidth);
				mainMenuFrameLayout.setVisibility(View.GONE);
				findViewById(R.id.main_activity).findViewById(R.id.pointer).setVisibility(View.INVISIBLE);
				if(playerShadow!=null) {
					playerShadow.setVisibility(View.GONE);
				}
			} else {
				if(videoPlayer != null)
					videoPlayer.setClosedCaptioning(false);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getMovieBox().getLayoutParams().height = MarketingTiles.HEIGHT;
				mainMenuFrameLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.main_activity).findViewById(R.id.pointer).setVisibility(View.VISIBLE);
				if(playerShadow!=null) {
					playerShadow.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * isApplicationExit makes repeated calls do nothing, and it also stops onPause from logging a
	 * backgrounding during the exit. Both log tasks run in the background. The app-closed task
	 * finishes the activity after its log, and exitRunnable finishes it after 3000 ms in any case,
	 * cancelling both tasks.
	 */
	public void sendLogsAndExitApp() {
		if (!isApplicationExit) {
			isApplicationExit = true;
			if (videoPlayer != null && videoPlayer.isPlaying()) {
				videoPlayer.stop();
			}
			
			sendNavigationLogsTask.fireOnExecute();
			sendAppClosedLogTask.fireOnExecute();
			// finish anyway if the log tasks do not complete in time
			exitHandler.postDelayed(exitRunnable, 3000);
		}
	}

	/**
	 * Sends the time statistics, records an exit navigation event for the screen of the selected
	 * menu element (null when the bar is not built), then sends the queued navigation logs.
	 */
	final BaseAsyncTask<Object, Object, Object> sendNavigationLogsTask = new BaseAsyncTask<Object, Object, Object>(){
		@Override
		protected Object doInBackground(Object... arg0) {
			BoNetworkStatisticsLogging.SendTimeStatistics();
			BoLogNavigation.LogNavigation(new BoLogNavigation.NavScrn(BoLogNavigation.getSelectedScreen(getNavigationBar() != null ? getNavigationBar()
					.getSelectedMenuelement() : null), ""), new BoLogNavigation.NavActn(
					BoLogNavigation.NAV_ACTN.exit, ""));
			BoLogNavigation.sendNavigationLogs();
			return null;
		}
	};

	/**
	 * finish is called only after the app-closed log has been written on the background thread.
	 */
	final BaseAsyncTask<Object, Object, Object> sendAppClosedLogTask = new BaseAsyncTask<Object, Object, Object>(){
		@Override
		protected Object doInBackground(Object... arg0) {
			BoLogApplication.LogApplicationClosed("USER");
			finish();
			return null;
		}
	};

	
	/**
	 * Fallback posted with a 3000 ms delay. Cancelling with true interrupts tasks that are still
	 * running, and finish then ends the activity whether or not the logs went out.
	 */
	Runnable exitRunnable = new Runnable() {
		@Override
		public void run() {
			sendNavigationLogsTask.cancel(true);
			sendAppClosedLogTask.cancel(true);
			
			finish();
		}
	};

	public final static String ACTION_UPGRADE_CHECK = "com.evdaro.action.UPGRADE_CHECK";
	public final static String ACTION_UPDATE_COMPLETED = "com.symerex.client.sprinttv.UPDATE_COMPLETE";
	public final static String EXTRA_POST_UPDATE_ACTION = "com.evdaro.ce.updater.EXTRA_POST_UPDATE_ACTION";
	public static final String EXTRA_ALT_UPDATE_URL = "com.evdaro.ce.updater.EXTRA_ALT_URL";
	public static final String EXTRA_ALT_TITLE = "com.evdaro.ce.updater.EXTRA_ALT_TITLE";
	public static final String EXTRA_NO_PROMPT = "com.evdaro.ce.updater.EXTRA_NO_PROMPT";
	public final static String ACTION_FACEBOOK = "com.facebook.application.YOUR_FACEBOOK_APP_ID";
	
	public static final int SWIPE_MIN_DISTANCE = 10;
	public static final int SWIPE_THRESHOLD_VELOCITY = 50;
	/**
	 * Minimum gap in milliseconds between accepted showPlayer calls. Closer calls are dropped
	 * unless they start or stop playback.
	 */
	public static final long SHOW_PLAYER_THRESHOLD = 500L;
	/**
	 * Delay before showSpinGuide replaces the guide with a loading strip. A page that arrives
	 * sooner cancels the strip.
	 */
	public static final long SPIN_SETTER_THREAD_SLEEP_TIME = 500L;

	/**
	 * forcedUpgradeDelay is in seconds. Example: with 600 and 700000 ms spent in the background,
	 * 700 s is at least 600 s, so the device validity check runs again (skipped under the manager
	 * flag) and a new session id is stored. The trial countdown check runs on every restart for
	 * authenticated users who have not accepted the EULA. showTrialCountdownMessage itself limits
	 * the alert to once per 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (PhoneUtils.allPermissionsGranted(this)) {
			if (DataServerCommunication.getInstance().getConfiguration() != null) {
				long maxDiff = DataServerCommunication.getInstance().getConfiguration().forcedUpgradeDelay
						.intValue(); // in sec.
				long currentTime = System.currentTimeMillis();
				if ((currentTime - startUpTime) >= 1000 * maxDiff) {
					// check for force upgrade, once more
					if (!ProfileHandler.managerFlag(MainActivity.this)) {
						Helper.isDeviceValid(MainActivity.this, getResources().getString(R.string.player_version), null);
					}
					// refresh the session id
					String sid = SprintUtils.sessionId(MainActivity.this);
					SharedPreferencesHandler.setSessionID(MainActivity.this, sid);
				}
				if (getProfileHandler().isUserAuthentificated() && !SharedPreferencesHandler.getEulaAccepted(MainActivity.this)) {
					showTrialCountdownMessage();
				}
			}
		}
	}

	/**
	 * The permission check keeps this from running before doAppInits has created audioHandler.
	 * Called with true, show4thTimeStartMessageAndmdLaunchCheck does nothing, so only the audio
	 * focus request has an effect here.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (PhoneUtils.allPermissionsGranted(this)) {
			audioHandler.requestAudioFromSystem();
			show4thTimeStartMessageAndmdLaunchCheck(true);
		}
	}

	/**
	 * Show requested while the media engine was still initializing. isVideoPending reports it, and
	 * startPendingVideo plays and clears it.
	 */
	private BoShowBase pendingShow;
	private boolean isLandscape = false;
	private FrameLayout movieBox = null;
	private boolean playerActive;
	private boolean markApplicationLoaded = 	false;
	private View searchKeyboard;
	private View searchView;
	private ButtonCustom mainbuttonback;
	View guideMenu;
	private MarketingTiles marketingTile = null;
	private GuideBarNavigationNew guideBarNavigation = null;
	/**
	 * Every accepted showPlayer call recomputes this from the movie box height. It decides whether
	 * the animation grows or shrinks the box.
	 */
	private boolean movieBoxExpanded;
	private int movieBoxHeight;
	private ListView listView;
	private GuideBarSearch guideBarSearch = null;
	private ListView guideList = null;
	private int counterAnimation = 0;
	//VideoPlayer related members
	private VideoPlayer videoPlayer = null;
	/**
	 * onPause sets this when playback was running, and onResume clears it when playback is resumed
	 * or dropped.
	 */
	private boolean isVideoPlayingBeforePause = false;
	private static int screenWidth = 0;
	/**
	 * False while the movie box animates and while a show plays or resumes. onAnimationEndAction
	 * sets it to true first and again for the tiles states.
	 */
	public boolean isPlayerHideable = true;
	public boolean isPlayerPaused = false;
	/**
	 * Lets the EULA OK button resume only playback that showEula itself paused.
	 */
	public boolean isPlayerPausedOnEULA = false;
	/**
	 * Set once the trial subscription started from the EULA page completes. Back then just closes
	 * the EULA dialog instead of leaving the app.
	 */
	private boolean isTrialEulaComplete = false;
	
	private RelativeLayout mainMenuFrameLayout;

	private GuideStripAdapter listaAdapter;

	
	/**
	 * screenWidth is captured only while this is still true, that is, at the first focus change.
	 */
	private boolean windowFocusChangedFirstTime = true;
	private boolean windowFocusChangedOnResume = true;

	//Audio related members
	private AndroidAudioHandler audioHandler;
	private IntentFilter gcmFilter;
	private IDownloadManager downloadManager;

	//video player related
	private AudioManager mAudioManager;
	private ComponentName mRemoteControl;

	/**
	 * Set by initList. showPlayer, displaySearch and onResume call it without a null check, so
	 * they need startupSequence to have run.
	 */
	private HandleNavigationBar handle = null;
	/**
	 * Time of the last accepted showPlayer call, compared with SHOW_PLAYER_THRESHOLD. It starts at
	 * construction time.
	 */
	private long lastShowPlayerTime = System.currentTimeMillis();
	BroadcastReceiver airplaneListener = null;

	private VideoPlayerAction lastAction = VideoPlayerAction.SHOW_TILES;
	private boolean isKeyboardVisible = false;

	private boolean initDone = false;
	/**
	 * Back stack of pages. showNextGuide records pages through update, goBack pops them, and
	 * clearBackStack empties the stack when a top-level section is chosen.
	 */
	private PageCallStack callstack = new PageCallStack();

	// If movie was selected from detail page
	private BoShowBase currentShow = null;

	// get the applications start up reason
	private String howAppOpened = "user";
	
	// values for deep links
	private String deeplink = null;

	// values for push alerts
	private String pushNotifType = null;
	private String pushNotifLink = null;

	/**
	 * Set once by sendLogsAndExitApp. It suppresses a second exit and the backgrounding log in
	 * onPause.
	 */
	private boolean isApplicationExit = false;

	public EditText getSearchEditText() {
		return searchEditText;
	}

	public void setSearchEditText(EditText searchEditText) {
		this.searchEditText = searchEditText;
	}

	/**
	 * A null action counts as not Facebook. initDeepLinking skips intents with the Facebook
	 * action, so they are not parsed as deep links.
	 */
	public boolean isFacebookAction(Intent intent) {
		String action = intent.getAction();
		return action == null ? false : action.equals(ACTION_FACEBOOK);
	}

	public PageCallStack getCallstack() {
		return callstack;
	}

	public void setCallstack(PageCallStack callstack) {
		this.callstack = callstack;
	}

	// ========================== VIDEO PLAYER ==================================
	public VideoPlayer getVideoPlayer() {
		return videoPlayer;
	}

	public ListView getGuideList() {
		return guideList;
	}

	final public IDownloadManager getDownloadManager() {
		return downloadManager;
	}

	private String broadcastMessage = "No broadcast message";
	/**
	 * Handles the app's own GCM_RECEIVED_ACTION broadcast, which startupSequence registers. The
	 * gcm extra chooses between a missing-account prompt and an in-app alert for a push.
	 * broadcastMessage is then overwritten with the message extra, which is only logged.
	 */
	private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			Log.d((TAG + " Intent received"), "" + true);

			broadcastMessage = intent.getExtras().getString("gcm");
			if ((broadcastMessage != null) && broadcastMessage.equals("ACCOUNT_MISSING")) {
				notifyNoGoogleAccount();
			} else if ((broadcastMessage != null) && broadcastMessage.equals("SHOW_DIALOG")) {
				handleNotification(intent.getExtras());
			}

			broadcastMessage = intent.getExtras().getString("message");
			if (broadcastMessage != null) {
				Log.d(TAG, "MESSAGE: " + broadcastMessage);
			}
		}
	};

	/**
	 * The toast is shown on the calling thread. finish runs msDelay milliseconds later through the
	 * worker handler, which getWorkerHandler creates if needed, even before doAppInits.
	 */
	private void showToastAndExit(String msg, long msDelay) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		getWorkerHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, msDelay);
	}

	/**
	 * True when the list is missing or its first on-screen row is not a GuideBarSpacer. getChildAt
	 * reads visible rows, not adapter items.
	 */
	public boolean isGuideShort() {
		return guideList== null ||  !(guideList.getChildAt(0) instanceof GuideBarSpacer);
	}

	/**
	 * Main-thread handler. initMenuElement uses it to delay the package item page and passes it to
	 * its LocalPopulator.
	 */
	private Handler handler = new Handler();

	/**
	 * Logs a back click, then unwinds in stages. First, an open search (searchCallstackSize of 0
	 * or more) is closed. Next, one page is popped and restored from its cached items, replayed
	 * from its populator, or shown empty. With an empty stack, the default section is selected if
	 * possible, then an exit prompt or the tiles follow. The method returns true in every case,
	 * even after an exception, so callers always treat Back as handled.
	 */
	public boolean goBack() {

		BoLogNavigation.LogNavigation(new BoLogNavigation.NavScrn(BoLogNavigation.getSelectedScreen(this.getNavigationBar() != null ? this.getNavigationBar()
				.getSelectedMenuelement() : null), ""), new BoLogNavigation.NavActn(BoLogNavigation.NAV_ACTN.clkBack, ""));
		try {
			boolean wasSearchOpen = false;
			if (searchCallstackSize >= 0) {
				wasSearchOpen = true;
				boolean ignorePlayer = false;
				if(videoPlayer.isPlaying()) {
					ignorePlayer = true;
					// Example: search opened at depth 2, and three pages were pushed since then
					// (size 5). Pops run at sizes 5 and 4 and stop at 3, where size - 1 equals 2.
					// The second condition always keeps at least one element.
					while(getCallstack().size() - 1 != searchCallstackSize && getCallstack().size() - 1 > 0)	{
						getCallstack().pop();
					}
					searchCallstackSize = -1;
					displaySearch(false, ignorePlayer);
				} else {
					if(getCallstack().size() - 1 == searchCallstackSize) {
						searchCallstackSize = -1;
						displaySearch(false, ignorePlayer);
					}
				}
			}

			if (getCallstack().size() > 0) {
				PageCallStack.Element el = getCallstack().pop();
				if (el.menuElement != null) {
					getGuideBarNavigation().markElement(el.menuElement);
				}
				// The back button hides as soon as the stack becomes empty.
				if (getCallstack().size() == 0) {
					mainbuttonback.setVisibility(View.GONE);
				}
				if (el.cached != null) {
					showSpinGuide();
					putElementsIntoGuide(el.cached, el.first);
				} else {
					if (el.populator != null) {
						// The first-load page is not replayed from its service populator;
						// selecting the default element rebuilds it instead.
						if ((el.populator instanceof ServicePopulator)
								&& ((ServicePopulator) el.populator).getName().equals(FirstTimeLoaderHandler.class.getName())) {
							guideBarNavigation.selectElement(guideBarNavigation.getDefaultElement().getElement());
						} else {
							// A new ResultHandler on a Handler for the calling thread replaces the
							// stored one before the page is replayed. Backstack false keeps the
							// replayed page from being pushed again.
							el.populator.setResultHandler(new ResultHandler(new Handler(), 0));
							showNextGuide(false, -1, el.first, el.populator);
						}
					} else {
						showSpinGuide();
						putElementsIntoGuide(new Object[] {}, el.first);
					}
				}
			} else if (!getGuideBarNavigation().gotoDefault()
					&& (videoPlayer == null || !videoPlayer.isPlaying()) && !wasSearchOpen) {
				// Reached with an empty stack only when gotoDefault could not select a default
				// element, nothing plays and search was not just closed. gotoDefault runs first
				// and may already have switched the section.
				Messages.getInstance().showAlert(this, "exit_confirm", false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendLogsAndExitApp();
							}
						}, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			} else {
				// Reached when the default section was selected or search was just closed. The
				// page returns home and the list scrolls to its top.
				gotoTiles();
				if(listView!=null){
					listView.setSelection(0);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

		return true;
	}


	public void showPlayer(VideoPlayerAction action, BoShowBase show) {
		showPlayer(action, show, false);
	}

	/**
	 * The returned animation never transforms the view itself. Each frame posts a height change of
	 * the movie box to a handler on the animating thread. Growing uses HEIGHT * t and shrinking
	 * HEIGHT * (1 - t): with HEIGHT 400 at t 0.25, the box is 100 high when opening and 300 when
	 * closing. The direction comes from movieBoxExpanded, which is set before the animation
	 * starts. In landscape nothing changes.
	 */
	private Animation animation(final VideoPlayerAction action) {
		Animation animation = new Animation() {

			@Override
			protected void applyTransformation(final float interpolatedTime, Transformation t) {
				Handler handler = new Handler();

					if (!isLandscape()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								int startHeight = 0;
								int newHeight = 0;
								int originalHeight = MarketingTiles.HEIGHT;
								Log.d(TAG, "VideoPlayerAction: " + action + "startHeight: " + startHeight + " movieBoxHeight: " + originalHeight + " isLandscape: " + isLandscape());
								if (!isLandscape()) {
									if (!isMovieBoxExpanded()) {
										newHeight = (int) (startHeight + originalHeight * interpolatedTime);
									} else {
										newHeight = (int) (originalHeight * (1 - interpolatedTime));
									}
									getMovieBox().getLayoutParams().height = newHeight;
									getMovieBox().requestLayout();
								}
							}
						});
					}
			}
		};
		return animation;
	}

	/**
	 * -1 while search is closed. Otherwise it holds the stack depth at the moment search opened;
	 * the search button sets it, and goBack and initSearchBar reset it.
	 */
	private int searchCallstackSize;

	/**
	 * Calls within SHOW_PLAYER_THRESHOLD of the last accepted one are dropped unless they start or
	 * stop playback. Search calls leave previousAction untouched, so closing search can restore
	 * the state from before it opened. START_PLAYING animates only a collapsed box. HIDE_TILES,
	 * SHOW_TILES, PLAYING_STOPPED and HIDE_BOTH animate only an expanded box. RESUME_PLAYING keeps
	 * animate true. Without animation, onAnimationEndAction runs at once.
	 */
	public void showPlayer(final VideoPlayerAction action, final BoShowBase show, boolean isSearch) {
		long currentTime = System.currentTimeMillis();
		boolean animate = true;
        // Example: a HIDE_TILES call 200 ms after the last accepted call is ignored, while
        // START_PLAYING at 200 ms goes through.
        if((currentTime - lastShowPlayerTime >= SHOW_PLAYER_THRESHOLD) ||
           (action.equals(VideoPlayerAction.PLAYING_STOPPED)) ||
           (action.equals(VideoPlayerAction.START_PLAYING))) {
    		lastShowPlayerTime = currentTime;
           	if(!isSearch) {
    			previousAction = action;
    		}
    		Log.v(TAG, " showplayer: action: " + action + " show: " + ((show != null) ? show.name : "null"));
    		lastAction = action;
    		isPlayerPaused = false;
    		// Any height above zero counts as expanded, so the animation then shrinks the box.
    		this.setMovieBoxExpanded(getMovieBox().getHeight() > 0);
    		if(action.equals(VideoPlayerAction.START_PLAYING)) {
    			if(isSearchOpen) {
    				findViewById(R.id.search_bar).setVisibility(View.GONE);
    			}
    			handle.showTiles();
    			setRequestedOrientation(SCREEN_ORIENTATION_SENSOR);
    			if (videoPlayer != null ) {
    				// The old stream is stopped and the player is reattached to the emptied movie
    				// box before the new show is set.
    				videoPlayer.stop();
    				videoPlayer.resetRetryCount();
    				videoPlayer.setPlayingShow(show);
    				getMovieBox().removeAllViews();
    				getMovieBox().addView(videoPlayer);
    			}	
    			if(!isMovieBoxExpanded()) {
    				animate = true;	
    			} else {
    				animate = false;
    			}
    		} else {
    			setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
    		}
    		if(action.equals(VideoPlayerAction.HIDE_TILES)) {
    			handle.hideTiles();
    			if (videoPlayer != null ) {
    				isPlayerPaused = true;
    				if(videoPlayer.isPlaying()) {
    					videoPlayer.pause();
    				}
    			}
    			animate = isMovieBoxExpanded();
    		} else if(action.equals(VideoPlayerAction.SHOW_TILES)) {
    			handle.showTiles();

    			if (videoPlayer != null && videoPlayer.isPlaying()) {
    				videoPlayer.stop();
    			}
    			animate = isMovieBoxExpanded();
    		} else if(action.equals(VideoPlayerAction.PLAYING_STOPPED)) {
    			if(isSearchOpen) {
    				handle.collapseTiles();
    				showSearchBar(true);
    			} else {
    				handle.showTiles();
    			}

    			if (videoPlayer != null) {
    				videoPlayer.setPlayingShow(null);
    			}
    			animate = isMovieBoxExpanded();
    		} else if(action.equals(VideoPlayerAction.HIDE_BOTH)) {
    			handle.collapseTiles();
    			if(videoPlayer != null)
    				videoPlayer.pause();
    			animate = isMovieBoxExpanded();
    		} else if(action.equals(VideoPlayerAction.RESUME_PLAYING)) {

    		}

    		if(animate) {
    			final Animation.AnimationListener listener = new Animation.AnimationListener() {
    				@Override
    				public void onAnimationEnd(Animation animation) {
    					Log.v(TAG, " showplayer: onAnimationEnd");
    					onAnimationEndAction(action, show);
    				}

    				@Override
    				public void onAnimationRepeat(Animation animation) {
    					Log.v(TAG, " showplayer: onAnimationRepeat");
    				}

    				@Override
    				public void onAnimationStart(Animation animation) {
    					Log.v(TAG, " showplayer: onAnimationStart");
    					isPlayerHideable = false;
    				}
    			};
    			Animation animation = animation(action);
    			animation.setAnimationListener(listener);
    			animation.setDuration(300);
    			getMovieBox().startAnimation(animation);
    		} else {
    			onAnimationEndAction(action, show);
    		}
        }
	}

	/**
	 * Final step of showPlayer. RESUME_PLAYING resumes only if the player still holds a show.
	 * START_PLAYING stops the tiles, warns at 10 percent battery or less, and plays the show.
	 * Every other action collapses the box to height 0, empties it and forces portrait, restarting
	 * the tiles unless both were hidden. The animation is cleared last, and exceptions are logged
	 * instead of thrown.
	 */
	protected void onAnimationEndAction(VideoPlayerAction action, BoShowBase show) {
		isPlayerHideable = true;
		try {
			if(action.equals(VideoPlayerAction.RESUME_PLAYING)) {
				if(videoPlayer.getPlayingShow() != null) {
					handle.showTiles();
					if(marketingTile != null) {
						marketingTile.stopTiles();
					}
					getMovieBox().removeAllViews();
					getMovieBox().addView(videoPlayer);

					videoPlayer.resume();
					isPlayerHideable = false;
				} 
			}
			else if(action.equals(VideoPlayerAction.START_PLAYING)) {
				if(marketingTile != null) {
					marketingTile.stopTiles();
				}

				isPlayerHideable = false;
				if (BatteryListener.getBatteryLevel() <= 10) {
					BatteryListener.alertBatteryLowOrExit();
				}
				Log.d(TAG, "videoPlayer play invoked: " + show.name);
				videoPlayer.play(show);
			} else {
				if (!action.equals(VideoPlayerAction.HIDE_BOTH) && (marketingTile != null)) {
					marketingTile.restartTiles();
				}

				isPlayerHideable = true;
				ViewGroup.LayoutParams params  = getMovieBox().getLayoutParams();
				params.height = 0;
				getMovieBox().setLayoutParams(params);
				getMovieBox().removeAllViews();
				setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
			}
			getMovieBox().setAnimation(null);
		}
		catch(Exception ex) {
			Log.e(TAG, StrUtil.safeStr(ex.getMessage()), ex);
		}
	}

	/**
	 * true maps to SHOW_TILES and false to HIDE_TILES; neither carries a show.
	 */
	public void showPlayer(boolean visible) {
		showPlayer(visible? VideoPlayerAction.SHOW_TILES : VideoPlayerAction.HIDE_TILES, null);
	}

	/**
	 * Uses PLAYING_STOPPED, which also clears the playing show and brings back the search bar when
	 * search is open.
	 */
	public void showTiles() {
		showPlayer(VideoPlayerAction.PLAYING_STOPPED, null);
	}

	public void showTiles(boolean visible) {
		isPlayerPaused = false;
		showPlayer(visible);
	}

	public void showPlayer(BoShowBase show) {
		// the player relies on an initialized media engine
		if(!isMediaEngineInitialized()) {
			// Only the latest pending show is kept; startPendingVideo plays it and clears it.
			pendingShow = show;
			Messages.getInstance().showAlert(this, "media_engine_initializing");
		} else {
			showPlayer(VideoPlayerAction.START_PLAYING, show);
		}
	}

	/**
	 * 12346 is the About screen started from settings, and an OK result from it finishes this
	 * activity. 12345 is voice search from the search bar, and its first recognized phrase is
	 * searched. A cancelled 12122 closes the app, and 64206 results go to the active Facebook
	 * session. For 100293 and 100294, OK plays currentShow. A cancelled 100294 opens its detail
	 * page instead, and both codes clear currentShow.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 12346 && resultCode == RESULT_OK) {
			finish();
		}
		if (requestCode == 12345 && resultCode == RESULT_OK) {
			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			searchShows(thingsYouSaid.get(0));
		}

		if (requestCode == 12122) {
			Log.d(TAG + "FORCE_UPGRADE result", resultCode + "");

			// If forced upgrade has not been accepted, close app
			if (resultCode == RESULT_CANCELED) {
				finish();
			} 
		}

		if (requestCode == 64206) {// FACEBOOK!!
			Log.d(TAG + "FACEBOOK", "ITS THE RIGHT PLACE PUNK");
			Session session = Session.getActiveSession();
			session.onActivityResult(this, requestCode, resultCode, data);
		}

		if (requestCode == 100293) {
			if(currentShow != null && resultCode == RESULT_OK){
				showPlayer(currentShow);
			}
			currentShow = null;
		}

		if (requestCode == 100294) {
			if (currentShow != null) {
				if (resultCode == RESULT_OK) {
					showPlayer(currentShow);
				} else if (resultCode == RESULT_CANCELED) {
					showNextGuide(true, 1, currentShow);
				}
			}
			currentShow =  null;
		}
	}

	/**
	 * Undoes what onResume set up: running playback is paused and remembered, audio focus and the
	 * media button receiver are released, and the tiles stop. A backgrounding log is written
	 * unless the app is exiting.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if(PhoneUtils.allPermissionsGranted(this)){
			MainActivity.appActive = false;
			backgroundTime = System.currentTimeMillis();

			if (videoPlayer != null && videoPlayer.isPlaying()) {
				isVideoPlayingBeforePause = true;
				videoPlayer.pause();
				PhoneCallListener.isVideoPaused = true;
			}

			audioHandler.abandonAudioFromSystem();

			if (marketingTile != null) {
				marketingTile.stopTiles();
			}

			if (!isApplicationExit) {
				BoLogApplication.LogApplicationForegrounded(false, null, "user", null, null, null);
			}

			BatteryListener.resetLaunchMessage();
			mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControl);
		}
	}

	/**
	 * Set in onPause. onResume compares it with HOUR_IN_MILLISECONDS to decide whether paused
	 * video may resume.
	 */
	private long backgroundTime;

	public void removeSplashScreen() {
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
	}

	public void showTrialMessages() {
		showTrialMessage();
		showTrialCountdownMessage();
	}

	/**
	 * Shows the remaining days of the first purchased trial offer whose purchase still has time
	 * left. The duration is divided by 86400, the seconds in a day. Example: 200000 gives 2 with
	 * plural s, 86400 gives 1 without s, and 50000 gives 0 and the less-than-one-day text. The
	 * timestamp is stored before the alert, so the alert appears at most once per 24 hours.
	 */
	public void showTrialCountdownMessage() {
		// show at most once a day
		final long previousTimeSpan = SharedPreferencesHandler.getTrialCountdownTimespan(MainActivity.this);
		if (previousTimeSpan > 0) {
			if (System.currentTimeMillis() - previousTimeSpan < HOUR_IN_MILLISECONDS * 24) {
				return;
			}
		}

		final BoOffer[] allOffers = DataServerCommunication.getInstance().getOfferByIDs(MainActivity.this, "");
		BoPurchase[] purchases = DataServerCommunication.getInstance().getPurchases(
				MainActivity.this, profileHandler.getProfileId(), "", true, true, profileHandler.getToken());
		BoOffer[] offersPurchased = null;

		boolean showPopup = false;
		BoOffer packageToDisplay = null;
		if (purchases != null) {
			StringBuilder offerIds = new StringBuilder();
			for (BoPurchase item : purchases) {
				offerIds.append(item.offer_id).append(",");
			}

			if ((offerIds != null) && (offerIds.length() != 0)) {
				offersPurchased = DataServerCommunication.getInstance().getOfferByIDs(MainActivity.this,
						offerIds.toString());
			}
		}

		if (allOffers != null) {
			Map<String, BoOffer> allUpgradePackages = new HashMap<String, BoOffer>();
			for (BoOffer offer : allOffers) {
				if ("trial".equalsIgnoreCase(offer.offer_type)) {
					allUpgradePackages.put(offer.x_properties.upgradePackageId, offer);
				}
			}

			if (offersPurchased != null) {

				for (BoOffer offer : offersPurchased) {
					for (BoPurchase item : purchases) {
						if (offer.id.equalsIgnoreCase(item.offer_id)) {
							if ("trial".equalsIgnoreCase(offer.offer_type) && item.remaining_duration > 0) {
								showPopup = true;
								packageToDisplay = offer;
								// The remaining duration is copied onto the offer object, which
								// the alert below reads.
								packageToDisplay.subscription_remaining_duration = item.remaining_duration;
								break;
							}
						}
					}
					if (showPopup) {
						break;
					}
				}
			}
		}
		if (showPopup) {
			final BoOffer offer = packageToDisplay;
			SharedPreferencesHandler.setTrialCountdownTimespan(MainActivity.this, System.currentTimeMillis());
			int subscriptionRemainingDays = (int)(offer.subscription_remaining_duration /86400.0);

			Map<String, String> params1 = new HashMap<String, String>();
			String duration = "";
			if (subscriptionRemainingDays < 1 && offer.subscription_remaining_duration > 0) {
				duration = Statics.getText(MainActivity.this, R.raw.dictionary, "trial_duration_less_one_day");
			} else {
				duration = subscriptionRemainingDays + "";
			}
			params1.put("DURATION", duration);
			params1.put("PLURAL", subscriptionRemainingDays > 1 ? "s" : "");
			params1.put("PACKAGENAME", offer.name);

			Messages.getInstance().showAlert(MainActivity.this, "trial_prompt_duration", true, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}, null, null, false, params1, null, null);
		}
	}

	/**
	 * Offers the trial EULA only to users who have bought no trial offer, no offer whose id is
	 * some trial's upgrade package id, and no purchase of the last trial listed. The trial offered
	 * is the last trial in allOffers that is not among the purchased offers. Without a network, a
	 * blocking error closes the app. When no popup is due, the splash screen is dismissed here.
	 */
	public void showTrialMessage() {
		if (!PhoneUtils.isNetworkAvailable(MainActivity.this)) {
			showBlockingError();
		} else {
			final BoOffer[] allOffers = DataServerCommunication.getInstance().getOfferByIDs(MainActivity.this, "");
			BoPurchase[] purchases = DataServerCommunication.getInstance().getPurchases(
					MainActivity.this, profileHandler.getProfileId(), "", true, true, profileHandler.getToken());
			BoOffer[] offersPurchased = null;

			boolean showPopup = true;
			BoOffer packageToSubscribe = null;
			String trial_package_id = "";
			if (purchases != null) {
				StringBuilder offerIds = new StringBuilder();
				for (BoPurchase item : purchases) {
					offerIds.append(item.offer_id).append(",");
				}

				if ((offerIds != null) && (offerIds.length() != 0)) {
					offersPurchased = DataServerCommunication.getInstance().getOfferByIDs(MainActivity.this,
							offerIds.toString());
				}
			}

			if (allOffers != null) {
				Map<String, BoOffer> allUpgradePackages = new HashMap<String, BoOffer>();
				for (BoOffer offer : allOffers) {
					if ("trial".equalsIgnoreCase(offer.offer_type)) {
						trial_package_id = offer.id;
						allUpgradePackages.put(offer.x_properties.upgradePackageId, offer);
					}
				}

				if (offersPurchased != null) {

					for (BoOffer offer : offersPurchased) {
						if ("trial".equalsIgnoreCase(offer.offer_type) || allUpgradePackages.containsKey(offer.id)) {
							showPopup = false;
							break;
						}
					}
				}

				if ((purchases!=null) && showPopup) {
					for (BoPurchase item : purchases) {
						if (trial_package_id.equals(item.offer_id)) {
							showPopup = false;
							break;
						}
					}
				}
				// Now check if the trial or upgrade has been purchased

				if (showPopup) {
					for (BoOffer offer : allOffers) {
						if ("trial".equalsIgnoreCase(offer.offer_type)) {
							boolean bought = false;
							if (offersPurchased != null) {
								for (BoOffer offerPurchased : offersPurchased) {
									if (offerPurchased.id.equalsIgnoreCase(offer.id)) {
										bought = true;
										break;
									}
								}
							}

							if (!bought) {
								packageToSubscribe = offer;
							}
						}
					}
				}
			}
			final BoOffer offer = packageToSubscribe;
			if (showPopup && offer != null) {
				
				// An EULA dialog that is already showing is not replaced. This trial timestamp is
				// stored in seconds, unlike the countdown timestamp, which is in milliseconds.
				if (eulaDialog != null && eulaDialog.isShowing()) return;
				SharedPreferencesHandler.setTrialTimespan(MainActivity.this, System.currentTimeMillis() / 1000);
				// The dialog is built through runOnUiThread, so the calling thread does not
				// matter.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showTrialEULAMessage(offer);
					}
				});

			} else {
				if (mSplashDialog != null) {
					mSplashDialog.dismiss();
					mSplashDialog = null;
				}
			}
		}
	}
	/**
	 * Shows a non-cancelable full-screen dialog with the configured initial EULA page, driven by
	 * CustomWebViewClient for offer. Back walks the page history, leaves the app when there is no
	 * history, or just closes the dialog once the trial is complete. Every key is consumed, so
	 * nothing reaches the activity. Without the web view or a configuration nothing is shown,
	 * though eulaDialog has already been replaced.
	 */
	void showTrialEULAMessage(BoOffer offer) {
		eulaDialog = new Dialog(MainActivity.this, R.style.EulaScreen);
		eulaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		eulaDialog.setContentView(R.layout.eula);
		eulaDialog.setCancelable(false);
		final WebView webView = (WebView) eulaDialog.findViewById(R.id.eula_webview); 
		if(webView != null && DataServerCommunication.getInstance().getConfiguration() != null) {
			eulaDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if(event.getAction() == KeyEvent.ACTION_UP) {
							if (isTrialEulaComplete) {
								// the trial has been subscribed, so the popup just closes
								eulaDialog.dismiss();
							} else if (webView.canGoBack()) {
								webView.goBack();
							} else {
								finish();
							}
						}
			 			return true;
					}
					return true;
				}
			});
			WebViewClient webClient = new CustomWebViewClient(offer);
			webView.loadUrl(DataServerCommunication.getInstance().getConfiguration().eulaInitialURL);
			webView.setWebViewClient(webClient);
			eulaDialog.show();
		}
	}
	
	/**
	 * Read-only EULA from settings, with OK and Accept buttons. Playback is paused while it shows,
	 * and OK resumes it only if this dialog paused it. Accept records acceptance and closes the
	 * dialog without resuming. The search button is shown on the activity and hidden in the dialog
	 * layout.
	 */
	void showEula() {
		findViewById(R.id.main_button_search).setVisibility(View.VISIBLE);
		final Dialog eula = new Dialog(MainActivity.this, R.style.SplashScreen);
		eula.requestWindowFeature(Window.FEATURE_NO_TITLE);
		eula.setContentView(R.layout.eula_settings);
		eula.show();
		WebView webView = (WebView) eula.findViewById(R.id.eula_webview); 
		webView.loadUrl(DataServerCommunication.getInstance().getConfiguration().eulaUserAgreementURL);

		ButtonCustom exitButton = (ButtonCustom) eula.findViewById(R.id.button_back);
		exitButton.setText(Statics.getText(MainActivity.this, R.raw.dictionary, "button_ok"));
		exitButton.setVisibility(View.VISIBLE);
		if (videoPlayer.isPlaying()) {
			videoPlayer.pause();
			isPlayerPausedOnEULA = true;
		}

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eula.cancel();
				if (isPlayerPausedOnEULA) {
					videoPlayer.resume();
					isPlayerPausedOnEULA = false;
				}
			}
		});

		ButtonCustom acceptButton = (ButtonCustom) eula.findViewById(R.id.button_accept);
		acceptButton.setText(Statics.getText(MainActivity.this, R.raw.dictionary, "button_accept"));
		acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferencesHandler.markEulaAccepted(MainActivity.this);
					eula.cancel();
					eula.findViewById(R.id.button_accept).setVisibility(View.GONE);
				}
			});
		eula.findViewById(R.id.main_button_search).setVisibility(View.GONE);
	}

	/**
	 * Handles every navigation in the trial EULA. Two app-scheme URLs go back in history or close
	 * the dialog. The configured success URL marks the EULA accepted and subscribes to offer,
	 * loading that URL only after the subscription callback sets isTrialEulaComplete. Any other
	 * URL loads in place. loadingFinished and redirect track whether a navigation arrives while a
	 * page is still loading.
	 */
	private class CustomWebViewClient extends WebViewClient {
		boolean loadingFinished = true;
		boolean redirect = false;
		boolean clearHistory = false;
		private BoOffer offer;
		
		public CustomWebViewClient(BoOffer offer) {
			this.offer = offer;
		}
 
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
 
			// A navigation during loading marks a redirect, so onPageFinished does not mark the
			// intermediate page as finished.
			if (!loadingFinished) {
	                redirect = true;
	            }
	           loadingFinished = false;
			if (url.equals("mobitvng:///back")) {
				if (view.canGoBack()) {
					view.goBack();
				}
			} else if (url.equals("mobitvng:///")) {
				// The bare scheme root closes the dialog without accepting anything.
				eulaDialog.dismiss();
			} else if (url.equals(DataServerCommunication.getInstance().getConfiguration().eulaTrialSuccessURL)) {
				SharedPreferencesHandler.markEulaAccepted(MainActivity.this);
				ShopUtils.subscribe2Package(MainActivity.this, offer, new Runnable() {
					@Override
					public void run() {
						isTrialEulaComplete = true;
						view.loadUrl(url);
					}
				});
			} else {
				view.loadUrl(url);
			}
			// Returning true stops the WebView from loading on its own; every load goes through
			// the view.loadUrl calls above.
			return true;
		}
 
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingFinished = false;
		}
 
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!redirect){
				loadingFinished = true;
			}
			if (clearHistory) {
				clearHistory = false;
				view.clearHistory();
			}
			if(!loadingFinished || redirect){
				redirect = false;
			}
	 	}
	}
	

	/**
	 * Unsupported devices get an alert that finishes the app instead of the splash. The splash is
	 * non-cancelable, and Back on key-up asks for exit confirmation. The splash is shown only if
	 * the activity is not already finishing.
	 */
	protected void showSplashScreen() {
		final boolean deviceSupported = checkIfDeviceSupported();

		if (!deviceSupported) {
			Messages.getInstance().showAlert(this, "err_device_not_supported", false,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, null);
		} else {
			mSplashDialog = new Dialog(this, R.style.SplashScreen);
			mSplashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			mSplashDialog.setContentView(R.layout.main_splash);
			mSplashDialog.setCancelable(false);

			mSplashDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (Messages.getInstance() != null) {
								Messages.getInstance().showAlert(MainActivity.this, "exit_confirm", false,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												sendLogsAndExitApp();
											}
										},
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
							}
						}
					}

					// Returning false leaves every key to the dialog's default handling, which
					// does not dismiss it because it is non-cancelable.
					return false;
				}
			});

			if (!isFinishing())
				mSplashDialog.show();
		}
	}

	/**
	 * Runs on the worker thread after the configuration has loaded. It continues when WiFi, mobile
	 * or WiMAX is connected, and offline only when this is not the very first launch. A first
	 * launch without any connection does nothing more here. The device check runs in a background
	 * task, skipped under the manager flag, and cancelTask, which would also run startupSequence,
	 * is passed to isDeviceValid.
	 */
	protected void initialSequence() {
		Boolean isFrstTimeUrUser = SharedPreferencesHandler.getVeryFirstTimeLaunch(MainActivity.this);
		
		if (PhoneUtils.checkIfConnected(MainActivity.this, ConnectivityManager.TYPE_WIFI) ||
			PhoneUtils.checkIfConnected(MainActivity.this, ConnectivityManager.TYPE_MOBILE) ||
			PhoneUtils.checkIfConnected(MainActivity.this, ConnectivityManager.TYPE_WIMAX) || 
			!isFrstTimeUrUser) {

			setStartupProfiler(new Profiler("Startup total time"));

			final BaseAsyncTask<Object, Object, Object> task = new BaseAsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						final BaseAsyncTask<Object, Object, Object> cancelTask = new BaseAsyncTask<Object, Object, Object>() {
							@Override
							protected Object doInBackground(Object... params) {
								startupSequence();
								return null;
							}
						};
						// check the device against the whitelist config
						if (ProfileHandler.managerFlag(MainActivity.this) || 
								    		Helper.isDeviceValid(MainActivity.this, getResources().getString(R.string.player_version), cancelTask)) {
							startupSequence();
						}

						return null;
					}
				};

			task.fireOnExecute();

			SprintUtils.startSessionIdUpdater(this);
		}	
	}

	/**
	 * Builds the main UI after the configuration has loaded. It runs on a background thread, so
	 * view changes go through runOnUiThread, while initMainMenuBar and initSearchBar only attach
	 * listeners. The default elements form the top bar and the configured elements the bottom bar.
	 * The page at config.selectedIndex is filled offline first, then AuthenticationService starts
	 * with a result handler for the same menu and index. The GCM receiver, download manager and
	 * network watcher are registered last.
	 */
	public void startupSequence() {
		logsSender = BackgroundLogsSender.getInstance(this);
		// The sender is a shared instance, so it is started only if its thread is not already
		// alive.
		if(logsSender!=null && !logsSender.isAlive()){
				logsSender.start();
		}

		BatteryListener.RegisterListener(this);

		getIntent().getStringExtra(MSG_ALERT);
		
		if (getIntent().getData() != null) {
		}

		mainMenuFrameLayout = (RelativeLayout) findViewById(R.id.main_menu);
		mainbuttonback = (ButtonCustom) findViewById(R.id.button_back);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mainbuttonback.setText(Statics.getText(MainActivity.this, R.raw.dictionary, "button_back"));
				mainbuttonback.setVisibility(View.GONE);
			}
		});

		initMainMenuBar();
		initSearchBar();

		final ArrayList<BoTopMenuElement> topMenuElements = new ArrayList<BoTopMenuElement>();

		// selectedIndex must be a valid index into these configured elements, because the first
		// page is taken from that position.
		final BoTopMenuElement go[] = DataServerCommunication.getInstance().getConfiguration().menuElements;
		for (int i = 0; i < go.length; i++) {
			topMenuElements.add(go[i]);
		}

		final ArrayList<BoTopMenuElement> as = new ArrayList<BoTopMenuElement>();

		BoTopMenuElement[] tt = GuideListFiller.getDefaultNavBarElements();
		for (int i = 0; i < tt.length; i++) {
			as.add(tt[i]);
		}

		BoConfiguration config = DataServerCommunication.getInstance().getConfiguration();
		// Decimal precision for location authorization and content blackouts, taken from the
		// roaming config and set before any such check runs.
		PhoneUtils.DEFAULT_DECIMALS = config.international_roaming.MOBI_SERVER_LAT_LONG_DECIMALS_FOR_LOCATION_AUTH;
		VideoPlayer.BLACKOUT_NR_OF_DIGITS = config.international_roaming.MOBI_SERVER_LAT_LONG_DECIMALS_FOR_CONTENT_BLACKOUTS;

		final int position = config.selectedIndex;

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initList(as, topMenuElements);

				guideList = (ListView) findViewById(R.id.main_movie_list);

				emptyItem = new GuideStripEmptySpace(MainActivity.this, false);
				emptyItem.setSpaceVisible(true);
				LocalPopulator lp = new LocalPopulator(MainActivity.this, 0) {
					@Override
					public void populate() {
						ArrayList<Serializable> items = new ArrayList<Serializable>();

						GuideListFiller.prepareItemsOffline(MainActivity.this, topMenuElements.get(position).content,
								items, topMenuElements.get(position));
						result = items.toArray(new Serializable[] {});
					}
				};

				// The first page is pushed with the back stack enabled, at first row 0.
				showNextGuide(true, 0, 0, lp);

				// Users who have not accepted the EULA keep the splash screen here;
				// removeSplashScreen or showTrialMessage dismisses it later.
				if (SharedPreferencesHandler.getEulaAccepted(MainActivity.this)) {
					removeSplashScreen();
				}

				Intent i = new Intent(MainActivity.this, AuthenticationService.class);

				AuthenticationResultHandler ar = new AuthenticationResultHandler(getWorkerHandler(), topMenuElements, position);

				i.putExtra("RESULT_RECEIVER", ar);
				MainActivity.this.startService(i);
			}
		});

		// load offers and channel programs in the background
		Runnable rLoaderNoAuth = new Runnable() {
			@Override
			public void run() {
				Profiler profiler = new Profiler("Load full data");
				DataServerCommunication.getInstance().getOfferByIDs(MainActivity.this, "");
				ChannelUtils.getAllProgramsByChannelId(DataServerCommunication.getInstance().
						getAllChannels(MainActivity.this, getProfileHandler()));
				profiler.endTimer();
				Log.d(TAG, "NOAUTH Loader finished");
			}
		};
		// Offers and every channel's programs are preloaded on a plain thread, independent of
		// authentication.
		Thread tLoaderNoAuth = new Thread(rLoaderNoAuth);
		tLoaderNoAuth.start();

		gcmFilter = new IntentFilter();
		gcmFilter.addAction("GCM_RECEIVED_ACTION");
		registerReceiver(gcmReceiver, gcmFilter);

		// re-establish download manager and resume downloads
		downloadManager = new DownloadManager(this);
		// The download manager binds its service here, and onDestroy unbinds it. NetWatcher
		// receives it together with the player, which is still null if initMovieTiles has not run.
		downloadManager.bindService();
		NetWatcher.init(this, downloadManager, videoPlayer);
		registerReceiver(new NetWatcher(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		SessionStore.restoreSession(this);
	}

	/**
	 * Logs a heartbeat at once and then every 300000 ms, which is five minutes, on the Timer's own
	 * thread.
	 */
	public void startLogHeartbeats() {

		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				BoLogTelemetry.LogHeartbeats();
			}
		};

		timer.scheduleAtFixedRate(task, 0, 300000L);
	}

	/**
	 * Cancelling the timer as well ends its thread. The null check covers the case where
	 * heartbeats never started.
	 */
	private void stopLogHeartbeats() {
		if (task != null) {
			task.cancel();
			timer.cancel();
		}
	}
	
	/**
	 * Acts only when isOnStart is false. It then increments a launch counter in its own
	 * preferences file while the counter is 2 or less, so the counter stops at 3: 0 to 1, 1 to 2,
	 * 2 to 3, then it stays. onStart passes true.
	 */
	public void show4thTimeStartMessageAndmdLaunchCheck(boolean isOnStart) {
		if (!isOnStart) {
			SharedPreferences	prefs =  getSharedPreferences("com.symerex.client.tv.ui.views.startapp2",0);
			Integer startCount = prefs.getInt("startapp2",0);
			
			if (startCount <=2){
				++startCount;
				prefs.edit().putInt("startapp2", startCount).commit();
			}
			
			if ((startCount)  == 2) {
			}
		}
	}

	/**
	 * Waits for both permissions and initDone, and does nothing while a call is active. For
	 * authenticated users with a configuration, it checks the location again and restores playback
	 * only inside the US. Video paused for more than one hour is stopped and the tiles shown;
	 * otherwise VOD resumes with its overlay and live resumes if it is still live. Without paused
	 * video the tiles restart. The bar is recentred and a foreground log written.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (PhoneUtils.allPermissionsGranted(this) && initDone) {
			if (PhoneCallListener.isPhoneIdle) {
				MainActivity.appActive = true;
				windowFocusChangedOnResume = true;

				mAudioManager.registerMediaButtonEventReceiver(mRemoteControl);

				if (profileHandler.isUserAuthentificated() && DataServerCommunication.getInstance() != null
						&& DataServerCommunication.getInstance().getConfiguration() != null) {

					audioHandler.requestAudioFromSystem();
					checkLocation();
					if (videoPlayer != null && isVideoPlayingBeforePause
							&& LocationManagerExt.getInstance(MainActivity.this).isInsideUS()
							&& videoPlayer.getPlayingShow() != null) {
						isVideoPlayingBeforePause = false;
						long currentTime = System.currentTimeMillis();
						// Example: after 65 minutes in the background, 3900000 ms exceeds
						// HOUR_IN_MILLISECONDS, so playback is dropped.
						if (currentTime - backgroundTime > HOUR_IN_MILLISECONDS) {
							videoPlayer.stop();
							gotoTiles();
						} else {
							if (videoPlayer.getPlayingShow() instanceof BoVODShow) {
								videoPlayer.resume();
								videoPlayer.showOverlay(isLandscape(),true); 
							} else {
								videoPlayer.resumeIfLive();
							}
							PhoneCallListener.isVideoPaused = false;
						}
					} else if (marketingTile != null) {
						marketingTile.restartTiles();
					}

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int half = metrics.widthPixels / 2;

					// center the current menu element
					if (getGuideBarNavigation() != null) {
						if (handle.getNavBarVisibility() == View.VISIBLE) {
							ElementTopNavigation element = getGuideBarNavigation().getCurrentElement();

							getGuideBarNavigation().smoothScrollTo(element.getLeft() + element.getWidth() / 2 - half, 0);
							BoLogNavigation.LogNavigation(new BoLogNavigation.NavScrn(BoLogNavigation.getSelectedScreen(element.getElement()), ""), new BoLogNavigation.NavActn(
									BoLogNavigation.NAV_ACTN.clkMenu, ""));
						}
					}

					BoLogApplication.LogApplicationForegrounded(true, null, "user", null, null, null);

				}
			}
		}
	}

	/**
	 * Shows the launch battery alert whenever the activity state is saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		BatteryListener.alertBatteryLowLaunch();
	}

	public ListView getListView() {
		return guideList;
	}

	/**
	 * Central page switch, which returns early until the navigation bar and guide list exist.
	 * update records the selected menu element, the populator and the first visible row; goBack
	 * later passes that row back as el.first. A back-stacked page shows the back button. populate
	 * runs synchronously, and a LocalPopulator delivers its result at once through setResults.
	 * After that, the tiles are set up on the first real authentication and the progress dialog
	 * hides.
	 */
	public void showNextGuide(boolean backstack, int animate, int first, final IPopulator populator) {
		if (getGuideBarNavigation() == null || guideList == null)
			return;
		getCallstack().update(backstack, getGuideBarNavigation().getSelectedMenuelement(), populator, 
								guideList.getFirstVisiblePosition()); 
		if(backstack){
			getGuideBarNavigation().enableReselectMenuItem();
			mainbuttonback.setVisibility(View.VISIBLE);
		}
		if (populator != null) {
			populator.populate();
			
			if (populator instanceof LocalPopulator) {
				final LocalPopulator lp = (LocalPopulator) populator;

				lp.setResults();
				if (profileHandler.isRealAuthenticationDone() && marketingTile == null) {
					initMarketingTiles();
				}
				if (getCurrentProgressDialog() != null && getCurrentProgressDialog().isShowing()) {
					getCurrentProgressDialog().hide();
				}
			}
		} else {
			if (getCurrentProgressDialog() != null && getCurrentProgressDialog().isShowing()) {
				getCurrentProgressDialog().hide();
			}
		}
	}

	/**
	 * Needs searchEditText, set in initSearchBar. The logo button calls this even when search is
	 * closed.
	 */
	private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		isKeyboardVisible = false;
	}

	/**
	 * Only VOD shows produce a page: a single movie detail strip, shown with first row 1. Other
	 * shows do nothing.
	 */
	private void showNextGuide(boolean backstack, int animate, final BoShowBase detailOf) {
		if (detailOf instanceof BoVODShow) {
			LocalPopulator lp = new LocalPopulator(this, 1) {
				@Override
				public void populate() {
					result = new Serializable[] {new GuideStripMovieDetail(MainActivity.this, detailOf, null)};
				}
			};

			showNextGuide(backstack, animate, 1, lp);
		} else if (detailOf instanceof BoVODShow) {
			detailOf.xUseOnDetailPage = true;
			LocalPopulator lp = new LocalPopulator(this, 1) {
				@Override
				public void populate() {
					result = new Serializable[] {detailOf};
				}
			};

			showNextGuide(backstack, animate, 1, lp);
		}
	}

	private Thread spinSetterThread = null;

	/**
	 * Shows a loading strip only if no page arrives within 500 ms. An earlier putElementsIntoGuide
	 * interrupts the sleeping thread and nulls spinSetterThread, and the UI runnable checks the
	 * field again before it replaces the list. A new call interrupts the previous waiting thread
	 * first.
	 */
	public void showSpinGuide() {
		if (spinSetterThread != null) {
			spinSetterThread.interrupt();
		}
		spinSetterThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(SPIN_SETTER_THREAD_SLEEP_TIME);
					MainActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (spinSetterThread != null) {
								putElementsIntoGuide(getGuideBarNavigation(false, true, null), 0);
							}
						}
					});
				} catch (InterruptedException e) {
					// not a problem, if the thread is interrupted
				}
			}
		});
		spinSetterThread.start();
	}

	/**
	 * Synchronized on the activity. It needs a configuration and the guide list, then builds a new
	 * adapter with animations disabled by the config flag and the offer of the current page stack,
	 * and selects firstSelected. 1 ms later it fades the rows in and marks the adapter visible.
	 * The player gets the same adapter.
	 */
	public synchronized void putElementsIntoGuide(Object[] items, int firstSelected) {
		// Interrupting the spinner thread and nulling the field cancels a pending loading strip,
		// because its UI runnable checks the field.
		if (spinSetterThread != null && !spinSetterThread.isInterrupted()) {
			spinSetterThread.interrupt();
			spinSetterThread = null;
		}

		if (DataServerCommunication.getInstance().getConfiguration() == null)
			return;
		
		if(guideList == null)
			return;

		// getCallingOffer scans the current page and the stack, so the adapter knows which offer
		// the page belongs to.
		listaAdapter = new GuideStripAdapter(this, Arrays.asList(items),  !DataServerCommunication.getInstance().getConfiguration()
				.enableAnimations.booleanValue(), getCallingOffer());
		guideList.setAdapter(listaAdapter);
		guideList.setSelection(firstSelected);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (DataServerCommunication.getInstance().getConfiguration() != null)
					fadeInOutEffect(DataServerCommunication.getInstance().getConfiguration().enableAnimations);
				listaAdapter.setVisibility(true);
			}
		}, 1);

		if (videoPlayer != null) {
			videoPlayer.setAdapter(listaAdapter);
		}

		guideList.invalidate();
	}

	public GuideBarNavigationNew getNavigationBar() {
		return getGuideBarNavigation();
	}

	/**
	 * Returns to the home state. previousAction becomes SHOW_TILES, so closing search then issues
	 * SHOW_TILES, which stops any playback. After that the default menu element is selected and
	 * the back stack is emptied.
	 */
	private void gotoTiles() {
		previousAction = VideoPlayerAction.SHOW_TILES;
		if (handle != null) {
			handle.showTiles();
		}
		displaySearch(false, false);
		getGuideBarNavigation().gotoDefault();
		clearBackStack();
	}

	/**
	 * Binds the navigation views and builds MarketingTiles as the list header from the lineups
	 * loaded at this point. HandleNavigationBar then ties the menus, list, movie box and tiles
	 * together, and attachListener starts its handling.
	 */
	private void initList(ArrayList<BoTopMenuElement> menuBar, ArrayList<BoTopMenuElement> bottomMenuBar) {
		listView = (ListView) findViewById(R.id.main_movie_list);
		
		FrameLayout movie_box = (FrameLayout) findViewById(R.id.main_movie_box);

		guideMenu = findViewById(R.id.navigation_support);
		// Returning false lets touches on the navigation area reach the normal handling.
		guideMenu.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				return false;
			}
		});
		

		setGuideBarNavigation((GuideBarNavigationNew) guideMenu.findViewById(R.id.main_menu_scroll));

		LinearLayout parentNavigationBar = (LinearLayout) guideMenu.findViewById(R.id.main_menu_scroll_layout);

		final BoFolderAndLineup[] lineups = DataServerCommunication.getInstance().getFolderAndLineup();

		marketingTile = new MarketingTiles(this, null);

		listView.removeHeaderView(marketingTile);
		listView.addHeaderView(marketingTile);

		marketingTile.setupGallery(marketingTiles(lineups));

		handle = new HandleNavigationBar(this, menuBar, bottomMenuBar, getGuideBarNavigation(), listView,
				movie_box, parentNavigationBar, guideMenu, marketingTile);

		handle.attachListener();
	}

	/** The tiles of the visible lineups. */
	private BoMarketingTile[] marketingTiles(BoFolderAndLineup[] lineups) {
		final ArrayList<BoMarketingTile> tiles = new ArrayList<BoMarketingTile>();

		final int w = getMovieBox().getWidth();
		// Tiles keep a 352:218 width-to-height ratio of the movie box width. Example: 704 pixels
		// wide gives 704 * 218 / 352 = 436 high. A box not yet laid out has width 0, which gives 0
		// for both.
		final int h = w * 218 / 352;

		if (lineups != null) {
			for (BoFolderAndLineup brs : lineups) {
				if (brs.visible == true) {
					tiles.add(new BoMarketingTile(brs, w, h));
				}
			}
		}

		return tiles.toArray(new BoMarketingTile[tiles.size()]);
	}

	/**
	 * Back goes through goBack. The logo hides the keyboard and, once markApplicationLoaded is
	 * set, stops playback and returns home.
	 */
	private void initMainMenuBar() {

		mainbuttonback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		findViewById(R.id.main_button_logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				hideKeyboard();
				if (isMarkApplicationLoaded()) {
					videoPlayer.stop();
					gotoTiles();
				}
			}
		});

	}

	/**
	 * Creates the player, shown in the tiles state, and hands it to the call listener. Code that
	 * uses videoPlayer without a null check, such as isMediaEngineInitialized, goBack and
	 * showEula, needs this to have run.
	 */
	public void initMovieTiles() {
		videoPlayer = new VideoPlayer(MainActivity.this);
		videoPlayer.setAdapter(listaAdapter);

		showPlayer(VideoPlayerAction.SHOW_TILES, null);
		
		if (android.os.Build.VERSION.SDK_INT > 18) {
			VideoPlayer.addCcChangeListener(this);
		}
		
		// let the player react to the telephony state
		PhoneCallListener.setVideoPlayer(videoPlayer);
	}

	private Profiler startupProfiler;

	/**
	 * Reloads the lineups into the existing header after real authentication, so initList must
	 * already have created marketingTile. It also ends the profiler created in initialSequence.
	 */
	public void initMarketingTiles() {
		// load the lineups into the tiles header, as initList does
		setLineups(DataServerCommunication.getInstance().getFolderAndLineup());
		marketingTile.setupGallery(marketingTiles(lineups));

		startupProfiler.endTimer();
	}

	public boolean isMarkApplicationLoaded() {
		return markApplicationLoaded;
	}

	public void setMarkApplicationLoaded(boolean markApplicationLoaded) {
		this.markApplicationLoaded = markApplicationLoaded;
	}

	public void initDeepLinking(Intent intent) {
		String TAGDEEPLINK = "DEEPLINK";
		boolean deeplinkError = false;
		String deeplinkErrorMsg = DEEPLINK_ERROR_MSG;

		Uri data = intent.getData();

		// Facebook callbacks and non-hierarchical data, such as an opaque mailto-style URI, are
		// neither resolved nor logged.
		if (data != null && data.isHierarchical() && !isFacebookAction(intent)) {
			final List<String> segments = new ArrayList<String>();
			if (intent.getData().getHost() != null  && !intent.getData().getHost().equals("") && !intent.getData().getScheme().equals("http")) {
				segments.add(intent.getData().getHost());
			}

			segments.addAll(intent.getData().getPathSegments());

			if (segments.size() > 0) {
				// =====================/// TWITTER /////==================
				if (segments.get(0).equalsIgnoreCase("callback")) {
					Map<String, List<String>> params = HttpUtil.getQueryParams(intent.getDataString());
					List<String> oauthTokens = params.get("oauth_token");
					List<String> oauthVerifier = params.get("oauth_verifier");

					// The first value of each parameter is used, or an empty string when its list
					// is empty.
					TwitterUtils2.connectTwitter(oauthTokens.size() > 0 ? oauthTokens.get(0) : "", oauthVerifier.size() > 0 ? oauthVerifier.get(0) : "");
					if (settingsTwitter != null) {
						settingsTwitter.init();
					}
					TwitterUtils2.tweetPreview(this);
					return;
				}

				// pd stays null, so the lookups below receive no dialog. The shared
				// currentProgressDialog is the one shown and later dismissed.
				ProgressDialog pd = null;

				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentProgressDialog = new ProgressDialog(MainActivity.this);
						setButtonToProgressDialog(currentProgressDialog);
						
						currentProgressDialog.setMessage(String.format(Statics.getText(MainActivity.this, R.raw.dictionary, "deeplink_loading")));
						currentProgressDialog.setIndeterminate(true);

						currentProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.custom_progress_bar));

						// disable dismiss by tapping outside of the dialog
						currentProgressDialog.setCancelable(false);
						currentProgressDialog.show();
						Log.e("SPINNER", "started");
					}
				});

				// Each segment, from the last, is tried as a configured section, which ends the
				// loop, and then as a channel id. Next it is tried as a program id, then as a
				// station id whose channel is the text before the first underscore. A match
				// without a subscription opens the package details instead. Example: live/abc_7
				// looks up channel abc_7, then program abc_7, then channel abc.
				if (segments.get(0).equalsIgnoreCase(DEEP_LINK_LIVE_CHANEL)) {
					for (int i = segments.size() - 1; i >= 0 && !goSectionAfterConfig(segments.get(i), true, pd); i--) {
						ArrayList<BoChannel> inventoris = DataServerCommunication.getInstance().getChannelsByID(
								MainActivity.this, profileHandler, Arrays.asList(new String[]{segments.get(i)}));
						if (inventoris.size() == 1) {
							// without access to the channel show the package to subscribe
							if (!DataServerCommunication.getInstance().isUserSubscribed(
									MainActivity.this, profileHandler, inventoris.get(0))) {
								Log.e("deeplink","isusersubscribed=false");
								if (inventoris.size()>0) {
									final BoChannel iChan = inventoris.get(0); 
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ShopUtils.goToPackageDetails(MainActivity.this,iChan, pd);
										}
									});
								}
								break;
							}
							Log.e("deeplink","isusersubscribed=true");
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_live_tv");
							initMenuElement(menuElement, 0, inventoris.get(0).id, GuideStripChannel.class, true, pd);
							break;
						}

						BoProgram program = DataServerCommunication.getInstance().getProgramDetail(segments.get(i));
						if (program != null) {
							// without access to the program's channel show the package to subscribe
							ArrayList<BoChannel> channels = DataServerCommunication.getInstance().getChannelsByID(
									MainActivity.this, profileHandler, Arrays.asList(new String[]{program.channel_id}));
							if (channels.size()>0) {
								program.xChannel = channels.get(0);
								if (!DataServerCommunication.getInstance().isUserSubscribed(
										MainActivity.this, profileHandler, program.xChannel)) {
									Log.e("deeplink","isusersubscribed=false");
									final BoProgram iProgram = program; 
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ShopUtils.goToPackageDetails(MainActivity.this,iProgram.xChannel, pd);
										}
									});
									break;
								}
							}
							Log.e("deeplink","isusersubscribed=true");
							
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_live_tv");
							initMenuElement(menuElement, 0, program.id,
									GuideStripProgram.class, true, pd);
							break;
						}

						if (segments.get(i).contains("_")) {
							//check for station type assets
							final ArrayList<BoChannel> programsChannel = DataServerCommunication.getInstance().getChannelsByID(
									MainActivity.this, profileHandler, Arrays.asList(new String[]{segments.get(i).substring(0, segments.get(i).indexOf("_"))}));

							if (programsChannel.size()==1){
								if (!DataServerCommunication.getInstance().isUserSubscribed(
										MainActivity.this, profileHandler, programsChannel.get(0))) {
									Log.e("deeplink","isusersubscribed=false");
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ShopUtils.goToPackageDetails(MainActivity.this,programsChannel.get(0), pd);
										}
									});
									break;
								}
								Log.e("deeplink","isusersubscribed=true");
								
								BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_live_tv");
								initMenuElement(menuElement, 0, programsChannel.get(0).id, GuideStripChannel.class, true, pd);
								break;
							}
						} else {
							Log.d(TAGDEEPLINK, "nothing - "+segments.get(i));
						}

						// Reaching index 1 without a match opens the live TV section and records
						// Network not found. The loop then still tries index 0, the keyword
						// itself. A link with only the keyword never reaches index 1, so it opens
						// something only when the keyword is configured.
						if (i == 1) {
							// nothing found in the live tv category
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_live_tv");
							initMenuElement(menuElement, pd);
							if (segments.size()>1) {
								deeplinkError = true;
								deeplinkErrorMsg = "Network not found";
							}
						}
					}
				} else if (segments.get(0).equalsIgnoreCase(DEEP_LINK_CAMPAIGN)) {
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The second segment is parsed and taken modulo 9, so 12 selects tile
							// 3. A missing or non-numeric segment is ignored.
							if (segments.size() > 1) {
								try {
									int tilePosition = Integer.parseInt(segments.get(1));
									marketingTile.selectTileById(tilePosition % 9);
								} catch (NumberFormatException e) {
									Log.e(TAG, StrUtil.safeStr(e.getMessage()));
								}
							}
						}
					});
				} else if (segments.get(0).equalsIgnoreCase(DEEP_LINK_VOD)) {
					// Each segment is tried as a configured section, then as a VOD show id. A
					// series that is not a movie opens its episodes, and a movie-like series stops
					// the loop without opening anything. Other non-movie items open by series, by
					// network, or as the TV shows section. Movies need a subscription, otherwise
					// the package opens. Next the segment is tried as an offer, then as a VOD
					// network.
					for (int i = segments.size() - 1; i >= 0 && !goSectionAfterConfig(segments.get(i), true, pd); i--) {
						final BoVODShow[] inventoris = DataServerCommunication.getInstance().getVODShows(
								MainActivity.this, profileHandler, new String[]{segments.get(i)});
						if (inventoris.length == 1) {
							if (inventoris[0].type.equals("series")) {
								if (!inventoris[0].isMovie()) {
									BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_tv_shows");
									initMenuElement(menuElement, 0, inventoris[0].id, GuideStripSeries.class, true, pd);
								}
								break;
							}

							if ((!inventoris[0].type.equals("vod") && !inventoris[0].type.equals("episode"))
									|| !inventoris[0].isMovie()) {
								if (inventoris[0].series_id != null) {
									BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_tv_shows");
									initMenuElement(menuElement, 0, inventoris[0].series_id, GuideStripSeries.class, true, pd);
									break;
								}
								if (!StrUtil.isNullOrEmpty(inventoris[0].network)) {
									BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_networks");
									initMenuElement(menuElement, 0, inventoris[0].network, GuideStripVODNetwork.class, true, pd);
									break;
								}
								BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_tv_shows");
								initMenuElement(menuElement, pd);
								break;
							}

							if (!DataServerCommunication.getInstance().isUserSubscribed(
									MainActivity.this, profileHandler, inventoris[0])) {
								final BoVODShow entry = inventoris[0]; 
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ShopUtils.goToPackageDetails(MainActivity.this,entry, pd);
									}
								});
								break;
							}

							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_movies");
							initMenuElement(menuElement, 0, inventoris[0].id, GuideStripEpisode.class, true, pd);
							break;
						}

						// ================ TRIAL PACKAGE PART
						BoOffer[] offers = DataServerCommunication.getInstance().getOfferByIDs(
								MainActivity.this, segments.get(i));
						// A free offer that is not the configured free package is swapped for the
						// configured one, looked up by name. If that lookup does not return
						// exactly one offer, the loop stops. getTrialOrPremiumPackage then picks
						// the package page to show.
						if (offers.length == 1) {
							if (offers[0].offer_type.equals("free")
									&& !offers[0].name.equals(DataServerCommunication.getInstance()
											.getConfiguration().freePackage.name)) {
								offers = DataServerCommunication.getInstance().getOffersbyName(MainActivity.this,
										DataServerCommunication.getInstance().getConfiguration().freePackage.name);
								if (offers.length != 1) {
									break;
								}
							}
							BoOffer newOffer = ShopUtils.getTrialOrPremiumPackage(MainActivity.this, offers[0].name);
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_subscriptions");
							initMenuElement(menuElement, 0, newOffer.id, GuideStripPack.class, true, pd);
							Log.d(TAGDEEPLINK, newOffer.name);
							break;
						}

						if (goVODNetworkSectionAfterConfig(segments.get(i), pd)) {
							break;
						}

						Log.d(TAGDEEPLINK, "nothing - "+segments.get(i));
						if (i == 1) {
							// nothing found in the VOD category
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_tv_shows");
							initMenuElement(menuElement, pd);
							if (segments.size()>1) {
								deeplinkError = true;
								deeplinkErrorMsg = "Clip not found";
							}
						}
					}
				} else if (segments.get(0).equalsIgnoreCase(DEEP_LINK_PACKAGE)) {
					// Unlike the other branches, this one skips the configured sections, and index
					// 0 is also tried as an offer id. A link of just package therefore opens the
					// subscriptions section without logging an error.
					for (int i = segments.size() - 1; i >= 0; i--) {
						BoOffer[] offers = DataServerCommunication.getInstance().getOfferByIDs(
								MainActivity.this, segments.get(i));
						if (offers.length == 1) {
							if (offers[0].offer_type.equals("free")
									&& !offers[0].name.equals(DataServerCommunication.getInstance()
											.getConfiguration().freePackage.name)) {
								offers = DataServerCommunication.getInstance().getOffersbyName(MainActivity.this,
										DataServerCommunication.getInstance().getConfiguration().freePackage.name);
								if (offers.length != 1) {
									break;
								}
							}
							BoOffer newOffer = ShopUtils.getTrialOrPremiumPackage(MainActivity.this, offers[0].name);
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_subscriptions");
							initMenuElement(menuElement, 0, newOffer.id, GuideStripPack.class, true, pd);
							break;
						}
						if (i == 0) {
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_subscriptions");
							initMenuElement(menuElement, pd);
							if (segments.size()>1) {
								deeplinkError = true;
								deeplinkErrorMsg = "Package not found";
							}
						}
					}
				} else if (segments.get(0).equalsIgnoreCase(DEEP_LINK_SETTINGS)) {
					// The second segment clicks settings items built by initGuideSettings; the page
					// is populated later on the UI thread, so they are built here if not yet.
					BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById(MENU_ELEMENT_SETTINGS);
					initMenuElement(menuElement, pd);
					if (segments.size() > 1) {
						if (settingsAbout == null) {
							initGuideSettings(new ArrayList<Serializable>());
						}
						// Subkeys are compared ignoring case. An unknown one leaves the settings
						// section open and only sets the logged error.
						if (segments.get(1).equalsIgnoreCase(DEEP_LINK_SETTINGS_HELP)) {
							settingsHelp.doClick();
						}
						else if (segments.get(1).equalsIgnoreCase(DEEP_LINK_SETTINGS_FACEBOOK)) {
							settingsFacebook.doClick();
						}
						else if (segments.get(1).equalsIgnoreCase(DEEP_LINK_SETTINGS_MANAGE_NOTIFICATIONS)) {
							settingsManageNotifications.doClick();
						}
						else if (segments.get(1).equalsIgnoreCase(DEEP_LINK_SETTINGS_CLOSED_CAPTIONING)) {
							settingsCloseCaptioning.doClick();
						}
						else if (segments.get(1).equalsIgnoreCase(DEEP_LINK_SETTINGS_CLEARSEARCHHISTORY)) {
							settingsClearSearchHistory.doClick();
						}
						else if (segments.get(1).equalsIgnoreCase(DEEP_LINK_SETTINGS_ABOUT)) {
							settingsAbout.doClick();
						}
						else {
							deeplinkError = true;
							deeplinkErrorMsg = "Setting not found";
						}
					}
				} else if (segments.get(0).equalsIgnoreCase(DEEP_LINK_SHOP)) {
					// Marks the subscriptions entry and loads the shop page without pushing the
					// current page.
					final BoTopMenuElement[] menuElements = GuideListFiller.getDefaultNavBarElements();

					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (BoTopMenuElement menuElement : menuElements) {
								if ("id_subscriptions".equals(menuElement.id)) {
									getGuideBarNavigation().markElement(menuElement);
								}
							}
							ServicePopulator sp = new ServicePopulator(MainActivity.this,
									ShopHandler.class.getName(), true);
							showNextGuide(false, 0, 1, sp);
						}
					});
				} else if (segments.get(0).equalsIgnoreCase(DEEP_LINK_NETWORKS)) {
					BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_networks");
					initMenuElement(menuElement, pd);
				}
				else if (segments.get(0).equalsIgnoreCase(DEEP_LINK_SEARCH)) {
					// When authenticated, the search button is clicked on the UI thread, and its
					// handler also checks the network.
					if (getProfileHandler().isUserAuthentificated()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								searchView.performClick();
							}
						});						
					} else {
						// authentication is in progress; the search continues once it succeeds
						pendingDeepSearch = true;
					}
				}
				else {
					// try the configured sections for any other link
					deeplinkError = true;
					deeplinkNotFound = true;
					// deeplinkNotFound stays true even when a section matches; only the logged
					// error is cleared.
					for (int i = segments.size() - 1; i >= 0; i--) {
						if (goSectionAfterConfig(segments.get(i), true, pd)) {
							deeplinkError = false;
							break;
						}
					}
				}

				// The shared dialog is dismissed once every branch has issued its work, including
				// pages still loading on other threads.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ((currentProgressDialog != null) && currentProgressDialog.isShowing()) {
							currentProgressDialog.dismiss();
						}
					}
				});
			} else {
				deeplinkNotFound = true;
				deeplinkError = true;
				deeplinkErrorMsg = "Content not found";
			}

			if (deeplinkError) {
				BoLogDeepLinking.LogLinkError(intent.getData().toString(), deeplinkErrorMsg);
			} else {
				BoLogDeepLinking.LogLinkOpened(intent.getData().toString());
			}
		}
	}

	/**
	 * Skip dismisses the dialog and returns to the tiles. Nothing cancels the lookup itself, so it
	 * can still change the page afterwards.
	 */
	private void setButtonToProgressDialog(final ProgressDialog pd) {
		pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Skip", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				gotoTiles();
				
			}
		});
	}

	/**
	 * Looks key up in DeepLinkMap. A genres entry with a sub-element opens that genre's page. Any
	 * other entry opens its menu section and returns false when the bar has no such element. Every
	 * other map hit counts as found, and an unknown key returns false.
	 */
	private boolean goSectionAfterConfig(String key, boolean showLoading, ProgressDialog pd) {
		boolean found = false;

		DeepLinkMap deeplink = DeepLinkMap.getMapById(key);

		if (deeplink != null) {
			if("id_genres".equals(deeplink.menuElementId) && !StrUtil.isNullOrEmpty(deeplink.subMenuElement)){
				BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById(deeplink.menuElementId);
				initMenuElement(menuElement, 0, deeplink.subMenuElement, GuideStripGenre.class, showLoading, pd);
			}
			else{
				BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById(deeplink.menuElementId);
				if (menuElement == null){
					return false;
				}
				initMenuElement(menuElement, pd);
			}
			found = true;
		}

		return found;
	}

	/**
	 * Maps a network key through BONetwork and opens the networks section filtered by the mapped
	 * search name. Unknown keys return false.
	 */
	private boolean goVODNetworkSectionAfterConfig(String network, ProgressDialog pd) {
		boolean found = true;
		Log.d(TAG,"external_link");

		BONetwork map =  BONetwork.getMapByID(network);

		if (map != null) {
			BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_networks");
			initMenuElement(menuElement, 0, map.solrName, GuideStripVODNetwork.class, true, pd);
		} else {
			found = false;
		}
		return found;
	}

	/**
	 * Short form without a loading flag or dialog.
	 */
	public <T> void initMenuElement(final BoTopMenuElementExt element, final int direction, final String subTypeID, final Class<T> cls) {
		initMenuElement(element,direction,subTypeID,cls,false,null);
	}
	
	/**
	 * Callable from any thread: view work goes through runOnUiThread, and server lookups run on
	 * the caller's thread. The element is marked. With a subTypeID, the section's default page is
	 * recorded on the call stack, so Back returns to it. A detail page is then built according to
	 * cls and shown with the back stack enabled. A null subTypeID only marks the element.
	 */
	public <T> void initMenuElement(final BoTopMenuElementExt element, final int direction, final String subTypeID, final Class<T> cls, final boolean showLoading, final ProgressDialog pd) {
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG + " mark menu", element.id);
				getGuideBarNavigation().markElement(element);
				if (showLoading) {
					Log.e("SPINNER", "started");
				}
			}
		});

		if (subTypeID!=null) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PageCallStack.Element el = new PageCallStack.Element(element, createPopulator(element), 0);
					callstack.update(true, element, el.populator, 0);
				}
			});
			IPopulator populator = null;

			// When no show is found for the series id, populator stays null, and showNextGuide
			// then only hides the progress dialog.
			if (cls.equals(GuideStripSeries.class)) {
				String[] ids = { subTypeID };
				BoVODShow[] shows = DataServerCommunication.getInstance().getVODShows(this, profileHandler, ids);
				if ((shows != null) && (shows.length > 0)) {
					Pair<String, Serializable> param = new Pair<String, Serializable>("show", (Serializable) shows[0]);
					populator = new ServicePopulator(this, FullEpisodeHandler.class.getName(), true, param);
				}
			} else if (cls.equals(GuideStripVODNetwork.class)) {
				Pair<String, Serializable> param = new Pair<String, Serializable>("network", (Serializable) subTypeID);
				populator = new ServicePopulator(this, PrepareVODNetworkHandler.class.getName(), true, param);
			} else if (cls.equals(GuideStripGenre.class)) {
				Pair<String, Serializable> param = new Pair<String, Serializable>("genre", (Serializable) subTypeID);
				populator = new ServicePopulator(this, ShowsByGenreHandler.class.getName(), true, param);
			} else if (cls.equals(GuideStripPack.class)) {
				// The offer's subscribed flag is set before the offer is passed on. 500 ms later
				// the package item page is requested with the same offer, without a back-stack
				// entry.
				final BoOffer offer[] = DataServerCommunication.getInstance().getOfferByIDs(this, subTypeID);
				BoOffer so = DataServerCommunication.getInstance().getOfferIfSubscribedByOfferID(
						this, profileHandler, offer[0].id);
				offer[0].xSubscribed = (so != null);

				final Pair<String, Serializable> pair = new Pair<String, Serializable>("offer", (Serializable) offer[0]);
				populator = new ServicePopulator(getInstance(), PackageDetailHandler.class.getName(), true, pair);

				Runnable r = new Runnable() {
					@Override
					public void run() {
						ServicePopulator sp2 = new ServicePopulator(getInstance(), PackageItemHandler.class.getName(), false, pair);
						getInstance().showNextGuide(false, 1, 0, sp2);
					}
				};

				handler.postDelayed(r, 500);
				
			} else {
				// populate is called by showNextGuide, which itself runs on the UI thread, so the
				// server calls here run there too. An exception keeps the items gathered so far,
				// and the dialog passed in is dismissed either way.
				populator = new LocalPopulator(this, 1, handler) {
					@Override
					public void populate() {
						ArrayList<Serializable> items = new ArrayList<Serializable>();

						try {
							if (cls.equals(GuideStripChannel.class)) {

								ArrayList<String> ids = new ArrayList<String>();
								ids.add(subTypeID);
								final ArrayList<BoChannel> channels = DataServerCommunication.getInstance().getChannelsByID(
										MainActivity.this, profileHandler, ids);
								if (channels != null && channels.size() > 0) {

									MainActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (videoPlayer != null && !videoPlayer.isPlaying()) {
												showPlayer(channels.get(0));
											}
										}
									});

									// Program times are compared in seconds since the epoch.
									long nowtime = Calendar.getInstance().getTimeInMillis() / 1000;
									Serializable[] it = ChannelUtils.getGuideItemListChannels(channels.get(0), channels.get(0),
											DataServerCommunication.getInstance().getAllChannelsProgram(
													new String[] { subTypeID }, nowtime),nowtime);
									for (Serializable item : it) {
										items.add(item);
									}
								}
							} else if (cls.equals(GuideStripProgram.class)) {
								final BoProgram program = DataServerCommunication.getInstance().getProgramDetail(subTypeID);
								ArrayList<String> ids = new ArrayList<String>();
								ids.add(program.channel_id);
								final ArrayList<BoChannel> channels = DataServerCommunication.getInstance().getChannelsByID(
										MainActivity.this, profileHandler, ids);

								// Example with now at 1000 s: a program from 900 to 1400 plays,
								// since 1400 > 1300 and 900 < 1300. One from 1250 to 1290 ends
								// before now + 300, so its channel plays instead and the program
								// is hearted.
								long nowtime = Calendar.getInstance().getTimeInMillis() / 1000;
								// play the program if it runs within the next five minutes
								if ((program.end_time > nowtime + 5 * 60) && (program.start_time < (nowtime + 5 * 60))) {
									MainActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showPlayer(program);
										}
									});
								}
								else {
									MainActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (channels != null && channels.size() > 0) {
												showPlayer(channels.get(0));
											}
										}
									});
									DataServerCommunication.getInstance().heartItem(
											MainActivity.this, profileHandler, program.id, program.type);
								}

								if (channels != null && channels.size() > 0) {
									Serializable[] it = ChannelUtils.getGuideItemListChannels(channels.get(0), channels.get(0),
											DataServerCommunication.getInstance().getAllChannelsProgram(
													new String[] { program.channel_id }, nowtime), nowtime);
									for (Serializable item : it) {
										items.add(item);
									}
								}
							} else if (cls.equals(GuideStripEpisode.class)) {
								final BoVODShow[] shows = DataServerCommunication.getInstance().getVODShows(
										MainActivity.this, profileHandler, new String[] {subTypeID});
								items.add(new GuideStripMovieDetail(MainActivity.this, shows[0], null));
							}
						} catch (Exception ex) {
						}
						if (pd != null) {
							Log.e("SPINNER", "stopped");
							pd.dismiss();
						}

						result = items.toArray(new Serializable[] {});
					}
				};
			} 

			// populator is copied into a final local so the UI runnable can use it.
			final IPopulator pl = populator;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showNextGuide(true, direction, 0, pl);
				}
			});
		}
	}

	
	/**
	 * Locks menubarMutex while populateGuideList posts the section change.
	 */
	public void initMenuElement(final BoTopMenuElementExt element, final int direction, final int firstSelected, ProgressDialog pd) {
		synchronized (menubarMutex) {
			populateGuideList(element, firstSelected, pd);
		}
	}


	public void initMenuElement(final BoTopMenuElementExt element, final int direction, final int firstSelected) {
		initMenuElement(element, direction, firstSelected, null);
	}
	public void initMenuElement(final BoTopMenuElementExt element, ProgressDialog pd) {
		initMenuElement(element, 0, 0, pd);
	}
	
	public void initMenuElement(final BoTopMenuElementExt element) {
		initMenuElement(element, 0, 0, null);
	}

	/**
	 * Skipped while roaming. Without a stored registration id (an empty string), registration
	 * starts; otherwise the existing id is sent to the server with the profile. Errors, including
	 * those from checkDevice and checkManifest, are logged and ignored.
	 */
	public void initGCM() {
		try {
			if (!PhoneUtils.isNetworkRoaming(this)) {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				String regId = GCMRegistrar.getRegistrationId(this);
				if (regId.equals("")) {
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				} else {
					DataServerCommunication.getInstance().updatePushNotificationID(
							this, regId, getProfileId(), getToken(), "YOUR_GCM_SENDER_ID");
					Log.v("GCMRegistrar", "Already registered");
				}
			}
		} catch (Exception ex) {
			Log.d(TAG + "GCM", ex.getMessage());
		}
	}

	/**
	 * Builds the header rows of a page: the search box when asked for and present, and a loading
	 * strip. The strip's height fills the list below the navigation support and below the tiles
	 * when they are visible. Example: a 1600-pixel list, 200 of navigation and 500 of visible
	 * tiles give a 900-pixel strip.
	 */
	public Serializable[] getGuideBarNavigation(boolean withSearch, boolean withLoading, BoTopMenuElementExt element) {
		ArrayList<Serializable> result = new ArrayList<Serializable>();
		if (withSearch && (guideBarSearch != null)) { // add search box
			result.add(guideBarSearch);
		}

		if (withLoading) {
			int h = findViewById(R.id.main_movie_list).getHeight()-findViewById(R.id.navigation_support).getHeight();
			if(marketingTile.getVisibility()==View.VISIBLE){
				h -= marketingTile.getHeight();
			}

			GuideStripLoading loading = new GuideStripLoading(this, h);
			result.add(loading);
		}
		
		return result.toArray(new Serializable[] {});
	}

	public boolean isPlayerHideable() {
		return isPlayerHideable;
	}

	//Calculate free space (available height) defined layout for list
	public int calculateFreeSpace() {
		int height;
		WindowManager mWinMgr = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		height = mWinMgr.getDefaultDisplay().getHeight();

		ListView listView = (ListView) findViewById(R.id.main_movie_list);
		FrameLayout mainMenu = (FrameLayout) findViewById(R.id.main_menu);

		return height - listView.getTop() - mainMenu.getHeight();

	}

	/**
	 * Section switch, doing nothing for a null element. The element is marked, and after the bar's
	 * animation ends the back stack is cleared and the section page is shown without a back-stack
	 * entry, selecting firstSelected.
	 */
	public <T> void populateGuideList(final BoTopMenuElementExt element, final int firstSelected, final ProgressDialog pd) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (element != null) {
					Log.d(TAG + " mark menu", element.id);
					getGuideBarNavigation().markElement(element, new GuideBarNavigationNew.IAnimationEnd() {
						@Override
						public void animationEnded() {
							clearBackStack();
							IPopulator populator = createPopulator(element);
							showNextGuide(false, 0, firstSelected, populator);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Picks the page source for a menu element by id. The checks are independent, so a later match
	 * overrides an earlier one; an element with a mapped genre name always gets the genre handler.
	 * Settings are built locally. Unknown ids return null, for which showNextGuide only hides the
	 * progress dialog. Each handler gets the authentication state at creation time.
	 */
	protected IPopulator createPopulator(final BoTopMenuElementExt element) {
		IPopulator populator = null;
		if (element.id.equals("id_networks"))
			populator = new ServicePopulator(this, NetworksHandler.class.getName(),
					profileHandler.isUserAuthentificated());
		if (element.id.equals("id_live_tv"))
			populator = new ServicePopulator(this, LiveTvHandler.class.getName(),
					profileHandler.isUserAuthentificated());
		if (element.id.equals("id_genres"))
			populator = new ServicePopulator(this, GenresHandler.class.getName(),
					profileHandler.isUserAuthentificated());
		if (element.id.equals("id_movies"))
			populator = new ServicePopulator(this, MoviesHandler.class.getName(),
					profileHandler.isUserAuthentificated());
		if (element.id.equals("id_my_media"))
			populator = new ServicePopulator(this, MyShowsHandler.class.getName(),
					profileHandler.isUserAuthentificated());
		if (element.id.equals("id_subscriptions"))
			populator = new ServicePopulator(this, ShopHandler.class.getName(), profileHandler.isUserAuthentificated());
		if (element.mappedGenreName != null) { // For More Genres
			Pair<String, Serializable> param = new Pair<String, Serializable>("genre", (Serializable) element.mappedGenreName);
			populator = new ServicePopulator(this, ShowsByGenreHandler.class.getName(), profileHandler.isUserAuthentificated(), param);
		} 
		if (MENU_ELEMENT_SETTINGS.equals(element.id)) {
			populator = new LocalPopulator(this, 0) {
				@Override
				public void populate() {
					ArrayList<Serializable> items = new ArrayList<Serializable>();
					initGuideSettings(items);
					result = items.toArray(new Serializable[] {});
				}
			};
		}
		return populator;
	}
	
	// Animation
	public void fadeInOutEffect(boolean show) {
		if (show) {
			Animation fade = AnimationUtils.loadAnimation(getInstance(), R.anim.fade_in);
			// The first row is skipped when it is the visible tiles header.
			int lastRow = guideList.getCount();
			boolean isOk = marketingTile.getVisibility() == View.VISIBLE
						   && guideList.getChildAt(0) != null
						   && (guideList.getChildAt(0) instanceof MarketingTiles);
			// skip the marketing tiles header
			for (int i=(isOk? 1:0); i<lastRow; i++) {
				if (guideList.getChildAt(i) != null 
					&& !(guideList.getChildAt(i) instanceof GuideStripLoading)) {
					guideList.getChildAt(i).setAnimation(fade);
					guideList.getChildAt(i).setVisibility(View.VISIBLE);
				}
			}
			guideList.invalidate();
		}
	}

	/**
	 * Each field is null until initGuideSettings first runs, and every later run replaces it.
	 */
	private GuideItemSetting settingsHelp;
	private GuideItemSetting settingsPrivacyPolicy;
	private GuideItemSetting settingsEula;
	private GuideItemSetting settingsManageNotifications;
	private GuideItemSetting settingsCloseCaptioning;
	private GuideItemSetting settingsClearSearchHistory;
	private GuideItemSetting settingsAbout;
	private GuideItemSettingsFacebook settingsFacebook;
	private GuideItemSettingTwitter settingsTwitter;
	
	/**
	 * The fields are kept for the settings deep links.
	 */
	public void initGuideSettings(List<Serializable> result) {

		// Every item is rebuilt on each call. A title spacer, then the items in display order, are
		// appended to result.
		settingsHelp = new GuideItemSetting(this,
				String.format(Statics.getText(this, R.raw.dictionary, "settings_help")),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Online, the help opens from the server and a background thread copies it
						// into the external cache. Offline, the cached copy is used if it exists,
						// else the bundled asset.
						final File extCacheDirectory = getApplicationContext().getExternalCacheDir();

				        final String hostName = DataServerCommunication.BACKEND_URL_V3+"core/v3/resource/att/symerex/5.0/Android/";
				        String assetFilePath = "file:///android_asset/help/help.en-US.html";
				        String sdFilePath = "file:///"+extCacheDirectory+"/attTvHelp/help.en-US.html";
				        
				        ConnectivityManager cxnMgr = 
				        		(ConnectivityManager)getApplicationContext()
				        			.getSystemService(Context.CONNECTIVITY_SERVICE);
				        if (cxnMgr.getActiveNetworkInfo() != null) {
				        	// show the online help and cache it for offline use
							Intent intent = new Intent(MainActivity.this, DisplayHtmlScreen.class);
				        	intent.putExtra("resource", hostName+"/help.en-US.html"); 
							startActivity(intent);
				        	Thread thread = new Thread(new Runnable() {
				        		@Override
				        		public void run() {
						        	try {
									SoupHelpParser.parseHelpHtml(hostName, "help.en-US.html", extCacheDirectory+"/attTvHelp");
				        			} catch (IOException e) {
									Log.e(TAG, StrUtil.safeStr(e.getMessage()), e);
								}
				        		}});
				        	thread.start();
				        } else {
							Intent intent = new Intent(MainActivity.this, DisplayHtmlScreen.class);

							File helpFile = new File(extCacheDirectory+"/attTvHelp", "help.en-US.html");
							if(!helpFile.exists())
					        	intent.putExtra("resource", assetFilePath); 
							else
					        	intent.putExtra("resource", sdFilePath); 
							startActivity(intent);
				        }
					}
				}
		);

		settingsPrivacyPolicy = new GuideItemSetting(this,
				String.format(Statics.getText(this, R.raw.dictionary, "settings_privacy_policy")),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
								String.format(Statics.getText(MainActivity.this, R.raw.dictionary, 
										      "settings_privacy_link"))));
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
		);

		settingsEula = new GuideItemSetting(this,
				String.format(Statics.getText(this, R.raw.dictionary, "settings_eula")),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
				        showEula();
					}
				}
		);

		settingsManageNotifications = new GuideItemSetting(
				this,
				Statics.getText(this, R.raw.dictionary, "settings_manage_notifications"),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogConfirmFavorite.showDialog(MainActivity.this, false);
					}
				}
		);

		settingsCloseCaptioning = new GuideItemSetting(
				this,
				Statics.getText(this, R.raw.dictionary, "settings_captioning"),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (android.os.Build.VERSION.SDK_INT >= 19)
						{
							// the platform provides the captioning settings
							Intent intent = new Intent(Settings.ACTION_CAPTIONING_SETTINGS);
							startActivity(intent);							
						}
						else {
							if(videoPlayer != null)
						   		VideoPlayer.setCcLogSwitch(true);
							// Before API 19 the app's own CcActivity opens, and caption logging is
							// switched on first when a player exists.
							Intent ccIntent = new Intent(MainActivity.this, CcActivity.class);
							startActivity(ccIntent);
						}
					}
				}
		);
		// Which dialog button maps to which listener is decided by Messages.showAlert.
		settingsClearSearchHistory = new GuideItemSetting(this,
				Statics.getText(this, R.raw.dictionary, "settings_clear_search"),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Messages.getInstance().showAlert(MainActivity.this, "clear_search", false,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {
							// Only this listener clears the history, closing the database
							// afterwards.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DatabaseHandler db = new DatabaseHandler(MainActivity.this);
								db.clearSearchHistory();
								db.close();
							}
						});

					}
				}
		);

		// Started for result 12346, so an OK from About finishes this activity in
		// onActivityResult.
		settingsAbout = new GuideItemSetting(this,
				Statics.getText(this, R.raw.dictionary, "settings_about"),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(MainActivity.this, AboutActivity.class);
						intent.putExtra("resurce", R.raw.about);
						intent.putExtra("profileID", instance.getProfileHandler().getProfileId());
						startActivityForResult(intent, 12346);
					}
				}
		);

		settingsFacebook = new GuideItemSettingsFacebook(this, FacebookConstants.permissions);
		settingsTwitter = new GuideItemSettingTwitter(this);

		// Display order of the settings page, after the title spacer.
		Serializable[] items = new Serializable[] {
				settingsHelp, 
				settingsManageNotifications,
				settingsFacebook,
				settingsTwitter,
				settingsCloseCaptioning,
				settingsClearSearchHistory,
				settingsEula,
				settingsPrivacyPolicy,
				settingsAbout
		};

		result.add(new GuideBarSpacer(this, 
				String.format(Statics.getText(this, R.raw.dictionary, "settings_title")))
				);
		for (Serializable item : items) {
			result.add(item);
		}

	}

	/**
	 * Resolves a marketing tile by media type. The path is the genre ids of the lineup path plus
	 * the lineup id unless it is -1. Example: genres 5 and 8 with lineup 42 give [5, 8, 42], tried
	 * from 42 backwards. Live tiles try sections, channels and programs; VOD and folder tiles try
	 * sections, shows, offers and networks. External links open in a browser, and package tiles
	 * try a section, then the offer. Other types try sections except index 0.
	 */
	public void gotoDetailAndPlay(BoMarketingTile tile) {

		ProgressDialog pd = null;
		String TAGTILES = "symerex.tiles";
		List<String> pathId = new ArrayList<String>();
		if (tile.lineup.path != null) {
			for (BoFolderAndLineup.Genre category : tile.lineup.path) {
				if(category != null) {
					pathId.add(Integer.valueOf(category.genre_id).toString());
				}
			}
		}
		if ((Integer.valueOf(tile.lineup.id) != null) && (tile.lineup.id != -1)) {
			pathId.add(Integer.valueOf(tile.lineup.id).toString());
		}    	

		String[] pathIds = pathId.toArray(new String[] {});
		if ("tv".equals(tile.lineup.media_type)) { // live
			for (int i = pathIds.length - 1; i >= 0; i--) {
				if (goSectionAfterConfig(pathIds[i], true, pd)) {
					break;
				}
				ArrayList<BoChannel> inventoris = DataServerCommunication.getInstance().getChannelsByID(
						MainActivity.this, profileHandler, Arrays.asList(new String[]{pathIds[i]}));
				if (inventoris.size() == 1) {
					// without access show the package to subscribe
					if (!DataServerCommunication.getInstance().isUserSubscribed(
							MainActivity.this, profileHandler, inventoris.get(0))) {
						ShopUtils.goToPackageDetails(MainActivity.this,inventoris.get(0), pd);
						break;
					} else {
						BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_live_tv");
						initMenuElement(menuElement, 0, inventoris.get(0).id, GuideStripChannel.class, true, pd);
						break;
					}
				} else {
					final String fstring = pathIds[i];
					BoProgram program = DataServerCommunication.getInstance().getProgramDetail(fstring);
					if (program != null) {
						BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_live_tv");
						initMenuElement(menuElement, 0, program.channel_id, GuideStripChannel.class, true, pd);
						break;
					}
					// An unmatched segment opens the live TV section, and the loop goes on to the
					// previous segment.
					Log.d(TAGTILES, "" + pathIds[i]);
					BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_live_tv");
					initMenuElement(menuElement, pd);
				}
			}
		} else if ("vod".equals(tile.lineup.media_type) || "folder".equals(tile.lineup.media_type)) { // VOD
			for (int i = pathIds.length - 1; i >= 0; i--) {
				if (goSectionAfterConfig(pathIds[i], true, pd)) {
					break;
				}
				final BoVODShow[] inventoris = DataServerCommunication.getInstance().getVODShows(
						MainActivity.this, profileHandler, new String[]{pathIds[i]});

				if (inventoris.length == 1) {
					// A series that is not a movie opens its episodes. A movie-like series needs a
					// subscription and otherwise opens as an episode page under networks.
					if ("series".equals(inventoris[0].type)) {
						if (!inventoris[0].isMovie()) {
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_tv_shows");
							initMenuElement(menuElement, 0, inventoris[0].id, GuideStripSeries.class, true, pd);
							break;
						}

						// without access show the package to subscribe
						if (!DataServerCommunication.getInstance().isUserSubscribed(
								MainActivity.this, profileHandler, inventoris[0])) {
							ShopUtils.goToPackageDetails(MainActivity.this,inventoris[0], pd);
							break;
						} else {
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_networks");
							initMenuElement(menuElement, 0, inventoris[0].id, GuideStripEpisode.class, true, pd);
							break;
						}

					} else {
						BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_tv_shows");

						if (inventoris[0].series_id != null) {
							initMenuElement(menuElement, 0, inventoris[0].series_id, GuideStripSeries.class, true, pd);
							break;
						}

						initMenuElement(menuElement, pd);
						break;
					}
				} else {

					BoOffer[] offers = DataServerCommunication.getInstance().getOfferByIDs(
							MainActivity.this, pathIds[i]);

					// Both branches open the offer on the subscriptions page. The free branch
					// first swaps in the configured free package and stops if it is not found
					// exactly once.
					if(offers.length == 1) {
						if (offers[0].offer_type.equals("free")
								&& !offers[0].name.equals(DataServerCommunication.getInstance()
										.getConfiguration().freePackage.name)) {
							offers = DataServerCommunication.getInstance().getOffersbyName(MainActivity.this,
									DataServerCommunication.getInstance().getConfiguration().freePackage.name);
							if (offers.length != 1) {
								break;
							}

							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_subscriptions");
							initMenuElement(menuElement, 0, offers[0].id, GuideStripPack.class, true, pd);
						} else {

							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_subscriptions");
							initMenuElement(menuElement, 0, offers[0].id, GuideStripPack.class, true, pd);
						}
						Log.d(TAGTILES, offers[0].name);
						break;
					} else {
						// Only when every lookup fails does index 0 fall back to the full episodes
						// section.
						if (goVODNetworkSectionAfterConfig(pathIds[i], pd)) {
							break;
						}
						Log.d(TAGTILES, "nothing - " + pathIds[i]);
						if (i == 0) {
							// nothing found in the VOD category
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_full_episodes");
							initMenuElement(menuElement, pd);
						}
					}
				}
			}
		}else if("web_link_external".equals(tile.lineup.media_type)){ 
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tile.lineup.external_url));
            startActivity(browserIntent);
        }
		else if ("package".equals(tile.lineup.media_type)) {
			// A configured section for the package id wins; otherwise the offer opens, or the
			// plain subscriptions section when the id does not match exactly one offer.
			if (!goSectionAfterConfig(tile.lineup.package_id, true, pd)) {
				BoOffer[] inventoris = DataServerCommunication.getInstance().getOfferByIDs(MainActivity.this,
						tile.lineup.package_id);
				if (inventoris.length == 1) {
					if (inventoris[0].offer_type.equals("free")
							&& !inventoris[0].name.equals(DataServerCommunication
							.getInstance().getConfiguration().freePackage.name)) {
						inventoris = DataServerCommunication.getInstance().getOffersbyName(MainActivity.this,
								DataServerCommunication.getInstance().getConfiguration().freePackage.name);
						if (inventoris.length == 1) {
							BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_subscriptions");
							initMenuElement(menuElement, 0, inventoris[0].id, GuideStripPack.class, true, pd);
						}
					} else {

						BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_subscriptions");
						initMenuElement(menuElement, 0, inventoris[0].id, GuideStripPack.class, true, pd);
					}
				} else {
					BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_subscriptions");
					initMenuElement(menuElement, pd);
				}
			}
		} else {
			// The loop stops before index 0, so the first path id is never tried.
			for (int i = pathIds.length - 1; i > 0; i--) {
				if (goSectionAfterConfig(pathIds[i], true, pd)) {
					break;
				}
			}
			Log.d(TAGTILES, tile.lineup.media_type);
		}
	}

	/**
	 * Collects the download strips from the adapter's raw items. It returns an empty array, never
	 * null, when there are none, and needs the guide list to hold a GuideStripAdapter.
	 */
	public GuideStripDownload[] getDownloadingItems() {
		ArrayList<GuideStripDownload> tempList = null;
		List<Object> items = ((GuideStripAdapter)(guideList.getAdapter())).getRawItems();
		if (items != null && items.size()>0) {
			tempList = new ArrayList<GuideStripDownload>();
			for(Object item : items) {
				if (item instanceof GuideStripDownload) {
					tempList.add((GuideStripDownload)item);
				}
			}
		}
		if (tempList == null) {
			return new GuideStripDownload[0];
		}
		return tempList.toArray(new GuideStripDownload[tempList.size()]);
	}

	/**
	 * The second listener opens the system screen for adding an account.
	 */
	public void notifyNoGoogleAccount() {
		Messages.getInstance().showAlert(this, "no_gmail_acc", false,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// sent to add an account.
						Intent intent = new Intent(
								android.provider.Settings.ACTION_ADD_ACCOUNT);
						startActivity(intent);
					}
				}
				);
	}

	/**
	 * Only bundles with ref_type are handled. Inside the app (gcm extra SHOW_DIALOG), a program or
	 * series alert whose key is not series:series shows its text with a button that jumps to the
	 * item on BUTTON_NEUTRAL; other alerts only show their text. From a launch or a new intent
	 * without that flag, the jump happens directly. Exceptions are logged and swallowed.
	 */
	public void handleNotification(final Bundle b) {
		try {
			if (b.containsKey(MSG_REF_TYPE)) {
				Log.d(TAG + "received message", b.getString(MSG_ALERT));
				if (b.containsKey("gcm") &&
						b.getString("gcm")
						.equals("SHOW_DIALOG")) {

					final String refType = b.getString(MSG_REF_TYPE);
					final String collapseKey = b.getString(MSG_KEY);
					if ((refType.equals("program") || refType.equals("series")) &&
							!collapseKey.equals("series:series")) {
						Messages.getInstance().showAlert(this, "push_within_app_no_deeplink", false,
								null, b.getString(MSG_ALERT),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (which == AlertDialog.BUTTON_NEUTRAL) {
											jumpToPushNotificationItem(refType, b);
										}
									}
								},
								true, false);
					}
					else {
						Messages.getInstance().showAlert(this,
								"push_no_deeplink",
								false, null,
								b.getString(MSG_ALERT),	new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}, true, false);
					}

				} else {
					// Without the in-app flag, no text is shown; only the jump happens.
					final String refType = b.getString(MSG_REF_TYPE);
					final String collapseKey = b.getString(MSG_KEY);
					if ((refType.equals("program") || refType.equals("series")) && !collapseKey.equals("series:series")) {
						jumpToPushNotificationItem(refType, b);
					}
				}
			}
		}
		catch(Exception x){
			Log.e("error","com.symerex.client.tv.MainActivity.handleNotification", x);
			x.printStackTrace();
		}
	}

	/**
	 * For a program, the key after the first colon is cut at the first underscore to get the
	 * channel: program:abc_123 gives abc, opened as a live channel page. For a series, everything
	 * after the colon is the series id, so series:77 gives 77. initMenuElement receives no dialog,
	 * so the shared currentProgressDialog is the only handle to the one shown here.
	 */
	private void jumpToPushNotificationItem(final String refType, final Bundle b) {

		currentProgressDialog = new ProgressDialog(this);
		setButtonToProgressDialog(currentProgressDialog);

		currentProgressDialog.setMessage(String.format(Statics.getText(MainActivity.this, R.raw.dictionary, "deeplink_loading")));
		currentProgressDialog.setIndeterminate(true);

		currentProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.custom_progress_bar));

		// disable dismiss by tapping outside of the
		// dialog
		currentProgressDialog.setCancelable(false);
		currentProgressDialog.show();

		Log.d(TAG + " jumpToPushNotificationItem", refType);
		if (refType.equals("program")) {
			setPushNotifType("live");
			String rawKey = b.getString(MSG_KEY);
			String mKey = rawKey.substring(rawKey.indexOf(":") + 1);
			// 95 is the character code of '_', so this cuts at the first underscore.
			String channelid = mKey.substring(0, mKey.indexOf(95));
			BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_live_tv");
			initMenuElement(menuElement, 1, channelid, GuideStripChannel.class, true, null);
		}
		if (refType.equals("series")) {
			setPushNotifType("vod");
			String rawKey = b.getString(MSG_KEY);
			String seriesID = rawKey.substring(rawKey.indexOf(":") + 1);
			BoTopMenuElementExt menuElement = getGuideBarNavigation().findElementById("id_tv_shows");
			initMenuElement(menuElement, -1, seriesID, GuideStripSeries.class, true, null);
		}
	}

	/**
	 * Non-VOD shows are ignored and leave any earlier value in place.
	 */
	public void setCurrentMovie(BoShowBase currentMovie) {
		if(currentMovie instanceof BoVODShow){
			this.currentShow = currentMovie;
		}
	}

	/**
	 * Null when the profile holds no token.
	 */
	public String getAccessToken() {
		BoAuthToken token = profileHandler.getToken();
		String tmpStr = (token != null) ? token.access_token : null;
		return tmpStr;
	}

	public String getProfileId() {
		return (profileHandler != null) ? profileHandler.getProfileId() : null;
	}
	public BoAuthToken getToken() {
		return (profileHandler != null) ? profileHandler.getToken() : null;
	}

	private EditText searchEditText = null;

	/**
	 * Enter searches the trimmed text when it is not blank, and each text change asks for
	 * suggestions. The microphone starts speech recognition for result 12345. The search button
	 * needs a connection and full authentication, including the media engine. It then records the
	 * stack depth and pushes a page of recent searches, clearing the field when none are found.
	 */
	private void initSearchBar() {
		searchCallstackSize = -1;
		setSearchEditText((EditText) findViewById(R.id.textView_search));

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getSearchEditText().setHint(
						Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "search_in"));
			}
		});
		getSearchEditText().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					String strSearch = ((EditText) v).getText().toString();
					if (!strSearch.trim().isEmpty()) {
						searchShows(strSearch.trim());
					}
					hideKeyboard();
				}
				// Returning false lets the field still process Enter after the search.
				return false;
			}
		});

		getSearchEditText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isKeyboardVisible = true;
			}
		});
		getSearchEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					isKeyboardVisible = true;
				}
			}
		});

		getSearchEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchSuggestions(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		findViewById(R.id.search_voice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent mIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				mIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				mIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice recognition Search ...");
				try {
					startActivityForResult(mIntent, 12345);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});

		searchView = findViewById(R.id.main_button_search);
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!PhoneUtils.hasInternetConnection(MainActivity.this)){
					Messages.getInstance().showAlert(MainActivity.this, "err_no_net_offline");
				} else { 
					Log.d(TAG, "SEARCH click");
					if (!isUserAuthentificated()) {
						Messages.getInstance().showAlert(MainActivity.this, "auth_pending");
					} else if (!isSearchOpen) {
						displaySearch(true, false);

						if (getSearchEditText() != null) {
							getSearchEditText().requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.showSoftInput(getSearchEditText(), 0);
							isKeyboardVisible = false;
						}
						// The depth is recorded before showNextGuide pushes the search page, so
						// goBack can unwind to it.
						searchCallstackSize = getCallstack().size();
						LocalPopulator lp = new LocalPopulator(MainActivity.this, 0) {
							@Override
							public void populate() {
								// A single-row result holds only the leading empty-space row,
								// meaning there are no recent searches.
								result = getLastSearches("");
								if (result.length == 1) {
									getSearchEditText().setText("");
								}
							}
						};

						showNextGuide(true, 0, 0, lp);
					}
				}
			}
		});
	}

	/**
	 * Returns up to ten recent searches matching key, each one clicking through to searchShows. A
	 * recent-searches spacer goes above them when any exist, and an empty-space row always leads,
	 * so with no searches the array has length 1. The spacer text is cleared now and again on the
	 * UI thread.
	 */
	public Serializable[] getLastSearches(String key) {

		((TextView) findViewById(R.id.search_spacer_text)).setText("");

		DatabaseHandler db = new DatabaseHandler(MainActivity.this);
		ArrayList<BoSearch> lastSearches = db.getSearches(key, DEFAULT_NR_OF_SEARCHES);
		db.close();

		ArrayList<Object> result = new ArrayList<Object>();
		for (BoSearch s : lastSearches) {
			GuideSearchElement se = new GuideSearchElement(MainActivity.this, s.getKey(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final View finalView = v;
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((TextView) findViewById(R.id.search_spacer_text)).setText(String.format(
									Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "searching_for"),
									((GuideSearchElement) finalView).getSearchText()));
						}
					});
					searchShows(((GuideSearchElement) v).getSearchText());
				}
			});
			result.add(se);
		}
		if (result.size() > 0) {
			result.add(0, new GuideBarSpacer(MainActivity.this, Statics.getText(MainActivity.getInstance(),
					R.raw.dictionary, "search_recent")));
		}

		// Inserted at index 0 after the spacer, so it always comes first.
		result.add(0, new GuideStripEmptySpace(getInstance()));

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.search_spacer_text)).setText("");
			}
		});

		return result.toArray(new Serializable[] {});
	}

	/**
	 * Sets the spacer text directly, so it must run on the UI thread. The results page replaces
	 * the current page without a back-stack entry, and the keyboard is hidden.
	 */
	public void searchShows(String text) {
        ((TextView) findViewById(R.id.search_spacer_text)).setText(String.format(Statics.getText(getInstance(),
				R.raw.dictionary, "searching_for"), text));
		Pair<String, Serializable> param = new Pair<String, Serializable>("text", text);
		ServicePopulator sp = new ServicePopulator(this, SearchShowsHandler.class.getName(), true, param);

		showNextGuide(false, 1, 0, sp);
		hideKeyboard();
	}

	/**
	 * Two or more characters ask the server for suggestions. Shorter text, including empty text,
	 * shows recent searches again. Example: typing a shows recent searches; typing ab asks for
	 * suggestions.
	 */
	public void searchSuggestions(String text) {
		((TextView) findViewById(R.id.search_spacer_text)).setText("");

		if(text != null && text.length() > 1) {
			((TextView) findViewById(R.id.search_spacer_text)).setText("");
			Pair<String, Serializable> param = new Pair<String, Serializable>("text", text);
			ServicePopulator sp = new ServicePopulator(this, SearchSuggestionsHandler.class.getName(), true, param);
			showNextGuide(false, 1, 0, sp);
		} else {
				LocalPopulator lp = new LocalPopulator(MainActivity.getInstance(), 0) {
					@Override
					public void populate() {
						Serializable[] items = getLastSearches("");
						result = items;
					}
				};

				showNextGuide(false, 1, 0, lp);
		}
	}

	/**
	 * May be called from any thread. A null or empty list shows the no-result text, otherwise the
	 * searching text.
	 */
	public void setSuggestionsResult(final String text, final List<Serializable> result) {
	 this.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			if (result == null || (result != null && result.size() == 0)) {
				((TextView) findViewById(R.id.search_spacer_text)).setText(String.format(
						Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "search_no_result"), text));
			}
			else {
				((TextView) findViewById(R.id.search_spacer_text)).setText(String.format(
						Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "searching_for"), text));
			}

		}
	 });
}

	/**
	 * Fewer than two items, such as a single row, count as no result.
	 */
	public void setSearchShowsResult(final String text, final List<Serializable> result) {
		 this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result == null || (result != null && result.size() < 2)) {
					((TextView) findViewById(R.id.search_spacer_text)).setText(String.format(
							Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "search_no_result"), text));
				}
				else {
					((TextView) findViewById(R.id.search_spacer_text)).setText(String.format(
							Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "search_results"), text));
				}

			}
		 });
	}

	public GuideBarNavigationNew getHandlerGuideBarNavigation() {
		return getGuideBarNavigation();
	}

	public IProfileHandler getProfileHandler() {
		return profileHandler;
	}

	boolean isSearchOpen = false;
	/**
	 * Opening search hides both the tiles and the player. Closing it restores the state from
	 * before, RESUME_PLAYING when playback had started, unless ignorePlayer is set. The navigation
	 * bar is shown exactly when search is closed.
	 */
	private void displaySearch(boolean visible, boolean ignorePlayer) {
		if(!visible) {
			hideKeyboard();
		}
		
		showSearchBar(visible);
		
		if(!ignorePlayer) {
			// The third argument marks this as a search call, so previousAction is not
			// overwritten.
			showPlayer(visible? VideoPlayerAction.HIDE_BOTH : (previousAction==VideoPlayerAction.START_PLAYING? VideoPlayerAction.RESUME_PLAYING:previousAction), null, true);
		}
		handle.displayNavBar(!visible);
	}
	
	/**
	 * setCurrent(null) also drops the current page, so getCallingOffer then looks only at the
	 * stack.
	 */
	public void clearBackStack(){
		getCallstack().clear();
		getCallstack().setCurrent(null);
		mainbuttonback.setVisibility(View.GONE);
	}

	/**
	 * The search bar and the search button always have opposite visibility.
	 */
	private void showSearchBar(boolean visible) {
		findViewById(R.id.search_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
		findViewById(R.id.main_button_search).setVisibility(!visible ? View.VISIBLE : View.GONE);
        isSearchOpen = visible;
	}

	public boolean isMovieBoxExpanded() {
		return movieBoxExpanded;
	}

	public void setMovieBoxExpanded(boolean movieBoxExpanded) {
		this.movieBoxExpanded = movieBoxExpanded;
	}

	public boolean isPlayerActive() {
		return playerActive;
	}

	public void setPlayerActive(boolean playerActive) {
		this.playerActive = playerActive;
	}

	public boolean isLandscape() {
		return isLandscape;
	}

	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}

	public Profiler getStartupProfiler() {
		return startupProfiler;
	}

	public void setStartupProfiler(Profiler startupProfiler) {
		this.startupProfiler = startupProfiler;
	}

	public ProgressDialog getCurrentProgressDialog() {
		return currentProgressDialog;
	}

	public void setCurrentProgressDialog(ProgressDialog currentProgressDialog) {
		this.currentProgressDialog = currentProgressDialog;
	}

	public String getPushNotifType() {
		return pushNotifType;
	}

	public void setPushNotifType(String pushNotifType) {
		this.pushNotifType = pushNotifType;
	}

	public String getPushNotifLink() {
		return pushNotifLink;
	}

	public void setPushNotifLink(String pushNotifLink) {
		this.pushNotifLink = pushNotifLink;
	}

	public String getWidgetType() {
		return widgetType;
	}

	public void setWidgetType(String widgetType) {
		this.widgetType = widgetType;
	}

	public String getDeeplink() {
		return deeplink;
	}

	public void setDeeplink(String deeplink) {
		this.deeplink = deeplink;
	}

	public FrameLayout getMovieBox() {
		return movieBox;
	}

	public void setMovieBox(FrameLayout movieBox) {
		this.movieBox = movieBox;
	}

	public BoFolderAndLineup[] getLineup() {
		return lineups;
	}

	public void setLineups(BoFolderAndLineup[] lineups) {
		this.lineups = lineups;
	}

	public GuideBarNavigationNew getGuideBarNavigation() {
		return guideBarNavigation;
	}

	public void setGuideBarNavigation(GuideBarNavigationNew guideBarNavigation) {
		this.guideBarNavigation = guideBarNavigation;
	}

	public int getMovieBoxHeight() {
		return movieBoxHeight;
	}

	public void setMovieBoxHeight(int movieBoxHeight) {
		this.movieBoxHeight = movieBoxHeight;
	}

	public void refreshGuide() {
		if(listaAdapter!=null){
			listaAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 3600000 ms. onResume uses it as the background limit, and times 24 as the trial countdown
	 * interval.
	 */
	private static final long HOUR_IN_MILLISECONDS = 3600 * 1000;

	public void showBlockingError() {
		// no internet connection, so the app cannot go on
		Messages.getInstance().showAlert(MainActivity.this, "err_no_net_offline_first_android", false,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, null);
	}
	
	public boolean isDeeplinkNotFound() {
		return deeplinkNotFound;
	}

	public void setDeeplinkNotFound(boolean found) {
		this.deeplinkNotFound = found;
	}

	public boolean isPendingDeepSearch() {
		return pendingDeepSearch;
	}

	public void setPendingDeepSearch(boolean pendingDeepSearch) {
		this.pendingDeepSearch = pendingDeepSearch;
	}


	private boolean deeplinkNotFound = false;

	public boolean isWifiDisabling() {
		return wifiDisabling;
	}
	
	public void setWifiDisabling(boolean b) {
		wifiDisabling = b;
	}

	public void openSearchBar() {
		searchView.performClick();
	}

	/**
	 * Creates the worker thread on first use. All work posted here runs in order on that one
	 * thread, which is never quit and lasts until the process exits.
	 */
	public Handler getWorkerHandler() {
		if (workerHandler == null) {
			HandlerThread workerThread = new HandlerThread("Worker Thread");
			workerThread.start();
			workerHandler = new Handler(workerThread.getLooper());
		}
		return workerHandler;
	}
	
	// receivers registered through this activity, so unregistering is safe
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Every registration through this activity is recorded, duplicates included, so
	 * unregisterReceiver can tell which receivers this activity registered.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		receivers.add(receiver);
		Intent intent = super.registerReceiver(receiver, intentFilter);
		Log.i(TAG, "registered receiver: " + receiver + "  with filter: " + intentFilter);
		Log.i(TAG, "receiver Intent: " + intent);
		
		return intent;
	}
	
	public boolean isReceiverRegistered(BroadcastReceiver receiver) {
		boolean registered = receivers.contains(receiver);
		Log.i(TAG, "is receiver " + receiver + " registered? " + registered);
		
		return registered;
	}
	
	/**
	 * Receivers not in the list are ignored instead of reaching the platform, which throws for
	 * unregistered receivers. remove drops one recorded entry.
	 */
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		if (isReceiverRegistered(receiver)) {
			receivers.remove(receiver);
			super.unregisterReceiver(receiver);
			Log.i(TAG, "unregistered receiver: " + receiver);
		}
	}

	/**
	 * Looks for an offer in the current page's populator, then in the stack elements in iteration
	 * order. For java.util.Stack that order runs from bottom to top, so the oldest page with an
	 * offer wins.
	 */
	public BoOffer getCallingOffer() {
		BoOffer result =  getOfferFromPopulator(callstack.getCurrent() != null ? callstack.getCurrent().populator : null);
		if (result == null) {
			Stack<PageCallStack.Element> stack = callstack.getStack();
			Iterator<PageCallStack.Element> it = stack.iterator();
			while (it.hasNext()) {
				PageCallStack.Element el = it.next();
				result =  getOfferFromPopulator(el.populator);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Only service populators for the package detail, package item or go-to-package-detail
	 * handlers yield an offer. The first two carry it as the offer parameter. The third carries a
	 * show, and its first offer is fetched from the server with a blocking call.
	 */
	public BoOffer getOfferFromPopulator(IPopulator populator) {
		BoOffer offer = null;
		if (populator != null && populator instanceof ServicePopulator) {
			ServicePopulator sp = (ServicePopulator)populator;
			Log.v(TAG, "Stack element: "  +sp.getName());
			if (sp.getName().equalsIgnoreCase(PackageDetailHandler.class.getName())) {
				Pair<String, Serializable>[] params = sp.getParams();
				for (Pair<String, Serializable> pair : params) {
					if (pair.first.equals("offer") && pair.second instanceof BoOffer) {
						offer = (BoOffer)pair.second;
						break;
					}
				}
			}
			else if (sp.getName().equalsIgnoreCase(GotoPackageDetailHandler.class.getName())) {
				Pair<String, Serializable>[] params = sp.getParams();
				BoShowBase show = null;
				for (Pair<String, Serializable> pair : params) {
					if (pair.first.equals("show") && pair.second instanceof BoShowBase) {
						show = (BoShowBase)pair.second;
						break;
					}
				}
				if (show != null) {
					Serializable[] offers = DataServerCommunication.getInstance().getOffersByShow(getInstance(), profileHandler, show);
					if (offers != null && offers.length > 0) {
						offer = (BoOffer) offers[0];
					}
				}
			}
			else if (sp.getName().equalsIgnoreCase(PackageItemHandler.class.getName())) {
				Pair<String, Serializable>[] params = sp.getParams();
				for (Pair<String, Serializable> pair : params) {
					if (pair.first.equals("offer") && pair.second instanceof BoOffer) {
						offer = (BoOffer)pair.second;
						break;
					}
				}
			}
		}

		return offer;
	}

	/**
	 * Dev mode or the manager flag bypasses the carrier check.
	 */
	public boolean checkIfDeviceSupported() {
		return ProfileHandler.useDevMode(this)
				|| ProfileHandler.managerFlag(MainActivity.this)
				|| Helper.isCarrierATT(this);
	}

	public boolean isVideoPending() {
		return pendingShow != null;
	}
	
	/**
	 * Plays the stored show, which calls showPlayer(BoShowBase) and stores it again if the engine
	 * is still not ready, then clears the field.
	 */
	public void startPendingVideo() {
		showPlayer(pendingShow);
		pendingShow = null;
	}
	
	/**
	 * Permissions are requested one at a time and only the first result is read. An empty result
	 * array, which the platform delivers when a request is interrupted, asks again.
	 */
	@Override
	public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grantResults) {
		
		if (grantResults.length == 0) {
			PhoneUtils.requestNextPermission(this);
			return;
		}
		if( grantResults[0] == PackageManager.PERMISSION_GRANTED){   
		
			if (!PhoneUtils.allPermissionsGranted(this)) {
				// ask for the next missing permission
				PhoneUtils.requestNextPermission(this);
			} else {
				doAppInits();
				// onStart and onResume already ran before the inits, so run them again
				onStart();
				onResume();
			}
		} else {
			// the user has denied a permission
			if (shouldShowRequestPermissionRationale(perms[0])) {
				showPermAlertOnDeny();
			} else { // exit app if user has denied and checked on never ask again
				// finish runs 3000 ms after the toast appears, on the worker thread.
				showToastAndExit(getResources().getString(R.string.perm_toast_exit), 3000);
			}
		}
	}

	/**
	 * OK starts the permission requests, and Tell me more shows the rationale. Back closes the
	 * dialog and finishes the app, and every key is consumed.
	 */
	public void showPermAlertOnAppLaunch() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.perm_dlg_title_1));
		dialog.setMessage(getResources().getString(R.string.perm_dlg_body_1));
		dialog.setPositiveButton(getResources().getString(R.string.perm_btn_ok),
		                     new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog,int which){
				PhoneUtils.requestNextPermission(MainActivity.this);
			}
		});

		dialog.setNegativeButton(getResources().getString(R.string.perm_btn_tellmemore),
					 new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showPermAlertOnTellMore();
			}	
		});
	
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	 			if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					finish();
	 			}
				return true;
			}
	 	});
			
		AlertDialog dlg = dialog.create();
		dlg.show();
	}
	/**
	 * Non-cancelable, so the only way on is to request permissions again.
	 */
	public void showPermAlertOnTellMore() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.perm_dlg_title_2));
		dialog.setMessage(getResources().getString(R.string.perm_rationale));
		dialog.setCancelable(false);
		dialog.setPositiveButton(getResources().getString(R.string.perm_btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PhoneUtils.requestNextPermission(MainActivity.this);
					}
				});
		
		AlertDialog dlg = dialog.create();
		dlg.show();

	}
	
	/**
	 * Shown when a denial can still be explained. OK asks again, and No thanks finishes the app.
	 */
	public void showPermAlertOnDeny(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(getResources().getString(R.string.perm_dlg_title_3));
    	dialog.setMessage(getResources().getString(R.string.perm_rationale));
        dialog.setCancelable(false);
    	dialog.setPositiveButton(getResources().getString(R.string.perm_btn_ok),
			     new DialogInterface.OnClickListener() {
				     @Override
				     public void onClick(DialogInterface dialog, int which) {
						PhoneUtils.requestNextPermission(MainActivity.this);
				     }
    	});
		dialog.setNegativeButton(getResources().getString(R.string.perm_btn_nothanks),
	    	     new DialogInterface.OnClickListener() {
	    	    	 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 finish();
	    	     		}
	    	     });
	
	AlertDialog dlg = dialog.create();
	dlg.show();
	}
}
/* EOF */
