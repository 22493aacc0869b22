package com.symerex.common.bo;

/**
 * The Class BoSearchSuggestion.
 * <p/>
 * <p>It represents and object created from the search suggestion result.</p>
 */
public class BoSearchSuggestion {

    /** The name. */
    public String name;

    /** The type. */
    public String type;
}
