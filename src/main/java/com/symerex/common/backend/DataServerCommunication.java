/*
 * Serves as the app's single point of contact with the backend. A lazily created singleton builds
 * request URLs with HttpUtil, parses JSON with Gson and the inherited deSerializeJson helpers, and
 * filters what comes back by SKU validity, exclusion lists and configuration flags. Catalogue
 * lookups cut long id lists into batches that run on parallel threads and are joined before their
 * results are merged. Favorites, watchlist, purchase and push-setting calls change the inherited
 * cacheService or private files as well as the server, some of them on the inherited taskQueue.
 * downloadConfiguration fills the configuration field that channel, genre and offer filtering
 * read.
 */
package com.symerex.common.backend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.symerex.common.backend.psa.AESEncryptor;
import com.symerex.common.backend.psa.Trust;
import com.symerex.common.backend.psa.Verifier;
import com.symerex.common.bo.BoAppCheck;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoConfigGenreChannels;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoFolderAndLineup;
import com.symerex.common.bo.BoMiscellaneous;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoPackageElement;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.bo.BoPurchase;
import com.symerex.common.bo.BoPurchaseTerm;
import com.symerex.common.bo.BoPushNotification;
import com.symerex.common.bo.BoSearchElement;
import com.symerex.common.bo.BoSearchSuggestion;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoTopMenuConfigElement;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.facebook.bo.BoFacebookActivity;
import com.symerex.common.facebook.bo.BoFacebookActivityResponse;
import com.symerex.common.locals.AlertMessage;
import com.symerex.common.locals.StaticText;
import com.symerex.common.locals.TextDictionary;
import com.symerex.common.locals.bo.BoAdd2Favorites;
import com.symerex.common.locals.bo.BoAdd2Watchlist;
import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.resources.RequestType;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.responses.bo.BoChannelResponse;
import com.symerex.common.responses.bo.BoConfiguration;
import com.symerex.common.responses.bo.BoGeneralResponse;
import com.symerex.common.responses.bo.BoGetFavoritesResponse;
import com.symerex.common.responses.bo.BoGetWatchlistResponse;
import com.symerex.common.responses.bo.BoOffersResponse;
import com.symerex.common.responses.bo.BoProfileResponse;
import com.symerex.common.responses.bo.BoPurchaseResponse;
import com.symerex.common.responses.bo.BoPurchaseTermResponse;
import com.symerex.common.responses.bo.BoSearchSuggestionResponse;
import com.symerex.common.responses.bo.BoTransaction;
import com.symerex.common.responses.bo.BoUIDResponse;
import com.symerex.common.utils.HttpUtil;
import com.symerex.common.utils.IProfileHandler;
import com.symerex.common.utils.InventoryGetter;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.ProgramGetter;
import com.symerex.common.utils.StrUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * This class use as communication to backend server.
 */
public class DataServerCommunication extends DataServerBase {

    /**
     * Upper bound on ids per batch in getAllChannelsProgram and getInventoryItems. For example,
     * 250 channel ids become batches of 100, 100 and 50, and each batch is fetched by its own
     * thread.
     */
    private static final int MAX_SEARCH_ELEMENTS = 100;

    /**
     * Lazily created by getInstance and set back to null by reset. A fresh instance starts with no
     * configuration until downloadConfiguration runs again.
     */
    private static DataServerCommunication instance;
    public static String TAG = "DataServerCommunication";

    /**
     * Lifetime of the offer file cache, in seconds. getOfferByIDs divides the file age in
     * milliseconds by 1000 and compares the result with this value. A file written 3540 seconds
     * ago is reused; one written 3600 or more seconds ago triggers a new request.
     */
    private static final long ONE_HOUR_CACHE_TIME = 60 * 60;

    /**
     * Length of the single result page that the five-argument search4AllItems asks for. Hits
     * beyond the first 5000 are never requested.
     */
    private static final int MAX_SEARCH_HITS = 5000;

    /**
     * Process-wide flag. createUpgradeTransaction and refreshOffer set it to false, getPurchases
     * sets it to true whenever it parses a response, and the eight-argument getPurchases first
     * overwrites it with the caller's value.
     */
    private static Boolean subscriptionsCacheIsValid = true;

    /**
     * Static program cache keyed by channel id, filled by fetchProgramsByChannel and read by
     * getProgramsByChannel. Entries never expire here; reset replaces the whole map.
     */
    public static HashMap<String,ArrayList<BoProgram>> programs = new HashMap<String, ArrayList<BoProgram>>();

    /**
     * Current configuration, replaced by downloadConfiguration and loadConfigFromFileAndOverwrite.
     * Each replacement made by downloadConfiguration also sets excludedPackages back to null.
     */
    public BoConfiguration configuration = null;

    /**
     * Memoised view of configuration.android_packages_exclusion_list, built on demand by
     * getExcludedPackages.
     */
    private Set<String> excludedPackages = null;

    /**
     * Builds the set once and returns the same instance afterwards. If it is called before a
     * configuration exists, the set stays empty until a configuration load sets the field back to
     * null. Duplicate package ids collapse into one entry.
     */
    public Set<String> getExcludedPackages() {
        if(excludedPackages == null) {
            excludedPackages = new HashSet<String>();
            if(configuration != null && configuration.android_packages_exclusion_list != null) {
                for(String packageId : configuration.android_packages_exclusion_list) {
                    excludedPackages.add(packageId);
                }
            }
        }
        return excludedPackages;
    }

