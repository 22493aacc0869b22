package com.symerex.common.resources.bo;

/**
 * One entry of the recently viewed list: the show id, when it was viewed (ms) and the show type.
 */
public class BoRecentlyViewed {
    private String showID;
    private long viewedDate;
    private String showtype;

    public BoRecentlyViewed(String showID, long viewedDate, String showtype) {
        this.showID = showID;
        this.viewedDate = viewedDate;
        this.showtype = showtype;
    }

    public String getShowID() {
        return showID;
    }

    public String getShowtype() {
        return showtype;
    }
}
