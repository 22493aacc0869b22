/*
 * A VOD show or movie that adds media, cast, genre, chapter and date fields to the preview base.
 * Its helpers derive duration, movie, chapter and external-link status from those fields. Chapters
 * are held in childrenObjects and flagged by chapterized, and both duration helpers sum chapter
 * durations. isMovie caches its answer in xIsMovie, and isChapter may call it.
 */
package com.symerex.common.bo;

import java.io.Serializable;

/**
 * The Class BoVODShow. A VOD show or movie.
 * <p/>
 */
public class BoVODShow extends BoShowBase implements Cloneable {

    /*
    * Duration threshold used by isChapter()
    * */
    public final static long MOVIE_MINIMUM_DURATION = 20 * 60;

    public BoVODShow() {
        super();
    }

    public BoVODShow(int imageRes, String title, String subTitle, String channel, String season, String info,
                     boolean available, boolean live) {
        super(imageRes, title, subTitle, channel, season, info, available, live);

    }

    /**
     * Field initializers run before this body, so the 4x3 default of media_aspect_ratio is
     * replaced by the source value even when that value is null. id is the inventoryId printed as
     * a decimal integer.
     */
    public BoVODShow(BoMiscellaneous obj) {
        media_aspect_ratio = obj.mediaAspectRatio;
        media_id = obj.mediaId;
        id = String.format("%d", obj.inventoryId);
        type = "preview";
    }

    /**
     * Checks whether the genre list contains "movies" and stores the result in xIsMovie
     *
     * @return boolean true if it is a movie, otherwise False
     */
    public boolean isMovie() {
        if (genre_list != null) {
            for (String genre : genre_list) {
                if ("movies".equals(genre)) {
                    xIsMovie = true;
                    return true;
                }
            }
        }
        xIsMovie = false;
        return false;

    }

    public boolean xIsExternal;
    public boolean xIsFolder;
    public boolean xIsMovie;
    public boolean xIsHearted; //show was marked as favorite
    public BoVODShow xParent;//movie which this object is the child of
    public int xLength;
    public String xSearchVodTitle;
    public int xWatched;
    public String xBaseThumbnailID;
    public String[] media_restrictions;
    public String[] actors_list;
    public String[] directors_list;
    public String episode_id;
    public String series_id;
    public String[] genre_list;
    public String[] countries_of_production_list;
    public String[] video_flags;
    public String filter;
    public Boolean sprint_media2go_enabled;

    public BoVODShowChildren children;
    public BoVODShow[] childrenObjects;

    public String media_aspect_ratio = "4x3";
    public String media_id;
    public BoTrailer trailer;
    public MediaURL[] mediaUrls;
    public Boolean chapterized;

    public Long upload_date;
    public Long original_air_date;
    public String media_class;


    public static class MediaURL implements Serializable {
        public String quality;
        public String url;
    }

    /**
     * A non-zero own duration wins. Otherwise a chapterized show sums its non-zero chapter
     * durations, so chapters of 600, 0 and 900 give 1500; any other case returns 0.
     */
    public long getShowDuration() {
        if (duration != 0) {
            return duration;
        } else if (chapterized != null && chapterized == true && childrenObjects != null) {
            long chaptersTime = 0;
            for (BoVODShow chapter : childrenObjects) {
                if (chapter.duration != 0) {
                    chaptersTime += chapter.duration;
                }
            }
            return chaptersTime;

        }
        return 0;
    }

    public boolean isExternal() {
        if (sku_ids != null) {
            for (String sku : sku_ids) {
                // Any SKU that contains EXTERNALLINK as a substring marks the show as external.
                if (sku.contains("EXTERNALLINK")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isChapter() {
        // type must be non-null. isMovie runs only when there is no episode_id and duration is at
        // most 1200, so xIsMovie is refreshed only on that path. For example, a vod with no
        // episode and duration 1500 returns false without calling it.
        if (type.equals("vod") && (episode_id != null || (duration <= MOVIE_MINIMUM_DURATION && isMovie()))) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Works on the passed show, not on this one. A chapterized show returns the sum of its
     * chapters even when its own duration is set, and 0 when it has no children; any other show
     * returns show.duration.
     */
    public long getShowTotalDuration(BoVODShow show) {
        if (show == null)
            return 0;
        if (show.chapterized != null && show.chapterized == true) {
            long totalDuration = 0;
            if (show.childrenObjects != null) {
                for (BoVODShow chapter : show.childrenObjects) {
                    totalDuration += chapter.duration;
                }
            }
            return totalDuration;
        } else {
            return show.duration;
        }
    }

}
