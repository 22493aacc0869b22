/*
 * One top-menu entry, with a title, its configured content, promotions and an optional mapped
 * genre name. The id is derived from the title. The TYPE_ constants name the kinds of menu entry.
 */
package com.symerex.common.locals.bo;

import com.symerex.common.bo.BoTopMenuConfigElement;

import java.io.Serializable;

public class BoTopMenuElement implements Serializable {
	public String id;
	public String title;
	public BoTopMenuConfigElement[] content;
	public String[] promotions;
	public String promotionPitch;
	public String mappedGenreName;

	public static final String TYPE_DEFAULT = "default";
	public static final String TYPE_MENU = "menu";
	public static final String TYPE_GENRE = "genre";

	/**
	 * The id is "id_" plus the title with spaces turned into underscores and lowercased, so "Top
	 * Picks" becomes "id_top_picks". Promotions start null and the pitch starts empty.
	 */
	public BoTopMenuElement(String title, BoTopMenuConfigElement[] content, String mappedGenreName) {
		this.id = "id_" + title.replace(' ', '_').toLowerCase();
		this.title = title;
		this.content = content;
		this.mappedGenreName = mappedGenreName;
		this.promotions = null;
		this.promotionPitch = "";
	}
}
