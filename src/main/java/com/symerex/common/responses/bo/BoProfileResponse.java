package com.symerex.common.responses.bo;

/**
 * Response of the profile request: {"profile_id":"..."}.
 */
public class BoProfileResponse {
    public String profile_id;
}
