/*
 * Holds total and length counts plus a list of inventory ids.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoVODShowChildren  extends BoAbstract implements Serializable{

	public Integer total;
	public Integer length;
	public String[] inventory_ids_list;

}
