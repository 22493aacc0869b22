/*
 * Holds the backend endpoint strings and the JSON fetch-and-parse path that subclasses share.
 * Dozens of static URL templates are built by joining a base server URL, a service segment and a
 * carrier path segment. Many of them carry String.format placeholders that callers fill in.
 * initURLs rebuilds most of them at runtime from the server URLs and client id it is given.
 * Requests go through deSerializeJson, which hands off to deSerializeJsonSync on the calling
 * thread. That method either downloads through the static CacheService installed by
 * initCacheService or opens the URL directly, then parses the result with Gson. The static fields
 * are shared across the process, so initURLs and initCacheService should run before any URL is
 * formatted or any cached request is made.
 */
package com.symerex.common.backend;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.symerex.common.resources.CacheService;
import com.symerex.common.resources.RequestType;
import com.symerex.common.utils.LocationManagerExt;
import com.symerex.common.utils.StrUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses are created through the protected constructor. The static URL fields and the cache
 * service are shared by every instance, while each instance owns its own task queue.
 */
public class DataServerBase {
    protected static final String TAG = "DataServerBase";
    public static final int MAX_URL_LENGTH = 10000;
    // constants for item and media types
    public static final String ITEMTYPE_DEFAULT = "";
    public static final String ITEMTYPE_VOD = "vod";
    public static final String ITEMTYPE_SERIES = "series";
    public static final String ITEMTYPE_EPISODE = "episode";
    public static final String ITEMTYPE_MOVIE = "movie";
    public static final String ITEMTYPE_PREVIEW = "preview";
    public static final String ITEMTYPE_CLIP = "clip";
    public static final String ITEMTYPE_CLIPLINEAR = "cliplinear";
    /**
     * Comma-joined lists like this one are plain concatenations of the single-type constants,
     * giving "vod,episode" here. Adding a type means editing each list by hand.
     */
    public static final String ITEMTYPE_VOD_EPISODES = ITEMTYPE_VOD + "," + ITEMTYPE_EPISODE;
    public static final String ITEMTYPE_ALL_VOD = ITEMTYPE_SERIES + "," + ITEMTYPE_VOD + "," + ITEMTYPE_EPISODE;
    public static final String ITEMTYPE_PROGRAM = "program";
    public static final String ITEMTYPE_OFFER = "offer";
    public static final String ITEMTYPE_GENRE = "genre";
    public static final String ITEMTYPE_NETWORK = "network";
    public static final String ITEMTYPE_CHANNEL = "channel";
    public static final String ITEMTYPE_ACTOR = "actor";
    public static final String ITEMTYPE_EXTERNAL_LINK = "external_link";
    /**
     * MEDIATYPE_FOLDER is declared further down, but as a constant string it is folded in at
     * compile time. This value is therefore "folder,vod,series,episode,season,channel", not a null
     * prefix. The season type has no constant of its own and is written inline.
     */
    public static final String ALL_ITEMTYPES = DataServerBase.MEDIATYPE_FOLDER + "," + ITEMTYPE_VOD + "," + ITEMTYPE_SERIES + "," + ITEMTYPE_EPISODE + "," + "season" + "," + ITEMTYPE_CHANNEL;
    // Valid categories
    public static final String ALL_ITEMTYPES_FOR_SEARCH = ITEMTYPE_SERIES + "," + ITEMTYPE_VOD + "," + ITEMTYPE_EPISODE + "," + ITEMTYPE_PROGRAM + "," + ITEMTYPE_CHANNEL + "," + ITEMTYPE_CLIPLINEAR + "," + ITEMTYPE_EXTERNAL_LINK;
    // search categories without external links
    public static final String ALL_ITEMTYPES_FOR_SEARCH_WITHOUT_EXTERNAL = ITEMTYPE_SERIES + "," + ITEMTYPE_VOD + "," + ITEMTYPE_EPISODE + "," + ITEMTYPE_PROGRAM + "," + ITEMTYPE_CHANNEL + "," + ITEMTYPE_CLIPLINEAR;
    public static final String MEDIATYPE_FOLDER = "folder";
    public static final String MEDIATYPE_PACKAGE = "package";
    public static final String MEDIATYPE_TV = "tv";
    public static final String MEDIATYPE_VOD = "vod";
    /**
     * Upper case, unlike ITEMTYPE_CLIP. String.equals comparisons against these values are
     * case-sensitive, so the two values never match each other.
     */
    public static final String MEDIATYPE_CLIP = "CLIP";
    public static final String MEDIATYPE_WEB_LINK_EXTERNAL = "web_link_external";
    public static final String SORT_ALPHABETICAL = "Alphabetical";
    public static final String SORT_BY_NAME = "name";
    public static final String SORT_DIRECTION_ASCENDING = "asc";
    public static final String SORT_DIRECTION_DESCENDING = "desc";
    /**
     * Success codes: 200 for reads, 201 after a resource is created, 204 when a call returns no
     * body.
     */
    public static final int HTTP_STATUS_OK = 200;
    public static final int HTTP_POST_OK = 201;
    public static final int HTTP_NO_CONTENT_OK = 204; //no content to send back (POST call)
    public static final String INCLUDE = "include";
    public static final String EXCLUDE = "exclude";
    // default time in secs to get program selection
    public static final int DEFAULT_PROGRAM_SELECTION_LENGTH = 24 * 60 * 60;  // 24 hours
    public static final String GENRE_LIST_FULL_EPISODE = "full episodes";
    public static final String GENRE_LIST_KIDS = "kids";
    public static final String GENRE_LIST_KIDS_FULL_EPISODE = "kids - full episodes";
    public static final String GENRE_MOVIES = "movies";
    /**
     * The literal repeats GENRE_LIST_KIDS and GENRE_LIST_KIDS_FULL_EPISODE joined by a comma. It
     * stays in step with them only if all three are edited together.
     */
    public static final String REF_TYPE_GENRE_LIST_KIDS = "kids,kids - full episodes";
    /**
     * Holds the same file name as CONFIG_FILENAME below, so both constants refer to one cached
     * file.
     */
    public static final String MESSAGES_FILENAME = "config_file_cache.json";
    /**
     * Host and port of the proxy that BACKEND_AUTH_TOKEN_PSA routes the token request through.
     * Both are private and used only to build that URL.
     */
    private static final String proxyHost = "wifiauth-proxy.example";
    private static final int proxyPort = 4747;
    // make sure to put a slash on the end of the address
    public static String BACKEND_URL = "http://qa-platform-02.example/";
    public static String BACKEND_URL_V3 = "http://qa-platform.example/";
    private static String BACKEND_URL_SPRINT_REST = "http://rest-gateway.example/";
    private static String FACEBOOK_GRAPH = "https://graph.facebook.com/";
    public static String BACKEND_GUIDE = BACKEND_URL + "guide/";
    public static String BACKEND_CORE = BACKEND_URL + "core/";
    public static String BACKEND_GUIDE_V5 = BACKEND_GUIDE + "v5/";
    /**
     * String.replace swaps every "auth-pl" in the guide base for "data-pl". A root containing that
     * segment gets a different base for these guide reads. With a root lacking it, this value
     * equals BACKEND_GUIDE_V5 exactly.
     */
    public static String BACKEND_GUIDE_V5_CDN = BACKEND_GUIDE_V5.replace("auth-pl", "data-pl");
    public static String BACKEND_GUIDE_V3 = BACKEND_URL_V3 + "guide/v3/";
    public static String BACKEND_CORE_V5 = BACKEND_CORE + "v5/";
    public static String BACKEND_GUIDE_SPRINT_REST_V3 = BACKEND_URL_SPRINT_REST + "guide/v3/";
    public static String APP_PACKAGE = "com.symerex.client.sprinttvng";
    public static String CARRIER = "sprint";
    /**
     * Carrier path segment. With CARRIER set to a client id such as "abc" it reads
     * "/abc/symerex/5.0", and the GUIDPROVIDER variant below appends "/default". Most endpoints
     * splice it between the service name and the resource.
     */
    public static String CARRIER_PRODUCT_VERSION = "/" + CARRIER + "/symerex/5.0";
    public static String CARRIER_PRODUCT_VERSION_GUIDPROVIDER = CARRIER_PRODUCT_VERSION + "/default";
    // guide
    public static String BACKEND_ALL_CHANNELS = BACKEND_GUIDE_V5_CDN + "lineup" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/live/all-channels.json";
    public static String BACKEND_PROGRAM_BASE = BACKEND_GUIDE_V5_CDN + "program" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/programs.json";
    /**
     * Template for String.format taking three arguments in order: a channels string, then start
     * time and timeslice as integers for %d. For example, format(BACKEND_PROGRAM_LISTING, "12,15",
     * 1000L, 86400) appends ?channels=12,15&start-time=1000&timeslice=86400 to the program base.
     */
    public static String BACKEND_PROGRAM_LISTING = BACKEND_PROGRAM_BASE + "?channels=%s&start-time=%d&timeslice=%d";
    public static String BACKEND_PROGRAM_DETAIL = BACKEND_GUIDE_V5_CDN + "program" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/program/%s.json";
    // vod
    public static String BACKEND_ALL_VOD_SHOWS = BACKEND_GUIDE_V5_CDN + "lineup" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/ondemand/inventories.json";
    public static String BACKEND_OFFERS = BACKEND_GUIDE_V5_CDN + "offers" + CARRIER_PRODUCT_VERSION + "/offers.json?offer_ids=%s";
    /**
     * Takes four %s arguments, filled in order into the path segment before purchases.json, then
     * offer_ids, expired_purchases and free_purchases.
     */
    public static String BACKEND_SUBSCRIBED_OFFERS = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/purchases.json?offer_ids=%s&expired_purchases=%s&free_purchases=%s";
    public static String BACKEND_SEARCH = BACKEND_GUIDE_V5_CDN + "search" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/search.json";
    /**
     * The content_types query is fixed to series, vod and episode when the string is built, so
     * suggestions are requested only for those three types.
     */
    public static String BACKEND_SEARCH_SUGGESTION = BACKEND_GUIDE_V5_CDN + "search" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/search/suggest.json?content_types=" + ITEMTYPE_SERIES + "," + ITEMTYPE_VOD + "," + ITEMTYPE_EPISODE;
    public static String BACKEND_ADD2FAVORITES = BACKEND_CORE_V5 + "prefs" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/favorite_lists/" + CARRIER + "_favorites.json";
    public static String BACKEND_ADD2WATCHLIST = BACKEND_CORE_V5 + "prefs" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/watchlists/" + CARRIER + "_watchlist.json";
    public static String BACKEND_PUSHSETTINGS = BACKEND_CORE_V5 + "notification" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/notification_settings.json";
    public static String BACKEND_PUSHSETTINGS_UPDATE = BACKEND_CORE_V5 + "notification" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/notification_id.json";
    // External MCD shows
    public static String BACKEND_ALL_EXTERNAL_MCD = BACKEND_GUIDE_V5_CDN + "lineup" + CARRIER_PRODUCT_VERSION + "/external_mcd/ondemand/inventories.json";
    // Miscellaneous
    public static String BACKEND_MISCELLANEOUS = BACKEND_GUIDE_V3 + "misc" + CARRIER_PRODUCT_VERSION + "/%d.json";
    // core
    public static String BACKEND_UUID_GEN = BACKEND_URL_V3 + "core/v3/user" + CARRIER_PRODUCT_VERSION + "/uid.json";
    public static String BACKEND_CONFIGFILE = BACKEND_CORE + "v3/resource" + CARRIER_PRODUCT_VERSION + "/device/androidversion/config.json";
    public static String BACKEND_CHECKUPGRADE = BACKEND_CORE + "v5/config" + CARRIER_PRODUCT_VERSION + "/app_check.json";
    public static String BACKEND_CONFIGFILE_OVERWRITE = BACKEND_CORE + "v5/config" + CARRIER_PRODUCT_VERSION + "/client_config.json";
    public static String BACKEND_DELETEFAVORITES = BACKEND_CORE_V5 + "prefs" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/favorite_lists/" + CARRIER + "_favorites/%s.json";
    public static String BACKEND_DELETEWATCHLIST = BACKEND_CORE_V5 + "prefs" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/watchlists/" + CARRIER + "_watchlist/%s.json";
    public static String BACKEND_CHECK_BLACKOUT = BACKEND_URL_V3 + "guide/v3/lbs" + CARRIER_PRODUCT_VERSION + "/locationcheck/%s/%s/%s?accuracy=%s&timestamp=%s&wifi=%s";
    /**
     * Final, with the carrier path written out literally and two %f placeholders. Fields declared
     * final are not touched by initURLs, so this keeps the same value whatever client id is
     * configured.
     */
    public static final String BACKEND_LOCATION_NEW = "http://rest-gateway.example/core/v3/user/sprint/symerex/5.0/US/authorization/location/%f/%f";
    public static final String BACKEND_VIDEOS = "http://fragment-stream.example/frag/H3WQVGAH264/6044/live.fmp4";
    public static String BACKEND_MAG_PROXY = "http://203.0.113.7/";
    public static String BACKEND_AUTH_TOKEN = BACKEND_URL + "identity/v5/oauth2/sprint/symerex/5.0/tokens.json";
    public static String BACKEND_AUTH_TOKEN3G = BACKEND_AUTH_TOKEN;
    /**
     * Passes the full token URL, unencoded, as the uri query parameter of a request to the proxy
     * host and port.
     */
    public static String BACKEND_AUTH_TOKEN_PSA = "https://" + proxyHost + ":" + proxyPort + "?uri=" + BACKEND_AUTH_TOKEN;
    public static String BACKEND_PROFILE_ID = BACKEND_URL + "core/v5/session/sprint/symerex/5.0/current/profile.json";
    public static String BACKEND_CREATE_PURCHASE_TRANSACTION = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/purchase.json";
    public static String BACKEND_CREATE_CANCEL_TRANSACTION = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/cancel.json";
    public static String BACKEND_QUERY_TRANSACTION = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/%s.json";
    public static String BACKEND_UPGRADE_PURCHASES = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/upgrade.json";
    public static String BACKEND_CANCEL_ALL_PURCHASES = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/cancel_all.json";
    // Facebook
    public static final String FACEBOOK_GETALLFRIENDS = FACEBOOK_GRAPH + "me/friends?access_token=%s";
    /**
     * Final and built from BACKEND_CORE_V5 and CARRIER_PRODUCT_VERSION as they stand at class
     * load, so initURLs leaves it unchanged. It takes a %d value first and then a %s access token.
     */
    public static final String FACEBOOK_POSTACTIVITY = FACEBOOK_GRAPH + "me/video.watches?video=" + BACKEND_CORE_V5 + "opengraph/video/" + CARRIER_PRODUCT_VERSION + "/%d/resource.html&access_token=%s";
    public static final String FACEBOOK_GETVIDEOWATCH_ACTIVITY = FACEBOOK_GRAPH + "me/video.watches?access_token=%s";
    /**
     * Chooses its base by comparing BACKEND_URL with a fixed literal. When they are equal, the
     * configured BACKEND_CORE_V5 is used; otherwise a fixed core/v5 base is used. initURLs repeats
     * the same choice after reassigning BACKEND_URL.
     */
    public static String FACEBOOK_VIDEO_RESOURCE = ("http://qa-platform-02.example/".equals(DataServerBase.BACKEND_URL) ? DataServerBase.BACKEND_CORE_V5 : "http://data-platform.example/core/v5/") + "opengraph/video" + CARRIER_PRODUCT_VERSION + "/%s/resource.html";
    public static String BACKEND_LOGGING_QA = "http://qa-platform.example/core/v3/log" + CARRIER_PRODUCT_VERSION;
    public static String BACKEND_LOGGING = "http://log-platform.example/core/v5/log" + CARRIER_PRODUCT_VERSION + "/client_log";
    public static String BACKEND_URL_ROAP = "http://qa-platform.example/services/roap";
    public static String BACKEND_URL_DRM = "http://qa-platform.example/core/v5/drm2/sprint/symerex/5.0/register/";
    /**
     * Reads BACKEND_URL through DataServerCommunication rather than this class, taking the value
     * that field holds when this line runs.
     */
    public static String MEDIAPOLICY_URL = DataServerCommunication.BACKEND_URL + "core/v5/config" + CARRIER_PRODUCT_VERSION + "/";
    public static String MEDIAPOLICY_URL_PLAYLIST = DataServerCommunication.BACKEND_URL + "core/v5/config";
    public static final String CONFIG_FILENAME = "config_file_cache.json";
    // constants for preferences
    public static final String PREF_PUSH_ID = "pref_push_id";
    // EULA
    protected static String BACKEND_EULA_LOCATION = DataServerCommunication.BACKEND_URL_V3 + "core/v3/resource" + CARRIER_PRODUCT_VERSION + "/Android/eula.en-US.txt";
    // Dictionary
    protected static String BACKEND_DICTIONARY_LOCATION = DataServerCommunication.BACKEND_URL_V3 + "core/v3/resource" + CARRIER_PRODUCT_VERSION + "/Android/dictionary.en-US.json";
    protected static String DICTIONARY_FILENAME = "dictionary_cache.json";
    public static String BACKEND_FOLDERS_AND_LINEUP = BACKEND_GUIDE_V3 + "lineup" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/tiles.json";
    /**
     * Takes a %s name and two %d values forming the WxH part. For example, format(..., "news",
     * 200, 100) ends in /tile/news/200x100.dark.png. After initURLs runs, the template gains a
     * fourth %s for the extension in place of png.
     */
    public static String BACKEND_IMAGES_FOR_TILES = BACKEND_GUIDE_V3 + "icon" + CARRIER_PRODUCT_VERSION +
            "/tile/%s/%dx%d.dark.png";
    /**
     * Four placeholders: a %s name, two %d values for the WxH part, and a %s extension.
     */
    public static String BACKEND_IMAGES_FOR_THUMBS = BACKEND_GUIDE_V5_CDN + "thumbnail" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + 
            "/%s/%dx%d.reversed.%s";
    public static String BACKEND_IMAGES_FOR_THUMBS_PACK = BACKEND_GUIDE_V3 + "icon" + CARRIER_PRODUCT_VERSION +
      "/logo/package//%s/%dx%d.dark.png";
    public static String BACKEND_IMAGES_FOR_VOD_NETWORK = BACKEND_GUIDE_SPRINT_REST_V3 + "icon" + CARRIER_PRODUCT_VERSION + "/thumbnail/folder/%s/%dx%d.dark.png";
    /**
     * Shared by every instance and set only through initCacheService. Until then it is null, and
     * any request with checkError true fails inside deSerializeJsonSync, is logged, and yields
     * null.
     */
    protected static CacheService cacheService;
    /**
     * One worker thread per instance, so tasks submitted through getTaskQueue run one at a time in
     * submission order.
     */
    protected ExecutorService taskQueue = Executors.newSingleThreadExecutor();

