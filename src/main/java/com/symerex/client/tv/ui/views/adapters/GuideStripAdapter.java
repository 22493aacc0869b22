/*
 * Turns a mixed list of guide data objects and ready-made guide views into rows for an Android
 * list strip. getView checks each entry's runtime type, and for data objects some of their type
 * fields. It then either rebinds a recycled row of the matching class through init or builds a new
 * row. Last, it applies one shared visibility flag, which loading rows ignore. The working list
 * starts as the caller's own list; addItems swaps it for a copy that drops loading placeholders
 * and appends new entries, and rawItems is re-copied each time.
 */
package com.symerex.client.tv.ui.views.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.ui.views.GuideAdvertisement;
import com.symerex.client.tv.ui.views.GuideBarSpacer;
import com.symerex.client.tv.ui.views.GuideItem;
import com.symerex.client.tv.ui.views.GuideStripChannel;
import com.symerex.client.tv.ui.views.GuideStripDetail;
import com.symerex.client.tv.ui.views.GuideStripEpisode;
import com.symerex.client.tv.ui.views.GuideStripGenre;
import com.symerex.client.tv.ui.views.GuideStripLoading;
import com.symerex.client.tv.ui.views.GuideStripMovie;
import com.symerex.client.tv.ui.views.GuideStripMovieDetail;
import com.symerex.client.tv.ui.views.GuideStripPack;
import com.symerex.client.tv.ui.views.GuideStripProgram;
import com.symerex.client.tv.ui.views.GuideStripProgramDetail;
import com.symerex.client.tv.ui.views.GuideStripSeries;
import com.symerex.client.tv.ui.views.GuideStripVODNetwork;
import com.symerex.common.bo.BoAdvertisement;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoConfigGenreChannels;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.bo.BoSearchElement;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.Statics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the guide strip.
 */
public class GuideStripAdapter extends ArrayAdapter<Object>
{
    /**
     * Log tag for the recycled-row debug messages and the unhandled-type warning.
     */
    public static final String TAG = "GuideStripAdapter"; //$NON-NLS-1$

    /**
     * Items shown in the strip
     */
    private List<Object> items;

    /**
     * Snapshot copy of items, taken in the constructor and refreshed by addItems. Edits the caller
     * makes to its list show up in items, which shares that list until addItems replaces it, but
     * they do not show up here.
     */
    private List<Object> rawItems;

    /**
     * Context used to build new row views and to rebind recycled ones.
     */
    private Activity activity;

    /**
     * Offer handed to movie, episode, channel, program and movie-detail rows; it is null when the
     * two-argument constructor is used.
     */
    private BoOffer callingOffer;

    /**
     * Visibility set from outside
     */
    private boolean guidElementIsVisible = true;

    /**
     * Keeps the caller's list itself as items, so later edits to it before any addItems show in
     * this adapter. getView is overridden, so ArrayAdapter never inflates the resource id passed
     * here.
     */
    public GuideStripAdapter (Activity context, List<Object> objects) {
        super(context, R.id.main_movie_list, objects);
        this.activity = context;
        this.items = objects;
        rawItems = new ArrayList<Object>(objects);
    }

    /**
     * Same as the two-argument form, but also sets the starting visibility flag and the offer
     * passed into rows that take one.
     */
    public GuideStripAdapter (Activity context, List<Object> objects, boolean visible, BoOffer offer) {
        super(context, R.id.main_movie_list, objects);
        this.activity = context;
        this.items = objects;
        this.guidElementIsVisible = visible;
        callingOffer = offer;
        rawItems = new ArrayList<Object>(objects);
    }

