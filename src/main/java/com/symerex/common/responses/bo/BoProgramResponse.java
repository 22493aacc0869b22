package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoProgram;

/**
 * Response of the program listing request: {"programs":[...]}.
 */
public class BoProgramResponse {
    public BoProgram[] programs;
}