    protected DataServerBase() {
    }

    /**
     * Returns the shared service installed by initCacheService, or null if that has not been
     * called.
     */
    public static CacheService getCacheService() {
        return cacheService;
    }

    /**
     * Recomputes the endpoint table for the given servers and client id. Order matters: the
     * carrier path segments are rebuilt first and the roots next, because every later line joins
     * them. Moving an assignment above a field it reads would bake the old value into it.
     * serverUrl and serverUrlV3 are joined directly with paths such as "guide/". Fields declared
     * final keep their class-load values.
     */
    public static void initURLs(Context context, String serverUrl, String serverUrlV3, String logUrl, String locationUrl, String clientId) {
        // context.getPackageName is called, so a null context stops the method here with
        // NullPointerException, before anything else is reassigned.
        APP_PACKAGE = context.getPackageName();
        CARRIER = clientId;
        // Trace with clientId "abc" and a serverUrl S: this line gives "/abc/symerex/5.0" and the
        // next gives "/abc/symerex/5.0/default". BACKEND_ALL_CHANNELS then becomes S +
        // "guide/v5/lineup/abc/symerex/5.0/default/live/all-channels.json", assuming S contains no
        // "auth-pl".
        CARRIER_PRODUCT_VERSION = "/" + CARRIER + "/symerex/5.0";
        CARRIER_PRODUCT_VERSION_GUIDPROVIDER = CARRIER_PRODUCT_VERSION + "/default";
        BACKEND_URL = serverUrl;
        BACKEND_URL_V3 = serverUrlV3;
        BACKEND_LOGGING = logUrl;
        // Writes into a static field of LocationManagerExt, so this call also changes state
        // outside this class.
        LocationManagerExt.EASTER_EGG_LOCATION = locationUrl;
        BACKEND_GUIDE = BACKEND_URL + "guide/";
        BACKEND_CORE = BACKEND_URL + "core/";
        BACKEND_GUIDE_V5 = BACKEND_GUIDE + "v5/";
        // Derived from BACKEND_GUIDE_V5 after that field is rebuilt on the line above, so the
        // auth-pl to data-pl swap applies to the new root.
        BACKEND_GUIDE_V5_CDN = BACKEND_GUIDE_V5.replace("auth-pl", "data-pl");

        // The V3 guide base comes from serverUrlV3, not serverUrl, so every endpoint built on
        // BACKEND_GUIDE_V3 below follows the second server.
        BACKEND_GUIDE_V3 = BACKEND_URL_V3 + "guide/v3/";
        BACKEND_CORE_V5 = BACKEND_CORE + "v5/";
    	// guide
        BACKEND_ALL_CHANNELS = BACKEND_GUIDE_V5_CDN + "lineup" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/live/all-channels.json";
        BACKEND_PROGRAM_BASE = BACKEND_GUIDE_V5_CDN + "program" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/programs.json";
        BACKEND_PROGRAM_LISTING = BACKEND_PROGRAM_BASE + "?channels=%s&start-time=%d&timeslice=%d";
        BACKEND_PROGRAM_DETAIL = BACKEND_GUIDE_V5_CDN + "program" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/program/%s.json";
        // vod
        BACKEND_ALL_VOD_SHOWS = BACKEND_GUIDE_V5_CDN + "lineup" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/ondemand/inventories.json";
        BACKEND_OFFERS = BACKEND_GUIDE_V5_CDN + "offers" + CARRIER_PRODUCT_VERSION + "/offers.json?offer_ids=%s";
        BACKEND_SUBSCRIBED_OFFERS = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/purchases.json?offer_ids=%s&expired_purchases=%s&free_purchases=%s";
        BACKEND_SEARCH = BACKEND_GUIDE_V5_CDN + "search" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/search.json";
        BACKEND_SEARCH_SUGGESTION = BACKEND_GUIDE_V5_CDN + "search" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/search/suggest.json?content_types=" + ITEMTYPE_SERIES + "," + ITEMTYPE_VOD + "," + ITEMTYPE_EPISODE;
        // The list name is built from clientId directly. It equals CARRIER, which was set from
        // clientId at the start of the method.
        BACKEND_ADD2FAVORITES = BACKEND_CORE_V5 + "prefs" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/favorite_lists/" + clientId + "_favorites.json";
        BACKEND_ADD2WATCHLIST = BACKEND_CORE_V5 + "prefs" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/watchlists/" + clientId + "_watchlist.json";
        BACKEND_PUSHSETTINGS = BACKEND_CORE_V5 + "notification" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/notification_settings.json";
        BACKEND_PUSHSETTINGS_UPDATE = BACKEND_CORE_V5 + "notification" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/notification_id.json";
        // External MCD shows
        BACKEND_ALL_EXTERNAL_MCD = BACKEND_GUIDE_V5_CDN + "lineup" + CARRIER_PRODUCT_VERSION + "/external_mcd/ondemand/inventories.json";
        // Miscellaneous
        BACKEND_MISCELLANEOUS = BACKEND_GUIDE_V3 + "misc" + CARRIER_PRODUCT_VERSION + "/%d.json";
        // core
        BACKEND_CONFIGFILE = BACKEND_CORE + "v3/resource" + CARRIER_PRODUCT_VERSION + "/device/androidversion/config.json";
        BACKEND_CHECKUPGRADE = BACKEND_CORE + "v5/config" + CARRIER_PRODUCT_VERSION + "/app_check.json";
        BACKEND_CONFIGFILE_OVERWRITE = BACKEND_CORE + "v5/config" + CARRIER_PRODUCT_VERSION + "/client_config.json";
        BACKEND_DELETEFAVORITES = BACKEND_CORE_V5 + "prefs" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/favorite_lists/" + clientId + "_favorites/%s.json";
        BACKEND_DELETEWATCHLIST = BACKEND_CORE_V5 + "prefs" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/watchlists/" + clientId + "_watchlist/%s.json";
        BACKEND_FOLDERS_AND_LINEUP = BACKEND_GUIDE_V3 + "lineup" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/tiles.json";
        // From here on this template takes four arguments, the last a %s extension, where the
        // class-load version fixes png.
        BACKEND_IMAGES_FOR_TILES = BACKEND_GUIDE_V3 + "icon" + CARRIER_PRODUCT_VERSION +
                "/tile/%s/%dx%d.dark.%s";
        // Exactly one client id selects the light thumbnail variant; every other id gets reversed.
        // Because equals is called on clientId, a null value throws here, after the earlier lines
        // have already stored "/null/symerex/5.0" segments.
        if (clientId.equals("tmobile")) {
            BACKEND_IMAGES_FOR_THUMBS = BACKEND_GUIDE_V5_CDN + "thumbnail" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/%dx%d.light.%s";
        } else {
            BACKEND_IMAGES_FOR_THUMBS = BACKEND_GUIDE_V5_CDN + "thumbnail" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/%dx%d.reversed.%s";
        }
        BACKEND_IMAGES_FOR_THUMBS_PACK = BACKEND_GUIDE_V3 + "icon" + CARRIER_PRODUCT_VERSION +
          "/logo/package//%s/%dx%d.reversed.png";
        BACKEND_IMAGES_FOR_VOD_NETWORK = BACKEND_GUIDE_V3 + "icon" + CARRIER_PRODUCT_VERSION + "/thumbnail/folder/%s/%dx%d.dark.png";
        // Rebuilt from CARRIER_PRODUCT_VERSION, whereas the class-load value spells the carrier
        // path out literally.
        BACKEND_AUTH_TOKEN = BACKEND_URL + "identity/v5/oauth2" + CARRIER_PRODUCT_VERSION + "/tokens.json";
        BACKEND_AUTH_TOKEN3G = BACKEND_AUTH_TOKEN; // no differences for now
        BACKEND_PROFILE_ID = BACKEND_URL + "core/v5/session" + CARRIER_PRODUCT_VERSION + "/current/profile.json";
        BACKEND_CREATE_PURCHASE_TRANSACTION = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/purchase.json";
        BACKEND_CREATE_CANCEL_TRANSACTION = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/cancel.json";
        BACKEND_QUERY_TRANSACTION = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/%s.json";
        BACKEND_UPGRADE_PURCHASES = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/upgrade.json";
        BACKEND_CANCEL_ALL_PURCHASES = BACKEND_CORE_V5 + "purchase" + CARRIER_PRODUCT_VERSION_GUIDPROVIDER + "/%s/cancel_all.json";
        FACEBOOK_VIDEO_RESOURCE = ("http://qa-platform-02.example/".equals(BACKEND_URL) ? BACKEND_CORE_V5 : "http://data-platform.example/core/v5/") + "opengraph/video" + CARRIER_PRODUCT_VERSION + "/%s/resource.html";
        BACKEND_UUID_GEN = BACKEND_URL_V3 + "core/v3/user" + CARRIER_PRODUCT_VERSION + "/uid.json";

        MEDIAPOLICY_URL = DataServerCommunication.BACKEND_URL + "core/v5/config" + CARRIER_PRODUCT_VERSION + "/";
        MEDIAPOLICY_URL_PLAYLIST = DataServerCommunication.BACKEND_URL + "core/v5/config";
        // EULA && DICTIONARY
        BACKEND_EULA_LOCATION = DataServerCommunication.BACKEND_URL_V3 + "core/v3/resource" + CARRIER_PRODUCT_VERSION + "/Android/eula.en-US.txt";
        BACKEND_DICTIONARY_LOCATION = DataServerCommunication.BACKEND_URL_V3 + "core/v3/resource" + CARRIER_PRODUCT_VERSION + "/Android/dictionary.en-US.json";

        // Built in two steps from DataServerCommunication.BACKEND_URL_V3, giving that root
        // followed by services/roap. The DRM URL below follows the same pattern.
        BACKEND_URL_ROAP = DataServerCommunication.BACKEND_URL_V3;
        BACKEND_URL_ROAP = BACKEND_URL_ROAP + "services/roap";
        
        BACKEND_URL_DRM = DataServerCommunication.BACKEND_URL_V3;
        BACKEND_URL_DRM = BACKEND_URL_DRM + "core/v5/drm2" + CARRIER_PRODUCT_VERSION + "/register/";
       
        BACKEND_CHECK_BLACKOUT = BACKEND_URL_V3 + "guide/v3/lbs" + CARRIER_PRODUCT_VERSION + "/locationcheck/%s/%s/%s?accuracy=%s&timestamp=%s&wifi=%s";
        // Rebuilt from BACKEND_URL and the carrier path rather than from BACKEND_AUTH_TOKEN, but
        // it embeds the same token URL, wrapped in the proxy address.
        BACKEND_AUTH_TOKEN_PSA = "https://" + proxyHost + ":" + proxyPort + "?uri=" + BACKEND_URL + "identity/v5/oauth2" + CARRIER_PRODUCT_VERSION + "/tokens.json";

    }

