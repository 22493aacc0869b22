package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoOffer;

/**
 * Response of the offers request: {"offers":[...]}.
 */
public class BoOffersResponse {
    public BoOffer[] offers;
}
