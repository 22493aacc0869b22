/*
 * Keeps one shared instance that holds layout, view, drawable and string values. Code stores each
 * value through its setter and later reads it back through the matching getter. No getter checks
 * whether its value was ever set, so callers see the defaults below until the setter has run.
 */
package com.symerex.client.tv;

/**
 * Singleton class that stores the values for specific layout, resource IDs, and
 * strings, so they can be accessed by common code
 */
public class Resources {

	/**
	 * Zero marks an ID that has not been set. Each int field starts at this value, and its getter
	 * returns it until the matching setter runs.
	 */
	public static final int INVALID_RESOURCE_ID = 0;

	/**
	 * Created lazily by getInstance and then kept, so every caller shares the same values.
	 */
	private static Resources instance = null;

	private int layoutAppwidget4x1 = INVALID_RESOURCE_ID;
	private int idAppwidgetLogo = INVALID_RESOURCE_ID;
	private int idAppwidgetItemTitle = INVALID_RESOURCE_ID;
	private int idAppwidgetItem = INVALID_RESOURCE_ID;
	private int idAppwidgetTile = INVALID_RESOURCE_ID;
	private int idAppwidgetSpaceHolder = INVALID_RESOURCE_ID;
	private int idAppwidgetPrev = INVALID_RESOURCE_ID;
	private int idAppwidgetNext = INVALID_RESOURCE_ID;
	private int idAppwidgetRefresh = INVALID_RESOURCE_ID;
	/**
	 * String fields start as null and stay null until set, so callers must handle a null return.
	 */
	private String stringDefaultLabel = null;
	private String stringDefaultDescription = null;
	private String stringVID = null;
	private String stringTileShade = null;
	private int drawableTileDefault = INVALID_RESOURCE_ID;

	/**
	 * Private, so getInstance is the only way to obtain an object.
	 */
	private Resources() {
	}

	public void setLayoutAppWidget4x1(int id) {
		layoutAppwidget4x1 = id;
	}

	public void setIdAppwidgetLogo(int id) {
		idAppwidgetLogo = id;
	}

	public void setIdAppwidgetItemTitle(int id) {
		idAppwidgetItemTitle = id;
	}

	public void setIdAppwidgetItem(int id) {
		idAppwidgetItem = id;
	}

	public void setIdAppwidgetTile(int id) {
		idAppwidgetTile = id;
	}

	public void setIdAppwidgetSpaceHolder(int id) {
		idAppwidgetSpaceHolder = id;
	}

	public void setIdAppwidgetPrev(int id) {
		idAppwidgetPrev = id;
	}

	public void setIdAppwidgetNext(int id) {
		idAppwidgetNext = id;
	}

	public void setIdAppwidgetRefresh(int id) {
		idAppwidgetRefresh = id;
	}

	public void setStringDefaultLabel(String label) {
		stringDefaultLabel = label;
	}

	public void setStringDefaultDescription(String descr) {
		stringDefaultDescription = descr;
	}
	
	public void setStringVID(String vid) {
		stringVID = vid;
	}
	
	public void setStringTileShade(String shade) {
		stringTileShade = shade;
	}

	public void setDrawableTileDefault(int id) {
		drawableTileDefault = id;
	}

	public int getLayoutAppWidget4x1() {
		return layoutAppwidget4x1;
	}

	public int getIdAppwidgetLogo() {
		return idAppwidgetLogo;
	}

	public int getIdAppwidgetItemTitle() {
		return idAppwidgetItemTitle;
	}

	public int getIdAppwidgetItem() {
		return idAppwidgetItem;
	}

	public int getIdAppwidgetTile() {
		return idAppwidgetTile;
	}

	public int getIdAppwidgetSpaceHolder() {
		return idAppwidgetSpaceHolder;
	}

	public int getIdAppwidgetPrev() {
		return idAppwidgetPrev;
	}

	public int getIdAppwidgetNext() {
		return idAppwidgetNext;
	}

	public int getIdAppwidgetRefresh() {
		return idAppwidgetRefresh;
	}

	public String getStringDefaultLabel() {
		return stringDefaultLabel;
	}

	public String getStringDefaultDescription() {
		return stringDefaultDescription;
	}
	
	public String getStringVID() {
		return stringVID;
	}
	
	public String getStringTileShade() {
		return stringTileShade;
	}

	public int getDrawableTileDefault() {
		return drawableTileDefault;
	}

	/**
	 * Creates the instance on the first call and returns that same object afterward. A value set
	 * through one reference is therefore seen through every other.
	 */
	public static Resources getInstance() {
		if(instance == null) {
			instance = new Resources();
		}
		return instance;
	}
}