    /**
     * Installs the service shared by every instance for requests with checkError true. Call it
     * before any such request.
     */
    public static void initCacheService(CacheService service) {
        cacheService = service;
    }

    /**
     * Returns this instance's single-thread executor itself, so all callers submit work to the
     * same queue.
     */
    public ExecutorService getTaskQueue() {
        return taskQueue;
    }

    /**
     * Runs the request synchronously on the caller's thread. With a callback, the result goes to
     * onSuccess and the method returns null; that result may itself be null after a failed
     * download or parse. Without a callback, the result is returned. Callers get the value by
     * exactly one of the two routes.
     */
    protected <T> T deSerializeJson(Class<T> classType, boolean checkError, RequestType requestType, URL jsonURL, String postJson, String authToken, OnPostExecute<T> onPostExecute) throws ExecutionException, InterruptedException {
        T toReturn = null;
        toReturn = deSerializeJsonSync(classType, checkError, requestType, jsonURL, postJson, authToken);
        if (onPostExecute != null)
            onPostExecute.onSuccess(toReturn);
        else
            return toReturn;
        return null;
    }

    /**
     * Same contract as the overload above. A null xHeader takes the path without an extra header;
     * otherwise the header pair is passed on to the cache download.
     */
    protected <T> T deSerializeJson(Class<T> classType, boolean checkError, RequestType requestType, URL jsonURL, String postJson, String authToken, OnPostExecute<T> onPostExecute, Pair<String, String> xHeader) throws ExecutionException, InterruptedException {
        T toReturn = null;

        if(xHeader == null)
            toReturn = deSerializeJsonSync(classType, checkError, requestType, jsonURL, postJson, authToken);
        else
            toReturn = deSerializeJsonSync( classType, checkError, requestType, jsonURL, postJson, authToken, xHeader);

        if (onPostExecute != null)
            onPostExecute.onSuccess(toReturn);
        else
            return toReturn;
        return null;
    }

