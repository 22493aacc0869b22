package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoFavorite;

/**
 * Response of the favorite list request: {"favoritelist_items":[...]}.
 */
public class BoGetFavoritesResponse {
    public BoFavorite[] favoritelist_items;
}
