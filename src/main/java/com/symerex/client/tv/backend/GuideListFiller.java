/*
 * Builds the item lists shown in the TV guide screens: section spacers, empty-state notifications,
 * channels, programs, VOD shows and promotional offers, all added to caller-supplied lists. Data
 * comes from the DataServerCommunication singleton, the local DatabaseHandler and the activity's
 * download manager. Most methods cast the passed Context to MainActivity, so callers must pass
 * that activity. A shared `unique` set of "type:id" keys lets several filler calls feed one list
 * without repeating an item. search fetches raw hits in batches, then getSortedSearchElements
 * groups them into networks, TV series, movies and short-video sections in that fixed order.
 */
package com.symerex.client.tv.backend;

import android.content.Context;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.handlers.GenresHandler;
import com.symerex.client.tv.backend.handlers.MoviesHandler;
import com.symerex.client.tv.backend.handlers.NetworksHandler;
import com.symerex.client.tv.backend.handlers.ShowsByGenreHandler;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideNotification;
import com.symerex.client.tv.ui.views.GuideStripDownload;
import com.symerex.common.backend.DataServerBase;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoConfigGenreChannels;
import com.symerex.common.bo.BoFavorite;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.bo.BoSearchElement;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoTopElementsMap;
import com.symerex.common.bo.BoTopMenuConfigElement;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.download.IDownloadManager;
import com.symerex.common.download.VodDownloadRequest;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.resources.DatabaseHandler;
import com.symerex.common.resources.bo.BoRecentlyViewed;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.Profiler;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GuideListFiller
{
    public static final String TAG = "GuideListFiller";
    /**
     * Values compared against BONetwork.displayType; only the date value is tested, in
     * getSortedSearchElements, where it sends a short video to the date-ordered group and any
     * other value sends it to the series-ordered group.
     */
    public static final String NETWORK_DISPLAY_TYPE_SERIES = "series";
    public static final String NETWORK_DISPLAY_TYPE_DATE = "date";

    public static final String GENRE_TYPE_TOP_LEVEL_MOVIES = "TopLevelMovies";
    public static final String GENRE_TYPE_TOP_LEVEL_SERIES = "TopLevelSeries";
    public static final String GENRE_TYPE_TOP_LEVEL_NETWORKS = "TopLevelNetworks";

    /**
     * 15 * 60 = 900, in the unit of BoVODShow.duration. prepareNetworkShows counts a duration
     * above 900 as a full episode, so exactly 900 is a clip there. The search code counts only a
     * duration below 900 as a short video, so exactly 900 is not a short video there.
     */
    public static final long CLIP_MAX_DURATION = 15 * 60;
    public static final String TIME_LOG_TAG = "TIME_LOG";
    public static int networkcount = 0;

    /**
     * Every spacer gets the same name and count text, plus a plural suffix only when count is
     * above one: count 3 gives "s", while count 1 and count 0 both give an empty suffix.
     */
    public static void replaceSpacerValues(List<GuideBarSpacer> spacers, String name, int count)
    {
        for (GuideBarSpacer elementsGroup : spacers)
        {
            elementsGroup.completeText(name, String.valueOf(count), (count > 1) ? "s" : "");
        }
    }

    /**
     * Dispatches on the menu element id, and at most one branch runs. The "id_live_tv" test
     * ignores case, but the other ids must match exactly. An element that matches no id and has no
     * mappedGenreName adds nothing. All loaders except the channel and movie ones use
     * MainActivity.getInstance() rather than the passed context.
     */
    public static void prepareItemsOffline(Context activity, BoTopMenuConfigElement[] cfgElements, List<Serializable> items, BoTopMenuElement menuElement)
    {
        if ("id_live_tv".equalsIgnoreCase(menuElement.id))
        {
            ChannelUtils.prepareAllChannelsShort(activity, items);
        }
        else if (menuElement.id.equals("id_networks"))
        {
            items.addAll(NetworksHandler.loadNetworks(MainActivity.getInstance()));
        }
        else if (menuElement.id.equals("id_genres"))
        {
            items.addAll(GenresHandler.loadGenres(MainActivity.getInstance()));
        }
        else if (menuElement.id.equals("id_movies"))
        {
            // A fresh, empty unique set is passed, so the movies are not deduplicated against
            // anything already in items.
            MoviesHandler.prepareAllMovies(activity, items, new HashSet<String>(), "Movies");
        }
        else if (menuElement.mappedGenreName != null)
        {
            items.addAll(ShowsByGenreHandler.prepareShowsByGenre(MainActivity.getInstance(), menuElement.mappedGenreName));
        }
    }

    /**
     * Fetches the network's VOD shows for the given genre and type. With grouped set, the shows
     * are split into three sections (movies, full episodes, short clips), and each non-empty
     * section follows its own spacer. Without grouping, every fetched show is sorted by name under
     * a single network spacer.
     */
    public static void prepareNetworkShows(Context activity, List<Serializable> elements, boolean grouped, String genre, String showType, String network)
    {
        // The network lookup only supplies the spacer label; when the name is unknown, the raw
        // network string is shown instead.
        BONetwork bonetwork = BONetwork.getMapByName(network);
        BoVODShow[] vodshows = DataServerCommunication.getInstance().getVODShowsByGenreAndType(activity, ((MainActivity) activity).getProfileHandler(), null, genre, showType,
                network, "");
        if (grouped)
        {
            final ArrayList<BoVODShow> elementsFiltered = new ArrayList<BoVODShow>();
            final ArrayList<BoVODShow> clips = new ArrayList<BoVODShow>();
            final List<BoVODShow> movies = new ArrayList<BoVODShow>();
            // Each flag stays true only if every fetched show has that date, and this includes the
            // entries skipped below. For example, three shows that all have upload_date but one
            // lacking original_air_date are sorted by upload date; one show missing both dates
            // turns sorting off for both sections.
            boolean hasAirDate = true;
            boolean hasUploadDate = true;
            for (BoVODShow vod : vodshows)
            {
                if (vod.original_air_date == null)
                {
                    hasAirDate = false;
                }
                if (vod.upload_date == null)
                {
                    hasUploadDate = false;
                }

                if (StrUtil.isNullOrEmpty(vod.media_aspect_ratio))
                {
                    // The aspect-ratio default is applied before the skip test, so skipped entries
                    // are changed as well.
                    vod.media_aspect_ratio = "4x3";
                }

                // Drops vod entries whose episode_id names a different item. A vod whose
                // episode_id equals its own id, or is null, goes on to classification.
                if (("vod".equalsIgnoreCase(vod.type) && vod.episode_id != null && !vod.id.equals(vod.episode_id)))
                {
                    continue;
                }
                else if (vod.genre_list != null && vod.genre_list.length > 0 && "movies".equalsIgnoreCase(vod.genre_list[0]))
                {
                    vod.xFromShop = false;
                    movies.add(vod);
                }
                else if (vod.duration > CLIP_MAX_DURATION)
                {
                    elementsFiltered.add(vod);
                }
                else
                {
                    clips.add(vod);
                }
            }

            if (movies.size() > 0)
            {
                // Movies are ordered by trimmed name, ignoring case, rather than by date.
                Collections.sort(movies, new Comparator<BoVODShow>()
                {
                    public int compare(BoVODShow a1, BoVODShow a2)
                    {
                        return a1.name.trim().compareToIgnoreCase(a2.name.trim());
                    }
                });

                // The movies and full-episode sections both use the network name as their label,
                // so two spacers with identical text can appear one after the other.
                elements.add(new GuideBarSpacer(activity, ((bonetwork != null) ? bonetwork.networkName : network)));

                for (BoVODShow vod : movies)
                {
                    elements.add(vod);
                }
            }
            
            if (elementsFiltered.size() > 0)
            {
                elements.add(new GuideBarSpacer(activity, ((bonetwork != null) ? bonetwork.networkName : network)));
                BoVODShow[] _vodshows = elementsFiltered.toArray(new BoVODShow[elementsFiltered.size()]);

                // Sorting needs at least two shows and a date that every fetched show has. Air
                // date is preferred over upload date.
                if (_vodshows.length > 1 && (hasAirDate || hasUploadDate))
                {
                    BoShowBase.sort(hasAirDate ? BoVODShow.SORT_FIELD_ORIGINAL_AIR_DATE : BoVODShow.SORT_FIELD_UPLOAD_DATE, _vodshows, false);
                }

                for (BoVODShow vod : _vodshows)
                {
                    elements.add(vod);
                }
            }

            // Short clips get a dictionary label instead of the network name, and are sorted with
            // the same date rule as the full episodes.
            if (clips.size() > 0)
            {
                elements.add(new GuideBarSpacer(activity, String.format(Statics.getText(activity, R.raw.dictionary, "str_short_videos"))));

                BoVODShow[] _clips = clips.toArray(new BoVODShow[clips.size()]);

                if (_clips.length > 1 && (hasAirDate || hasUploadDate))
                {
                    BoShowBase.sort(hasAirDate ? BoVODShow.SORT_FIELD_ORIGINAL_AIR_DATE : BoVODShow.SORT_FIELD_UPLOAD_DATE, _clips, false);
                }

                for (BoVODShow vod : _clips)
                {
                    elements.add(vod);
                }
            }

        }
        else
        {
            // The ungrouped path applies no chapter filter and no aspect-ratio default. It adds
            // the spacer even when the fetch returned no shows.
            BoShowBase.sort(BoShowBase.SORT_FIELD_NAME, vodshows, true);
            elements.add(new GuideBarSpacer(activity, ((bonetwork != null) ? bonetwork.networkName : network)));
            for (BoVODShow vod : vodshows)
            {
                elements.add(vod);
            }
        }
    }

    /**
     * Returns true when at least one promotion name matched an offer that the user has not
     * subscribed to and that is not already listed in unique. The offer actually added is the
     * trial or premium package found for that name, and it is only added when that package itself
     * is unsubscribed. Unauthenticated users and a null list return false before any server call.
     */
    public static boolean preparePromo(Context activity, Set<String> unique, List<Serializable> items, String[] promotionList, String pitch)
    {
        final Profiler pf = new Profiler("preparePromo");
        boolean res = false;
        if (!((MainActivity) activity).isUserAuthentificated())
        {
            return false;
        }

        if (promotionList == null)
        {
            return false;
        }

        // The catalogue and the subscribed offers are each fetched once, so the nested loops below
        // make no server calls per promotion name.
        BoOffer[] all_offers = DataServerCommunication.getInstance().getOfferByIDs(activity, "");

        // Keyed by offer id; only key membership is used, through containsKey.
        Map<String, BoOffer> subscribedEntIDs = new HashMap<String, BoOffer>();
        BoOffer[] subOffers = DataServerCommunication.getInstance().getSubscribedOffers(activity, ((MainActivity) activity).getProfileHandler());
        for (BoOffer subOffer : subOffers)
        {
            subscribedEntIDs.put(subOffer.id, subOffer);
        }

        for (String promo : promotionList)
        {
            BoOffer offer = null;
            for (BoOffer boOffer : all_offers)
            {
                // Names are compared trimmed and without case. The first unsubscribed match always
                // ends the inner loop. If unique already holds "offer:<id>", offer stays null and
                // this promotion adds nothing; a later promotion name is not searched further for
                // the same offer.
                if (promo.equalsIgnoreCase(boOffer.name.trim()) && !subscribedEntIDs.containsKey(boOffer.id))
                {
                    if (unique != null)
                    {
                        String key = "offer:" + boOffer.id;
                        if (!unique.contains(key))
                        {
                            unique.add(key);
                            offer = boOffer;
                        }
                    }
                    else
                    {
                        offer = boOffer;
                    }
                    break;
                }
            }
            
            if (offer != null)
            {
                // The matched offer is swapped for the package returned by ShopUtils. The
                // subscription check is repeated against the package's own id, so a subscribed
                // package is flagged and kept out of items while res still becomes true.
                offer = ShopUtils.getTrialOrPremiumPackage(activity, offer.name);
                offer.xSubscribed = subscribedEntIDs.containsKey(offer.id);
                offer.xPromotionPitch = pitch;
                if (!offer.xSubscribed)
                {
                    items.add(offer);
                }
                res = true;
            }
        }

        pf.endTimer();
        return res;

    }

    /**
     * Only the first config element of type "promotion" is examined, because the break runs
     * whether or not its offer was found. The result is true when that offer exists and the server
     * reports no subscription to it.
     */
    private static boolean diplayedSectionPromo(Context activity, BoTopMenuConfigElement[] cfgElements)
    {
        boolean hasPromo = false;
        for (BoTopMenuConfigElement el : cfgElements)
        {
            if ("promotion".equals(el.type))
            {
                BoOffer offer = DataServerCommunication.getInstance().getOfferbyName(activity, el.name);
                if (offer != null)
                {
                    if (DataServerCommunication.getInstance().getOfferIfSubscribedByOfferID(activity, ((MainActivity) activity).getProfileHandler(),
                            offer.id) == null)
                    {
                        hasPromo = true;
                    }
                }
                break;
            }
        }
        return hasPromo;
    }

    /**
     * Checks the names in order and returns true at the first one whose offer exists and has no
     * subscription. Each name costs up to two server lookups, and a null list gives false.
     */
    public static boolean diplayedSectionPromo(Context activity, String[] promotionList)
    {
        if (promotionList != null)
        {
            for (String promo : promotionList)
            {
                BoOffer offer = DataServerCommunication.getInstance().getOfferbyName(activity, promo);
                if (offer != null)
                {
                    if (DataServerCommunication.getInstance().getOfferIfSubscribedByOfferID(activity, ((MainActivity) activity).getProfileHandler(),
                            offer.id) == null)
                    {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Moves the genres listed as top elements for "id_genres" to the front in top-element order,
     * and keeps the rest in their original order. For example, mapped [Drama, Kids, News] with top
     * [news, drama] gives [News, Drama, Kids]. Names match ignoring case. Without a config entry,
     * the input array is returned unchanged.
     */
    public static BoConfigGenreChannels[] prepareHighlightedGenres(BoConfigGenreChannels[] mappedEntries)
    {
        BoTopElementsMap topElementsMap = BoTopElementsMap.find(DataServerCommunication.getInstance().getConfiguration().topElementsMap, "id_genres");

        if (topElementsMap != null)
        {
            ArrayList<BoConfigGenreChannels> newGenresList = new ArrayList<BoConfigGenreChannels>();
            Set<String> hstTmp = new HashSet<String>();
            for (String topgenre : topElementsMap.topElements)
            {
                for (BoConfigGenreChannels mappedGenre : mappedEntries)
                {
                    // A top element listed twice adds its genre twice, because the list of found
                    // names is only used to exclude genres from the remainder pass.
                    if (mappedGenre.genreName.equalsIgnoreCase(topgenre))
                    {
                        newGenresList.add(mappedGenre);
                        hstTmp.add(topgenre.toLowerCase());
                    }
                }
            }
            for (BoConfigGenreChannels genre : mappedEntries)
            {
                if (!hstTmp.contains(genre.genreName.toLowerCase()))
                {
                    newGenresList.add(genre);
                }
            }

            mappedEntries = newGenresList.toArray(new BoConfigGenreChannels[newGenresList.size()]);
        }
        return mappedEntries;
    }

    /**
     * Runs one server search across all item types. "network" facets that name a known BONetwork
     * become synthetic network entries. Hits are then fetched in batches by type, and everything
     * is grouped by getSortedSearchElements. Any exception is logged, and the results gathered so
     * far are still grouped and returned.
     */
    public static ArrayList<Serializable> search(Context activity, String query, String genre)
    {
        ArrayList<BoShowBase> resultArray = new ArrayList<BoShowBase>();
        ArrayList<String> inventoryIDs = new ArrayList<String>();
        try
        {
            BoSearchElement searchElement = DataServerCommunication.getInstance().search4AllItems(query, "series,vod,episode,program,channel,cliplinear", genre, "", "");
            if (searchElement != null && searchElement.navigators != null)
            {
                for (BoSearchElement.BONavigator navigator : searchElement.navigators)
                {
                    if ("network".equals(navigator.name))
                    {
                        // The navigator is sorted in place before its entries are read, so the
                        // network entries keep that sorted order until they are re-sorted by name
                        // during grouping.
                        navigator.sort(false);
                        if (navigator.entries != null)
                        {
                            for (BoSearchElement.BONavigatorElement entry : navigator.entries)
                            {
                                BONetwork network = BONetwork.getMapByName(entry.name);
                                if (network != null)
                                {
                                    // The synthetic entry has type "network" and carries the facet
                                    // hit count in xEntriesCount. No other fields are filled.
                                    BoShowBase show = new BoShowBase();
                                    show.name = entry.name;
                                    show.xEntriesCount = entry.count;
                                    show.type = "network";
                                    resultArray.add(show);
                                }
                            }
                        }
                    }
                }
            }

            if (searchElement != null && searchElement.hits != null && searchElement.hits.length > 0)
            {
                ArrayList<String> channelIDs = new ArrayList<String>();
                ArrayList<String> programIDs = new ArrayList<String>();
                StringBuilder sbInventory = new StringBuilder();

                for (BoSearchElement.BOHit hit : searchElement.hits)
                {
                    // Channel and cliplinear hits go to the same channel lookup. Program hits use
                    // their own lookup, and every other ref_type is treated as an inventory id.
                    if ("channel".equals(hit.ref_type) || "cliplinear".equals(hit.ref_type))
                    {
                        channelIDs.add(hit.ref_id);
                    }
                    else if ("program".equals(hit.ref_type))
                    {
                        programIDs.add(hit.ref_id);
                    }
                    else
                    {
                        // inventoryIDs is also passed to getSortedSearchElements, which uses it to
                        // tell whether an episode's parent series is already among the hits.
                        inventoryIDs.add(hit.ref_id);
                        if (sbInventory.length() > 0)
                        {
                            sbInventory.append(",");
                        }
                        sbInventory.append(hit.ref_id);
                    }
                }

                Log.d("SearchResult", "sbInventory: " + sbInventory.toString());

                if (channelIDs.size() > 0)
                {
                    resultArray.addAll(DataServerCommunication.getInstance().getChannelsByID(activity, ((MainActivity) activity).getProfileHandler(), channelIDs));
                }
                if (programIDs.size() > 0)
                {
                    resultArray.addAll(DataServerCommunication.getInstance().getProgramsByID(activity, ((MainActivity) activity).getProfileHandler(), programIDs));
                }
                if (inventoryIDs.size() > 0)
                {
                    // Inventory items are fetched in a single batch with a limit of 1024.
                    List<BoVODShow> shows = Arrays.asList(DataServerCommunication.getInstance().getInventoryItems(inventoryIDs, DataServerBase.BACKEND_ALL_VOD_SHOWS, 1024));
                    resultArray.addAll(shows);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("searchShows", StrUtil.safeStr(e.getMessage()), e);
        }

        Log.d("SearchResult", "ALL: " + resultArray.size());
        // inventoryIDs is passed even after an exception, possibly only partly filled.
        return getSortedSearchElements(activity, query, resultArray, inventoryIDs);
    }

    /**
     * Fetches the Movies genre and replaces each chapter with its parent episode, fetched in one
     * batch with duplicate ids removed. The list is sorted by name. Favourites are appended first
     * and marked hearted, then the other movies follow. Keys of the form "type:id" in unique skip
     * items already shown and stop a favourite appearing twice. Finally a spacer goes to index 0,
     * or a notification is added when nothing was added.
     */
    public static void prepareAllMovies(Context activity, List<Serializable> elements, Set<String> unique, String name)
    {
        int showsCount = 0;
        final Profiler pf = new Profiler("prepareAllMovies");
        BoVODShow[] vodshows = DataServerCommunication.getInstance().getVODShowsByGenreAndType(activity, ((MainActivity) activity).getProfileHandler(), null, "Movies",
                "episode,vod", "", "");
        ArrayList<BoVODShow> filtered = new ArrayList<BoVODShow>();

        List<String> parentEpisodes = new ArrayList<String>();
        for (BoVODShow vod : vodshows)
        {
            if (!vod.isChapter())
            {
                filtered.add(vod);
            }
            else
            {
                // Chapters without an episode_id are dropped, since they have no parent to stand
                // in for them.
                if (!StrUtil.isNullOrEmpty(vod.episode_id))
                {
                    if (!parentEpisodes.contains(vod.episode_id))
                    {
                        parentEpisodes.add(vod.episode_id);
                    }
                }
            }
        }

        BoVODShow[] parenElements = DataServerCommunication.getInstance().getVODShows(activity, ((MainActivity) activity).getProfileHandler(),
                (String[]) parentEpisodes.toArray(new String[parentEpisodes.size()]));
        // Parents are added after the non-chapter items. A parent that was also fetched directly
        // appears twice in filtered, and the unique check below drops the second copy.
        for (BoVODShow vod : parenElements)
        {
            filtered.add(vod);
        }

        vodshows = (BoVODShow[]) filtered.toArray(new BoVODShow[filtered.size()]);

        BoShowBase.sort(BoVODShow.SORT_FIELD_NAME, vodshows, true);

        // Favourites are only looked up for authenticated users and are chosen from the already
        // sorted shows, so they keep name order.
        if (((MainActivity) activity).isUserAuthentificated())
        {
            BoFavorite[] favs = DataServerCommunication.getInstance().getFavoriteList(((MainActivity) activity).getProfileId(), ((MainActivity) activity).getToken(),
                    "episode,vod");
            BoVODShow[] filteredFavorites = ShowUtils.selectFavoriteShows(vodshows, favs);
            for (BoVODShow vod : filteredFavorites)
            {
                if (unique.contains(vod.type + ":" + vod.id))
                {
                    continue;
                }
                // Only episodes and vods without an episode_id count as movies. A vod that carries
                // an episode_id is passed over.
                if (vod.type.equals("episode") || (vod.type.equals("vod") && (vod.episode_id == null || vod.episode_id
                        .equals(""))))
                {
                    vod.xIsHearted = true;
                    vod.xIsFolder = false;
                    vod.xIsMovie = true;
                    vod.xFromMoviesMenu = true;
                    if (vod.media_aspect_ratio == null)
                    {
                        vod.media_aspect_ratio = "4x3";
                    }
                    elements.add(vod);
                    unique.add(vod.type + ":" + vod.id);
                }
            }
        }

        if (PhoneUtils.isNetworkAvailable(activity))
        {
            DataServerCommunication.getInstance().getGenreConfigByName(name);
        }

        // count is taken after the favourites, so the empty check and showsCount depend only on
        // the non-favourite movies. For example, 2 favourites and 10 others put 10 into the spacer
        // value.
        int count = elements.size();

        if (vodshows != null)
        {
            Log.d("GuideListFiller total found vods", "" + vodshows.length);
            for (BoVODShow vod : vodshows)
            {
                if (unique.contains(vod.type + ":" + vod.id))
                {
                    continue;
                }
                if (vod.type.equals("episode") || (vod.type.equals("vod") && (vod.episode_id == null || vod.episode_id
                        .equals(""))))
                { 
                    vod.xIsHearted = false;
                    vod.xIsFolder = false;
                    vod.xIsMovie = true;
                    vod.xFromMoviesMenu = true;
                    if (vod.media_aspect_ratio == null)
                    {
                        vod.media_aspect_ratio = "4x3";
                    }
                    elements.add(vod);
                    unique.add(vod.type + ":" + vod.id);
                    showsCount++;
                }                    
            }
            
        }
        if (elements.size() == count)
        {
            elements.add(new GuideNotification(activity, String.format(Statics.getText(activity, R.raw.dictionary, "empty_genre"), "Movies")));
        }
        else
        {
            GuideBarSpacer spacer = new GuideBarSpacer(activity, String.format(Statics.getText(activity, R.raw.dictionary, "genre_all"), "Movies"));
            // The spacer goes to the very front of elements, ahead of the favourites and of
            // anything the caller added before this call.
            elements.add(0, spacer);
            spacer.setValue(String.format(Statics.getText(activity, R.raw.dictionary, "genre_total_separator"), showsCount));
        }

        pf.endTimer();
    }

    /**
     * Adds the download manager's pending strip views as they are; a null list adds nothing.
     */
    public static void getPendingDownloads(Context activity, List<Object> elements)
    {
        IDownloadManager mDManager = ((MainActivity) activity).getDownloadManager();
        List<GuideStripDownload> pendingDownloads = mDManager.getPendingGuidesStripDownloading();

        if (pendingDownloads != null)
        {
            elements.addAll(pendingDownloads);
        }
    }

    /**
     * Each completed request is wrapped in a new strip view that receives the manager's current
     * edit mode, so a later mode change does not reach views built here.
     */
    public static void getCompletedDownloads(Context activity, List<Object> elements)
    {
        IDownloadManager mDManager = ((MainActivity) activity).getDownloadManager();
        List<VodDownloadRequest> completedDownloads = mDManager.getCompletedDownloads();
        
        if (completedDownloads != null)
        {
            for (int i=0;i<completedDownloads.size();i++)
            {
                GuideStripDownload guide = new GuideStripDownload(activity, completedDownloads.get(i), true, true);
                guide.setEditMode(mDManager.getEditModeEnabled());
                elements.add(guide);
            }
        }
    }

    /**
     * Reads up to 20 history entries from the local database and closes it before any network
     * call. VOD items and channels are then fetched in one batch each, and channel favourites are
     * resolved. Items are added in history order. When nothing is added, a history-empty
     * notification is appended.
     */
    public static void prepareRecentlyViewed(Context activity, List<Serializable> items)
    {
        DatabaseHandler dbh = new DatabaseHandler(activity);
        ArrayList<BoRecentlyViewed> showList = dbh.getRecentlyViewed(20);
        dbh.close();

        ArrayList<String> livIDs = new ArrayList<String>();
        ArrayList<String> vodIDs = new ArrayList<String>();

        // Size before any addition, compared at the end to detect that the history produced no
        // items.
        int showsCount = items.size();

        for (BoRecentlyViewed recview : showList)
        {
            // Anything that is not a channel or cliplinear entry is fetched as a VOD show.
            if (!"channel".equals(recview.getShowtype()) && !"cliplinear".equals(recview.getShowtype()))
            {
                vodIDs.add(recview.getShowID());
            }
            else
            {
                livIDs.add(recview.getShowID());
            }
        }

        BoVODShow[] shows = DataServerCommunication.getInstance().getVODShows(activity, ((MainActivity) activity).getProfileHandler(),
                (String[]) vodIDs.toArray(new String[vodIDs.size()]));
        ArrayList<BoChannel> channels = DataServerCommunication.getInstance().getChannelsByID(activity, ((MainActivity) activity).getProfileHandler(), livIDs);

        BoFavorite[] listFavChannels = DataServerCommunication.getInstance().getFavoriteList(((MainActivity) activity).getProfileId(), ((MainActivity) activity).getToken(),
                "channel");
        BoChannel[] filteredChannelFavorites = ChannelUtils.selectFavoriteChannels(channels.toArray(new BoChannel[channels.size()]), listFavChannels);
        Set<String> favChannelIDs = new HashSet<String>();
        for (BoChannel channel : filteredChannelFavorites)
        {
            favChannelIDs.add(channel.id);
        }

        BoFavorite[] listFavs = DataServerCommunication.getInstance().getFavoriteList(((MainActivity) activity).getProfileId(), ((MainActivity) activity).getToken(),
                "series,vod,episode");
        BoVODShow[] filteredVODFavorites = ShowUtils.selectFavoriteShows(shows, listFavs);
        Set<String> favIDs = new HashSet<String>();
        for (BoVODShow vod : filteredVODFavorites)
        {
            favIDs.add(vod.id);
        }

        for (BoRecentlyViewed recview : showList)
        {
            // Cliplinear entries enter the channel loop even when no channels were returned, in
            // which case the loop adds nothing. A channel id that appears twice in the history
            // adds the same object twice.
            if (("channel".equals(recview.getShowtype()) && channels.size() > 0) || "cliplinear".equals(recview.getShowtype()))
            {
                for (BoChannel channel : channels)
                {
                    if (channel.id.equals(recview.getShowID()))
                    {
                        // Related programs are fetched per matched history entry, which means one
                        // call for each channel added.
                        channel.xRelatedprograms = DataServerCommunication.getProgramsByChannel(channel);
                        channel.xIsHearted = (favChannelIDs.contains(channel.id)) ? true : false;
                        channel.xIsAuthenticated = MainActivity.getInstance().isUserAuthentificated();
                        channel.xUseOnDetailPage = false;                                                
                        items.add(channel);
                    }
                }
            }
            else
            {
                for (BoVODShow oVOD : shows)
                {
                    if (oVOD.id.equals(recview.getShowID()))
                    {
                        // History VOD items are always shown unhearted; only channels receive the
                        // favourite flag.
                        oVOD.xIsHearted = false;
                        oVOD.xIsFolder = false;
                        oVOD.xIsSearchResult = true;
                        oVOD.xUseOnDetailPage = false;
                        items.add(oVOD);
                    }
                }
            }
        }

        if (showsCount == items.size())
        {
            items.add(new GuideNotification(activity, String.format(Statics.getText(activity, R.raw.dictionary, "my_shows_history_empty"))));
        }
        
    }

    /**
     * Keeps, in their original order, only the channels with at least one sku id, and returns them
     * in a new array.
     */
    public static BoChannel[] removeChannelWithOutSKUID(BoChannel[] channels)
    {
        ArrayList<BoChannel> res = new ArrayList<BoChannel>();
        for (BoChannel ch : channels)
        {
            if (ch.sku_ids != null && ch.sku_ids.length > 0)
            {
                res.add(ch);
            }
        }

        return res.toArray(new BoChannel[res.size()]);
    }

    /**
     * Selects the genre's shows through ShowUtils, then fills items with the overload below.
     */
    public static void prepareSeriesGenres(Context activity, List<Serializable> items, Set<String> unique, String selectedGenre)
    {
        Log.d("GuideListFillerselected genre", selectedGenre);
        BoVODShow[] display_children = ShowUtils.selectGenreShows(activity, selectedGenre);
        prepareSeriesGenres(items, unique, selectedGenre, display_children);
    }

    /**
     * Sorts by name, skips shows whose "vod:" key is in unique (whatever their actual type), and
     * keeps only shows with a non-empty children inventory list. unique is not updated here. The
     * live count passed to the separator text is always zero, since this method only adds VOD
     * items.
     */
    public static void prepareSeriesGenres(List<Serializable> items, Set<String> unique, String selectedGenre, BoVODShow[] display_children)
    {
        int livecount = 0;
        int vodcount = 0;
        BoShowBase.sort(BoVODShow.SORT_FIELD_NAME, display_children, true);
        for (BoVODShow vod : display_children)
        {            
            if (unique.contains("vod:" + vod.id))
            {
                continue;
            }

            if (vod.children != null && !vod.children.toString().equals("{}") && vod.children.inventory_ids_list != null && vod.children.inventory_ids_list.length > 0)
            {
                vod.xIsHearted = false;
                vod.xIsFolder = false;
                items.add(vod);
                vodcount++;
            }
            
        } // end for

        ChannelUtils.fillChannelsSeparatorGenreText(items, selectedGenre, livecount, vodcount);
    }

    /**
     * First gathers the parent series ids of short standalone vods and fetches them in one batch
     * to get their titles. It then sorts each element into one of five groups: networks, TV
     * series, movies, date-ordered short videos or series-ordered short videos. The output is the
     * non-empty sections in fixed order, each behind its own spacer.
     */
    public static ArrayList<Serializable> getSortedSearchElements(Context activity, String query, ArrayList<BoShowBase> elements, ArrayList<String> inventoryIDs)
    {
        ArrayList<Serializable> resultArray = new ArrayList<Serializable>();
        // A copy of the inventory ids that grows whenever a series parent is fetched below, so
        // later episodes of that series are skipped.
        Set<String> inventoryIDList = new HashSet<String>(inventoryIDs);

        ArrayList<BoShowBase> networksList = new ArrayList<BoShowBase>();
        ArrayList<BoShowBase> TVSeriesList = new ArrayList<BoShowBase>();
        ArrayList<BoShowBase> MoviesList = new ArrayList<BoShowBase>();

        ArrayList<BoShowBase> shoWvideosSeriesList = new ArrayList<BoShowBase>();
        ArrayList<BoShowBase> shoWvideosDateList = new ArrayList<BoShowBase>();
        
        boolean shortVideosHasUploadDate = true;
        boolean shortVideosHasAiringDate = true;
      
        List<String> parentHashMap = new ArrayList<String>();
        for(BoShowBase searchresult : elements)
        {
            // This test matches the short-video branch further down, so the parent map covers
            // every series title that branch looks up.
            if ("vod".equals(searchresult.type)
                    && ((BoVODShow) searchresult).duration < CLIP_MAX_DURATION
                    && (((BoVODShow) searchresult).episode_id == null || ((BoVODShow) searchresult).episode_id.equals(((BoVODShow) searchresult).id)))
            {
                BoVODShow showParent = (BoVODShow) searchresult;
                if (showParent.series_id != null && !parentHashMap.contains(showParent.series_id))
                {
                    parentHashMap.add(showParent.series_id);
                }                
            }
        }
        
        // 1 << 10 = 1024 items at most. If there are no short vods, the id list is empty.
        BoVODShow[] list = DataServerCommunication.getInstance().getInventoryItems(parentHashMap, DataServerCommunication.BACKEND_ALL_VOD_SHOWS, 1 << 10);
        Map<String, BoVODShow> mapTmp = new HashMap<String, BoVODShow>();
        for (BoVODShow tmp : list)
        {
            // For duplicate ids, the first returned item is kept.
            if (!mapTmp.containsKey(tmp.id))
            {
                mapTmp.put(tmp.id, tmp);
            }
        }

        for (BoShowBase searchresult : elements)
        {

            // Channels are kept only when the query appears, ignoring case, in the name or the
            // description. Related programs are fetched before this test, so channels that are
            // then dropped are fetched too.
            if ("channel".equals(searchresult.type) || "cliplinear".equals(searchresult.type))
            {
                    BoChannel chanelResult = (BoChannel) searchresult;
                    chanelResult.xIsSearchResult = true;
                    chanelResult.xRelatedprograms = DataServerCommunication.getProgramsByChannel(chanelResult);
                    if (chanelResult.name.toLowerCase().contains(query.toLowerCase())
                            || chanelResult.description.toLowerCase().contains(query.toLowerCase()))
                    {
                        networksList.add(chanelResult);
                    }
            }
            else if ("external_link".equals(searchresult.type) || "network".equals(searchresult.type))
            {
                // Network and external-link results must contain the query in their name. External
                // links take their entry count from the number of child inventory ids. Each item
                // is then passed on its own through excludeNetworksBasedConfig.
                if(searchresult.name.toLowerCase().contains(query.toLowerCase()))
                {
                    ArrayList<BoShowBase> _networks = new ArrayList<BoShowBase>();
                    if (searchresult instanceof BoVODShow)
                    {
                        BoVODShow vodTMP = (BoVODShow)searchresult;
                        if("external_link".equals(searchresult.type))
                        {
                            if(vodTMP.children != null && vodTMP.children.inventory_ids_list !=null)
                            {
                                vodTMP.xEntriesCount = vodTMP.children.inventory_ids_list.length; 
                            }                
                        }
                         _networks.add(vodTMP);
                    }
                    else
                    {
                        _networks.add(searchresult);
                    }
                    networksList.addAll(Arrays.<BoShowBase>asList(excludeNetworksBasedConfig(_networks)));
                }
            }
            else if (("vod".equals(searchresult.type) || "episode".equals(searchresult.type)) && ((BoVODShow) searchresult).isMovie())
            {
                    BoVODShow show = ((BoVODShow) searchresult);                    
                    if(show.type.equals("episode") || (show.type.equals("vod") && 
                                    (show.episode_id == null || show.episode_id
                                            .equals(""))))
                    { 
                        show.xIsFolder = false;
                        show.xIsMovie = true;
                        show.xFromMoviesMenu = true;
                        if (show.media_aspect_ratio == null)
                        {
                            show.media_aspect_ratio = "4x3";
                        }
                        MoviesList.add(show);
                    }  
            }
            else if ("vod".equals(searchresult.type) && ((BoVODShow) searchresult).duration < CLIP_MAX_DURATION
                    && (((BoVODShow) searchresult).episode_id == null || ((BoVODShow) searchresult).episode_id.equals(((BoVODShow) searchresult).id)))
            {
                BoVODShow show = ((BoVODShow) searchresult);
                show.xIsSearchResult = true;
                BONetwork network = null;
                if (show.network != null)
                {
                    network = BONetwork.getMapByName(show.network);
                }
                   
                // A date-display network puts the show in the date list under the network's name,
                // and one missing date clears that flag for the whole date list. Otherwise the
                // show gets its parent series name. When series_id is set but the parent was not
                // fetched, xSearchVodTitle keeps whatever value it had.
                if (network != null )
                {
                    if (network.displayType != null && network.displayType.equals(NETWORK_DISPLAY_TYPE_DATE))
                    {
                        shoWvideosDateList.add(show);
                        show.xSearchVodTitle = network.networkName;
                        
                        if(show.upload_date == null)
                        {
                            shortVideosHasUploadDate = false;
                        }
                        
                        if(show.original_air_date == null)
                        {
                            shortVideosHasAiringDate = false;
                        }
                    }
                    else
                    {
                        shoWvideosSeriesList.add(show);
                        if (show.series_id != null)
                        {
                            if(mapTmp.containsKey(show.series_id))
                            {
                                if(mapTmp.get(show.series_id) != null)
                                {
                                    show.xSearchVodTitle = mapTmp.get(show.series_id).name;
                                }
                            }
                        }
                        else
                        {
                            show.xSearchVodTitle = "";
                        }
                    }                  
                }
                else
                {
                    if (show.series_id != null)
                    {
                        if(mapTmp.containsKey(show.series_id))
                        {
                            if(mapTmp.get(show.series_id) != null)
                            {
                                show.xSearchVodTitle = mapTmp.get(show.series_id).name;
                            }
                        }
                    }
                    else
                    {
                        show.xSearchVodTitle = "";
                    }
                    
                    shoWvideosSeriesList.add(show);
                }                    
            }
            else if ("program".equals(searchresult.type))
            {                        
                    BoProgram program = ((BoProgram) searchresult);
                    program.xIsSearchResult = true;                        
                    TVSeriesList.add(program);
            }
            else
            {                        
                // The remaining elements are cast to BoVODShow. Movies are skipped here. Episodes
                // and vods whose series is itself among the hits are also skipped, so the series
                // entry stands for them.
                BoVODShow show = ((BoVODShow) searchresult);
                if (show.isMovie())
                {}
                else if (show.type.equals("episode") && show.series_id != null && inventoryIDList.contains(show.series_id))
                {}
                else if (show.type.equals("vod") && show.series_id != null && inventoryIDList.contains(show.series_id))
                {}
                else if((show.series_id != null))
                {
                    BoVODShow[] _list = DataServerCommunication.getInstance().getVODShows(activity, ((MainActivity) activity).getProfileHandler(), new String[] { show.series_id });
                    if(_list != null && _list.length > 0)
                    {
                        inventoryIDList.add((String) show.series_id);
                        TVSeriesList.add(_list[0]);
                    }
                    else
                    {
                        TVSeriesList.add((BoVODShow) show);
                    }
                }
                else
                {
                    TVSeriesList.add(show);
                }                        
            }             
        }

        // Every section except the short videos is sorted by trimmed name, ignoring case. A
        // section adds a spacer only when it has items.
        if (networksList.size() > 0)
        {
            resultArray.add(new GuideBarSpacer(activity, String.format(Statics.getText(activity, R.raw.dictionary, "search_section_networks"))));
            Collections.sort(networksList, new Comparator<BoShowBase>()
            {
                public int compare(BoShowBase object1, BoShowBase object2)
                {
                    return (object1.name.trim()).compareToIgnoreCase(object2.name.trim());
                }
            });
            resultArray.addAll(networksList);
        }

        if (TVSeriesList.size() > 0)
        {
            resultArray.add(new GuideBarSpacer(activity, String.format(Statics.getText(activity, R.raw.dictionary, "search_section_tvseries"))));
            Collections.sort(TVSeriesList, new Comparator<BoShowBase>()
            {
                public int compare(BoShowBase object1, BoShowBase object2)
                {
                    return (object1.name.trim()).compareToIgnoreCase(object2.name.trim());
                }
            });
            resultArray.addAll(TVSeriesList);
        }

        if (MoviesList.size() > 0)
        {
            resultArray.add(new GuideBarSpacer(activity, String.format(Statics.getText(activity, R.raw.dictionary, "search_section_movies"))));
            Collections.sort(MoviesList, new Comparator<BoShowBase>()
            {
                public int compare(BoShowBase object1, BoShowBase object2)
                {
                    return StrUtil.safeStr(object1.name).trim().compareToIgnoreCase(StrUtil.safeStr(object2.name).trim());
                }
            });

            resultArray.addAll(MoviesList);
        }

        // Both short-video groups share one spacer: the series-ordered list comes first, then the
        // date-ordered list. The date flags reflect only the shows in the date list. They are
        // copied into final locals because the anonymous comparator can only capture final
        // variables.
        if (shoWvideosDateList.size() > 0 || shoWvideosSeriesList.size() > 0)
        {
            final boolean _shortVideosHasAiringDate = shortVideosHasAiringDate;
            final boolean _shortVideosHasUploadDate = shortVideosHasUploadDate;
            resultArray.add(new GuideBarSpacer(activity, String.format(Statics.getText(activity, R.raw.dictionary, "search_section_shortvideos"))));
            
            Collections.sort(shoWvideosSeriesList, new Comparator<BoShowBase>()
            {
                @Override
                public int compare(BoShowBase object1, BoShowBase object2)
                {
                    // Sorted by parent title, and by name within equal titles; null values compare
                    // as the string returned by StrUtil.safeStr.
                    if (StrUtil.safeStr(((BoVODShow) object1).xSearchVodTitle).trim().equals(StrUtil.safeStr(((BoVODShow) object2).xSearchVodTitle).trim()))
                    {
                        return StrUtil.safeStr(object1.name).trim().compareToIgnoreCase(StrUtil.safeStr(object2.name).trim());
                    }
                    else
                    {
                        return StrUtil.safeStr(((BoVODShow) object1).xSearchVodTitle).trim().compareToIgnoreCase(StrUtil.safeStr(((BoVODShow) object2).xSearchVodTitle).trim());
                    }
                }
            });
            
            resultArray.addAll(shoWvideosSeriesList);
            
            Collections.sort(shoWvideosDateList, new Comparator<BoShowBase>()
            {
                @Override
                public int compare(BoShowBase object1, BoShowBase object2)
                {
                    if(_shortVideosHasAiringDate)
                    {
                        // The arguments are reversed, so the date list runs in reverse natural
                        // order of original_air_date. Upload date is used only when some show
                        // lacks an air date, and title then name only when both dates are missing
                        // somewhere.
                        return ((BoVODShow)object2).original_air_date.compareTo(((BoVODShow)object1).original_air_date);
                    }
                    else if(_shortVideosHasUploadDate)
                    {
                        return ((BoVODShow)object2).upload_date.compareTo(((BoVODShow)object1).upload_date);
                    }
                    else
                    {                        
                        if (StrUtil.safeStr(((BoVODShow) object1).xSearchVodTitle).trim().equals(StrUtil.safeStr(((BoVODShow) object2).xSearchVodTitle).trim()))
                        {
                            return StrUtil.safeStr(object1.name).trim().compareToIgnoreCase(StrUtil.safeStr(object2.name).trim());
                        }
                        else
                        {
                            return StrUtil.safeStr(((BoVODShow) object1).xSearchVodTitle).trim().compareToIgnoreCase(StrUtil.safeStr(((BoVODShow) object2).xSearchVodTitle).trim());
                        }
                    }
                }
            });
            
            resultArray.addAll(shoWvideosDateList);            
        }

        return resultArray;
    }

    /**
     * Keeps, in order, the items whose name is not a known network or whose network is marked
     * displayInGuide. Excluded names are collected and written to the debug log.
     */
    public static BoShowBase[] excludeNetworksBasedConfig(List<BoShowBase> resultArray)
    {
        Profiler pf = new Profiler("excludeNetworksBasedConfig");
        ArrayList<BoShowBase> result = new ArrayList<BoShowBase>();
        StringBuilder logNets = new StringBuilder();

        for (BoShowBase obj : resultArray)
        {
            BONetwork nbject = BONetwork.getMapByName(obj.name);
            if (nbject == null || nbject.displayInGuide)
            {
                result.add(obj);
            }
            else
            {
                logNets.append(", ").append(obj.name);
            }
        }

        Log.d(TAG, logNets.insert(0, "Excluded network names: ").toString());
        pf.endTimer();
        return result.toArray(new BoShowBase[result.size()]);
    }

    /**
     * Builds a new fixed array on each call, so callers may change it without affecting later
     * calls.
     */
    public static BoTopMenuElement[] getDefaultNavBarElements() {
        BoTopMenuElement[] tmp =
        {
                new BoTopMenuElement("Settings", null, null),
                new BoTopMenuElement("Subscriptions", null, null)
        };
        return tmp;
    }
    
    /**
     * The same fixed-array rule holds for the four-entry menu.
     */
    public static BoTopMenuElement[] getMenuElements() {
        BoTopMenuElement[] tmp =
        {
                new BoTopMenuElement("Help", null, null),
                new BoTopMenuElement("Settings", null, null),
                new BoTopMenuElement("Subscriptions", null, null),
                new BoTopMenuElement("Exit", null, null)
        };
        return tmp;
    }

}
