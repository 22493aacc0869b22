package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoPurchase;

/**
 * Response of the purchases request: {"purchases":[...]}.
 */
public class BoPurchaseResponse {
    public BoPurchase[] purchases;
}
