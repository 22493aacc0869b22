package com.symerex.common.responses.bo;

/**
 * Response of the uid request: {"uid":"..."}.
 */
public class BoUIDResponse {
    public String uid;
}