    public BoConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Protected so that ordinary callers obtain the shared object through getInstance.
     */
    protected DataServerCommunication() {
        super();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static DataServerCommunication getInstance() {
        if (instance == null) {
            instance = new DataServerCommunication();
        }
        return instance;
    }

    /**
     * Get all folders
     *
     * @return BoFolderAndLineup[]
     */
    public BoFolderAndLineup[] getFolderAndLineup() {
        // Fetches the folder and lineup list in one request. Any exception while building the URL
        // or deserializing is logged and turned into an empty array.
        BoFolderAndLineup[] array;
        try {
            array = deSerializeJson(BoFolderAndLineup[].class,
                    HttpUtil.URL(BACKEND_FOLDERS_AND_LINEUP));
        } catch (Exception e) {
            Log.e(TAG, "getFolderAndLineup: " + StrUtil.safeStr(e.getMessage()), e);
            array = new BoFolderAndLineup[0];
        }
        return array;
    }

    /**
     * Get all channels
     *
     * @return BoChannel[]
     */
    public BoChannel[] getAllChannels(Context context, IProfileHandler profileHandler) {
        // Downloads the full channel inventory and keeps the channels whose SKU ids are valid for
        // the profile. Channels of type cliplinear are dropped unless
        // configuration.enable_cliplinear is set. The kept array rebuilds cacheService's live
        // package map, which getChannelsBySKUID reads, so every call costs a request and replaces
        // that map. A null response or a null inventory list gives an empty array. So does any
        // exception, including one raised by a null configuration inside the loop.
        BoChannel[] result;
        try {
            Profiler profiler = new Profiler("getAllChannels");
            BoChannelResponse response = deSerializeJson(BoChannelResponse.class, HttpUtil.URL(BACKEND_ALL_CHANNELS));

            if (response == null) {
                return new BoChannel[0];
            }
            if (response.inventories == null) {
                return new BoChannel[0];
            }

            Log.d(TAG + "all channel size", response.inventories.length + "");

            ArrayList<BoChannel> temp1 = new ArrayList<BoChannel>();

            for (BoChannel ch : response.inventories) {

                // With cliplinear disabled, a channel needs both a valid SKU and a type other than
                // cliplinear. With it enabled, the SKU check alone decides.
                if (!configuration.enable_cliplinear) {
                    if (ch.hasValidSKUID(context, profileHandler) && !ch.type.contentEquals("cliplinear")) {
                        temp1.add(ch);
                    }
                } else {
                    if (ch.hasValidSKUID(context, profileHandler)) {
                        temp1.add(ch);
                    }
                }
            }
            result = temp1.toArray(new BoChannel[temp1.size()]);
            // Built from the filtered array, so the map holds only the channels this profile may
            // see.
            cacheService.buildLivePackageMap(result);
            profiler.endTimer();
        } catch (Exception e) {
            Log.e("getAllChannels", StrUtil.safeStr(e.getMessage()), e);
            result = new BoChannel[0];
        }
        return result;
    }

    /**
     * Get all channels programs
     *
     * @return BoProgram[]
     */
    public BoProgram[] getAllChannelsProgram(String[] id, long startTime) {
        // Sets the window to 24 * 60 * 60 = 86400 seconds. startTime is in epoch seconds, which is
        // the unit getNowInSeconds supplies.
        return getAllChannelsProgram(id, startTime, 24 * 60 * 60);
    }

    /**
     * Splits the channel ids into comma-separated batches of at most MAX_SEARCH_ELEMENTS and
     * starts one ProgramGetter thread per batch as soon as the batch is full. It then joins the
     * threads in start order and concatenates their programs, so the output is grouped by batch.
     * An empty id array starts no thread and returns an empty array. A batch whose getter yields
     * null adds nothing.
     */
    public BoProgram[] getAllChannelsProgram(String[] id, long startTime, int interval) {
        BoProgram[] result;
        try {
            StringBuilder ids = new StringBuilder();

            int idsAdded = 0;
            ArrayList<ProgramGetter> getters = new ArrayList<ProgramGetter>();
            for (String channelId : id) {
                // The comma goes only between ids, so a batch reads like a,b,c with no trailing
                // separator.
                if (idsAdded > 0) {
                    ids.append(",");
                }
                ids.append(channelId);
                idsAdded++;
                // A full batch is handed off at once and the builder and counter restart, so
                // fetching overlaps with building the next batch.
                if (idsAdded >= MAX_SEARCH_ELEMENTS) {
                    ProgramGetter pg = new ProgramGetter(ids.toString(), startTime, interval);
                    pg.start();
                    getters.add(pg);
                    ids = new StringBuilder();
                    idsAdded = 0;
                }
            }
            // Sends the remainder. With 250 ids the loop has flushed two batches of 100 and this
            // line sends the last 50. With exactly 200 ids idsAdded is 0 here, so no empty batch
            // is started.
            if (idsAdded > 0) {
                ProgramGetter pg = new ProgramGetter(ids.toString(), startTime, interval);
                pg.start();
                getters.add(pg);
                ids = new StringBuilder();
                idsAdded = 0;
            }

            ArrayList<BoProgram> temp = new ArrayList<BoProgram>();
            for (ProgramGetter pg : getters) {
                // join must come before getResult so that the batch is finished. An interruption
                // lands in the catch, which discards every batch and returns an empty array.
                pg.join();
                BoProgram[] pa = pg.getResult();
                if (pa != null) {
                    for (BoProgram p : pa) {
                        temp.add(p);
                    }
                }
            }
            result = temp.toArray(new BoProgram[temp.size()]);
        } catch (Exception e) {
            Log.e("getAllChannelsProgram", StrUtil.safeStr(e.getMessage()), e);
            result = new BoProgram[0];
        }
        return result;
    }

    /**
     * Get show from inventory by genre and type
     *
     * @return BoVODShow[]
     */
    public BoVODShow[] getVODShowsByGenreAndType(Context context, IProfileHandler profileHandler,
                                                 String key, String genre, String content_type, String network, String skuIDs) {

        // Runs one search for the filters, turns the hits into inventory ids and resolves them
        // through getVODShows. The result therefore holds only shows with valid SKUs and complete
        // chapters. No hits, a null search result or null hits give an empty array.
        BoVODShow[] result = null;

        Profiler profiler = new Profiler("getVODShowsByGenreAndType" + " " + "(" + key + "; " + genre + "; " + content_type + "; " + network + "; " + skuIDs + ")");

        BoSearchElement allItems = search4AllItems(key, content_type, genre, network, skuIDs);

        if (allItems != null && allItems.hits != null && allItems.hits.length > 0) {
            String[] ids = new String[allItems.hits.length];
            for (int i = 0; i < allItems.hits.length; i++) {
                ids[i] = allItems.hits[i].ref_id;
            }

            result = getVODShows(context, profileHandler, ids);

            //Cache only the unfiltered series list
            if (result != null && StrUtil.isNullOrEmpty(key)) {

                // The VOD package map is rebuilt only from the full series list. key, genre and
                // network must all be empty and content_type must be exactly series; any filter or
                // other type skips the rebuild.
                if (StrUtil.isNullOrEmpty(key)
                        && StrUtil.isNullOrEmpty(genre)
                        && "series".equals(content_type)
                        && StrUtil.isNullOrEmpty(network)) {

                    Log.d(TAG, " add to VOD cache map: " + result.length);

                    cacheService.buildVODPackageMap(result);

                }
            }
            profiler.endTimer();
        } else {
            profiler.endTimer();
            result = new BoVODShow[0];
        }

        return result;
    }

    /**
     * Resolves ids in two rounds. The first fetch keeps shows with a valid SKU and gathers the
     * child ids of chapterized ones. A second fetch gets those chapters and attaches them to their
     * parents, and a chapterized parent survives only if every listed chapter came back. Each
     * batch URL is capped at 1024 characters. Any exception gives an empty array.
     */
    public BoVODShow[] getVODShows(Context context, IProfileHandler profileHandler, String[] ids) {
        BoVODShow[] result;
        Profiler profiler = new Profiler("getVODShows");
        try {
            List<String> idArray = Arrays.asList(ids);
            BoVODShow[] array1 = getInventoryItems(idArray, BACKEND_ALL_VOD_SHOWS, 1024);
            ArrayList<BoVODShow> temp = new ArrayList<BoVODShow>();
            ArrayList<BoVODShow> temp1 = new ArrayList<BoVODShow>();
            if (array1 == null) {
                return new BoVODShow[0];
            }
            ArrayList<String> allIds = new ArrayList<String>();
            for (BoVODShow s : array1) {
                if (s.hasValidSKUID(context, profileHandler)) {
                    temp.add(s);
                    // Child ids are collected only when children exists and chapterized is Boolean
                    // true. Null entries in the id list are skipped.
                    if (s.children != null && s.children != null && s.chapterized != null && s.chapterized) {
                        String[] list = s.children.inventory_ids_list;
                        for (String id : list) {
                            if (id != null) {
                                allIds.add(id);
                            }
                        }
                    }
                }
            }

            // Without chapter ids, the first-round list is returned as is, and childrenObjects and
            // duration are left untouched on every show.
            if (allIds.size() > 0) {
                BoVODShow[] array2 = getInventoryItems(allIds, BACKEND_ALL_VOD_SHOWS, 1024);
                if (array2 != null) {
                    Map<String, ArrayList<BoVODShow>> map = new HashMap<String, ArrayList<BoVODShow>>();

                    // Chapters are grouped by episode_id, which is matched against the parent's id
                    // below. Several chapters of one parent share a list, kept in fetch order.
                    for (BoVODShow co : array2) {
                        if (!map.containsKey(co.episode_id)) {
                            map.put(co.episode_id, new ArrayList<BoVODShow>());
                        }
                        map.get(co.episode_id).add(co);
                    }
                    for (BoVODShow show : temp) {
                        if (show != null) {
                            // Every kept show gets a childrenObjects array, empty when no chapter
                            // carries its id, and its duration is recomputed from those chapters.
                            show.childrenObjects = map.containsKey(show.id) ? map.get(show.id)
                                    .toArray(new BoVODShow[map.get(show.id).size()]) : new BoVODShow[0];
                            show.duration = show.getShowTotalDuration(show);
                            // Checking to see if all of its chapters have been
                            // downloaded
                            if (show.chapterized != null && show.chapterized && show.children != null && show.children.inventory_ids_list.length != 0) {
                                Log.d(TAG, "Children expected: "
                                        + show.children.inventory_ids_list.length + " actual: "
                                        + show.childrenObjects.length);

                                if (show.children.inventory_ids_list.length == show.childrenObjects.length) {
                                    temp1.add(show);
                                }
                            } else {
                                temp1.add(show);
                            }
                        }
                    }
                }
            } else {
                temp1 = temp;
            }
            profiler.endTimer();
            result = temp1.toArray(new BoVODShow[temp1.size()]);
        } catch (Exception e) {
            Log.e("getAllVODShows", StrUtil.safeStr(e.getMessage()), e);
            result = new BoVODShow[0];
        }
        return result;

    }

    /**
     * Fetches external-link items with a 10000-character URL limit per batch and returns them
     * without SKU filtering. An exception gives an empty array.
     */
    public BoVODShow[] getExternalLinks(String[] ids) {
        BoVODShow[] result;
        Profiler profiler = new Profiler("getExternalLinks");
        try {
            List<String> idArray = Arrays.asList(ids);
            BoVODShow[] array1 = getInventoryItems(idArray, BACKEND_ALL_EXTERNAL_MCD, 10000);
            if (array1 == null) {
                return new BoVODShow[0];
            }

            StringBuilder allIds = new StringBuilder();

            for (BoVODShow s : array1) {
                if (s.children != null && s.children != null) {
                    String[] list = s.children.inventory_ids_list;
                    for (String id : list) {
                        if (id != null) {
                            if (allIds.length() > 0) {
                                allIds.append(",");
                            }
                            allIds.append(id);
                        }
                    }
                }
            }
            profiler.endTimer();
            result = array1;
        } catch (Exception e) {
            Log.e("getAllVODShows", StrUtil.safeStr(e.getMessage()), e);
            result = new BoVODShow[0];
        }
        return result;

    }

    public BoVODShow[] searchMCDRootElement(Context context, IProfileHandler profileHandler, String skuIDs) {
        BoVODShow[] result;
        Profiler profiler = new Profiler("searchMCDRootElement");
        // Searches every external_link item for the given SKU ids, with empty key, genre and
        // network.
        BoSearchElement allItems = search4AllItems("", "external_link", "", "", skuIDs);
        // A null search result or null hits give an empty array. An empty hit list passes through,
        // and getInventoryItems returns an empty array for it.
        if (allItems != null && allItems.hits != null) {

            ArrayList<String> ids = new ArrayList<String>();
            for (BoSearchElement.BOHit hit : allItems.hits) {
                ids.add(hit.ref_id);
            }
            BoVODShow[] result1 = getInventoryItems(ids, BACKEND_ALL_EXTERNAL_MCD, 10000);
            ArrayList<BoVODShow> list = new ArrayList<BoVODShow>();
            for (BoVODShow show : result1) {
                // Only items whose SKU ids are valid for the profile are returned.
                if (show.hasValidSKUID(context, profileHandler)) {
                    list.add(show);
                }
            }
            profiler.endTimer();
            result = list.toArray(new BoVODShow[list.size()]);
        } else {
            result = new BoVODShow[0];
        }
        return result;
    }

    /**
     * Fetches an element's children and stores them in element.childrenObjects as a side effect.
     * Without a children object it returns an empty array and leaves childrenObjects untouched.
     */
    public BoVODShow[] searchMCDElements(BoVODShow element) {
        BoVODShow[] result;
        if (element.children == null) {
            result = new BoVODShow[0];
        } else {
            List<String> ids = new ArrayList<String>();
            for (String child : element.children.inventory_ids_list) {
                ids.add(child);
            }
            result = getInventoryItems(ids, BACKEND_ALL_EXTERNAL_MCD, 10000);
            element.childrenObjects = result;
        }
        return result;
    }

    /**
     * Serves ids from cacheService's request cache first and fetches the rest in batches. Each
     * batch is run by an InventoryGetter on its own thread, which adds into the shared result
     * list. Cached items are added while worker threads run, so the array order does not follow
     * ids. An empty id list returns at once. Any exception or interruption discards everything
     * fetched and returns an empty array.
     */
    public BoVODShow[] getInventoryItems(List<String> ids, String baseURL, int maxIdLength) {
        int maxLength = maxIdLength;
        ArrayList<Thread> threads = new ArrayList<Thread>();
        ArrayList<BoVODShow> result = new ArrayList<BoVODShow>();
        BoVODShow[] array;
        try {
            if (ids.size() == 0) {
                return new BoVODShow[0];
            }
            StringBuilder episodeIds = new StringBuilder();
            // allCh approximates the URL length: the length of baseURL plus the ids in the batch,
            // with commas not counted.
            int allCh = baseURL.length();
            int currentEl = 0;
            for (int i = 0; i < ids.size(); i++) {
                BoVODShow vod = cacheService.getVodFromRequestCache(ids.get(i));
                if (vod != null) {
                    result.add(vod);
                } else {
                    // An id joins the batch while baseURL length plus the batch's id lengths plus
                    // this id stays within maxLength, and the batch holds fewer than
                    // MAX_SEARCH_ELEMENTS ids. Example: a 40-character baseURL, ids of 20
                    // characters and a 1024 limit give batches of 49, since a 50th id would bring
                    // the total to 1040.
                    if (ids.get(i).length() + allCh <= maxLength && currentEl < MAX_SEARCH_ELEMENTS) {
                        if (episodeIds.length() > 0) {
                            episodeIds.append(",");
                        }
                        episodeIds.append(ids.get(i));
                        allCh += ids.get(i).length();
                        currentEl++;
                    } else {
                        // The current batch is sent on a new thread, and the id that did not fit
                        // starts the next batch.
                        InventoryGetter r = new InventoryGetter(result, episodeIds.toString(), baseURL);
                        Thread t = new Thread(r);
                        t.start();
                        threads.add(t);
                        episodeIds = new StringBuilder();
                        episodeIds.append(ids.get(i));
                        // The counters restart already including this id, so it counts toward the
                        // next batch's limit.
                        allCh = baseURL.length() + ids.get(i).length();
                        currentEl = 1;
                    }
                }
            }
            // Sends the last, partly filled batch. It is empty only when every id came from the
            // cache.
            if (episodeIds.length() > 0) {
                InventoryGetter r = new InventoryGetter(result, episodeIds.toString(), baseURL);
                Thread t = new Thread(r);
                t.start();
                threads.add(t);
            }

            // Every worker must finish before the shared list is copied into the array.
            for (Thread t : threads) {
                t.join();
            }
            array = result.toArray(new BoVODShow[result.size()]);
        } catch (Exception ex) {
            Log.e("getInventoryItems", StrUtil.safeStr(ex.getMessage()), ex);
            array = new BoVODShow[0];
        }
        return array;
    }

    /**
     * Requests one page of up to MAX_SEARCH_HITS from offset 0 and copies its hits into a fresh
     * array. A null response gives null. A response with null hits gets an empty array instead, so
     * callers can loop over it.
     */
    public BoSearchElement search4AllItems(String key, String content_type, String genre, String network, String skuIDs) {
        Profiler profiler = new Profiler("search4AllItems( " + key + ", " + content_type + ", " + genre + ", " + network + " ," + skuIDs + ")");
        BoSearchElement boSearchElement = search4AllItems(key, content_type, genre, network, skuIDs, 0, MAX_SEARCH_HITS);

        ArrayList<BoSearchElement.BOHit> hits = new ArrayList<BoSearchElement.BOHit>();
        BoSearchElement result;
        if (boSearchElement != null) {
            if (boSearchElement.hits != null) {
                for (BoSearchElement.BOHit hit : boSearchElement.hits) {
                    hits.add(hit);
                }
            }
            if (boSearchElement != null) {
                boSearchElement.hits = hits.toArray(new BoSearchElement.BOHit[hits.size()]);
                profiler.endTimer();
                result = boSearchElement;
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Builds the search URL with the query, paging, type, genre, network and SKU filters and
     * fetches it through deSerializeJsonSync. A failure returns a new, empty BoSearchElement
     * rather than null, so the five-argument overload also returns a non-null result in that case.
     */
    public BoSearchElement search4AllItems(String key, String content_type, String genre, String network, String skuIDs, int offset, int length) {
        Profiler profiler = new Profiler("search4AllItems( " + key + ", " + content_type + ", " + genre + ", " + network + " ," + skuIDs + ") offset=" + offset + " length=" + length);
        BoSearchElement result;
        try {
            URL url =
                    HttpUtil.URL(BACKEND_SEARCH,
                            new HttpUtil.Param("q", key),
                            new HttpUtil.Param("offset", "" + offset),
                            new HttpUtil.Param("length", "" + length),
                            new HttpUtil.Param("ref_types", content_type),
                            new HttpUtil.Param("genre_list", genre),
                            new HttpUtil.Param("network", network),
                            new HttpUtil.Param("sku_ids", skuIDs));

            Log.d(TAG, "searchurl: " + url.toString());

            result = deSerializeJsonSync(BoSearchElement.class, true, RequestType.GET, url, null, null);

            profiler.endTimer();

        } catch (Exception e) {
            Log.e(TAG, "search4AllItems " + StrUtil.safeStr(e.getMessage()), e);
            result = new BoSearchElement();
        }
        return result;
    }

    /**
     * Searches series, vod and episode items and resolves at most the first 10 hits through
     * getVODShows. It returns at most 10 shows, and fewer when the SKU or chapter checks drop
     * some.
     */
    public BoVODShow[] searchShows(final Context context, final IProfileHandler profileHandler, String key, String genre) {
        BoVODShow[] result;
        try {
            BoSearchElement boSearchElement = search4AllItems(key, "series,vod,episode", genre, "", "");
            if (boSearchElement != null && boSearchElement.hits != null && boSearchElement.hits.length > 0) {
                ArrayList<String> ids = new ArrayList<String>();
                for (int i = 0; i < Math.min(boSearchElement.hits.length, 10); i++) {
                    BoSearchElement.BOHit hit = boSearchElement.hits[i];
                    ids.add(hit.ref_id);
                }

                result = getVODShows(context, profileHandler, ids.toArray(new String[ids.size()]));

            } else {
                result = new BoVODShow[0];
            }
        } catch (Exception e) {
            Log.e("searchShows", StrUtil.safeStr(e.getMessage()), e);
            result = new BoVODShow[0];
        }
        return result;
    }

    /**
     * Reads the live package map last built by getAllChannels. Returns null, not an empty array,
     * when the SKU id has no entry.
     */
    public BoChannel[] getChannelsBySKUID(String skuID) {
        Map<String, ArrayList<BoChannel>> livePackageMap = cacheService.getLivePackageMap();
        BoChannel[] result = null;
        if (livePackageMap.containsKey(skuID)) {
            ArrayList<BoChannel> list = livePackageMap.get(skuID);

            result = list.toArray(new BoChannel[list.size()]);
        }
        return result;
    }

    /**
     * Case-insensitive linear search of configuration.genreChannels. The first matching genre
     * wins, and null means none matched. A loaded configuration is required.
     */
    public BoConfigGenreChannels getGenreConfigByName(String genreName) {
        BoConfigGenreChannels result = null;
        BoConfigGenreChannels[] li = configuration.genreChannels;
        for (int i = 0; i < li.length; i++) {
            if (li[i].genreName.equalsIgnoreCase(genreName)) {
                result = li[i];
                break;
            }
        }
        return result;
    }

    /**
     * return array list of channels by IDs
     *
     * @return ArrayList<BoChannel> list of channels with the given IDs
     */
    public ArrayList<BoChannel> getChannelsByID(Context context, IProfileHandler profileHandler, List<String> ids) {
        // Makes a full getAllChannels request, which also rebuilds the live package map, and keeps
        // the channels whose id appears in ids. The output follows channel order, not the order of
        // ids, and unknown ids are skipped.
        BoChannel[] allChannels  = getAllChannels(context, profileHandler);
        ArrayList<BoChannel> result = new ArrayList<BoChannel>();
        if (allChannels != null) {
            for (BoChannel channel : allChannels) {
                if (ids.contains(channel.id)) {
                    result.add(channel);
                }
            }
        }
        return result;
    }

    /**
     * Get program detail
     *
     * @return BoProgram required program or null if not found
     */
    public BoProgram getProgramDetail(String class_id) {
        BoProgram result;
        try {
            // class_id is formatted into the detail URL. Any failure is logged and gives null.
            result = deSerializeJson(BoProgram.class, HttpUtil.URL(String.format(BACKEND_PROGRAM_DETAIL, class_id)));

        } catch (Exception e) {
            Log.e("get.favorite.channels", StrUtil.safeStr(e.getMessage()), e);
            result = null;
        }
        return result;
    }

    /**
     * Fetches all purchases, including expired and free ones, and collects the offer ids whose
     * status is non-null and not expired. The ids are joined with a trailing comma, for example
     * a,b, and passed to getOfferByIDs. A null purchase array or no active purchase gives an empty
     * array.
     */
    public BoOffer[] getSubscribedOffers(Context context, IProfileHandler profileHandler) {
        BoOffer[] arr;
        BoPurchase[] itemsPurchased = getInstance().getPurchases(context, profileHandler.getProfileId(), "", true, true, profileHandler.getToken());
        if (itemsPurchased != null) {
            StringBuilder sb = new StringBuilder();
            for (BoPurchase purchase : itemsPurchased) {
                // A purchase with a null status is treated as inactive.
                if (!"expired".equals(purchase.status) && purchase.status != null) {
                    sb.append(purchase.offer_id).append(",");
                }
            }
            if (sb.length() > 0) {
                arr = getInstance().getOfferByIDs(context, sb.toString());
            } else {
                arr = new BoOffer[0];
            }
        } else {
            arr = new BoOffer[0];
        }
        return arr;
    }

    /**
     * Mirror of getSubscribedOffers that keeps only purchases whose status is exactly expired.
     */
    public BoOffer[] getExpiredOffers(Context context, IProfileHandler profileHandler) {
        BoOffer[] arr;
        BoPurchase[] itemsPurchased = getInstance().getPurchases(context, profileHandler.getProfileId(), "", true, true, profileHandler.getToken());
        if (itemsPurchased != null) {
            StringBuilder sb = new StringBuilder();
            for (BoPurchase purchase : itemsPurchased) {
                if ("expired".equals(purchase.status)) {
                    sb.append(purchase.offer_id).append(",");
                }
            }
            if (sb.length() > 0) {
                arr = getInstance().getOfferByIDs(context, sb.toString());
            } else {
                arr = new BoOffer[0];
            }
        } else {
            arr = new BoOffer[0];
        }
        return arr;
    }

    /**
     * Delegates to cacheService with timing. Does nothing when cacheService is null.
     */
    public void loadSubscibedOffers(final Context context, final IProfileHandler profileHandler) {
        if (cacheService != null) {
            Profiler p = new Profiler("loadSubscibedOffers");
            cacheService.loadSubscribedOffers(context, profileHandler);
            p.endTimer();
        }
    }

    /**
     * Walks the show's SKU ids in order against the subscribed-offers map. A free or premium offer
     * that is not expired is returned at once. An unexpired trial is only remembered if nothing
     * has been found yet, and the walk continues in case a free or premium offer follows. Example:
     * SKUs [A, B] with A a trial and B premium return B; with A premium, A is returned. Null
     * sku_ids or a null map give null.
     */
    public BoOffer getOfferIfSubscribed(final Context context, final IProfileHandler profileHandler, BoShowBase show) {
        BoOffer result = null;
        if (show.sku_ids == null) {
            result = null;
        } else {
            Map<String, BoOffer> packs = cacheService.getSubscibedOffersMapBySKUID(context, profileHandler);
            Map<String, BoOffer> expiredOffers = cacheService.getExpiredOffersMapByOfferID(context, profileHandler);
            if (packs != null) {
                for (String id : show.sku_ids) {
                    if (packs.containsKey(id)) {
                        BoOffer boOffer = packs.get(id);
                        if (("free".equalsIgnoreCase(boOffer.offer_type) || "premium".equalsIgnoreCase(boOffer.offer_type))
                                && !expiredOffers.containsKey(boOffer.id)) {
                            result = boOffer;
                            break;
                        } else if ("trial".equalsIgnoreCase(boOffer.offer_type) && !expiredOffers.containsKey(boOffer.id) && result == null) {
                            result = boOffer;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks up an active subscription by offer id in cacheService's map. Returns null when the id
     * is absent or the map is null.
     */
    public BoOffer getOfferIfSubscribedByOfferID(final Context context, final IProfileHandler profileHandler, String offerID) {
        BoOffer result = null;
        Map<String, BoOffer> packs = cacheService.getSubscribedOffersMapByOfferID(context, profileHandler);
        if (packs != null && packs.containsKey(offerID)) {
            result = packs.get(offerID);
        }
        return result;
    }

    /**
     * Fetches offers for a comma list of ids and keeps each distinct URL's raw JSON in a private
     * file named from the URL's hashCode. A file younger than one hour is parsed instead of
     * calling the server. Both paths pass the offers through removeNotEnabledPackages. Any failure
     * gives an empty array. getOfferbyName calls this with an empty id string.
     */
    public BoOffer[] getOfferByIDs(Context context, String ids) {
        BoOffer[] array;
        try {
            String urlString = String.format(BACKEND_OFFERS, ids);
            Log.d(TAG, "getOfferByIDs: " + urlString);
            String fileName = urlString.hashCode() + ".offers";
            HttpUtil.Result result;
            File file = context.getFileStreamPath(fileName);
            // The age is counted in whole seconds: a file modified 1800000 ms ago is 1800 s old
            // and is reused.
            if (file.exists() && (System.currentTimeMillis() - file.lastModified()) / 1000 < ONE_HOUR_CACHE_TIME) {

                int length = (int) file.length();
                byte[] bytes = new byte[length];
                FileInputStream in = context.openFileInput(fileName);
                in.read(bytes);
                in.close();

                Gson gs = new Gson();
                // Decoded with the platform default charset, the same one getBytes uses when the
                // file is written below.
                String text = new String(bytes);
                BoOffersResponse offers = gs.fromJson(text, BoOffersResponse.class);

                array = removeNotEnabledPackages(offers);
                offers = null;
            } else {
                result = HttpUtil.doRequest(context, new URL(urlString), (String) null);

                Gson gs = new Gson();
                BoOffersResponse offers = gs.fromJson(result.text, BoOffersResponse.class);
                // Only a response Gson could parse is written to disk. The next call within the
                // hour reads this body instead of asking the server.
                if (offers != null) {
                    FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    out.write(result.text.getBytes());
                    out.close();
                    removeNotEnabledPackages(offers);
                    array = removeNotEnabledPackages(offers);
                    offers = null;
                } else {
                    array = new BoOffer[0];
                }
            }
        } catch (Exception e) {
            Log.e("getOffers", StrUtil.safeStr(e.getMessage()), e);
            array = new BoOffer[0];
        }
        return array;
    }

    /**
     * When the configuration names an HD package, offers with that name are dropped while the
     * package is disabled, and offers reporting isExcluded are dropped as well. Without an HD
     * package entry, the offers come back unfiltered, or as an empty array when the response has
     * none. Example: a disabled package X removes an offer named X; an enabled X keeps it unless
     * it is excluded.
     */
    private BoOffer[] removeNotEnabledPackages(BoOffersResponse offersResponse) {
        BoOffer[] arr;

        ArrayList<BoOffer> offers = new ArrayList<BoOffer>();
        BoPackageElement onePackage = getHDPackageDetail();
        if (onePackage != null) {
            for (BoOffer offer : offersResponse.offers) {
                if (!offer.name.equals(onePackage.name) || onePackage.enabled) {
                    if (!offer.isExcluded()) {
                        offers.add(offer);
                    }
                }

            }
            arr = offers.toArray(new BoOffer[offers.size()]);
        } else {
            arr = offersResponse.offers != null ? offersResponse.offers : new BoOffer[0];
        }
        return arr;
    }

    /**
     * Returns the first entry of configuration.hdPackageMap.packages. Returns null when there is
     * no configuration, no map or no entries.
     */
    public BoPackageElement getHDPackageDetail() {
        BoPackageElement result = null;
        BoConfiguration config = getConfiguration();
        if (config != null && config.hdPackageMap != null) {
            for (BoPackageElement one : getConfiguration().hdPackageMap.packages) {
                result = one;
                break;
            }
        }
        return result;
    }

    /**
     * True only when an HD package entry exists and is enabled.
     */
    public boolean mhdCompatible() {
        boolean result = false;
        BoPackageElement packageElement = getHDPackageDetail();
        if (packageElement != null) {
            result = packageElement.enabled;
        }
        return result;
    }

    /**
     * Resolves the enabled HD package to an offer by name through getOfferbyName, which loads the
     * whole offer list, possibly from the one-hour file cache. Returns null when the package is
     * disabled or absent.
     */
    public BoOffer getMhdOffer(Context context) {
        BoOffer result = null;
        BoPackageElement packageElement = getHDPackageDetail();
        if (packageElement != null && packageElement.enabled) {
            return getOfferbyName(context, packageElement.name);
        }
        return result;
    }

    //getmHD Package and set xSubscribed.
    public BoOffer getmHDOfferSetSubscribedFlag(Context context, String profileID,
                                                BoAuthToken token) {
        // Asks for purchases of this single offer, excluding expired and free ones. Any returned
        // purchase sets xSubscribed; none, or a failed request, clears it. Returns null when there
        // is no HD offer.
        BoOffer result = getMhdOffer(context);
        if (result != null) {
            BoPurchase[] itemsPurchased = getPurchases(context, profileID, result.id, false, false, token);
            if (itemsPurchased != null && itemsPurchased.length > 0) {
                result.xSubscribed = true;
            } else {
                result.xSubscribed = false;
            }
        }
        return result;
    }

    //helper function for checking if user has active mHD package (only for sprint)
    public boolean isSubscribed2mHDPackage(Context context, IProfileHandler profileHandler) {
        // Only the carrier value tested here triggers the lookup. For any other carrier it returns
        // false without a request.
        if ("sprint".equals(CARRIER)) {
            BoOffer p = getmHDOfferSetSubscribedFlag(context, profileHandler.getProfileId(), profileHandler.getToken());
            if (p != null && p.xSubscribed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the caller's cache-validity flag and fetches purchases. It then clears and reloads
     * cacheService's subscribed offers so that its maps match the server. The flag becomes true
     * again when the fetch parses a response.
     */
    public BoPurchase[] getPurchases(final Context context, final IProfileHandler profileHandler, String profileId, String offerIDs, boolean includeExpired, boolean includeFree, BoAuthToken token, boolean cacheIsValid) {
        setSubscriptionsCacheIsValid(cacheIsValid);
        BoPurchase[] result = getPurchases(context, profileId, offerIDs, includeExpired, includeFree, token);
        cacheService.clearSubscribedOffersMap();
        cacheService.loadSubscribedOffers(context, profileHandler);
        return result;
    }

    /**
     * Fetches purchases with an Authorization header built from the token. offerIDs narrows the
     * query, and the two booleans become include or exclude parameters. Returns null for a null
     * profileId or token, for an unparsable body and for any exception. A parsed response also
     * marks the subscriptions cache valid.
     */
    public BoPurchase[] getPurchases(final Context context, String profileId, String offerIDs, boolean includeExpired, boolean includeFree, BoAuthToken token) {
        BoPurchase[] list1 = null;
        try {
            if (profileId == null) {
                return list1;
            } else {
                String urlString = String.format(BACKEND_SUBSCRIBED_OFFERS, profileId, offerIDs,
                        includeExpired ? "include" : "exclude", includeFree ? "include" : "exclude");

                if (token != null) {
                    // The header value is the token type and the access token separated by a
                    // space, for example Bearer abc123.
                    String t = String.format("%s %s",
                            token.token_type,
                            token.access_token);
                    Log.d(TAG + "getSubscribedOffers", "URL - " + urlString);
                    HttpUtil.Result result = HttpUtil.doRequest(context, new URL(urlString), null,
                            new HttpUtil.Param[]{new HttpUtil.Param("Authorization", t)});
                    Log.d(TAG + "getSubscribedOffers", "TYPE - " + token.token_type);

                    Gson gs = new Gson();
                    BoPurchaseResponse offers = gs.fromJson(result.text, BoPurchaseResponse.class);
                    if (offers != null) {
                        setSubscriptionsCacheIsValid(true);
                        list1 = offers.purchases;
                        offers = null;
                    }
                }
            }
        } catch (Exception e) {
            list1 = null;
            Log.e(TAG, StrUtil.safeStr(e.getMessage()), e);
        }
        return list1;
    }

    /**
     * Get search suggestion
     *
     * @return BoSearchSuggestion[]
     */
    public BoSearchSuggestion[] getSearchSuggestions(String key) {
        // Fetches suggestions for the key and drops the names BackendUtils.isNameExcluded rejects.
        // A null response or list, or any exception, gives an empty array.
        BoSearchSuggestion[] result;
        try {
            BoSearchSuggestionResponse response = deSerializeJson(BoSearchSuggestionResponse.class, HttpUtil.URL(BACKEND_SEARCH_SUGGESTION, new HttpUtil.Param("q", key)));

            ArrayList<BoSearchSuggestion> temp3 = new ArrayList<BoSearchSuggestion>();
            if (response != null && response.search_suggestions != null) {

                for (BoSearchSuggestion suggest : response.search_suggestions) {
                    if (!BackendUtils.isNameExcluded(suggest.name)) {
                        temp3.add(suggest);
                    }
                }
            }
            result = temp3.toArray(new BoSearchSuggestion[temp3.size()]);
        } catch (Exception e) {
            Log.e(TAG, StrUtil.safeStr(e.getMessage()), e);
            result = new BoSearchSuggestion[0];
        }
        return result;
    }

    /**
     * Posts body and headers to tokenURL and parses a BoAuthToken. Only HTTP 200 returns the
     * token, which may be null when the body does not parse. A 403 throws an Exception with the
     * message 403, so callers can tell rejected credentials apart from other failures, which
     * return null.
     */
    public static BoAuthToken getAuthToken(Context context, String tokenURL, String body, Collection<HttpUtil.Param> headerParams) throws Exception {
        HttpUtil.Result result = null;
        try {

            Gson gs = new Gson();

            // The start time is taken before the request, so the expiry counts from when the
            // request began.
            Date startTime = new Date();
            result = HttpUtil.doRequest(context, new URL(tokenURL), body, headerParams);
            BoAuthToken token = gs.fromJson(result.text, BoAuthToken.class);

            if (result.code == 200) {
                if (token != null) {
                    // expires = start + expires_in seconds, so an expires_in of 3600 gives one
                    // hour after the request started. The multiplication is done in int, so the
                    // result holds only for expires_in up to 2147483 seconds.
                    token.expires = new Date(startTime.getTime() + token.expires_in.intValue() * 1000);
                }
                return token;
            }
        } catch (Exception e) {
            Log.e("get.auth.token", StrUtil.safeStr(e.getMessage()), e);
        }
        // Reached after a non-200 reply or a caught exception. The 403 check uses the status code
        // even when parsing failed.
        if (result != null && result.code == 403) {
            throw new Exception("403");
        }
        return null;
    }

    /**
     * Sends a POST over HTTPS using the TLS setup built here. The ClientAuth header comes from
     * AESEncryptor.encrypt of FListenerKey and SAuthString, and the request also carries the
     * AppAuth header and an optional cookie. Returns the response's set-cookie value, which is
     * null when the server sends none. If the request fails before that header is read, the input
     * cookie is returned.
     */
    public String httpRequestCookie(String target, String FListenerKey, String SAuthString, String AppAuth, String cookie) {
        HttpsURLConnection con = null;
        String message = "in sendHttp()" + "\nurl=" + target
                + "\nkey=" + FListenerKey
                + "\nauthString=" + SAuthString;

        try {

            Trust trust = new Trust();
            SSLContext sslContext = SSLContext.getInstance("TLS");

            TrustManager[] trustmanagers = new TrustManager[]{trust};

            sslContext.init(null, trustmanagers, new SecureRandom());

            //Get encrypted client auth
            String encryptedClientAuth = AESEncryptor.encrypt(FListenerKey, SAuthString);
            message += "\nEncrypted ClientAuth: " + encryptedClientAuth;

            //Setup connection
            URL url = new URL(target);
            con = (HttpsURLConnection) url.openConnection();
            con.setSSLSocketFactory(sslContext.getSocketFactory());
            con.setHostnameVerifier(new Verifier());
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);

            //Session management
            message += "\ncookie=" + cookie;
            // The cookie header is sent only when one was given.
            if (cookie != null) {
                con.setRequestProperty(
                        "cookie", cookie);
            }

            // Reads wait at most 30000 ms, that is 30 seconds, before an exception ends the
            // request.
            con.setReadTimeout(30000);
            con.setRequestProperty("ClientAuth", encryptedClientAuth);

            con.setRequestProperty("AppAuth", AppAuth);

            con.connect();

            //Body stuff here
            String httpbody = "http body";

            //Output Stream type get w/ body
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
            // The body is the fixed text shown above, written with the platform default charset.
            out.write(httpbody);
            out.close();

            //Session management
            cookie = con.getHeaderField("set-cookie");
            message += "\nCookies=" + cookie;

            //Read status
            message += "\nResponse Code=" + con.getResponseCode();
            message += "\nResponse Msg =" + con.getResponseMessage();

        } catch (MalformedURLException ex) {
            message += "\n" + ex.toString();

        } catch (ProtocolException ex) {
            message += "\n" + ex.toString();

        } catch (IOException ex) {
            message += "\n" + ex.toString();

        } catch (Exception ex) {
            message += "\n" + ex.toString();

        } finally {
            try {
                // Runs on every path. If the connection was never opened, con is null, and the
                // resulting exception is caught and logged here.
                con.disconnect();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            message += "\nConnection Closed!";

        }
        return cookie;
    }

    /**
     * Returns null at once when there is no token. Otherwise it sends the device id, manufacturer,
     * OS and SDK versions, carrier, carrier code, MAC address, uid and SKU ids as short query
     * parameters with the Authorization header. It returns the profile_id from the reply; an
     * unparsable reply or any exception gives null.
     */
    public static String getProfile(Context context, BoAuthToken token,
                                    String deviceID, String manufacturer, String osVersion,
                                    String sdkVersion, String carrier, String carrierCode,
                                    String macAddress, String uid, String sku_ids) {
        if (token == null) {
            return null;
        }
        try {
            Gson gs = new Gson();

            URL url = HttpUtil.URL(BACKEND_PROFILE_ID,
                    new HttpUtil.Param("a", deviceID),
                    new HttpUtil.Param("av", manufacturer),
                    new HttpUtil.Param("pv", osVersion),
                    new HttpUtil.Param("sv", sdkVersion),
                    new HttpUtil.Param("logv", carrier),
                    new HttpUtil.Param("logi", carrierCode),
                    new HttpUtil.Param("device", macAddress),
                    new HttpUtil.Param("uid", uid),
                    new HttpUtil.Param("sid", sku_ids));
            Log.d(TAG + " getProfile", url.toString());
            String t = String.format("%s %s",
                    token.token_type,
                    token.access_token);
            HttpUtil.Result response = HttpUtil.doRequest(context, url, null,
                    new HttpUtil.Param[]{new HttpUtil.Param("Authorization", t)});

            BoProfileResponse profile = null;
            if (response != null) {
                profile = gs.fromJson(response.text, BoProfileResponse.class);
                if (profile != null) {
                    return profile.profile_id;
                }
            }

        } catch (Exception e) {
            Log.e("get.profile.id", StrUtil.safeStr(e.getMessage()), e);
        }
        return null;
    }

    public String getNextUID(String deviceID) {
        String out = null;
        try {
            // Sends the device id as sid and returns the server's uid. A failure or a null
            // response gives null.
            BoUIDResponse response = deSerializeJson(BoUIDResponse.class, HttpUtil.URL(BACKEND_UUID_GEN, new HttpUtil.Param("sid", deviceID)));
            if (response != null) {
                Log.d(TAG + " getNextUID", response.uid);
                out = response.uid;
            }
        } catch (Exception e) {
            Log.e("get.profile.id", StrUtil.safeStr(e.getMessage()), e);
        }
        return out;
    }

    /**
     * Matches only entries that are not marked deleted.
     */
    public String getHeartedID(String profileID, BoAuthToken token, String itemID, String itemType) {
        return getHeartedID(profileID, token, itemID, itemType, false);
    }

    /**
     * Program items are looked up in the locally cached watchlist and everything else in the
     * cached favorites, both filtered by itemType. The first entry whose ref_id equals itemID and
     * that is not marked deleted supplies its own id; with searchDeleted set, any matching entry
     * qualifies. That id is the value deleteFavorites and deleteWatchlist expect. Null means no
     * match.
     */
    public String getHeartedID(String profileID, BoAuthToken token, String itemID, String itemType, boolean searchDeleted) {
        BoFavorite[] result;
        String res = null;
        if ("program".equals(itemType)) {

            result = getWatchlist(profileID, token, itemType);

        } else {
            result = getFavoriteList(profileID, token, itemType);
        }
        if (result != null) {

            for (BoFavorite fav : result) {
                if (fav.ref_id.equals(itemID)) {
                    if (searchDeleted || !fav.xDeleted) {
                        res = fav.id;
                        break;
                    }
                }
            }
            Log.d(TAG, "getHeartedID heart status id  -  " + res);
            return res;
        } else {
            return res;
        }
    }

    /**
     * The same lookup restricted to cached series favorites, without the deleted check.
     */
    public String getHeartedIDSeries(String profileID, BoAuthToken token, String itemID) {
        BoFavorite[] result;
        String res = null;
        result = getFavoriteList(profileID, token, "series");
        if (result != null) {

            for (BoFavorite fav : result) {
                if (fav.ref_id.equals(itemID)) {
                    res = fav.id;
                    break;
                }
            }
            return res;
        } else {
            return res;
        }
    }

    /**
     * Adds a placeholder entry to cacheService at once. For a signed-in profile it also queues the
     * server add on taskQueue, followed by a reload of the list. Without a profile id the change
     * stays local. Always returns null.
     */
    public String heartItem(final Context context, final IProfileHandler profileHandler, final String itemID, final String itemType) {
        if ("program".equals(itemType)) {

            if (profileHandler.getProfileId() == null) {
                // The placeholder carries only itemID and itemType; its other constructor
                // arguments are empty strings.
                cacheService.addWatchlist(new BoFavorite("", "", itemID, itemType, "", "", ""));
            } else {
                cacheService.addWatchlist(new BoFavorite("", "", itemID, itemType, "", "", ""));
                Runnable r = new Runnable() {
                    public void run() {
                        try {

                            DataServerCommunication.this.addShow2Watchlist(context, profileHandler.getProfileId(), profileHandler.getToken(), itemID, itemType);
                            // The reload runs only when the add did not throw.
                            cacheService.reloadWatchList(profileHandler);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                // The method returns right after queuing, before the server has received the
                // entry.
                taskQueue.execute(r);
            }
        } else {

            if (profileHandler.getProfileId() == null) {
                cacheService.addFavorite(new BoFavorite("", "", itemID, itemType, "", "", ""));
            } else {
                cacheService.addFavorite(new BoFavorite("", "", itemID, itemType, "", "", ""));
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            DataServerCommunication.this.addShow2Favorites(context, profileHandler, itemID, itemType);
                        }
                        catch (Exception e) {
                            Log.e(TAG, StrUtil.safeStr(e.getMessage()), e);
                        }
                        // Placed outside the try, so the favorites list is reloaded even when the
                        // add failed.
                        cacheService.reloadFavoriteList(profileHandler);
                    }
                };
                taskQueue.execute(r);
            }

        }

        return null;
    }

    /**
     * The same steps as heartItem, but the server call and the reload run on the calling thread,
     * which blocks until both finish. Always returns null.
     */
    public String heartItemBackground(final Context context, final IProfileHandler profileHandler, final String itemID, final String itemType) {
        if ("program".equals(itemType)) {

            if (profileHandler.getProfileId() == null) {
                cacheService.addWatchlist(new BoFavorite("", "", itemID, itemType, "", "", ""));
            } else {
                cacheService.addWatchlist(new BoFavorite("", "", itemID, itemType, "", "", ""));
                try {
                    addShow2Watchlist(context, profileHandler.getProfileId(), profileHandler.getToken(), itemID, itemType);
                    cacheService.reloadWatchList(profileHandler);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {

            if (profileHandler.getProfileId() == null) {
                cacheService.addFavorite(new BoFavorite("", "", itemID, itemType, "", "", ""));
            } else {
                cacheService.addFavorite(new BoFavorite("", "", itemID, itemType, "", "", ""));
                try {
                    addShow2Favorites(context, profileHandler, itemID, itemType);
                    cacheService.reloadFavoriteList(profileHandler);
                }

                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }

        return null;
    }

    /**
     * Like the favorites branch of heartItem, but itemID is also passed as the placeholder's
     * second argument. Returns null when there is no profile and itemID otherwise.
     */
    public String heartMovieItem(final Context context, final IProfileHandler profileHandler, String itemID, final String itemType) {
        if (profileHandler.getProfileId() == null) {
            cacheService.addFavorite(new BoFavorite("", itemID, itemID, itemType, "", "", ""));
            itemID = null;
        } else {
            cacheService.addFavorite(new BoFavorite("", itemID, itemID, itemType, "", "", ""));

            final String s = itemID;
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        DataServerCommunication.this.addShow2Favorites(context, profileHandler, s, itemType);
                        // Waits 200 ms after the add before the reload. Any exception is ignored,
                        // and the reload still runs.
                        Thread.sleep(200);
                    }
                    catch (Exception e) {
                    }
                    cacheService.reloadFavoriteList(profileHandler);
                }
            };
            taskQueue.execute(r);

        }

        return itemID;
    }

    /**
     * Removes the favorite from cacheService at once. For a signed-in profile it queues the server
     * delete, followed by a 200 ms pause and a reload. Always returns true, whatever the server
     * answers.
     */
    public boolean unHeartMovieItem(final Context context, final IProfileHandler profileHandler, String itemID, final String itemType) {
        if (profileHandler.getProfileId() == null) {
            cacheService.deleteFavorite(profileHandler, itemID);
        } else {
            cacheService.deleteFavorite(profileHandler, itemID);

            final String s = itemID;
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        DataServerCommunication.this.deleteFavorites(context, profileHandler, s);
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                    cacheService.reloadFavoriteList(profileHandler);
                }
            };
            taskQueue.execute(r);

        }

        return true;
    }

    /**
     * @param refID used to remove the favorite from the cache when itemID is empty
     * @return true
     */
    public boolean unHeartItem(final Context context, final IProfileHandler profileHandler, final String itemID, final String itemType, final String refID) {
        // Program items are removed from the watchlist and everything else from favorites. For a
        // signed-in profile, an empty itemID removes the cached favorite by refID instead, but the
        // queued server delete still receives itemID as given. Returns true regardless of the
        // outcome.
        if ("program".equals(itemType)) {

            if (profileHandler.getProfileId() == null) {
                cacheService.deleteWatchlist(profileHandler, itemID);
            } else {

                cacheService.deleteWatchlist(profileHandler, itemID);

                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            DataServerCommunication.this.deleteWatchlist(context, profileHandler, itemID);
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }

                        cacheService.reloadWatchList(profileHandler);
                    }
                };
                taskQueue.execute(r);
            }
        } else {

            if (profileHandler.getProfileId() == null) {
                cacheService.deleteFavorite(profileHandler, itemID);
            } else {

                if (StrUtil.isNullOrEmpty(itemID)) {
                    cacheService.deleteFavoriteByRefId(profileHandler, refID);
                } else {
                    cacheService.deleteFavorite(profileHandler, itemID);
                }
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            DataServerCommunication.this.deleteFavorites(context, profileHandler, itemID);
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }

                        cacheService.reloadFavoriteList(profileHandler);
                    }
                };
                taskQueue.execute(r);

            }

        }

        return true;
    }

    /**
     * unHeartItem method without delayed background process
     */
    public boolean unHeartItemBackground(final Context context, final IProfileHandler profileHandler, final String itemID, final String itemType, final String refID) {
        // The same as unHeartItem, but the server delete, the 200 ms pause and the reload all run
        // on the calling thread.
        if ("program".equals(itemType)) {

            if (profileHandler.getProfileId() == null) {
                cacheService.deleteWatchlist(profileHandler, itemID);

            } else {
                cacheService.deleteWatchlist(profileHandler, itemID);
                try {
                    deleteWatchlist(context, profileHandler, itemID);
                    Thread.sleep(200);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                cacheService.reloadWatchList(profileHandler);
            }
        } else {

            if (profileHandler.getProfileId() == null) {
                cacheService.deleteFavorite(profileHandler, itemID);
            } else {

                if (StrUtil.isNullOrEmpty(itemID)) {
                    cacheService.deleteFavoriteByRefId(profileHandler, refID);
                } else {
                    cacheService.deleteFavorite(profileHandler, itemID);
                }

                try {
                    deleteFavorites(context, profileHandler, itemID);
                    Thread.sleep(200);
                } catch (Exception ex) {
                }

                cacheService.reloadFavoriteList(profileHandler);
            }

        }

        return true;
    }

    /**
     * Add an show to the Watch list
     *
     * @param id   - Id of show.
     * @param type - Type of show.
     * @return null on failure, new id on success
     */
    public String addShow2Watchlist(Context context, String profileID, BoAuthToken token, String id, String type) {
        // Posts a one-element watchlist body for id and type. Success means the first status is
        // 200 or 204: cached data stored under the watchlist URL is cleared and the new resource
        // id is returned. Another status logs the error and shows add_watch_list_failed, which
        // needs context to be an Activity. Empty statuses and the caught URL, execution and
        // interruption exceptions give null. A null token throws out of the method.
        BoAdd2Watchlist bo = new BoAdd2Watchlist();
        bo.watchlist_items = new BoAdd2Watchlist.Element[1];
        bo.watchlist_items[0] = new BoAdd2Watchlist.Element(id, type);

        Gson gs = new Gson();
        BoGeneralResponse response;
        try {
            Log.d(TAG + "object2send", gs.toJson(bo));
            response = deSerializeJson(BoGeneralResponse.class, RequestType.POST, new URL(String.format(BACKEND_ADD2WATCHLIST, profileID)), gs.toJson(bo), String.format("%s %s", token.token_type, token.access_token), null);
            if (response != null && response.statuses != null && response.statuses.length > 0) {
                if (response.statuses[0].http_status == 200 || response.statuses[0].http_status == 204) {
                    Log.d(TAG + "REQUEST DONE", "1");
                    // The key is the same formatted URL that getWatchlistFromServer reads.
                    cacheService.clearData(String.format(BACKEND_ADD2WATCHLIST, profileID), true);
                    return response.statuses[0].resource.id;
                } else {
                    Log.d(TAG + "REQUEST FAILED", "error_code: " + response.statuses[0].error.error_code + " error_detail: " + response.statuses[0].error.error_detail + " error_message: " + response.statuses[0].error.error_message);
                    Messages.getInstance().showAlert((Activity) context, "add_watch_list_failed");
                }
            } else {
                Log.d(TAG + "REQUEST DONE", "Unknown error");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get watchlist from server
     */
    public BoFavorite[] getWatchlistFromServer(String profileID, BoAuthToken token) {
        // Reads the watchlist straight from the server. A null response or a caught exception
        // gives an empty array; a response without watchlist_items gives null.
        BoGetWatchlistResponse response;
        try {
            response = deSerializeJson(BoGetWatchlistResponse.class, RequestType.GET, new URL(String.format(BACKEND_ADD2WATCHLIST, profileID)), null, String.format("%s %s", token.token_type, token.access_token), null);
            if (response != null) {
                return response.watchlist_items;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return new BoFavorite[0];
    }

    public BoFavorite[] getWatchlist(String profileID, BoAuthToken token) {
        return getWatchlist(profileID, token, null);
    }

    /**
     * Reads cacheService's watchlist, not the server. filterType is tested with contains, so a
     * value such as series,vod,episode admits all three ref types, and null keeps everything.
     */
    public BoFavorite[] getWatchlist(String profileID, BoAuthToken token, String filterType) {
        BoFavorite[] array;

        List<BoFavorite> result = cacheService.getWatchList();
        if (filterType == null) {
            array = result.toArray(new BoFavorite[result.size()]);
        } else {
            List<BoFavorite> filtered = new ArrayList<BoFavorite>();
            for (BoFavorite w : result) {
                if (filterType.contains(w.ref_type)) {
                    filtered.add(w);
                }
            }
            array = filtered.toArray(new BoFavorite[filtered.size()]);
        }


        return array;
    }

    /**
     * Delete the given element from watchlist
     *
     * @return true on success.
     */
    public boolean deleteWatchlist(Context context, IProfileHandler profileHandler, String watchListID) {
        // Deletes one watchlist entry by its own id. Only status 200 counts as success here, after
        // which the cached watchlist data is cleared. Any other status shows
        // remove_watch_list_failed. A null token throws out of the method.
        BoGeneralResponse response = null;
        try {
            response = deSerializeJson(BoGeneralResponse.class, RequestType.DELETE, new URL(String.format(BACKEND_DELETEWATCHLIST, profileHandler.getProfileId(), watchListID)), null, String.format("%s %s", profileHandler.getToken().token_type, profileHandler.getToken().access_token), null);
            if (response != null && response.statuses != null && response.statuses.length > 0) {
                if (response.statuses[0].http_status == 200) {
                    Log.d(TAG + "REQUEST DONE", "1");
                    cacheService.clearData(String.format(BACKEND_ADD2WATCHLIST, profileHandler.getProfileId()), true);
                    return true;
                } else {
                    Log.d(TAG + "REQUEST FAILED", "error_code: " + response.statuses[0].error.error_code + " error_detail: " + response.statuses[0].error.error_detail + " error_message: " + response.statuses[0].error.error_message);
                    Messages.getInstance().showAlert((Activity) context, "remove_watch_list_failed");
                }
            } else {
                Log.d(TAG + "REQUEST DONE", "Unknown error");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Add element to favorites
     *
     * @param id             - Id of element.
     * @param type           - Type of element.
     * @return - null on failure, id of new element of success.
     */
    public String addShow2Favorites(Context context, IProfileHandler profileHandler, String id, String type) {
        // Posts a one-element favorites body. Statuses 200, 207 and 204 count as success: they
        // clear the cached favorites data and return the new id. Other statuses show
        // add_favorite_failed. Empty statuses and caught exceptions give null.
        BoAdd2Favorites bo = new BoAdd2Favorites();
        bo.favoritelist_items = new BoAdd2Favorites.Element[1];
        bo.favoritelist_items[0] = new BoAdd2Favorites.Element(id, type);

        Gson gs = new Gson();
        BoGeneralResponse response;
        try {
            Log.d(TAG + "object2send", gs.toJson(bo));
            response = deSerializeJson(BoGeneralResponse.class, RequestType.POST, new URL(String.format(BACKEND_ADD2FAVORITES, profileHandler.getProfileId())), gs.toJson(bo), String.format("%s %s", profileHandler.getToken().token_type, profileHandler.getToken().access_token), null);
            if (response != null && response.statuses != null && response.statuses.length > 0) {
                if (response.statuses[0].http_status == 200 || response.statuses[0].http_status == 207 || response.statuses[0].http_status == 204 ) {
                    Log.d(TAG + "REQUEST DONE", "1");
                    cacheService.clearData(new URL(String.format(BACKEND_ADD2FAVORITES, profileHandler.getProfileId())).toString(), true);
                    return response.statuses[0].resource.id;
                } else {
                    Log.d(TAG + "REQUEST FAILED", "error_code: " + response.statuses[0].error.error_code + " error_detail: " + response.statuses[0].error.error_detail + " error_message: " + response.statuses[0].error.error_message);
                    Messages.getInstance().showAlert((Activity) context, "add_favorite_failed");
                }
            } else {
                Log.d(TAG + "REQUEST DONE", "Unknown error");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public BoFavorite[] getFavoriteList(String profileID, BoAuthToken token, String type) {
        BoFavorite[] array;
        // Reads cacheService's favorites. Type filtering uses contains, as in getWatchlist, and a
        // null type keeps everything.
        List<BoFavorite> result = cacheService.getFavoriteList();

        if (type == null) {
            array = result.toArray(new BoFavorite[result.size()]);
        } else {
            List<BoFavorite> filtered = new ArrayList<BoFavorite>();
            for (BoFavorite w : result) {
                if (type.contains(w.ref_type)) {
                    filtered.add(w);
                }
            }
            array = filtered.toArray(new BoFavorite[filtered.size()]);
        }
        return array;
    }

    /**
     * get Favorites from server
     */
    public BoFavorite[] getFavoriteListFromServer(String profileID, BoAuthToken token) {

        // Reads favorites straight from the server. A failure gives an empty array; a response
        // without favoritelist_items gives null.
        BoGetFavoritesResponse response;
        try {
            response = deSerializeJson(BoGetFavoritesResponse.class, RequestType.GET, new URL(String.format(BACKEND_ADD2FAVORITES, profileID)), null, String.format("%s %s", token.token_type, token.access_token), null);
            if (response != null) {
                return response.favoritelist_items;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return new BoFavorite[0];
    }

    /**
     * Deletes one favorite by its own id. Status 200 or 204 clears the cached favorites data and
     * returns true. Other statuses show remove_favorite_failed and return false.
     */
    public boolean deleteFavorites(Context context, IProfileHandler profileHandler, String favoriteID) {
        BoGeneralResponse response = null;
        try {
            response = deSerializeJson(BoGeneralResponse.class, RequestType.DELETE, new URL(String.format(BACKEND_DELETEFAVORITES, profileHandler.getProfileId(), favoriteID)), null, String.format("%s %s", profileHandler.getToken().token_type, profileHandler.getToken().access_token), null);
            if (response != null && response.statuses != null && response.statuses.length > 0) {
                if (response.statuses[0].http_status == 200 || response.statuses[0].http_status == 204) {
                    Log.d(TAG + "REQUEST DONE", "1");
                    cacheService.clearData(String.format(BACKEND_ADD2FAVORITES, profileHandler.getProfileId()), true);
                    return true;
                } else {
                    Log.d(TAG + "REQUEST FAILED", "error_code: " + response.statuses[0].error.error_code + " error_detail: " + response.statuses[0].error.error_detail + " error_message: " + response.statuses[0].error.error_message);
                    Messages.getInstance().showAlert((Activity) context, "remove_favorite_failed");
                }
            } else {
                Log.d(TAG + "REQUEST DONE", "Unknown error");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts a purchase for offer.id with a device header carrying Build.MODEL, after clearing
     * cached data stored under the transaction URL. It then polls queryTransaction until the
     * status is complete, refreshes the offer from the purchase list and returns true. A null
     * token or response gives false. Any exception, such as one caused by a null poll result, is
     * swallowed and also gives false.
     */
    public boolean createPurchaseTransaction(Context context, BoOffer offer, String profileId, BoAuthToken token) {
        boolean result = false;
        if (token != null) {
            try {
                Class<BoTransaction> objClass = BoTransaction.class;
                // The body is a one-field JSON object; for example, offer id 42 gives
                // {"offer_id":"42"}.
                String object2send = String.format("{\"offer_id\":\"%s\"}", offer.id);
                cacheService.clearData(String.format(BACKEND_CREATE_PURCHASE_TRANSACTION, profileId), true);
                Pair<String, String> xHeader = new Pair<String, String>("x-symerex-device", android.os.Build.MODEL);
                BoTransaction response = deSerializeJson(objClass, true, RequestType.POST, new URL(String.format(BACKEND_CREATE_PURCHASE_TRANSACTION, profileId)), object2send, String.format("%s %s", token.token_type, token.access_token), null, xHeader);
                if (response != null) {
                    int transaction_id = response.id;
                    Log.d(TAG + "createPurchaseTransaction", response.status);
                    //query status until complete.
                    while (!BoTransaction.TRANSACTION_STATUS_COMPLETE.equals(response.status)) {
                        // Polls with the transaction id converted to text until the status reads
                        // complete.
                        response = queryTransaction(profileId, token, transaction_id + "");
                        if (BoTransaction.TRANSACTION_STATUS_COMPLETE.equals(response.status)) {
                            break;
                        }
                    }
                    getInstance().refreshOffer(context, offer, profileId, token);
                    result = true;

                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * The same flow as createPurchaseTransaction, for cancelling, without the device header or the
     * cache clearing.
     */
    public boolean createCancelTransaction(Context context, BoOffer offer, String profileId, BoAuthToken token) {
        boolean result = false;
        if (token != null) {
            try {
                Class<BoTransaction> objClass = BoTransaction.class;
                String object2Send = String.format("{\"offer_id\":\"%s\"}", offer.id);
                BoTransaction response = deSerializeJson(objClass, RequestType.POST, new URL(String.format(BACKEND_CREATE_CANCEL_TRANSACTION, profileId)), object2Send, String.format("%s %s", token.token_type, token.access_token), null);
                if (response != null) {
                    int transaction_id = response.id;
                    Log.d(TAG + "createCancelTransaction", response.status);
                    //query status until complete.
                    while (!BoTransaction.TRANSACTION_STATUS_COMPLETE.equals(response.status)) {
                        response = queryTransaction(profileId, token, transaction_id + "");
                    }
                    getInstance().refreshOffer(context, offer, profileId, token);
                    result = true;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Fetches a transaction's status by id. Returns null for a null token, a failure or an
     * unparsable reply.
     */
    public BoTransaction queryTransaction(String profileId, BoAuthToken token, String activityID) {
        BoTransaction result = null;
        if (token != null) {
            try {
                result = deSerializeJson(BoTransaction.class, RequestType.GET, new URL(String.format(BACKEND_QUERY_TRANSACTION, profileId, activityID)), null, String.format("%s %s", token.token_type, token.access_token), null);
                if (result != null) {
                    Log.d(TAG + "queryTransaction", result.status);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * The same request as getPurchases, but the reply is parsed as purchase terms. The raw body is
     * written to a private file named from the URL hash with a .subscriptions suffix, replacing
     * earlier contents. A null profile or token, and any failure, give null.
     */
    public BoPurchaseTerm[] getPurchaseTerms(Context context, String profileID, String offerIDs, boolean includeExpired, boolean includeFree, BoAuthToken token) {
        BoPurchaseTerm[] arr = null;
        try {
            if (profileID == null) {
                return arr;
            } else {
                String urlString = String.format(BACKEND_SUBSCRIBED_OFFERS, profileID, offerIDs,
                        includeExpired ? "include" : "exclude", includeFree ? "include" : "exclude");

                String fileName = urlString.hashCode() + ".subscriptions";
                if (token != null) {

                    String t = String.format("%s %s",
                            token.token_type,
                            token.access_token);
                    HttpUtil.Result result = HttpUtil.doRequest(context, new URL(urlString), null,
                            new HttpUtil.Param[]{new HttpUtil.Param("Authorization", t)});
                    Log.d(TAG + "getSubscribedOffers", "TYPE - " + token.token_type);

                    Gson gs = new Gson();
                    BoPurchaseTermResponse response = gs.fromJson(result.text, BoPurchaseTermResponse.class);
                    if (response != null) {
                        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                        out.write(result.text.getBytes());
                        out.close();
                        arr = response.purchases;
                        response = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, StrUtil.safeStr(e.getMessage()), e);
        }
        return arr;
    }

    /**
     * Posts the from and to offer ids. A complete status marks the subscriptions cache invalid and
     * returns true. Any other status is logged and gives false; a null response ends in the catch
     * and also gives false.
     */
    public boolean createUpgradeTransaction(Context context, String profileId, BoAuthToken token, String fromOffer, String toOffer) {
        if (token != null) {
            try {
                Class<BoTransaction> objClass = BoTransaction.class;
                // Both ids are sent as JSON strings, for example {"from_offer_ids":"a",
                // "to_offer_ids":"b"}.
                String object2send = String.format("{\"from_offer_ids\":\"%s\", \"to_offer_ids\":\"%s\"}", fromOffer, toOffer);
                BoTransaction response = deSerializeJson(objClass, RequestType.POST, new URL(String.format(BACKEND_UPGRADE_PURCHASES, profileId)), object2send, String.format("%s %s", token.token_type, token.access_token), null);
                if (response != null && BoTransaction.TRANSACTION_STATUS_COMPLETE.equals(response.status)) {
                    setSubscriptionsCacheIsValid(false);
                    return true;
                } else {
                    Log.d(TAG + "createUpgradeTransaction", response.status);
                }
            } catch (Exception e) {
                Log.e(TAG, StrUtil.safeStr(e.getMessage()), e);
            }
        }
        return false;
    }

    /**
     * Cancels the given offers in one request and returns true only on a complete status. Unlike
     * createUpgradeTransaction, it leaves the subscriptions flag alone.
     */
    public boolean createCancelAllTransaction(Context context, String profileId, BoAuthToken token, String offerIds) {
        if (token != null) {
            try {
                Class<BoTransaction> objClass = BoTransaction.class;
                String object2send = String.format("{\"offer_ids\":\"%s\"}", offerIds);
                BoTransaction response = deSerializeJson(objClass, RequestType.POST, new URL(String.format(BACKEND_CANCEL_ALL_PURCHASES, profileId)), object2send, String.format("%s %s", token.token_type, token.access_token), null);
                if (response != null && BoTransaction.TRANSACTION_STATUS_COMPLETE.equals(response.status)) {
                    return true;
                } else {
                    Log.d(TAG + "createCancelAllTransaction", response.status);
                }
            } catch (Exception e) {
                Log.e(TAG, StrUtil.safeStr(e.getMessage()), e);
            }
        }
        return false;
    }

    /**
     * Check upgrade
     *
     * @return BoAppCheck
     */
    public BoAppCheck checkUpgrade(Context context, final String player, String defaultValue) {
        BoAppCheck result;
        String sdkVersion = android.os.Build.VERSION.RELEASE;
        String hwModel = android.os.Build.MODEL;
        String device_type = "phone";

        // The device type is tablet when PhoneUtils reports one and phone otherwise.
        if (PhoneUtils.isTablet(context)) {
            device_type = "tablet";
        }
        String locale = Locale.getDefault().toString();
        String appVer = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVer = pInfo.versionName.substring(0, pInfo.versionName.lastIndexOf('-'));
            String appVerLess1 = appVer.substring(0, appVer.lastIndexOf('.'));
            String appVerLess2 = appVerLess1.substring(0, appVerLess1.lastIndexOf('.'));
            String appVerLess3 = appVerLess2.lastIndexOf('.') > 0 ? appVerLess2.substring(0, appVerLess2.lastIndexOf('.')) : appVerLess2;

            result = deSerializeJson(BoAppCheck.class,
                    RequestType.GET,
                    HttpUtil.URL(BACKEND_CHECKUPGRADE,
                            new HttpUtil.Param("device", hwModel),
                            new HttpUtil.Param("firmware", sdkVersion),
                            new HttpUtil.Param("platform", "android"),
                            new HttpUtil.Param("app_version", appVer),
                            new HttpUtil.Param("player_version", player),
                            new HttpUtil.Param("device_type", device_type),
                            new HttpUtil.Param("locale", locale)),
                    null, null, null);
            if (result.app_check.equalsIgnoreCase(defaultValue)) {
                result = deSerializeJson(BoAppCheck.class,
                        RequestType.GET,
                        HttpUtil.URL(BACKEND_CHECKUPGRADE,
                                new HttpUtil.Param("device", hwModel),
                                new HttpUtil.Param("firmware", sdkVersion),
                                new HttpUtil.Param("platform", "android"),
                                new HttpUtil.Param("app_version", appVerLess1),
                                new HttpUtil.Param("player_version", player),
                                new HttpUtil.Param("device_type", device_type),
                                new HttpUtil.Param("locale", locale)),
                        null, null, null);
            }
            if (result.app_check.equalsIgnoreCase(defaultValue)) {
                result = deSerializeJson(BoAppCheck.class,
                        RequestType.GET,
                        HttpUtil.URL(BACKEND_CHECKUPGRADE,
                                new HttpUtil.Param("device", hwModel),
                                new HttpUtil.Param("firmware", sdkVersion),
                                new HttpUtil.Param("platform", "android"),
                                new HttpUtil.Param("app_version", appVerLess2),
                                new HttpUtil.Param("player_version", player),
                                new HttpUtil.Param("device_type", device_type),
                                new HttpUtil.Param("locale", locale)),
                        null, null, null);
            }
            if (result.app_check.equalsIgnoreCase(defaultValue)) {
                result = deSerializeJson(BoAppCheck.class,
                        RequestType.GET,
                        HttpUtil.URL(BACKEND_CHECKUPGRADE,
                                new HttpUtil.Param("device", hwModel),
                                new HttpUtil.Param("firmware", sdkVersion),
                                new HttpUtil.Param("platform", "android"),
                                new HttpUtil.Param("app_version", appVerLess3),
                                new HttpUtil.Param("player_version", player),
                                new HttpUtil.Param("device_type", device_type),
                                new HttpUtil.Param("locale", locale)),
                        null, null, null);
            }

        } catch (Exception e) {
            result = null;
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Reads the raw menu resource as a BoConfiguration, maps each menu element id to its content
     * and copies externalSdCard into ret. Every menu element of ret then takes the mapped content.
     * An id missing from the resource, or a resource that fails to load, leaves that element's
     * content null.
     */
    private static void updateMenuContent(Context context, BoConfiguration ret, int menuContentFileID) {
        InputStream fr = null;
        BufferedReader input = null;
        Map<String, BoTopMenuConfigElement[]> elementsContent = new HashMap<String, BoTopMenuConfigElement[]>();
        try {
            fr = context.getResources().openRawResource(menuContentFileID);
            input = new BufferedReader(new InputStreamReader(fr));
            Gson gs = new Gson();
            BoConfiguration overwrite = gs.fromJson(input, BoConfiguration.class);
            BoTopMenuElement[] items = overwrite.menuElements;
            for (BoTopMenuElement element : items) {
                elementsContent.put(element.id, element.content);
            }
            input.close();
            fr.close();
            ret.externalSdCard = overwrite.externalSdCard;

        } catch (Exception ex) {
            Log.e(TAG, StrUtil.safeStr(ex.getMessage()), ex);
        }

        if (ret != null && ret.menuElements != null) {
            for (BoTopMenuElement element : ret.menuElements) {
                element.content = elementsContent.get(element.id);
            }
        }
    }

    /**
     * Loads the bundled configuration resource, fills in the menu content and saves it to
     * config_file_cache.json. Because that file now exists, server overrides are then applied
     * through loadConfigFromFileAndOverwrite; if that yields null, the file is deleted and the
     * whole sequence restarts. When no file exists and a network is up, the server configuration
     * is downloaded and saved, and the sequence restarts. With no network, an alert closes the
     * activity and null is returned.
     */
    public BoConfiguration downloadConfiguration(final Context context, int mobiCareEnv, int menuContentFileID, String player) {
        Gson gs = new Gson();
        try {
            InputStream fr = context.getResources().openRawResource(mobiCareEnv);
            BufferedReader input = new BufferedReader(new InputStreamReader(fr));
            configuration = gs.fromJson(input, BoConfiguration.class);
            input.close();
            // Cleared with every replacement, so getExcludedPackages rebuilds from the new list.
            excludedPackages = null;
            updateMenuContent(context, configuration, menuContentFileID);

            saveConfigFile(context, configuration);

        } catch (Exception e) {
            // If logging the failure itself throws, the current configuration is returned at once.
            try {
                Log.e(TAG, e.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, StrUtil.safeStr(ex.getMessage()), ex);
                return configuration;
            }
        }

        try {
            // The same path that saveConfigFile writes and loadConfigFromFileAndOverwrite reads.
            File f = new File(context.getFilesDir().getAbsolutePath() + "/config_file_cache.json");
            if (f.exists()) {
                configuration = loadConfigFromFileAndOverwrite(context, player);
                if (configuration == null) {
                    f.delete();
                    return downloadConfiguration(context, mobiCareEnv, menuContentFileID, player);
                }
                excludedPackages = null;
            } else {
                // A Wi-Fi, mobile or WiMAX connection counts as online.
                if (PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_WIFI)
                        || PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_MOBILE)
                        || PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_WIMAX)) {


                    BoConfiguration ret = deSerializeJson(BoConfiguration.class, RequestType.GET, new URL(BACKEND_CONFIGFILE), null, null, null);
                    if (ret != null) {
                        configuration = ret;
                        excludedPackages = null;
                        saveConfigFile(context, ret);

                    }
                    // The restart repeats the whole sequence and normally finds the file that was
                    // just saved.
                    if (configuration != null) {
                        return downloadConfiguration(context, mobiCareEnv, menuContentFileID, player);
                    }

                } else {
                    // The alert's button finishes the activity. Null tells the caller nothing was
                    // loaded, although the field still holds the bundled configuration.
                    Messages.getInstance().showAlert((Activity) context,
                            "err_no_net_offline_first_android", false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ((Activity) context).finish();
                                }
                            }, null);
                    return null;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, StrUtil.safeStr(ex.getMessage()), ex);
        }

        return configuration;
    }

    /**
     * Reads the cached configuration file and, when a request is possible, lays the server's
     * per-device override on top and saves the merged result. A file that cannot be read leaves
     * the initial empty BoConfiguration, which is returned instead of null. An empty file parses
     * to null.
     */
    private BoConfiguration loadConfigFromFileAndOverwrite(final Context context, String player) {
        BoConfiguration result = new BoConfiguration();
        try {
            Gson gs = new Gson();
            Log.d(TAG, "Load config from file");
            Reader inputStream2 = new FileReader(context.getFilesDir().getAbsolutePath() + "/config_file_cache.json");
            result = gs.fromJson(inputStream2, BoConfiguration.class);

            inputStream2.close();
            // check for overwrite
            String sdkVersion = android.os.Build.VERSION.RELEASE;
            String hwModel = android.os.Build.MODEL;
            String device_type = "phone";
            if (PhoneUtils.isTablet(context)) {
                device_type = "tablet";
            }
            String locale = Locale.getDefault().toString();
            String appVer = null;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                if(pInfo.versionName.lastIndexOf('.') > 0) {
                    appVer = pInfo.versionName.substring(0, pInfo.versionName.lastIndexOf('.'));
                }else {
                    appVer = pInfo.versionName;
                }

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            // The alert appears only when airplane mode is off and no network is connected; with
            // airplane mode on, the override request is still tried. In the alert case the file's
            // configuration is returned without overrides.
            if (!PhoneUtils.isAirplaneModeOn(context)
                    && !PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_WIFI)
                    && !PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_MOBILE)
                    && !PhoneUtils.checkIfConnected(context, ConnectivityManager.TYPE_WIMAX)) {
                Messages.getInstance().showAlert((Activity) context,
                        "err_no_net_offline_first_android", false,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ((Activity) context).finish();
                            }
                        }, null);
            } else {
                // overwrite URL.
                BoConfiguration ret = deSerializeJson(BoConfiguration.class,
                        RequestType.GET,
                        HttpUtil.URL(BACKEND_CONFIGFILE_OVERWRITE,
                                new HttpUtil.Param("device", hwModel),
                                new HttpUtil.Param("firmware", sdkVersion),
                                new HttpUtil.Param("platform", "android"),
                                new HttpUtil.Param("app_version", appVer),
                                new HttpUtil.Param("player_version", player),
                                new HttpUtil.Param("device_type", device_type),
                                new HttpUtil.Param("locale", locale)),
                        null, null, null);
                if (ret != null) {
                    // Copies every public field of the override whose value is non-null onto the
                    // file's configuration, while null fields keep the cached value. A primitive
                    // field is boxed by field.get and is never null, so it always takes the
                    // override's value.
                    for (Field field : BoConfiguration.class.getFields()) {
                        try {
                            Object newObject = field.get(ret);
                            if (newObject != null) {
                                field.set(result, newObject);
                                Log.i("overwrite.config.value",
                                        field.getName());
                            }
                        } catch (IllegalAccessException e) {
                            Log.i("overwrite.config.value", field.getName(), e);
                        }
                    }

                    saveConfigFile(context, result);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Overwrites config_file_cache.json with the Gson form of config. Failures are only logged.
     */
    private void saveConfigFile(Context context, BoConfiguration config) {
        Log.d(TAG, "Save config into file");
        try {
            String file = context.getFilesDir().getAbsolutePath() + "/config_file_cache.json";
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            Gson gs = new Gson();
            String line = gs.toJson(config);
            out.write(line);
            out.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Does nothing when newPushID equals the stored pref_push_id. On first registration, when
     * nothing is stored, it stores the id and registers default settings. Otherwise it rewrites
     * each gcm entry that still holds the old id to the new one, then stores the id and refreshes
     * the local settings file. If fetching the server settings fails, the exception skips the
     * store, so the next call retries the update.
     */
    public void updatePushNotificationID(Context context, String newPushID, String profileID, BoAuthToken token, String senderID) {
        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The empty default marks a device that has never stored a push id.
            String oldPushID = prefs.getString("pref_push_id", "");
            Log.d(TAG, "Update push id old id=" + oldPushID );
            if (!oldPushID.equals(newPushID)) {
                Log.d(TAG, "Update push id" + oldPushID + " >> " + newPushID);
                SharedPreferences.Editor e = prefs.edit();
                e.putString("pref_push_id", newPushID);

                if (StrUtil.isNullOrEmpty(oldPushID)) {
                    // In this branch the id is stored before registration, so a registration that
                    // fails is not retried by a later call with the same id.
                    e.apply();
                    addPushNotificationsFirstLaunch(context, profileID, token, senderID);
                } else {
                    BoPushNotification pn = getPushNotification(profileID, token);

                    if (pn.notification_settings != null) for (BoPushNotification.BoPushNotificationElement pne : pn.notification_settings) {
                        if (pne.push_type.equals("gcm")) {
                            if (pne.push_id.equals(oldPushID)) {
                                Log.e(TAG, "Setting push: " + new Gson().toJson(pne));
                                pne.new_push_id = newPushID;

                                BoPushNotification pn1 = new BoPushNotification();
                                pn1.notification_settings = new BoPushNotification.BoPushNotificationElement[1];
                                pn1.notification_settings[0] = pne;

                                // Sends only this one entry, through the private overload on the
                                // shared instance.
                                getInstance().updatePushNotificationID(profileID, token, pn1);

                            }
                        }
                    }

                    e.apply();

                    //update the local settings file
                    savePushNotificationSettingsLocally(context, profileID, token);
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Fetches the profile's push settings. Failures are logged as warnings and give null.
     */
    public BoPushNotification getPushNotification(String profileID, BoAuthToken token) {
        BoPushNotification ret = null;
        try {
            ret = deSerializeJson(BoPushNotification.class, RequestType.GET, new URL(String.format(BACKEND_PUSHSETTINGS, profileID)), null, String.format("%s %s", token.token_type, token.access_token), null);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Writes the server's current settings to push_notifications_cache.json. If the fetch gives
     * null, Gson writes the literal null, which reads back as null.
     */
    public void savePushNotificationSettingsLocally(Context context, String profileID, BoAuthToken token) {
        try {
            BoPushNotification notif = getPushNotification(profileID, token);

            Gson gs = new Gson();
            FileWriter fw = new FileWriter(context.getFilesDir().getAbsolutePath() + "/push_notifications_cache.json");
            gs.toJson(notif, fw);
            fw.close();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Creates the local file from the server only when it is missing, then parses it. An existing
     * file is returned as stored, however old it is. Failures give null.
     */
    public BoPushNotification getPushNotificationSettingsLocally(Context context, String profileID, BoAuthToken token) {
        BoPushNotification result = null;
        try {
            Gson gs = new Gson();

            File file = new File(context.getFilesDir().getAbsolutePath() + "/push_notifications_cache.json");
            if (!file.exists()) {
                savePushNotificationSettingsLocally(context, profileID, token);
            }
            FileReader fr = new FileReader(context.getFilesDir().getAbsolutePath() + "/push_notifications_cache.json");
            result = gs.fromJson(fr, BoPushNotification.class);
            fr.close();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return result;
    }

    /**
     * Posts the settings and keeps the raw reply as a String. It then clears cached data under
     * both push-settings URLs and rewrites the local file from the server. Failures are logged and
     * give null.
     */
    public String addPushNotification(Context context, String profileID, BoAuthToken token, BoPushNotification notif) {
        String s = null;
        Gson gs = new Gson();
        try {
            Log.d(TAG + "object2send", gs.toJson(notif));
            s = deSerializeJson(String.class, RequestType.POST, new URL(String.format(BACKEND_PUSHSETTINGS, profileID)), gs.toJson(notif), String.format("%s %s", token.token_type, token.access_token), null);
            cacheService.clearData(String.format(BACKEND_PUSHSETTINGS, profileID), true);
            cacheService.clearData(String.format(BACKEND_PUSHSETTINGS_UPDATE, profileID), true);
            savePushNotificationSettingsLocally(context, profileID, token);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return s;
    }

    /**
     * Builds a single gcm entry for this device with subscription, watchlist and favorite enabled,
     * plus marketing when the server's first entry already lists it. The sender id goes into
     * bundle_id, and the push id is read through SharedPreferencesHandler. The entry is then
     * posted with addPushNotification.
     */
    public void addPushNotificationsFirstLaunch(Context context, String profileID, BoAuthToken token, String senderID) {
        Log.d(TAG, "Add push notification first time" );
        BoPushNotification pn = getPushNotification(profileID, token);
        List<String> selectedElements = new ArrayList<String>();
        selectedElements.add("subscription");
        selectedElements.add("watchlist");
        selectedElements.add("favorite");
        if (pn != null && pn.notification_settings != null) {
            // Only the first existing entry is consulted.
            for (String s : pn.notification_settings[0].enabled_events) {
                if (s.equalsIgnoreCase("marketing")) {
                    selectedElements.add("marketing");
                }
            }
        }

        BoPushNotification pn1 = new BoPushNotification();
        pn1.notification_settings = new BoPushNotification.BoPushNotificationElement[1];
        pn1.notification_settings[0] = new BoPushNotification.BoPushNotificationElement();
        pn1.notification_settings[0].bundle_id = senderID;
        pn1.notification_settings[0].enabled_events = selectedElements.toArray(new String[selectedElements.size()]);
        pn1.notification_settings[0].push_id = SharedPreferencesHandler.getPushNotificationID(context);
        pn1.notification_settings[0].push_type = "gcm";

        getInstance().addPushNotification(context, profileID, token, pn1);

    }

    /**
     * Posts an id change to the update URL and clears cached data under both push-settings URLs.
     * Unlike addPushNotification, it leaves refreshing the local file to the caller.
     */
    private String updatePushNotificationID(String profileID, BoAuthToken token, BoPushNotification notif) {
        String s = null;

        Gson gs = new Gson();
        try {
            Log.d(TAG + "object2send", gs.toJson(notif));
            s = deSerializeJson(String.class, RequestType.POST, new URL(String.format(BACKEND_PUSHSETTINGS_UPDATE, profileID)), gs.toJson(notif), String.format("%s %s", token.token_type, token.access_token), null);
            cacheService.clearData(String.format(BACKEND_PUSHSETTINGS, profileID), true);
            cacheService.clearData(String.format(BACKEND_PUSHSETTINGS_UPDATE, profileID), true);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return s;
    }

    /**
     * Marks the subscriptions cache invalid and fetches every purchase, including expired and free
     * ones. For each purchase with this offer's id, it copies remaining duration, creation time
     * and subscribed state onto the given offer, so the last matching purchase wins. It ends by
     * clearing cacheService's subscribed offers map.
     */
    protected void refreshOffer(Context context, BoOffer offer, String profileID, BoAuthToken token) {
        setSubscriptionsCacheIsValid(false);
        BoPurchase[] purchases = getInstance().getPurchases(context, profileID, "", true, true, token);
        for (BoPurchase purchase : purchases) {
            if (purchase.offer_id.equals(offer.id)) {
                Log.d(TAG + "OFFERCHANGE", offer.offer_type);
                offer.subscription_remaining_duration = purchase.remaining_duration;
                offer.created_time = purchase.created_time;
                // Any status other than expired, including null, counts as subscribed.
                offer.xSubscribed = !"expired".equals(purchase.status);
                Log.d(TAG + "OFFERCHANGE", offer.offer_type);
            }
        }
        cacheService.clearSubscribedOffersMap();
    }

    //Facebook Social service
    public BoFacebookActivity[] getVideoWatchActivities(String accessToken) {
        // Fetches video-watch activities for the access token from the social activity endpoint. A
        // response without data, a null response and any failure all give an empty array, never
        // null.
        BoFacebookActivity[] result = null;
        try {
            BoFacebookActivityResponse response = deSerializeJson(BoFacebookActivityResponse.class, false, RequestType.GET, HttpUtil.URL(String.format(FACEBOOK_GETVIDEOWATCH_ACTIVITY, accessToken)), null, null, null);
            if (response != null) {
                result = response.data == null ? new BoFacebookActivity[0] : response.data;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (result == null) {
            result = new BoFacebookActivity[0];
        }
        return result;
    }

    /**
     * Returns the body text fetched from the EULA location.
     */
    public String getEula(Context context) {
        HttpUtil.Result res = null;
        try {

            res = HttpUtil.doRequest(context, HttpUtil.URL(BACKEND_EULA_LOCATION));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return res.text;
    }

    /**
     * When overwrite is set or no dictionary file exists, it loads the bundled dictionary and
     * replaces each alert message and static text whose code also appears in the server
     * dictionary. The merge is then saved to the file. Otherwise the saved file is read as is. A
     * failure after the bundled load returns the bundled dictionary without saving it.
     */
    public TextDictionary dictionaryOverwrite(Context context, boolean overwrite, int dictionaryId) {
        TextDictionary dictionary = null;
        FileWriter out;
        Gson gs = new Gson();
        try {


            File f = new File(context.getFilesDir().getAbsolutePath() + "/" + DICTIONARY_FILENAME);

            if (overwrite || !f.exists()) {

                InputStream in = context.getResources().openRawResource(dictionaryId);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                dictionary = gs.fromJson(reader, TextDictionary.class);
                reader.close();

                HttpUtil.Result res = HttpUtil.doRequest(context, HttpUtil.URL(BACKEND_DICTIONARY_LOCATION));
                if (res != null && res.text != null && !res.text.equals("")) {

                    TextDictionary textdic = gs.fromJson(res.text, TextDictionary.class);

                    if (textdic.alert_messages != null) {
                        for (AlertMessage overwriteMessage : textdic.alert_messages) {
                            String id = overwriteMessage.code;
                            // Linear search in which only the first bundled entry with the code is
                            // replaced. Example: server codes X and Y with only X bundled replace
                            // X and drop Y.
                            for (int i = 0; i < dictionary.alert_messages.length; i++) {
                                if (id.equals(dictionary.alert_messages[i].code)) {
                                    dictionary.alert_messages[i] = overwriteMessage;
                                    break;
                                }
                            }
                        }
                    }
                    if (textdic.static_texts != null) {
                        for (StaticText overwriteStaticText : textdic.static_texts) {
                            String id = overwriteStaticText.code;
                            for (int i = 0; i < dictionary.static_texts.length; i++) {
                                if (id.equals(dictionary.static_texts[i].code)) {
                                    dictionary.static_texts[i] = overwriteStaticText;
                                    break;
                                }
                            }
                        }
                    }
                }

                out = new FileWriter(f);
                out.write(gs.toJson(dictionary));
                out.close();
            } else {
                Reader in = new FileReader(f);
                dictionary = gs.fromJson(in, TextDictionary.class);
                in.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, StrUtil.safeStr(ex.getMessage()), ex);
        }
        return dictionary;

    }

    /**
     * Asks the backend whether a channel may play at a location. Channel, latitude, longitude and
     * accuracy are URL-encoded as UTF-8; timestamp and wifi are inserted as given. Status 200
     * returns the body with 200. A null result gives deny with 400, and status 400 also gives deny
     * with 400. Another status, such as 503, gives deny with that status. An exception gives deny
     * with 0.
     */
    public Pair<String, Integer> checkBlackout(Context context, String channel, String latitude, String longitude, String accuracy, String timestamp, String wifi) {
        int errorCode = 0;
        try {
            URL url = new URL(String.format(BACKEND_CHECK_BLACKOUT,
                    URLEncoder.encode(channel, "UTF-8"),
                    URLEncoder.encode(latitude, "UTF-8"),
                    URLEncoder.encode(longitude, "UTF-8"),
                    URLEncoder.encode(accuracy, "UTF-8"),
                    timestamp,
                    wifi));

            Log.d(TAG, "Blackout check url:" + url.toString());

            HttpUtil.Result result = HttpUtil.doRequest(context, url);
            if (result == null) {
                return new Pair<String, Integer>("deny", 400);
            }
            Log.d(TAG, "Blackout test");

            if (result.code == 200) {
                Log.d(TAG, "checkBlackout: " + result.text);
                return new Pair<String, Integer>(result.text, result.code);
            } else {
                if (result.code == 400) {//geo blackout
                    return new Pair<String, Integer>("deny", result.code);
                }
                errorCode = result.code;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            Log.e(TAG, StrUtil.safeStr(ex.getMessage()), ex);
        }

        return new Pair<String, Integer>("deny", errorCode);
    }

    /**
     * Loads the offer list through getOfferByIDs with an empty id string and returns the first
     * offer whose name matches exactly, or null.
     */
    public BoOffer getOfferbyName(Context context, String name) {
        BoOffer[] offers = getOfferByIDs(context, "");
        for (BoOffer offer : offers) {
            if (offer.name.equals(name)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Uses the same source as getOfferbyName but returns every exact name match, in list order.
     */
    public BoOffer[] getOffersbyName(Context context, String name) {
        BoOffer[] offers = getOfferByIDs(context, "");
        ArrayList<BoOffer> result = new ArrayList<BoOffer>();
        for (BoOffer offer : offers) {
            if (offer.name.equals(name)) {
                result.add(offer);
            }
        }
        return result.toArray(new BoOffer[result.size()]);
    }

    /**
     * Picks the offers a user could buy for a show, skipping ones already subscribed. The first
     * pass adds unexpired trials and records the package each names as its upgrade. The second
     * pass adds premium offers that are neither already added nor an upgrade target of a chosen
     * trial. Example: SKUs mapping to trial T (upgrading to P) and premium P give [T]; premium Q
     * instead gives [T, Q]. Null or empty sku_ids give null, and the array's runtime type is
     * BoOffer[].
     */
    public Serializable[] getOffersByShow(Context context, final IProfileHandler profileHandler, BoShowBase show) {
        Serializable[] result;
        List<BoOffer> packs = null;
        if (show.sku_ids == null || show.sku_ids.length == 0) {
            result = null;
        } else {
            packs = new ArrayList<BoOffer>();
            Map<String, BoOffer> allOffers = cacheService.getAllOffersMapBySKUID(context);
            Map<String, BoOffer> subscribedOffers = cacheService.getSubscribedOffersMapByOfferID(context, profileHandler);
            Map<String, BoOffer> expiredOffers = cacheService.getExpiredOffersMapByOfferID(context, profileHandler);
            Map<String, BoOffer> upgradePackages = new HashMap<String, BoOffer>();
            Map<String, BoOffer> addedPackages = new HashMap<String, BoOffer>();
            for (String id : show.sku_ids) {
                if (allOffers.containsKey(id)) {
                    BoOffer offer = allOffers.get(id);
                    if (!subscribedOffers.containsKey(offer.id)) {
                        // The flag is set on the cached offer object itself for every unsubscribed
                        // offer seen. It is reset below only for the offers that end up in the
                        // result.
                        offer.xAddTopText = true;
                        if ("trial".equalsIgnoreCase(offer.offer_type) && !expiredOffers.containsKey(offer.id)) {
                            packs.add(offer);
                            addedPackages.put(offer.id, offer);
                            if (offer.x_properties != null && offer.x_properties.upgradePackageId != null) {
                                upgradePackages.put(offer.x_properties.upgradePackageId, offer);
                            }
                        }
                    }
                }
            }

            for (String id : show.sku_ids) {
                if (allOffers.containsKey(id)) {
                    BoOffer offer = allOffers.get(id);
                    if (!subscribedOffers.containsKey(offer.id)) {
                        offer.xAddTopText = true;
                        if ("premium".equalsIgnoreCase(offer.offer_type) && !upgradePackages.containsKey(offer.id)
                                && !addedPackages.containsKey(offer.id)
                                ) {
                            addedPackages.put(offer.id, offer);
                            packs.add(offer);
                        }
                    }
                }
            }

            if (packs.size() > 0) {
                for (BoOffer offer : packs) {
                    offer.xAddTopText = false;
                }
            }

            result = packs.toArray(new BoOffer[packs.size()]);
        }
        return result;
    }

    /**
     * Skips SKUs the user already subscribes to and returns the first unexpired trial at once;
     * otherwise it returns the first premium offer seen, or null. Expired trials are passed over.
     * Example: SKUs [A, B] with A premium and B an unexpired trial return B's trial.
     */
    public BoOffer getTrialorPremiumPackage4Show(final Context context, final IProfileHandler profileHandler, BoShowBase show) {
        BoOffer result = null;
        if (show.sku_ids == null || show.sku_ids.length == 0) {
            return null;
        } else {
            Map<String, BoOffer> allOffers = cacheService.getAllOffersMapBySKUID(context);
            Map<String, BoOffer> expOffers = cacheService.getExpiredOffersMapByOfferID(context, profileHandler);
            Map<String, BoOffer> subscriptions = cacheService.getSubscibedOffersMapBySKUID(context, profileHandler);
            BoOffer firstFound = null;

            for (String id : show.sku_ids) {
                if (allOffers.containsKey(id) && !subscriptions.containsKey(id)) {
                    BoOffer offer = allOffers.get(id);
                    if ("trial".equalsIgnoreCase(offer.offer_type)) {
                        if (!expOffers.containsKey(offer.id)) {
                            result = offer;
                            break;
                        }
                    } else if ("premium".equalsIgnoreCase(offer.offer_type)) {
                        if (firstFound == null) {
                            firstFound = offer;
                        }
                    }
                }
            }
            if (result == null) {
                //no trial available, return the first premium offer
                result = firstFound;
            }
        }

        return result;
    }

    /**
     * Fetches a miscellaneous entry by numeric id. Failures give null.
     */
    public BoMiscellaneous getMiscellaneous(int id) {
        BoMiscellaneous response;
        try {
            response = deSerializeJson(BoMiscellaneous.class, HttpUtil.URL(String.format(BACKEND_MISCELLANEOUS, id)));
        } catch (Exception e) {
            Log.e("get.miscellaneous", StrUtil.safeStr(e.getMessage()), e);
            response = null;
        }
        return response;
    }

    /**
     * Static entry point. The loaded configuration is read later through getConfiguration.
     */
    public static void initConfiguration(Context context, int mobiCareEnv, int menuContentFileID, String player) {
        getInstance().downloadConfiguration(context, mobiCareEnv, menuContentFileID, player);
    }

    /**
     * Channel and cliplinear items are checked against a fresh getAllChannels list. The type list
     * series,vod,episode is tested with contains, so any substring of it, including an empty type,
     * takes the inventory path. Matches use show.id.contains, so an id that embeds the channel or
     * item id also counts. Types outside both groups count as existing.
     */
    public boolean checkShowExists(Context context, IProfileHandler profileHandler, BoShowBase show) {
        BoVODShow[] result;
        BoChannel[] channels;
        if ("channel".equals(show.type) || "cliplinear".equals(show.type)) {
            channels = getAllChannels(context, profileHandler);
            if (channels != null) {
                for (BoChannel ch : channels) {
                    if (show.id.contains(ch.id)) {
                        return true;
                    }
                }
            }
        } else if ("series,vod,episode".contains(show.type)) {
            List<String> ar = new ArrayList<String>();
            ar.add(show.id);
            result = getInventoryItems(ar, BACKEND_ALL_VOD_SHOWS, 1024);
            for (BoVODShow vod : result) {
                if (show.id.contains(vod.id)) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * True only when getOfferIfSubscribed finds an active offer for the show and checkShowExists
     * confirms the item. A null show or null sku_ids give false.
     */
    public boolean isUserSubscribed(Context context, IProfileHandler profileHandler, BoShowBase show) {
        boolean result = false;
        if (show != null && (show == null || show.sku_ids != null)) {
            BoOffer offer = getOfferIfSubscribed(context, profileHandler, show);
            result = offer != null;
            if (result) {
                result = checkShowExists(context, profileHandler, show);
            }
        }
        return result;

    }

    /**
     * Fetches all channels. For each id, every channel whose id is a prefix of it is asked for its
     * programs, and exact id matches are kept and tagged with that channel. Results follow the
     * order of ids. Example: id C12-7 is tested against channels C1 and C12, but only a program
     * whose id is exactly C12-7 is kept.
     */
    public ArrayList<BoProgram> getProgramsByID(Context context, IProfileHandler profileHandler, List<String> ids) {
        BoChannel[] channels = getAllChannels(context, profileHandler);

        ArrayList<BoProgram> result = new ArrayList<BoProgram>();
        if (channels != null) {
            for (String id : ids) {
                for (BoChannel channel : channels) {
                    if (id.startsWith(channel.id)) {

                        BoProgram[] programs = getProgramsByChannel(channel);
                        if (programs != null && programs.length > 0) {
                            for (BoProgram p : programs) {
                                if (id.equals(p.id)) {
                                    p.xChannel = channel;
                                    result.add(p);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get the start of the current hour in epoch seconds
     */
    private static long getNowInSeconds() {
        // Truncates the local time to the start of the hour in the default time zone, so
        // 14:37:22.5 becomes 14:00:00.000, returned as epoch seconds.
        Calendar c = new GregorianCalendar();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis() / 1000;
    }

    /**
     * Loads 24 hours of programs for one channel, starting at the current hour, and stores them
     * only when some came back. An empty answer is therefore fetched again on the next request.
     */
    public static void fetchProgramsByChannel(BoChannel channel) {
        BoProgram[] array = getInstance().getAllChannelsProgram(new String[] {channel.id}, getNowInSeconds());
        if (array != null && array.length > 0) {
            ArrayList<BoProgram> list = new ArrayList<BoProgram>();
            for (BoProgram p : array) {
                list.add(p);
            }
            programs.put(channel.id, list);
        }

    }

    /**
     * Channels without program data give an empty array with no request. Otherwise the static
     * cache is filled on first use and reused until reset. Each program gets xChannel set on the
     * cached object itself, so the tag persists.
     */
    public static BoProgram[] getProgramsByChannel(BoChannel channel) {
        BoProgram[] result;
        if (channel.has_program_data) {
            if (!programs.containsKey(channel.id)) {
                fetchProgramsByChannel(channel);
            }
            if (programs.containsKey(channel.id)) {
                result = programs.get(channel.id).toArray(new BoProgram[programs.get(channel.id).size()]);
                for (BoProgram p : result) {
                    p.xChannel = channel;
                }

            } else {
                result = new BoProgram[0];
            }
        } else {
            result = new BoProgram[0];
        }
        return result;
    }

    public static Boolean getSubscriptionsCacheIsValid() {
        return subscriptionsCacheIsValid;
    }

    public static void setSubscriptionsCacheIsValid(Boolean subscriptionsCacheIsValid) {
        DataServerCommunication.subscriptionsCacheIsValid = subscriptionsCacheIsValid;
    }

    /**
     * Drops the singleton and replaces the program cache. The next getInstance builds an instance
     * with no configuration, and subscriptionsCacheIsValid keeps its value.
     */
    public static void reset() {
        instance = null;
        programs = new HashMap<String, ArrayList<BoProgram>>();
    }
}
