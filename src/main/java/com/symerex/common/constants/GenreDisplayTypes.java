package com.symerex.common.constants;

/**
 * Contains standard genre display names for top level
 * menu navigation.
 *
 */
public class GenreDisplayTypes {
	
	public static final String GENRE_TYPE_TOP_LEVEL_NETWORKS = "TopLevelNetworks";
	public static final String GENRE_TYPE_TOP_LEVEL_SERIES   = "TopLevelSeries";
	public static final String GENRE_TYPE_TOP_LEVEL_MOVIES   = "TopLevelMovies";
	public static final String GENRE_TYPE_TOP_LEVEL_FREE     = "TopLevelFree"; 
	public static final String GENRE_T_MOBILE                = "t-mobile";

	/**
	 * Network display type for date
	 */
	public static final String NETWORK_DISPLAY_TYPE_DATE      = "date";
	
	/**
	 * Network display type for TV series
	 */
	public static final String NETWORK_DISPLAY_TYPE_SERIES    = "series";

}
