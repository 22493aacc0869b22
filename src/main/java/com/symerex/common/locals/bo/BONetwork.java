/*
 * Describes a network or channel from the configuration and offers two lazily built lookup tables
 * over the configured networks: one by case-insensitive solrName and one by providerId. Both
 * tables are built on first use from the same networks array and cached in static fields for the
 * rest of the process. getMediaId sits on top of the name lookup and returns a network's
 * thumbnailId.
 */
package com.symerex.common.locals.bo;

import com.symerex.common.backend.DataServerCommunication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BONetwork implements Serializable {
    public String contentProvider;
    public String networkName;
    public String displayType;
    public String solrName;
    public String pack;
    public String channelType;
    public String thumbnailId;
    public boolean displayInGuide;
    public String providerId;
    public String queryRefType;
    static private Map<String, BONetwork> mapByName = null;
    /**
     * Keys and queries are both lowercased, so "Sports One" and "sports one" both find an entry
     * whose solrName is "SPORTS ONE". Duplicate names collapse to the last one listed.
     */
    static public BONetwork getMapByName(String name) {
        if (mapByName == null) {
            // With no configuration yet, this returns null without caching anything, so a later
            // call retries the build.
            if(DataServerCommunication.getInstance().getConfiguration() == null){
                return null;
            }
            mapByName = new HashMap<String, BONetwork>();
            BONetwork[] list = DataServerCommunication.getInstance().getConfiguration().networks;
            for (BONetwork item : list) {
                mapByName.put(item.solrName.toLowerCase(), item);
            }
        }
        return mapByName.get(name.toLowerCase());
    }

    static private Map<String, BONetwork> mapByProviderId = null;
    /**
     * Matching is exact and case-sensitive on providerId. The last network wins when ids repeat,
     * and with no configuration the result is null without caching.
     */
    static public BONetwork getMapByID(String providerid) {
        if (mapByProviderId == null) {
            if(DataServerCommunication.getInstance().getConfiguration() == null){
                return null;
            }
            mapByProviderId = new HashMap<String, BONetwork>();
            BONetwork[] list = DataServerCommunication.getInstance().getConfiguration().networks;
            for (BONetwork item : list) {
                mapByProviderId.put(item.providerId, item);
            }
        }
        return mapByProviderId.get(providerid);
    }


    /**
     * Returns null when name is null or matches no network; otherwise it returns that network's
     * thumbnailId, which may itself be null.
     */
    static public String getMediaId(String name) {
        String mediaId = null;
        if (name!=null) {
            BONetwork network = getMapByName(name);
            if (network!=null) {
                mediaId = network.thumbnailId;
            }
        }
        return mediaId;
    }
}
