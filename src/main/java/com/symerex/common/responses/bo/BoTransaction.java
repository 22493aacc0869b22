package com.symerex.common.responses.bo;

/**
 * A purchase, cancel or upgrade transaction: {"id":..., "status":"..."}. Its status is polled
 * until it reads TRANSACTION_STATUS_COMPLETE.
 */
public class BoTransaction {
    public static final String TRANSACTION_STATUS_COMPLETE = "complete";

    public int id;
    public String status;
}
