package com.symerex.common.responses.bo;

import com.symerex.common.bo.BoCloseCaption;
import com.symerex.common.bo.BoConfigGenreChannels;
import com.symerex.common.bo.BoFreePackage;
import com.symerex.common.bo.BoMCDQuality;
import com.symerex.common.bo.BoMaxAgeOverrides;
import com.symerex.common.bo.BoPackageMap;
import com.symerex.common.bo.BoTopElementsMap;
import com.symerex.common.locals.DeepLinkMap;
import com.symerex.common.locals.bo.BONetwork;
import com.symerex.common.locals.bo.BoTopMenuElement;

/**
 * The client configuration, read by Gson from the local config file, the server config file and the
 * client_config overwrite. DataServerCommunication copies every non-null public field of the
 * overwrite onto the configuration, so all fields are objects (boxed where a number or flag): a
 * field the overwrite leaves out stays null and keeps the configured value.
 */
public class BoConfiguration {

    public BoTopMenuElement[] menuElements;
    public Integer selectedIndex;
    public BoTopElementsMap[] topElementsMap;
    public BoConfigGenreChannels[] genreChannels;
    public BoConfigGenreChannels[] channelsPromotions;
    public BONetwork[] networks;
    public DeepLinkMap[] deeplinkMapping;

    public BoPackageMap hdPackageMap;
    public BoFreePackage freePackage;
    public String[] android_packages_exclusion_list;
    public Boolean enable_cliplinear;

    public BoMaxAgeOverrides maxAgeOverrides;
    public BoMCDQuality[] mcdQualityTypes;
    public Integer numOfMediaRestarts;
    public BoCloseCaption close_caption;

    public Boolean enableAnimations;
    public Boolean allowAllBelow6Inch;
    public Integer forcedUpgradeDelay;
    public String link_to_store;
    public String[] externalSdCard;

    public String eulaInitialURL;
    public String eulaUserAgreementURL;
    public String eulaTrialSuccessURL;

    public InternationalRoaming international_roaming;

    /**
     * Location rules: a point inside an inner box is in the US, one outside every outer box is not,
     * the others are asked of the server unless MOBI_SERVER_DISABLE_CHECK. Each box is
     * {{upper lat, upper lon}, {lower lat, lower lon}}.
     */
    public static class InternationalRoaming {
        public double[][][] MOBI_SERVER_IR_INNER_BOXES;
        public double[][][] MOBI_SERVER_IR_OUTER_BOXES;
        public boolean MOBI_SERVER_DISABLE_CHECK;
        public int MOBI_SERVER_LAT_LONG_DECIMALS_FOR_LOCATION_AUTH;
        public int MOBI_SERVER_LAT_LONG_DECIMALS_FOR_CONTENT_BLACKOUTS;
    }
}
