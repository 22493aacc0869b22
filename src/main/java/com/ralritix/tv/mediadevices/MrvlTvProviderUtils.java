package com.ralritix.tv.mediadevices;

import android.net.Uri;

import java.util.HashMap;

/**
 * MrvlTvProviderUtils
 */

final public class MrvlTvProviderUtils {
    /**
     * Every content URI below is built from this authority. It must match the authority the
     * provider registers, or resolving these URIs fails.
     */
    public static final String AUTHORITY = "com.ralritix.provider.mediadevices";
    public static final String STRING_EMPTY = "";
    /**
     * Sentinel for an id that holds no row yet.
     */
    public static final int ID_VALUE_UNINIT = -1;
    /**
     * 0 and 1 stand for false and true in INTEGER flag columns such as is_source and is_paired.
     */
    public static final int INT_VALUE_FALSE = 0;
    public static final int INT_VALUE_TRUE = 1;

    public static final String READ_PERMISSION = "com.ralritix.tv.mediadevices.permission.READ_MEDIAE";
    public static final String WRITE_PERMISSION = "com.ralritix.tv.mediadevices.permission.WRITE_MEDIA";
    /**
     * The MIME type of a directory of media device items.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ralritix.mediadevices";

    /**
     * The MIME type of a single media device item.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ralritix.mediadevices";

    /**
     * {"a", "b"} gives "{a, b}", an empty array gives "{}", and a null element prints as "null". A
     * null array throws.
     */
    public static String formatStringArray(String[] array) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        for (int i = 0; i < array.length; i++) {
            builder.append(array[i]);
            if (i != array.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("}");
        return builder.toString();
    }

    private static final String SCHEME = "content://";

    /**
     * Each path segment equals the TABLE_NAME of its table class: device, device_group,
     * device_controller, source_uri and mediadevice_settings.
     */
    private static final String PATH_DEVICE = "/device";
    private static final String PATH_DEVICE_ID = "/device/";
    public static final Uri CONTENT_URI_DEVICE = Uri.parse(SCHEME + AUTHORITY + PATH_DEVICE);
    public static final Uri CONTENT_URI_DEVICE_ID_BASE = Uri.parse(SCHEME + AUTHORITY
            + PATH_DEVICE_ID);
    public static final int DEVICE_ID_PATH_POSITION = 1;

    private static final String PATH_GROUP = "/device_group";
    private static final String PATH_GROUP_ID = "/device_group/";
    public static final Uri CONTENT_URI_GROUP = Uri.parse(SCHEME + AUTHORITY + PATH_GROUP);
    public static final Uri CONTENT_URI_GROUP_ID_BASE = Uri.parse(SCHEME + AUTHORITY
            + PATH_GROUP_ID);
    /**
     * Same layout as devices. In .../device_group/3, the id "3" is segment 1.
     */
    public static final int GROUP_ID_PATH_POSITION = 1;

    private static final String PATH_CONTROLLER = "/device_controller";
    private static final String PATH_CONTROLLER_ID = "/device_controller/";
    public static final Uri CONTENT_URI_CONTROLLER = Uri.parse(SCHEME + AUTHORITY + PATH_CONTROLLER);
    public static final Uri CONTENT_URI_CONTROLLER_ID_BASE = Uri.parse(SCHEME + AUTHORITY
            + PATH_CONTROLLER_ID);
    /**
     * In .../device_controller/2, the id is segment 1.
     */
    public static final int CONTROLLER_ID_PATH_POSITION = 1;

    private static final String PATH_SOURCE = "/source_uri";
    private static final String PATH_SOURCE_ID = "/source_uri/";
    public static final Uri CONTENT_URI_SOURCE = Uri.parse(SCHEME + AUTHORITY + PATH_SOURCE);
    public static final Uri CONTENT_URI_SOURCE_ID_BASE = Uri.parse(SCHEME + AUTHORITY
            + PATH_SOURCE_ID);
    /**
     * In .../source_uri/4, the id is segment 1.
     */
    public static final int SOURCE_ID_PATH_POSITION = 1;

    private static final String PATH_SETTINGS = "/mediadevice_settings";
    private static final String PATH_SETTINGS_ID = "/mediadevice_settings/";
    public static final Uri CONTENT_URI_SETTINGS = Uri.parse(SCHEME + AUTHORITY + PATH_SETTINGS);
    public static final Uri CONTENT_URI_SETTINGS_ID_BASE = Uri.parse(SCHEME + AUTHORITY
            + PATH_SETTINGS_ID);
    /**
     * In .../mediadevice_settings/9, the id is segment 1.
     */
    public static final int SETTINGS_ID_PATH_POSITION = 1;

    /**
     * Device table.
     * <P>
     * Each device refers to a group through {@link #COLUMN_GROUP_ID}.
     */
    public static final class Device {

        /**
         * A new column needs both its constant and an entry in PROJECTION_MAP below.
         */
        public static final String TABLE_NAME = "device";

        /**
         * Column: Primary key
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_ID = "_id";
        /**
         * Column: Device type
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_TYPE = "type";

        /**
         * Column:shown name
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String COLUMN_SUMMARY = "summary";
        /**
         * Column:manufacturer name
         * <P>
         * Type: TEXT
         * </P>
         * 
         */
        public static final String COLUMN_MANUFACTURER = "manufacturer";
        /**
         * Column:model name
         * <P>
         * Type: TEXT
         * </P>
         * 
         */
        public static final String COLUMN_MODEL = "model";
        /**
         * Column: codeset
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String COLUMN_CODESET = "codeset";
        /**
         * Column: source or not
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_IS_SOURCE = "is_source";

        /**
         * Column: Foreign key
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_GROUP_ID = "group_id";

        /**
         * Default sort order
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DEFAULT_SORT_ORDER = "group_id ASC";

        /**
         * Projection map used to select columns from the database
         */
        public static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

        static {
            // Identity mapping. When it serves as a SQLiteQueryBuilder projection map, a requested
            // column without an entry here is rejected.
            PROJECTION_MAP.put(COLUMN_ID, COLUMN_ID);
            PROJECTION_MAP.put(COLUMN_TYPE, COLUMN_TYPE);
            PROJECTION_MAP.put(COLUMN_SUMMARY, COLUMN_SUMMARY);
            PROJECTION_MAP.put(COLUMN_MANUFACTURER, COLUMN_MANUFACTURER);
            PROJECTION_MAP.put(COLUMN_MODEL, COLUMN_MODEL);
            PROJECTION_MAP.put(COLUMN_CODESET, COLUMN_CODESET);
            PROJECTION_MAP.put(COLUMN_IS_SOURCE, COLUMN_IS_SOURCE);
            PROJECTION_MAP.put(COLUMN_GROUP_ID, COLUMN_GROUP_ID);
        }
    }

    /**
     * Device group table.
     *
     */
    public static final class Group {
        /**
         * COLUMN_SUMMARY in this table has no declared type, unlike the summary columns of the
         * other tables.
         */
        public static final String TABLE_NAME = "device_group";
        /**
         * Column: Primary key
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_ID = "_id";

        /**
         * Column: Shown group summary.
         */
        public static final String COLUMN_SUMMARY = "summary";
        
        /**
         * Column: Source Id of the group
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_SOURCE_ID = "source_id";

        /**
         * Column: Controller Id of the group
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_CONTROLLER_ID = "controller_id";

        /**
         * Default sort order
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DEFAULT_SORT_ORDER = "source_id ASC";

        /**
         * Projection map used to select columns from the database
         */
        public static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

        static {
            // Identity mapping of the four group columns. Keep it in step with the constants
            // above.
            PROJECTION_MAP.put(COLUMN_ID, COLUMN_ID);
            PROJECTION_MAP.put(COLUMN_SUMMARY, COLUMN_SUMMARY);
            PROJECTION_MAP.put(COLUMN_SOURCE_ID, COLUMN_SOURCE_ID);
            PROJECTION_MAP.put(COLUMN_CONTROLLER_ID, COLUMN_CONTROLLER_ID);
        }
    }

    /**
     * Controller table. DEFAULT_SORT_ORDER "is_paired DESC" lists rows holding 1 (INT_VALUE_TRUE)
     * before rows holding 0.
     */
    public static final class Controller {
        public static final String TABLE_NAME = "device_controller";
        /**
         * Column: Primary key
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_ID = "_id";

        /**
         * Column: Shown controller summary
         * <P>
         * Type:TEXT
         * </P>
         */
        public static final String COLUMN_SUMMARY = "summary";

        /**
         * Column: the type of device controller.
         * <P>
         * Type:INTEGER
         * </P>
         */
        public static final String COLUMN_TYPE = "type";

        /**
         * Column: whether the device controller is paired.
         * <P>
         * Type:INTEGER
         * </P>
         */
        public static final String COLUMN_IS_PAIRED = "is_paired";

        /**
         * Default sort order
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DEFAULT_SORT_ORDER = "is_paired DESC";

        /**
         * Projection map used to select columns from the database
         */
        public static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

        static {
            PROJECTION_MAP.put(COLUMN_ID, COLUMN_ID);
            PROJECTION_MAP.put(COLUMN_SUMMARY, COLUMN_SUMMARY);
            PROJECTION_MAP.put(COLUMN_TYPE, COLUMN_TYPE);
            PROJECTION_MAP.put(COLUMN_IS_PAIRED, COLUMN_IS_PAIRED);
        }
    }

    /**
     * Source table. Each row stores a source uri as text, together with its default group id.
     */
    public static final class Source {
        public static final String TABLE_NAME = "source_uri";
        /**
         * Column: Primary key
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_ID = "_id";

        /**
         * Column: Source uri
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String COLUMN_URI = "uri";

        /**
         * Column: Default group id of source
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_DEF_GROUP_ID = "def_group_id";

        /**
         * Default sort order
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DEFAULT_SORT_ORDER = "uri ASC";

        /**
         * Projection map used to select columns from the database
         */
        public static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

        static {
            PROJECTION_MAP.put(COLUMN_ID, COLUMN_ID);
            PROJECTION_MAP.put(COLUMN_URI, COLUMN_URI);
            PROJECTION_MAP.put(COLUMN_DEF_GROUP_ID, COLUMN_DEF_GROUP_ID);
        }
    }

    /**
     * Settings table of name/value text pairs, sorted by property name by default.
     */
    public static final class Settings {
        public static final String TABLE_NAME = "mediadevice_settings";
        /**
         * Column: Primary key
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_ID = "_id";

        /**
         * Column: Settings property name
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String COLUMN_PROPERTY_NAME = "property_name";

        /**
         * Column: Settings property value
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String COLUMN_PROPERTY_VALUE = "property_value";

        /**
         * Default sort order
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DEFAULT_SORT_ORDER = "property_name ASC";

        /**
         * Projection map used to select columns from the database
         */
        public static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

        static {
            PROJECTION_MAP.put(COLUMN_ID, COLUMN_ID);
            PROJECTION_MAP.put(COLUMN_PROPERTY_NAME, COLUMN_PROPERTY_NAME);
            PROJECTION_MAP.put(COLUMN_PROPERTY_VALUE, COLUMN_PROPERTY_VALUE);
        }
    }
}
