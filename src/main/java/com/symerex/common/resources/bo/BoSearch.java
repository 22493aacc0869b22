package com.symerex.common.resources.bo;

import java.util.Date;

/**
 * One entry of the search history: the searched text and when it was searched.
 */
public class BoSearch {
    private String key;
    private Date searchTime;

    public BoSearch(String key, Date searchTime) {
        this.key = key;
        this.searchTime = searchTime;
    }

    public String getKey() {
        return key;
    }

    public Date getSearchTime() {
        return searchTime;
    }
}
