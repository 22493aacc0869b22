package com.ralritix.tv.mediadevices;

import android.net.Uri;

import java.util.Set;

/**
 * <P>
 * The Ralritix URI scheme is:
 * <UL>
 * <LI>cvbs://x</LI>
 * <LI>vga://x</LI>
 * <LI>hdmi://x</LI>
 * <LI>dtv://major.minor</LI>
 * <LI>atv://major.minor</LI>
 * </UL>
 * <P>
 * Notice: The MAJOR.MINOR is for broadcast source only. If minor number is not used,
 * {@link #NO_MINOR_NUMBER} can be used.
 * 
 */
public final class MediaUriUtils {
    private MediaUriUtils() {
    }

    // Supported URI schemes.

    public static final String CVBS_SCHEME = "cvbs";
    public static final String VGA_SCHEME = "vga";
    public static final String HDMI_SCHEME = "hdmi";
    public static final String NETFLIX_SCHEME = "netflix";
    public static final String ATV_SCHEME = "atv";
    public static final String DTV_SCHEME = "dtv";
    public static final String COMPONENT_SCHEME = "component";

    // The scheme is "cvbs://"
    /* package */static final String CVBS_SCHEME_QUALIFIED = CVBS_SCHEME
            + "://";
    // The scheme is "vga://"
    /* package */static final String VGA_SCHEME_QUALIFIED = VGA_SCHEME
            + "://";
    // The scheme is "hdmi://"
    /* package */static final String HDMI_SCHEME_QUALIFIED = HDMI_SCHEME
            + "://";
    // The scheme is "netflix://"
    /* package */static final String NETFLIX_SCHEME_QUALIFIED = NETFLIX_SCHEME
            + "://";
    // The scheme is "atv://"
    /* package */static final String ATV_SCHEME_QUALIFIED = ATV_SCHEME
            + "://";
    // The scheme is "dtv://"
    /* package */static final String DTV_SCHEME_QUALIFIED = DTV_SCHEME
            + "://";
    // The scheme is "component://"
    /* package */static final String COMPONENT_SCHEME_QUALIFIED = COMPONENT_SCHEME
            + "://";

    // Intent actions related to TV.

    public static final String ACTION_TV = "com.ralritix.tv.intent.action.TV";
    public static final String ACTION_TV_BROADCAST = "com.ralritix.tv.intent.action.TV_BROADCAST";

    /**
     * Minor number to use when a broadcast Uri has no minor number.
     */

    public static final String NO_MINOR_NUMBER = "0";

    /**
     * Gives false for a null uri, and also for a uri with no scheme, because
     * equalsIgnoreCase(null) is false.
     */
    public static boolean isCVBSUri(Uri uri) {
        return uri == null ? false : CVBS_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isVGAUri(Uri uri) {
        return uri == null ? false : VGA_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHDMIUri(Uri uri) {
        return uri == null ? false : HDMI_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isNetflixUri(Uri uri) {
        return uri == null ? false : NETFLIX_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isATVUri(Uri uri) {
        return uri == null ? false : ATV_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isDTVUri(Uri uri) {
        return uri == null ? false : DTV_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isCOMPONENTUri(Uri uri) {
        return uri == null ? false : COMPONENT_SCHEME.equalsIgnoreCase(uri.getScheme());
    }
    
    // Query Parameter Name
    public static final String GROUP_ID_QUERY_PARAMETER = "groupId";
    /**
     * Marker value that replaceDefaultGroupId swaps for a real group id.
     */
    public static final String DEFAULT_GROUP_ID = "__default__";
    public static final String DEFAULT_PORT_ID = "__default__";

    /**
     * Get group Id from Uri source.
     */
    public static String getGroupId(Uri sourceUri) {
        // Returns null when groupId is absent and the first value when it is repeated. Throws on a
        // null uri, and on opaque URIs that have no query.
        return sourceUri.getQueryParameter(GROUP_ID_QUERY_PARAMETER);
    }

    /**
     * Add group Id to Uri source.
     */
    public static Uri addGroupId(Uri sourceUri, String groupId) {
        // Appends without removing any existing groupId. Because getGroupId reads the first value,
        // remove the old one before adding a new one.
        return sourceUri.buildUpon().appendQueryParameter(GROUP_ID_QUERY_PARAMETER, groupId)
                .build();
    }

    /**
     * Remove group Id from Uri source.
     */
    public static Uri removeGroupId(Uri sourceUri) {
        return removeQueryParameter(sourceUri, GROUP_ID_QUERY_PARAMETER);
    }

    /**
     * Replace the default group ID of Uri source.
     */
    public static Uri replaceDefaultGroupId(Uri sourceUri, String newGroupId) {
        return replaceQueryParameter(sourceUri, GROUP_ID_QUERY_PARAMETER, DEFAULT_GROUP_ID, newGroupId);
    }

    private static Uri removeQueryParameter(Uri original, String key) {
        // getQueryParameterNames() requires API 11+
        if (original.getQueryParameter(key) != null) {
            final Uri.Builder builder = original.buildUpon().clearQuery();
            // The names form a set and each one is re-added with its first value, so a repeated
            // parameter ends up once.
            final Set<String> paraNames = original.getQueryParameterNames();
            for (String paraName : paraNames) {
                final String value = original.getQueryParameter(paraName);
                if (!key.equals(paraName)) {
                    builder.appendQueryParameter(paraName, value);
                }
            }
            original = builder.build();
        }
        return original;
    }

    private static Uri replaceQueryParameter(Uri original, String key, String target,
            String replace) {
        // getQueryParameterNames() requires API 11+
        if (original.getQueryParameter(key) != null) {
            final Uri.Builder builder = original.buildUpon().clearQuery();
            final Set<String> paraNames = original.getQueryParameterNames();
            for (String paraName : paraNames) {
                String value = original.getQueryParameter(paraName);
                if (key.equals(paraName) && value.equals(target)) {
                    value = replace;
                }
                builder.appendQueryParameter(paraName, value);

            }
            original = builder.build();
        }
        return original;
    }
}