    /**
     * Public entry that routes through the cache service by passing checkError true, so
     * initCacheService must have run first.
     */
    public <T> T deSerializeJson(Class<T> classType, RequestType requestType, URL jsonURL, String postJson, String authToken, OnPostExecute<T> onPostExecute) throws ExecutionException, InterruptedException {
        return deSerializeJson(classType, true, requestType, jsonURL, postJson, authToken, onPostExecute);
    }

    /**
     * Simplest form: a GET with no body, no auth token and no callback, so the parsed object, or
     * null, is returned.
     */
    public <T> T deSerializeJson(Class<T> classType, URL jsonURL) throws ExecutionException, InterruptedException {
        return deSerializeJson(classType, RequestType.GET, jsonURL, null, null, null);
    }

    /**
     * Gets an object that was returned from the server at the specified URL in JSON format, parses it
     * into a Java object, and returns it
     *
     * @param classType type of the object to load and return from json
     * @param checkError whether to download through the cache service instead of reading the URL directly
     * @param jsonURL   the URL to take JSON from
     * @return loaded Object, null if none was read
     */
    protected <T> T deSerializeJsonSync(Class<T> classType, boolean checkError, RequestType requestType, URL jsonURL, String postJson, String authToken) {
        return deSerializeJsonSync(classType, checkError, requestType, jsonURL, postJson, authToken, null);
    }

