package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoChannel;

/**
 * Response of the all-channels request: {"inventories":[...]}.
 */
public class BoChannelResponse {
    public BoChannel[] inventories;
}
