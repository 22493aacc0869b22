/*
 * Holds channel names, category, genres and SKU ids as single strings, plus an upgrade package id.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoXproperties  implements Serializable {

	public String channel_name_list;
	public String category;
	public String genre_list;
	public String sku_ids_list;
    public String upgradePackageId;


}
