package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoSearchSuggestion;

/**
 * Response of the search suggestion request: {"search_suggestions":[...]}.
 */
public class BoSearchSuggestionResponse {
    public BoSearchSuggestion[] search_suggestions;
}
