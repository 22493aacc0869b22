/*
 * Base data object for a show or movie preview, with a static sort over arrays of these objects
 * and a subscription check. The sort picks one comparator by matching the field key against the
 * SORT_FIELD_* strings. The date-based comparators only order pairs of BoVODShow, reading their
 * original_air_date and upload_date. hasValidSKUID looks up sku_ids in offer maps from the cache
 * service of DataServerCommunication, and uses the profile handler to decide whether to look them
 * up at all.
 */
package com.symerex.common.bo;

import android.content.Context;

import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.utils.IProfileHandler;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * The Class BoShowBase. Base object for a Show or Movie preview.
 * <p/>
 *
 */
public class BoShowBase extends BoAbstract implements Serializable {

    /**
     * Single media network ProviderId URL
     */
    public String xNetworkProviderId;
    public String id;
    public String provider_id;
    public String name;
    public String sub_title;
    public String description;
    public String years;
    public String network;
    public long duration;
    public String type;
    public String[] sku_ids;
    public String[] thumbnail_formats;
    public String thumbnail_id;
    public String xNetworkName;
    public String xNetworkSolr;
    public boolean xIsTrial;
    public boolean xIsHistoryResult;
    public boolean xIsSearchResult;
    public boolean xIsPlaying;
    public boolean xIsSubscribed;
    public boolean xIsAuthenticated;
    public boolean xUseOnDetailPage;
    public boolean xFromShop;
    public boolean xForceShowContent;

    /**
     * Keys accepted by sort(); a key that matches none of them leaves the array untouched.
     */
    public static String SORT_FIELD_NAME = "name";
    public static String SORT_FIELD_UPLOAD_DATE = "upload_date";

    public static String SORT_FIELD_ORIGINAL_AIR_DATE = "original_air_date";
    public static String SORT_FIELD_UPLOAD_OR_ORIGINAL_DATE = "upload_original_date";

    public static String SORT_FIELD_NETWORK_NAME = "networkName";
    public boolean xFromMoviesMenu;

    public int xEntriesCount;

    public BoShowBase() {
    }

    /**
     * Sets the name, the description and the subtitle (first non-null of subTitle, channel, season).
     * The other parameters are ignored.
     */
    @Deprecated
    public BoShowBase(int movie_id, int imageRes, String title, String subTitle, String channel, String season,
                      String info, boolean available, boolean live, String url) {
        this.name = title;
        this.sub_title = StrUtil.coalesce(subTitle, channel, season);
        this.description = info;

    }

    /**
     * Delegates with url set to null. Every deprecated overload ends in the ten-argument
     * constructor, so all of them set only name, sub_title and description.
     */
    @Deprecated
    public BoShowBase(int movie_id, int imageRes, String title, String subTitle, String channel, String season,
                      String info, boolean available, boolean live) {
        this(movie_id, imageRes, title, subTitle, channel, season, info, available, live, null);

    }

    @Deprecated
    public BoShowBase(int imageRes, String title, String subTitle, String channel, String season, String info,
                      boolean available, boolean live, String url) {
        // movie_id becomes 0 here, which changes nothing because the ten-argument constructor
        // ignores it.
        this(0, imageRes, title, subTitle, channel, season, info, available, live);
    }

    @Deprecated
    public BoShowBase(int imageRes, String title, String subTitle, String channel, String season, String info,
                      boolean available, boolean live) {
        this(imageRes, title, subTitle, channel, season, info, available, live, null);

    }

