package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoFavorite;

/**
 * Response of the watchlist request: {"watchlist_items":[...]}.
 */
public class BoGetWatchlistResponse {
    public BoFavorite[] watchlist_items;
}