    /**
     * Does the actual fetch and parse. Download, I/O and JSON exceptions raised inside the try are
     * caught and logged rather than thrown. When the cache service reports no file, response also
     * stays null.
     */
    protected <T> T deSerializeJsonSync(Class<T> classType, boolean checkError, RequestType requestType, URL jsonURL, String postJson, String authToken, Pair<String, String> xHeader) {
        T response = null;
        InputStream inputStream = null;
        try {
            Gson gson = new Gson();
            // The cached path honors requestType, postJson, authToken and xHeader. The direct path
            // further down ignores all four and does a plain read of the URL.
            if (checkError) {
                String fileName = null;
                boolean isTmp = false;
                Pair<String, Boolean> result ;
                if (xHeader == null)
                     result = cacheService.downloadRequest(jsonURL.toString(), requestType, postJson, authToken);
                else
                     result = cacheService.downloadRequest(jsonURL.toString(), requestType, postJson, authToken, xHeader);
                // The pair gives the downloaded file's path and whether that file is temporary. A
                // null or empty path skips parsing and leaves response null.
                fileName = result.first;
                isTmp = result.second;
                Log.d(TAG, "request " + jsonURL.toString() + " result=" + fileName);
                if (!StrUtil.isNullOrEmpty(fileName)) {
                    BufferedReader reader = new BufferedReader(new FileReader(fileName));
                    try {
                        response = gson.fromJson(reader, classType);
                    } finally {
                        // A failure on close is swallowed so that the temporary-file cleanup below
                        // still runs, even when parsing threw.
                        try {
                            reader.close();
                        } catch (Exception e) {
                        }
                        // Only files flagged as temporary are deleted after reading; the rest are
                        // left in place.
                        if (isTmp)
                            cacheService.deleteProcessedFile(fileName);
                    }
                }
            } else {
                // Opens the URL with its default handler. The reader wrapped around this stream is
                // never closed itself, so the finally block closes the underlying stream instead.
                inputStream = jsonURL.openStream();
                response = gson.fromJson(new BufferedReader(new InputStreamReader(inputStream)), classType);
            }

        } catch (Exception e) {
            // Logs the exception under one tag and the failing URL under TAG, then falls through
            // to return response.
            Log.e("deserialize.json", StrUtil.safeStr(e.getMessage()), e);
            Log.e(TAG, "Unable to parse content from: " + jsonURL.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return response;
    }


    /**
     * Callback for the deSerializeJson overloads. onSuccess receives the parsed value, which may
     * be null, on the same thread that made the request.
     */
    public static interface OnPostExecute<T> {

        public void onSuccess(T value);
    }
}
