package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoPurchaseTerm;

/**
 * Response of the purchases request read with the purchase terms: {"purchases":[...]}.
 */
public class BoPurchaseTermResponse {
    public BoPurchaseTerm[] purchases;
}