    /**
     * The Function to sort array of the location element.
     *
     * @param field                sorting field
     * @param itemLocationList     array location to sort.
     * @param isAscendingDirection ascending sort direction
     */
    public static void sort(String field, BoShowBase[] itemLocationList,
                            final boolean isAscendingDirection) {
        // A null array is a no-op, but field must be non-null since field.equals is called on it.
        if (itemLocationList != null) {
            // Each comparator multiplies its result by this factor, so descending is the ascending
            // comparison negated. For example, "a" against "b" compares negative, and times -1 it
            // turns positive, putting "b" first.
            final int sortOrder = isAscendingDirection ? 1 : -1;
            if (field.equals(SORT_FIELD_NAME)) {

                Arrays.sort(itemLocationList, new Comparator<BoShowBase>() {

                    @Override
                    public int compare(BoShowBase arg0, BoShowBase arg1) {
                        int res = 0;
                        // If either name is null the pair counts as equal. Otherwise names compare
                        // trimmed and case-insensitively, so " Abc" and "abc" tie.
                        if (arg0.name != null && arg1.name != null) {
                            res = arg0.name.trim().compareToIgnoreCase(arg1.name.trim());
                        }
                        return res * sortOrder;
                    }
                });
            } else if (field.equals(SORT_FIELD_UPLOAD_OR_ORIGINAL_DATE)) {
                Arrays.sort(itemLocationList, new Comparator<BoShowBase>() {

                    @Override
                    public int compare(BoShowBase arg0, BoShowBase arg1) {
                        int res = 0;

                        // Any pair where either element is not a BoVODShow compares as equal. For
                        // two shows the key comes from getShowSortingValue, so a show with no air
                        // date and upload_date 500 sorts as 500.
                        if (arg0 instanceof BoVODShow && arg1 instanceof BoVODShow) {
                            Long date0 = getShowSortingValue(((BoVODShow) arg0));
                            Long date1 = getShowSortingValue(((BoVODShow) arg1));

                            res = date0.compareTo(date1);
                        }
                        return res * sortOrder;
                    }
                });
            } else if (field.equals(SORT_FIELD_ORIGINAL_AIR_DATE)) {

                Arrays.sort(itemLocationList, new Comparator<BoShowBase>() {

                    @Override
                    public int compare(BoShowBase arg0, BoShowBase arg1) {
                        int res = 0;
                        if (arg0 instanceof BoVODShow && arg1 instanceof BoVODShow) {
                            // A missing air date counts as 0, which places such shows before any
                            // positive date in ascending order.
                            Long date0 = ((BoVODShow) arg0).original_air_date != null
                                ? ((BoVODShow) arg0).original_air_date
                                : 0;
                            Long date1 = ((BoVODShow) arg1).original_air_date != null
                                ? ((BoVODShow) arg1).original_air_date
                                : 0;

                            res = date0.compareTo(date1);
                        }
                        return res * sortOrder;
                    }
                });
            } else if (field.equals(SORT_FIELD_UPLOAD_DATE)) {

                Arrays.sort(itemLocationList, new Comparator<BoShowBase>() {

                    @Override
                    public int compare(BoShowBase arg0, BoShowBase arg1) {
                        int res = 0;
                        if (arg0 instanceof BoVODShow && arg1 instanceof BoVODShow) {
                            // Same as the air-date branch but keyed on upload_date, with null
                            // treated as 0.
                            Long date0 = ((BoVODShow) arg0).upload_date != null
                                ? ((BoVODShow) arg0).upload_date
                                : 0;
                            Long date1 = ((BoVODShow) arg1).upload_date != null
                                ? ((BoVODShow) arg1).upload_date
                                : 0;

                            res = date0.compareTo(date1);
                        }
                        return res * sortOrder;
                    }
                });
            } else if (field.equals(SORT_FIELD_NETWORK_NAME)) {

                Arrays.sort(itemLocationList, new Comparator<BoShowBase>() {

                    @Override
                    public int compare(BoShowBase arg0, BoShowBase arg1) {
                        // Falls back to the trimmed show name when no network name is set, so name
                        // must be non-null in that case. The comparison ignores case.
                        String network0 = arg0.xNetworkName == null ? arg0.name.trim() : arg0.xNetworkName.trim();
                        String network1 = arg1.xNetworkName == null ? arg1.name.trim() : arg1.xNetworkName.trim();
                        return network0.compareToIgnoreCase(network1) * sortOrder;
                    }
                });
            }
        }
    }

    /**
     * Prefers original_air_date, then upload_date, then 0; a null show also gives 0. For example,
     * air date null and upload date 700 returns 700.
     */
    public static Long getShowSortingValue(BoVODShow show) {
        if (show == null)
            return 0L;
        if (show.original_air_date != null) {
            return show.original_air_date;
        }

        if (show.upload_date != null) {
            return show.upload_date;
        }

        return 0L;
    }

    public boolean hasValidSKUID(Context context, IProfileHandler profileHelper) {
        // A user who is not authenticated always passes the check, and no offer map is fetched.
        if (profileHelper.isUserAuthentificated()) {
            Map<String, BoOffer> _offerSkuIdMap = DataServerCommunication.getCacheService()
                    .getSubscibedOffersMapBySKUID(context, profileHelper);
            Map<String, BoOffer> _allOffersSkuIdMap = DataServerCommunication.getCacheService()
                    .getAllOffersMapBySKUID(context);
            // For an authenticated user, a null or empty sku_ids fails. Otherwise the first SKU
            // found as a key in either the subscribed-offer map or the all-offers map returns
            // true.
            if (sku_ids != null && sku_ids.length != 0) {
                for (String o : sku_ids) {
                    if (_offerSkuIdMap.containsKey(o)) {
                        return true;
                    }
                    if (_allOffersSkuIdMap.containsKey(o)) {
                        return true;
                    }

                }
            } else {
                return false;
            }
        } else {
            return true;
        }
        // Reached only when sku_ids is non-empty and none of its SKUs is a key in either map.
        return false;
    }

}
