/*
 * Maps a deep-link id to the menu element and sub-menu element it opens. The lookup table is built
 * lazily from the configuration's deeplinkMapping on first use.
 */
package com.symerex.common.locals;

import com.symerex.common.backend.DataServerCommunication;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkMap {
	public String deeplinkId;
	public String subMenuElement;
	public String menuElementId;

	static private Map<String, DeepLinkMap> map = null;
	/**
	 * Returns null for an unknown id. If two entries share a deeplinkId, the later one wins. The
	 * table is built in a local map and published only when complete, so a failure partway leaves
	 * map null and the next call rebuilds it.
	 */
	static public DeepLinkMap getMapById(String id) {
		if (map == null) {
			Map<String, DeepLinkMap> built = new HashMap<String, DeepLinkMap>();
			DeepLinkMap[] list = DataServerCommunication.getInstance().getConfiguration().deeplinkMapping;
			for (DeepLinkMap item : list) {
				built.put(item.deeplinkId, item);
			}
			map = built;
		}
		return map.get(id);
	}
}