    @Override
    public int getCount () {
        // A null list counts as empty, so the list view asks for no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem (int position) {
        // A position past the end gives null instead of throwing; a negative position still throws
        // from the list.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId (int position) {
        // The position doubles as the id, so ids shift when addItems removes loading rows.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View view = null;
        // Checks run in a fixed order and the first match returns. An item that fits several types
        // therefore gets the first matching row kind, and data items that match nothing reach the
        // spacer row at the end.
        Object item = items.get(position);
        // Entries that are already views (GuideItem) are returned as they are and never recycled;
        // the cast assumes every GuideItem is a View.
        if (item instanceof GuideItem) {
            view = (View) item;
            // This rule repeats on every branch: rows hide when the flag is false, except
            // GuideStripLoading rows, which stay visible so loading progress still shows while the
            // strip is hidden.
            view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE : View.GONE);
            return view;
        } else {
            if (item instanceof BoOffer) {
                if (convertView != null) {
                    if (convertView instanceof GuideStripPack) {
                        ((GuideStripPack) convertView).init(activity, (BoOffer) item);
                        Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                    }
                }
                view = setCreatedView(position, new GuideStripPack(activity, (BoOffer) item));
                view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE : View.GONE);
                return view;
            } else if (item instanceof BoAdvertisement) {
                // The advertisement row comes from a static factory keyed by class-level keywords;
                // the item's own fields are not read.
                view = setCreatedView(position, GuideAdvertisement.getInstance(getContext(), BoAdvertisement
                        .getKeywords()));
                view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE : View.GONE);
                return view;
            }
            if (item instanceof BoShowBase) {
                // Detail-page shows are handled before any type-based branch, so a flagged VOD
                // movie gets the movie detail row rather than the plain movie row. Programs get
                // the program detail row, and every other flagged show gets the generic detail
                // row.
                if (((BoShowBase) item).xUseOnDetailPage) {
                    if (item instanceof BoVODShow && ((BoVODShow) item).xIsMovie) {
                        // Detail rows cast getContext() to MainActivity, as does the episode-movie
                        // branch below. The adapter must be built with that activity, or these
                        // branches throw ClassCastException.
                        view = setCreatedView(position, new GuideStripMovieDetail((MainActivity) getContext(),
                                (BoShowBase) item, callingOffer));
                        view
                                .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                        : View.GONE);
                        return view;

                    } else if (item instanceof BoProgram) {
                        view = setCreatedView(position, new GuideStripProgramDetail((MainActivity) getContext(),
                                (BoProgram) item));
                        view
                                .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                        : View.GONE);
                        return view;
                    } else {
                        view = setCreatedView(position, new GuideStripDetail((MainActivity) getContext(),
                                (BoShowBase) item));
                        view
                                .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                        : View.GONE);
                        return view;
                    }
                } else if ("network".equals(((BoShowBase) item).type)) {
                    if (convertView != null) {
                        if (convertView instanceof GuideStripVODNetwork) {
                            ((GuideStripVODNetwork) convertView).init(activity, (BoShowBase) item, null);
                            Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                            view = convertView;
                            view
                                    .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                            : View.GONE);
                            return view;
                        }
                    }
                    view = setCreatedView(position, new GuideStripVODNetwork(activity, (BoShowBase) item, null));
                    view
                            .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                    : View.GONE);
                    return view;
                }
            }
            // VOD shows not caught above are sorted by type: "series" gets series rows and
            // anything where isMovie() is true gets movie rows. After that, "vod" and "episode"
            // get episode rows, except an "episode" with xIsMovie set, which gets a movie row. Any
            // other VOD show goes on to the checks below and, unless one of them matches, ends as
            // a spacer.
            if (item instanceof BoVODShow) {
                if ("series".equals(((BoVODShow) item).type)) {
                    if (convertView != null) {
                        if (convertView instanceof GuideStripSeries) {
                            ((GuideStripSeries) convertView).init(activity, (BoVODShow) item);
                            Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                            view = convertView;
                            view
                                    .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                            : View.GONE);
                            return view;
                        }
                    }
                    view = setCreatedView(position, new GuideStripSeries(activity, (BoVODShow) item));
                    view
                            .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                    : View.GONE);
                    return view;

                } else if (((BoVODShow) item).isMovie()) {
                    // Same recycle pattern as the other branches: if convertView is already the
                    // wanted row class, init rebinds it to the new item. instanceof is false for
                    // null, so this form needs no separate null check.
                    if (convertView instanceof GuideStripMovie) {
                        ((GuideStripMovie) convertView).init(activity, (BoVODShow) item);
                        Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                        view = convertView;
                        view
                                .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                        : View.GONE);
                        return view;
                    }
                    view = setCreatedView(position, new GuideStripMovie(activity, (BoVODShow) item, callingOffer));
                    view
                            .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                    : View.GONE);
                    return view;
                } else if ("vod".equals(((BoVODShow) item).type) && !((BoVODShow) item).isMovie()) {
                    if (convertView instanceof GuideStripEpisode) {
                        ((GuideStripEpisode) convertView).init(activity, (BoVODShow) item);
                        Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                        view = convertView;
                        view
                                .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                        : View.GONE);
                        return view;
                    }
                    view = setCreatedView(position, new GuideStripEpisode(activity, (BoVODShow) item, callingOffer));
                    view
                            .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                    : View.GONE);
                    return view;
                } else if ("episode".equals(((BoVODShow) item).type)) {
                    if (((BoVODShow) item).xIsMovie) {
                        if (convertView instanceof GuideStripMovie) {
                            ((GuideStripMovie) convertView).init(activity, (BoVODShow) item);
                            Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                            view = convertView;
                            view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                    : View.GONE);
                            return view;
                        }
                        view = setCreatedView(position, new GuideStripMovie((MainActivity) getContext(),
                                (BoVODShow) item, callingOffer));
                        view
                                .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                        : View.GONE);
                        return view;
                    } else {
                        if (convertView instanceof GuideStripEpisode) {
                            ((GuideStripEpisode) convertView).init(activity, (BoVODShow) item);
                            Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                            view = convertView;
                            view
                                    .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                            : View.GONE);
                            return view;
                        }
                        view = setCreatedView(position, new GuideStripEpisode(activity, (BoVODShow) item, callingOffer));
                        view
                                .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                        : View.GONE);
                        return view;
                    }
                }
            }
            if (item instanceof BoChannel) {
                if (convertView != null) {
                    if (convertView instanceof GuideStripChannel) {
                        ((GuideStripChannel) convertView).init(activity, (BoChannel) item);
                        Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                        view = convertView;
                        view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                : View.GONE);
                        return view;
                    }
                }
                view = setCreatedView(position, new GuideStripChannel(activity, (BoChannel) item, callingOffer));
                view
                        .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                : View.GONE);
                return view;
            } else if (item instanceof BoConfigGenreChannels) {
                if (convertView instanceof GuideStripGenre) {
                    ((GuideStripGenre) convertView).init(activity, (BoConfigGenreChannels) item);
                    Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                    view = convertView;
                    view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                            : View.GONE);
                    return view;
                }
                view = (GuideStripGenre) new GuideStripGenre(activity, (BoConfigGenreChannels) item);
                view
                        .setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                                : View.GONE);
                return view;
            } else if (item instanceof BoSearchElement.BONavigatorElement) {
                // Navigator elements have no row of their own. They become a new BoShowBase of
                // type "network", marked xFromShop and carrying the element's name and count, and
                // are shown as a VOD network row with the element's genre.
                BoSearchElement.BONavigatorElement elem = (BoSearchElement.BONavigatorElement) item;
                BoShowBase output = new BoShowBase();
                output.xFromShop = true;
                output.name = elem.name;
                output.xEntriesCount = elem.count;
                output.type = "network";
                if (convertView instanceof GuideStripVODNetwork) {
                    ((GuideStripVODNetwork) convertView).init(activity, output, elem.xGenre);
                    Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                    view = convertView;
                    view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                            : View.GONE);
                    return view;
                }

                view = setCreatedView(position, new GuideStripVODNetwork(activity, output, elem.xGenre));
                view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE : View.GONE);
                return view;
            } else if (item instanceof BoProgram) {
                if (convertView != null && convertView instanceof GuideStripProgram) {
                    ((GuideStripProgram) convertView).init(activity, (BoProgram) item);
                    Log.d(TAG, " ConvertView" + convertView.getClass().getName());
                    view = convertView;
                    view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE
                            : View.GONE);
                    return view;
                }
                view = setCreatedView(position, new GuideStripProgram(activity, (BoProgram) item, callingOffer));
                view.setVisibility(guidElementIsVisible || view instanceof GuideStripLoading ? View.VISIBLE : View.GONE);
                return view;
            } else {
                // Fallback for any other type: logs the class name and shows a spacer labelled
                // with text from the raw dictionary resource. Its visibility follows the flag
                // alone.
                Log.w(TAG, "Unhandled type" + item.getClass().getName()); //$NON-NLS-1$
                view = new GuideBarSpacer(activity, String.format(Statics.getText(activity, R.raw.dictionary,
                        "guidebar_spacer_aaa")));

                view.setVisibility(!guidElementIsVisible ? View.GONE : View.VISIBLE);
                return view;
            }
        }
    }

    /**
     * Hook for newly created views; currently returns the view unchanged.
     */
    private View setCreatedView (int position, View view) {
        return view;
    }

    /**
     * Returns the snapshot field itself, not a copy, so a caller that edits it changes what later
     * calls return until the next addItems.
     */
    public List<Object> getRawItems () {
        return rawItems;
    }

    /**
     * Sets whether the guide elements are visible.
     * 
     * <p>
     * <b>Note: </b> Clients should remember to call <code>notifyDataSetChanged</code> method in order to apply the new
     * visibility
     * 
     * @param isVisible
     *            <code>true</code> to enable visibility <code>false</code> to disable visibility
     */
    public void setVisibility (boolean isVisible) {
        guidElementIsVisible = isVisible;
    }

    /**
     * Add new items into the array adapter. Loading entities are removed from the original
     * array. Note that the client is responsible to call
     * {@link #notifyDataSetChanged()} to refresh the view data.
     * 
     * @param newItems
     *            the new elements to get added into the adapter.
     */
    public void addItems (Object[] newItems) {
        // Works on a copy, so the caller's original list, which items may still be, is left
        // untouched.
        List<Object> holdItems = new ArrayList<Object>(items);
        Iterator<Object> iterator = holdItems.iterator();
        while (iterator.hasNext()) {
            // Every loading placeholder is dropped before appending; for example, [A, Loading]
            // plus [B, C] becomes [A, B, C]. New elements are appended as given, duplicates and
            // any loading rows among them included.
            if (iterator.next() instanceof GuideStripLoading) {
                iterator.remove();
            }
        }
        holdItems.addAll(Arrays.asList(newItems));
        // From here on, items is no longer the list ArrayAdapter was built with. ArrayAdapter
        // methods such as add, remove or clear act on the old list, while getCount, getItem and
        // getView read this one.
        items = holdItems;
        rawItems = new ArrayList<Object>(items);
    }
}
