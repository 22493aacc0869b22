package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoVODShow;

/**
 * Response of the on-demand inventories request: {"inventories":[...]}.
 */
public class BoVODShowResponse {
    public BoVODShow[] inventories;
}
