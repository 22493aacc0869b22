/*
 * Keeps the TV remote configuration in a content provider and maps Android key events to virtual
 * keys. Instance methods read and write rows for settings, controllers, devices, groups and
 * sources through one static ContentResolver, and each lookup goes through queryRecord and then
 * checkCursor. On first construction, initializeGroups seeds groups, controllers, devices and
 * sources from the XML file at CONFIG_FILE and then stores the "initialized" property, so later
 * constructions skip the seeding. The static load*Map methods and getSupportedControllerTypes read
 * the same XML file into static caches the first time they are called, and getActionEvent uses
 * those maps to turn a KeyEvent into an ActionEvent.
 */
package com.ralritix.tv.mediadevices;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Mixes two kinds of state: provider access that needs a constructed instance, because mResolver
 * is set only by the constructor, and static maps filled from the XML file that need no instance.
 */
public final class Settings {
    /**
     * A compile-time true, so every provider call and helper writes its arguments to the debug
     * log.
     */
    private static final boolean DEBUG = true;
    private static final String LOG_TAG = "Settings";

    // Configuration file
    private static final String CONFIG_FILE = "/system/etc/controller.xml";
    // Controller
    private static final String CONTROLLER_TAG = "controllers";
    /**
     * On each child element of a controllers section, this attribute becomes the key of the
     * supported-controller map built by parsersController.
     */
    private static final String CONTROLLER_TYPE = "type";
    /**
     * Read from the same child element as the type; its value becomes the map value stored under
     * that type.
     */
    private static final String CONTROLLER_IMP = "imp";
    // Device group
    private static final String  GROUP_TAG = "group";
    private static final String  GROUP_ATTR_SUMMARY = "summary";
    /**
     * Compared to "true" exactly, so "TRUE" does not mark the group as its source's default,
     * unlike isPaired and isSource, which go through Boolean.parseBoolean.
     */
    private static final String  GROUP_ATTR_ISDEFAULT = "isdefault";
    private static final String  GROUP_DEVICE_TAG = "device";
    private static final String  GROUP_DEVICE_ATTR_SUMMARY = "summary";
    private static final String  GROUP_DEVICE_ATTR_TYPE= "type";
    /**
     * Parsed with Boolean.parseBoolean when present; when absent the device counts as a source,
     * which decides whether a failed insert drops the whole group.
     */
    private static final String  GROUP_DEVICE_ATTR_ISSOURCE = "isSource";
    private static final String  GROUP_DEVICE_ATTR_MANUFACTURE = "manufacturer";
    private static final String  GROUP_DEVICE_ATTR_MEDEL = "model";
    private static final String  GROUP_DEVICE_ATTR_CODESET = "codeset";
    private static final String  GROUP_CONTROLLER_TAG = "controller";
    private static final String  GROUP_CONTROLLER_ATTR_SUMMARY = "summary";
    private static final String  GROUP_CONTROLLER_ATTR_TYPE = "type";
    /**
     * Read like isSource: an absent or empty attribute leaves the controller paired.
     */
    private static final String  GROUP_CONTROLLER_ATTR_ISPAIRED = "isPaired";
    /**
     * A sourceUri child with an empty uri attribute causes initializeGroups to remove the group it
     * belongs to.
     */
    private static final String  GROUP_SOURCE_TAG = "sourceUri";
    private static final String  GROUP_SOURCE_ATTR_URI = "uri";

    /**
     * Keys of the char map are these characters widened to int, and they match what
     * KeyEvent.getUnicodeChar returns for the same character.
     */
    private static final char UNICODE_CHAR_POUND = '#';
    private static final char UNICODE_CHAR_ASTERISK = '*';

    /**
     * Settings row whose presence, with any value, tells the constructor that the config file has
     * already been copied into the provider.
     */
    private static final String KEY_INITIALIZED = "initialized";
    /**
     * Names of the XML sections for the three key maps; each child element in them gives a key
     * code name in its keycode attribute and a virtual key name as its text.
     */
    private static final String NORMAL_KEY_TAG = "keyaction";
    private static final String  ALT_KEY_TAG = "altkeyaction";
    private static final String NUMLOCK_KEY_TAG = "numlockkeyaction";
    private static final String KEYCODE_ATTRIBUTE = "keycode";
    /**
     * Static yet set by every constructor, so the last Settings built supplies the resolver that
     * all instances use.
     */
    private static ContentResolver mResolver;

    /* Maps a key code (or unicode char) to a virtual key */
    public static SparseArray<ActionEvent.VirtualKey> mKeyActionMap = null;
    /**
     * Filled lazily by the load methods and then reused; they are public and mutable, so code that
     * writes them changes what getActionEvent returns.
     */
    public static SparseArray<ActionEvent.VirtualKey> mAltKeyActionMap = null;
    public static SparseArray<ActionEvent.VirtualKey> mCharActionMap = null;
    public static SparseArray<ActionEvent.VirtualKey> mNumLockKeyActionMap = null;

    private Context mContext;
    /**
     * Stays null until the first getSupportedControllerTypes call, which fills it once from the
     * XML file.
     */
    private static Map<String, String> controllers = null;

    /**
     * Seeds the provider from the XML file only when the initialized property is missing, and
     * writes that property afterwards. The property is written even when parsing fails, so a
     * failed seed is not tried again.
     */
    public Settings(Context ctx, ContentResolver re) {
        mContext = ctx;
        // Must be assigned before getProperty runs, because every provider helper goes through
        // mResolver.
        mResolver = re;
        // if not initialized
        if (getProperty(KEY_INITIALIZED)== null) {
            // Initialize groups from configure file
            initializeGroups();
            // Mark initialized to system settings
            setProperty(KEY_INITIALIZED, "true");
        }
    }

    /**
     * Upserts one settings row keyed by property_name. A query with no rows leads to an insert;
     * otherwise the existing row's value is updated. Returns false when the query yields null, the
     * insert gives no Uri, or the update touches anything other than exactly one row.
     */
    public boolean setProperty(String property, String value) {
        boolean ret = false;
        if (DEBUG) {
            Log.d(LOG_TAG, "setProperty, name: " + property + ", value: " + value);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_SETTINGS,
                "property_name", property);
        if (cursor != null) {
            // Add new
            if (cursor.getCount() == 0) {
                // The empty cursor is closed before the insert because this branch does not use it
                // again.
                cursor.close();
                ContentValues cv = new ContentValues();
                cv.put("property_name", property);
                cv.put("property_value", value);
                Uri uri = insertRecord(MrvlTvProviderUtils.CONTENT_URI_SETTINGS, cv);
                if (uri != null) {
                    int id = (int) ContentUris.parseId(uri);
                    if (DEBUG) {
                        Log.d(LOG_TAG, "add property, id: " + id);
                    }
                    // Return true after insert operation successfully.
                    ret = true;
                }
            // Update existed
            } else {
                // Moves to the first row; when that fails, checkCursor has already closed the
                // cursor, so this branch skips the update and returns false.
                if (checkCursor(cursor)) {
                    ContentValues cv = new ContentValues();
                    cv.put("property_value", value);
                    // The update selects by property name again rather than by the row found, so
                    // duplicate names would give a count above 1, and the method would return
                    // false after changing all of them.
                    int count = updateRecord(MrvlTvProviderUtils.CONTENT_URI_SETTINGS, cv,
                            "property_name", property);
                    cursor.close();
                    // Only one row will be affected.
                    ret = (count == 1) ? true : false;
                }
            }
        }

        return ret;
    }

    /**
     * Returns null both when no row exists and when the query fails; the constructor relies on
     * that null to decide whether to seed.
     */
    public String getProperty(String property) {
        String value = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getProperty, name: " + property);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_SETTINGS,
                "property_name", property);
        // When checkCursor returns true the cursor sits on the first matching row, so only the
        // first duplicate's value is read.
        if (checkCursor(cursor)) {
            value = cursor.getString(cursor.getColumnIndex("property_value"));
            cursor.close();
        }

        return value;
    }

    /**
     * Inserts a controller row with is_paired stored as 1 or 0 and returns its new _id as a
     * string, or "-1" when the insert gives no Uri, which isIdValidated treats as failure.
     */
    public String addController(String summary, String type, boolean isPaired) {
        if (DEBUG) {
            Log.d(LOG_TAG, "addController, summary: " + summary + ", type: " + type + ", isPaired: " + isPaired);
        }

        ContentValues cv = new ContentValues();
        cv.put("summary", summary);
        cv.put("type", type);
        cv.put("is_paired", isPaired ? 1 : 0);
        Uri uri = insertRecord(MrvlTvProviderUtils.CONTENT_URI_CONTROLLER, cv);

        // The id comes from the last path segment of the returned Uri: for example, a Uri ending
        // in /12 gives "12".
        return uri == null ? "-1" : Long.toString(ContentUris.parseId(uri));
    }

    /**
     * Deletes by _id and reports success only when exactly one row went away, so an unknown id
     * returns false.
     */
    public boolean removeController(String controllerId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "removeController, id: " + controllerId);
        }

        int count = deleteRecord(MrvlTvProviderUtils.CONTENT_URI_CONTROLLER,
                "_id", controllerId);
        // Only one row will be affected.
        return (count == 1) ? true : false;
    }

    /**
     * Returns the stored type string of the controller, or null when no row matches.
     */
    public String getControllerType(String controllerId) {
        String type = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getControllerType, id: " + controllerId);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_CONTROLLER,
                "_id", controllerId);
        if (checkCursor(cursor)) {
            type = cursor.getString(cursor.getColumnIndex("type"));
            cursor.close();
        }

        return type;
    }

    /**
     * Rewrites is_paired as 1 or 0 on the controller row with this _id; it is true only when
     * exactly one row is updated.
     */
    public boolean setControllerPaired(String id, boolean isPaired) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setControllerPaired, id: " + id + ", isPaired: " + isPaired);
        }

        ContentValues cv = new ContentValues();
        cv.put("is_paired", isPaired ? 1 : 0);
        int count = updateRecord(MrvlTvProviderUtils.CONTENT_URI_CONTROLLER, cv
                , "_id", id);
        // Only one row will be affected.
        return (count == 1) ? true : false;
    }

    /**
     * Stores every DeviceInfo field as a device row and returns the new _id as a string or "-1".
     * The group id must be a decimal integer string.
     */
    public String addDevice(DeviceInfo device) {
        ContentValues cv = new ContentValues();
        cv.put("type", device.getType());
        cv.put("summary", device.getSummary());
        cv.put("manufacturer", device.getManufacturer());
        cv.put("model", device.getModel());
        cv.put("codeset", device.getCodeset());
        cv.put("is_source", (device.isSource() ? 1 : 0));
        // Integer.parseInt throws NumberFormatException for a non-numeric group id such as "-1x",
        // and that exception passes out of this method.
        cv.put("group_id", Integer.parseInt(device.getGroupId()));

        Uri uri = insertRecord(MrvlTvProviderUtils.CONTENT_URI_DEVICE, cv);

        return uri == null ? "-1" : Long.toString(ContentUris.parseId(uri));
    }

    public boolean removeDevice(String deviceId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "removeDevice, id: " + deviceId);
        }

        int count = deleteRecord(MrvlTvProviderUtils.CONTENT_URI_DEVICE,
                "_id"
                , deviceId);
        // Only one row will be affected.
        return (count == 1) ? true : false;
    }

    /**
     * Collects the _id of each device whose group_id matches. It returns null, not an empty list,
     * when the group has no devices or the query fails.
     */
    public ArrayList<String> getGroupDevices(String groupId) {
        ArrayList<String> devList = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getGroupDevices, gid: " + groupId);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_DEVICE,
                "group_id", groupId);
        if (checkCursor(cursor)) {
            devList = new ArrayList<String>();
            // A do-while is used because checkCursor has already moved to the first row, so a
            // plain while on moveToNext would skip it.
            do {
                devList.add(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return devList;
    }

    /**
     * Reads the summary column of the group row, or returns null when no group has this _id.
     */
    public String getGroupSummary(String groupId) {
        String summary = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getGroupSummary, gid: " + groupId);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP,
                "_id", groupId);
        if (checkCursor(cursor)) {
            summary = cursor.getString(cursor.getColumnIndex("summary"));
            cursor.close();
        }

        return summary;
    }

    /**
     * Rebuilds a DeviceInfo from the device row: is_source 1 becomes true and any other value
     * false, and group_id is turned back into a decimal string, in the order addDevice stored
     * them.
     */
    public DeviceInfo getDeviceInfo(String deviceId) {
        DeviceInfo info = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getDeviceInfo, id: " + deviceId);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_DEVICE,
                "_id", deviceId);
        if (checkCursor(cursor)) {
            info = new DeviceInfo(
                    cursor.getString(cursor
                            .getColumnIndex("type")),
                    cursor.getString(cursor
                            .getColumnIndex("summary")),
                    cursor.getString(cursor
                            .getColumnIndex("manufacturer")),
                    cursor.getString(cursor
                            .getColumnIndex("model")),
                    cursor.getString(cursor
                            .getColumnIndex("codeset")),
                    (cursor.getInt(cursor
                            .getColumnIndex("is_source")) == 1 ? true
                            : false),
                    Integer.toString(cursor
                            .getInt(cursor
                                    .getColumnIndex("group_id"))));
            cursor.close();
        }

        return info;
    }

    /**
     * Creates a group row holding only its summary; controller_id, source_id and the default
     * mapping are filled in later by setController and setSourceUri.
     */
    public String addGroup(String summary) {
        if (DEBUG) {
            Log.d(LOG_TAG, "addGroup, summary: " + summary);
        }

        ContentValues cv = new ContentValues();
        cv.put("summary", summary);
        Uri groupUri = insertRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP, cv);

        return groupUri == null ? "-1" : Long.toString(ContentUris.parseId(groupUri));
    }

    /**
     * Deletes the group's controller first and then the group row itself; the result reflects only
     * the group delete, not the controller delete.
     */
    public boolean removeGroup(String groupId) {
        boolean ret = false;
        if (DEBUG) {
            Log.d(LOG_TAG, "removeGroup, uri: " + groupId);
        }

        // The controller id must be read before the group row is deleted, since it is stored on
        // that row.
        String cid = getController(groupId);
        if (isIdValidated(cid)) {
            removeController(cid);
        }

        int count = deleteRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP,
               "_id", groupId);
        // Only one row will be affected.
        ret = (count == 1) ? true : false;

        return ret;
    }

    /**
     * Returns the group's controller_id as a string, or null when the group does not exist; the
     * value is read with getInt, so it is always numeric text.
     */
    public String getController(String groupId) {
        String cid = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getController, gid: " + groupId);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP,
                "_id", groupId);
        if (checkCursor(cursor)) {
            cid = String.valueOf(cursor.getInt(cursor.getColumnIndex("controller_id")));
            cursor.close();
        }
        return cid;
    }

    /**
     * Links a controller to a group by writing its id into the group row; it returns false when
     * the group id matches no row.
     */
    public boolean setController(String groupId, String controllerId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setController, gid: " + groupId + ", cid: " + controllerId);
        }

        ContentValues cv = new ContentValues();
        cv.put("controller_id", controllerId);
        int count = updateRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP, cv
                , "_id", groupId);
        // Only one row will be affected.
        boolean ret = (count == 1) ? true : false;
        return ret;
    }

    /**
     * Follows two rows: group to source_id, then source _id to the uri column. Null at either step
     * gives a null result.
     */
    public String getSourceUri(String groupId) {
        String uri = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getSourceUri, gid: " + groupId);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP,
                "_id", groupId);
        if (checkCursor(cursor)) {
            int sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
            cursor.close();
            cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_SOURCE,
                    "_id", String.valueOf(sourceId));
            if (checkCursor(cursor)) {
                uri = cursor.getString(cursor.getColumnIndex("uri"));
                cursor.close();
            }
        }

        return uri;
    }

    /**
     * Finds the source row with this uri, or inserts one, and stores its _id in the group's
     * source_id. Many groups can thus share one source row. Returns false when the query is null,
     * the insert fails, or the group update does not touch exactly one row.
     */
    public boolean setSourceUri(String groupId, String uri) {
        boolean ret = false;
        if (DEBUG) {
            Log.d(LOG_TAG, "setSourceUri, gid: " + groupId + ", uri: " + uri);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_SOURCE,
                "uri", uri);
        if (cursor != null) {
            // Add new uri
            int sourceId = -1;
            // No source with this uri yet, so a new row is inserted; for example, a new row with
            // _id 3 sets sourceId to 3.
            if (cursor.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("uri", uri);
                Uri sourceUri = insertRecord(MrvlTvProviderUtils.CONTENT_URI_SOURCE, cv);
                if (sourceUri == null) {
                    cursor.close();
                    return ret;
                }
                sourceId = (int) ContentUris.parseId(sourceUri);
                if (DEBUG) {
                    Log.d(LOG_TAG, "add source, id: " + sourceId);
                }
            // use existed uri
            } else {
                // On failure checkCursor has already closed the cursor, so the early return leaves
                // no cursor open.
                if (checkCursor(cursor)) {
                    sourceId = cursor.getInt(cursor
                            .getColumnIndex("_id"));
                    if (DEBUG) {
                        Log.d(LOG_TAG, "source already exists, id: " + sourceId);
                    }
                }
                else {
                    return ret;
                }
            }

            // Add source into group
            ContentValues cv = new ContentValues();
            // sourceId cannot still be -1 here, because every path that fails to set it has
            // already returned.
            cv.put("source_id", sourceId);
            int count = updateRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP,
                    cv, "_id", String.valueOf(groupId));
            cursor.close();
            ret = (count == 1) ? true : false;
        }

        return ret;
    }

    /**
     * Follows group to controller_id and then reads that controller's is_paired. A missing group
     * or controller yields false, the same as an unpaired one.
     */
    public boolean isGroupPaired(String groupId) {
        boolean ret = false;
        if (DEBUG) {
            Log.d(LOG_TAG, "isGroupPaired, gid: " + groupId);
        }

        // Query group
        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP,
                "_id", groupId);
        if (checkCursor(cursor)) {
            // Query controller in group
            int cid = cursor.getInt(cursor.getColumnIndex("controller_id"));
            cursor.close();

            // Get info of specify controller
            cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_CONTROLLER,
                    "_id", String.valueOf(cid));
            if (checkCursor(cursor)) {
                int is_paired = cursor.getInt(cursor
                        .getColumnIndex("is_paired"));
                cursor.close();
                ret = (is_paired == 1) ? true : false;
            }
        }

        return ret;
    }

    /**
     * Reads def_group_id from the source row whose uri matches and returns it as a string, or null
     * when the uri is unknown.
     */
    public String getDefaultGroup(String uri) {
        String gid = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getDefaultGroup: " + uri);
        }

        // Query the default group
        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_SOURCE,
                "uri", uri);
        if (checkCursor(cursor)) {
            gid = String.valueOf(cursor.getInt(cursor.getColumnIndex("def_group_id")));
            cursor.close();
        }

        return gid;
    }

    /**
     * Updates the source row matched by uri, so the source must already exist; initializeGroups
     * therefore calls setSourceUri before this. An unknown uri updates nothing and returns false.
     */
    public boolean setDefaultGroup(String uri, String gid) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setDefaultGroup, uri: " + uri + ", gid:" + gid);
        }

        ContentValues cv = new ContentValues();
        cv.put("def_group_id", gid);
        int count = updateRecord(MrvlTvProviderUtils.CONTENT_URI_SOURCE, cv
                , "uri", uri);
        // Only one row will be affected.
        boolean ret = (count == 1) ? true : false;
        return ret;
    }

    /**
     * Resolves the uri to a source _id, then lists every group whose source_id points to it.
     * Returns null when the source is unknown or has no groups.
     */
    public ArrayList<String> getGroups(String uri) {
        ArrayList<String> gids = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getGroups, uri: " + uri);
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_SOURCE,
                "uri", uri);
        if (checkCursor(cursor)) {
            int sid = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP,
                    "source_id", String.valueOf(sid));
            if (checkCursor(cursor)) {
                gids = new ArrayList<String>();
                do {
                    gids.add(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                } while (cursor.moveToNext());
                cursor.close();
            }
        }

        return gids;
    }

    /**
     * Lists the groups attached to controllers whose is_paired is 1. It returns null when no
     * controller is paired, and also when any paired controller has no group at all.
     */
    public ArrayList<String> getPairedGroups() {
        ArrayList<String> gids = null;
        if (DEBUG) {
            Log.d(LOG_TAG, "getPairedGroups");
        }

        Cursor cursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_CONTROLLER,
                "is_paired",
                String.valueOf(1));
        if (checkCursor(cursor)) {
            gids = new ArrayList<String>();
            do {
                int cid = cursor.getInt(cursor.getColumnIndex("_id"));
                Cursor cidCursor = queryRecord(MrvlTvProviderUtils.CONTENT_URI_GROUP,
                        "controller_id", String.valueOf(cid));
                // A paired controller with no group makes the whole call return null and drop any
                // ids collected so far; checkCursor has already closed cidCursor.
                if (!checkCursor(cidCursor)) {
                    cursor.close();
                    return null;
                }
                // Only a controller attached to exactly one group contributes an id; a controller
                // shared by two groups is skipped without any error.
                if (cidCursor.getCount() == 1) {
                    gids.add(String.valueOf(cidCursor
                        .getInt(cidCursor.getColumnIndex("_id"))));
                }
                cidCursor.close();
            } while (cursor.moveToNext());
            cursor.close();
        }

        return gids;
    }

    /**
     * Builds an equality filter with the value bound as a selection argument and the column name
     * joined into the text. It passes a null projection, so callers can read any column by name.
     */
    private Cursor queryRecord(Uri tableUri, String colName, String colValue) {
        if (DEBUG) {
            Log.d(LOG_TAG, "queryRecord, tableUri: " + tableUri.toString()
                    + ", colName: " + colName
                    + ", colValue: " + colValue);
        }

        String selection = colName + " = ?";
        String[] selectionArgs = new String[]{colValue};
        return mResolver.query(tableUri, null, selection, selectionArgs, null);
    }

    private Uri insertRecord(Uri tableUri, ContentValues cv) {
        if (DEBUG) {
            Log.d(LOG_TAG, "insertRecord, tableUri: " + tableUri.toString()
                    + ", ContentValues: " + cv.toString());
        }

        return mResolver.insert(tableUri, cv);
    }

    /**
     * Deletes the rows matching one column value and returns how many rows the provider reports as
     * deleted.
     */
    private int deleteRecord(Uri tableUri, String colName, String colValue) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deleteRecord, tableUri: " + tableUri.toString()
                    + ", colName: " + colName
                    + ", colValue: " + colValue);
        }

        String selection = colName + " = ?";
        String[] selectionArgs = new String[]{colValue};
        return mResolver.delete(tableUri, selection, selectionArgs);
    }

    /**
     * Updates the rows matching one column value and returns the provider's count. Callers treat a
     * count of 1 as success.
     */
    private int updateRecord(Uri tableUri, ContentValues cv,
            String selectionCol, String selectionColValue) {
        if (DEBUG) {
            Log.d(LOG_TAG, "updateRecord, tableUri: " + tableUri.toString()
                    + ", ContentValues: " + cv.toString()
                    + ", selectionCol: " + selectionCol
                    + ", selectionColValue: " + selectionColValue);
        }

        String selection = null;
        String[] selectionArgs = null;
        // A null column leaves selection null, so the provider receives no where clause at all.
        if (selectionCol != null) {
            selection = selectionCol + " = ?";
        }
        if (selectionColValue != null) {
            selectionArgs = new String[] {selectionColValue};
        }
        return mResolver.update(tableUri, cv, selection, selectionArgs);
    }

    /**
     * Returns true only for a non-null cursor that could move to its first row, and leaves it
     * there for the caller to read and close. A cursor with no rows is closed here and false is
     * returned.
     */
    private boolean checkCursor(Cursor cursor) {
        boolean ret = false;

        if (cursor == null) {
            Log.e(LOG_TAG, "Cursor is null.");
        } else {
            if (!cursor.moveToFirst()) {
                Log.e(LOG_TAG, "Cursor moveToFirst fail.");
                cursor.close();
            } else {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Separates real ids from the failure marker of the add methods: null and "-1" are rejected,
     * while "0" or "17" pass.
     */
    public static boolean isIdValidated(String Id) {
        return (Id != null) && !"-1".equals(Id);
    }

    /**
     * Copies each group element of the config file into the provider. After adding the group, it
     * processes child elements in document order, and a bad controller, a failed source device or
     * an empty source uri removes the group and stops its remaining children.
     */
    private void initializeGroups() {
        // Read configure file
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            // Any parse or I/O failure is caught below, so a missing file leaves the provider
            // without groups.
            Document doc = db.parse(new File(CONFIG_FILE));
            // getElementsByTagName matches group elements at any depth, in document order.
            NodeList nodelist = doc.getElementsByTagName(GROUP_TAG);
            int size = nodelist.getLength();
            for (int i = 0; i < size; i++) {
                Node group = nodelist.item(i);
                if (group instanceof Element) {
                    Element group_element = (Element) group;
                    String summary = group_element.getAttribute(GROUP_ATTR_SUMMARY);
                    if (summary == null) {
                        summary = "";
                    }
                    String isDefault = group_element.getAttribute(GROUP_ATTR_ISDEFAULT);

                    // Add group if success then initialize all the group elements
                    String groupId = addGroup(summary);
                    // When the group insert fails, its children are skipped but later groups are
                    // still tried.
                    if (isIdValidated(groupId)) {
                        for (Node child = group.getFirstChild();
                                child != null;
                                child = child.getNextSibling()) {
                            if (child instanceof Element) {
                                Element element = (Element) child;
                                String tagName = element.getTagName();
                                if (tagName.equals(GROUP_CONTROLLER_TAG)) {
                                    String controllerType = element
                                            .getAttribute(GROUP_CONTROLLER_ATTR_TYPE);
                                    // A controller must name a type; a controller element without
                                    // one discards the group.
                                    if (controllerType == null || controllerType.isEmpty()) {
                                        // Expect valid controller type here,
                                        // otherwise drop the group
                                        removeGroup(groupId);
                                        break;
                                    } else {
                                        String controllerSummary = element
                                                .getAttribute(GROUP_CONTROLLER_ATTR_SUMMARY);
                                        if (controllerSummary == null) {
                                            controllerSummary = "";
                                        }
                                        String isPaired = element
                                                .getAttribute(GROUP_CONTROLLER_ATTR_ISPAIRED);
                                        // Defaults to paired, so a controller element without
                                        // isPaired starts out paired.
                                        boolean isPairedBoolean = true;
                                        if (isPaired != null && !isPaired.isEmpty()) {
                                            // parseBoolean gives true only for "true", ignoring
                                            // case; an absent attribute (empty string) keeps true.
                                            isPairedBoolean = Boolean.parseBoolean(isPaired);
                                        }
                                        // Add controller
                                        String controllerId = addController(controllerSummary,
                                                controllerType, isPairedBoolean);

                                        // Attach controller to group if success
                                        if (isIdValidated(controllerId)) {
                                            // The result is ignored, so a failed link leaves the
                                            // controller row in place without a group.
                                            setController(groupId, controllerId);
                                        } else {
                                            removeGroup(groupId);
                                            break;
                                        }
                                    }
                                } else if (tagName
                                        .equals(GROUP_DEVICE_TAG)) {
                                    String isSource = element
                                            .getAttribute(GROUP_DEVICE_ATTR_ISSOURCE);
                                    // Defaults to true, so a device without isSource is treated as
                                    // a source and must be stored for the group to survive.
                                    boolean isSourceBoolean = true;
                                    if (isSource != null && !isSource.isEmpty()) {
                                        isSourceBoolean = Boolean.parseBoolean(isSource);
                                    }
                                    String deviceType = element
                                            .getAttribute(GROUP_DEVICE_ATTR_TYPE);
                                    if (deviceType == null) {
                                        deviceType = "";
                                    }
                                    String deviceSummary = element
                                            .getAttribute(GROUP_DEVICE_ATTR_SUMMARY);
                                    if (deviceSummary == null) {
                                        deviceSummary = "";
                                    }
                                    String deviceManufacturer = element
                                            .getAttribute(GROUP_DEVICE_ATTR_MANUFACTURE);
                                    if (deviceManufacturer == null) {
                                        deviceManufacturer = "";
                                    }
                                    String deviceModel = element
                                            .getAttribute(GROUP_DEVICE_ATTR_MEDEL);
                                    if (deviceModel == null) {
                                        deviceModel = "";
                                    }
                                    String deviceCodeset = element
                                            .getAttribute(GROUP_DEVICE_ATTR_CODESET);
                                    if (deviceCodeset == null) {
                                        deviceCodeset = "";
                                    }
                                    DeviceInfo devinfo = new DeviceInfo(deviceType,
                                            deviceSummary,
                                            deviceManufacturer,
                                            deviceModel,
                                            deviceCodeset,
                                            isSourceBoolean,
                                            groupId);

                                    String devId = addDevice(devinfo);

                                    // Source must be added successfully
                                    if (!isIdValidated(devId) && isSourceBoolean) {
                                        // Only a source device that failed to insert drops the
                                        // group; a failed non-source device is ignored.
                                        removeGroup(groupId);
                                        break;
                                    }

                                } else if (tagName.equals(GROUP_SOURCE_TAG)) {
                                    String sourceUri = element.getAttribute(GROUP_SOURCE_ATTR_URI);
                                    // Source rows are shared: two groups with the same uri end up
                                    // pointing at one source row.
                                    if (sourceUri != null && !sourceUri.isEmpty()) {
                                        setSourceUri(groupId, sourceUri);
                                        // With several default groups for the same uri, the last
                                        // one processed wins, because each call overwrites
                                        // def_group_id.
                                        if (isDefault != null && "true".equals(isDefault)) {
                                            setDefaultGroup(sourceUri, groupId);
                                        }
                                    } else {
                                        removeGroup(groupId);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            // Errors are only printed, so the constructor goes on to mark the provider as
            // initialized.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared map of controller type to implementation name; the first call parses the
     * file and later calls return the same object, even when parsing found nothing.
     */
    public static Map<String, String> getSupportedControllerTypes() {
        // Read configure file only once time
        if (controllers == null) {
            controllers = new HashMap<String, String>();
            parsersController(controllers, CONTROLLER_TAG, CONTROLLER_TYPE,
                    CONTROLLER_IMP);
        }

        return controllers;
    }

    /**
     * Parses the keyaction sections on first use only; an empty result is still cached and not
     * reparsed.
     */
    public static SparseArray<ActionEvent.VirtualKey> loadKeyActionMap() {
        if (mKeyActionMap == null) {
            mKeyActionMap = new SparseArray<ActionEvent.VirtualKey>();
            parsersKeyMap(mKeyActionMap, NORMAL_KEY_TAG, KEYCODE_ATTRIBUTE);
        }
        return mKeyActionMap;
    }

    public static SparseArray<ActionEvent.VirtualKey> loadAltKeyActionMap() {
        if (mAltKeyActionMap == null) {
            mAltKeyActionMap = new SparseArray<ActionEvent.VirtualKey>();
            parsersKeyMap(mAltKeyActionMap, ALT_KEY_TAG, KEYCODE_ATTRIBUTE);
        }
        return mAltKeyActionMap;
    }

    /**
     * Built in code rather than from the file, and it holds only the pound and asterisk
     * characters.
     */
    public static SparseArray<ActionEvent.VirtualKey> loadCharActionMap() {
        if (mCharActionMap == null) {
            mCharActionMap = new SparseArray<ActionEvent.VirtualKey>();
            mCharActionMap.put(UNICODE_CHAR_POUND, ActionEvent.VirtualKey.SYMBOL_POUND);
            mCharActionMap.put(UNICODE_CHAR_ASTERISK, ActionEvent.VirtualKey.SYMBOL_ASTERISK);
        }
        return mCharActionMap;
    }

    public static SparseArray<ActionEvent.VirtualKey> loadNumLockKeyActionMap() {
        if (mNumLockKeyActionMap == null) {
            mNumLockKeyActionMap = new SparseArray<ActionEvent.VirtualKey>();
            parsersKeyMap(mNumLockKeyActionMap, NUMLOCK_KEY_TAG, KEYCODE_ATTRIBUTE);
        }
        return mNumLockKeyActionMap;
    }

    /**
     * Resolves in order: the char map when there are no modifiers or only Shift, then the Alt map
     * when Alt is the only modifier, then the normal map with no modifiers, then the NumLock map
     * when NumLock is on. Returns null when nothing matches.
     */
    public static ActionEvent getActionEvent(KeyEvent keyEvent) {
        ActionEvent.VirtualKey virtualKey = null;

        // Check char action key first
        if (keyEvent.hasNoModifiers() || keyEvent.hasModifiers(KeyEvent.META_SHIFT_ON)) {
            // The character comes from the key character map with the current meta state; for
            // example, Shift plus a key that types '#' gives 35, which maps to SYMBOL_POUND.
            int unicode = keyEvent.getUnicodeChar(keyEvent.getMetaState());
            virtualKey = loadCharActionMap().get(unicode);
        }

        // Check according to modifiers meta state of the Android KeyEvent.
        if (virtualKey == null) {
            // hasModifiers and hasNoModifiers ignore lock keys such as NumLock, so Alt together
            // with Shift matches no map.
            if (keyEvent.hasModifiers(KeyEvent.META_ALT_ON)) {
                virtualKey = loadAltKeyActionMap().get(keyEvent.getKeyCode());
            } else if (keyEvent.hasNoModifiers()) {
                virtualKey = loadKeyActionMap().get(keyEvent.getKeyCode());

                // The NumLock map is only a fallback, so a key listed in both the normal and
                // NumLock maps always uses the normal mapping.
                if ( virtualKey == null && keyEvent.isNumLockOn()) {
                    virtualKey = loadNumLockKeyActionMap().get(keyEvent.getKeyCode());
                }
            }
        }

        // Don't include the invalid key code.
        return virtualKey == null ? null : ActionEvent.fromKeyEvent(keyEvent, virtualKey);
    }

    /**
     * Reparses the whole config file on each call and adds every child element of each matching
     * section; a key code listed twice keeps the last mapping.
     */
    private static void parsersKeyMap(SparseArray<ActionEvent.VirtualKey> map
            , String tag, String attribute) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(CONFIG_FILE));
            NodeList nodelist = doc.getElementsByTagName(tag);
            int size = nodelist.getLength();

            for (int i = 0; i < size; i++) {
                Node node = nodelist.item(i);
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) {
                        Element element = (Element) child;
                        // The keycode attribute holds a KeyEvent name, which keyCodeFromString
                        // turns into its integer code for the sparse array key.
                        int keycode = KeyEvent.keyCodeFromString(element.getAttribute(attribute));
                        ActionEvent.VirtualKey virtualkey =
                                ActionEvent.VirtualKeyFormString(child.getTextContent());
                        Log.i(LOG_TAG, element.getAttribute(attribute) + ", " + child.getTextContent());
                        // Stores whatever VirtualKeyFormString returns for the text, so the text
                        // must name a virtual key exactly.
                        map.put(keycode, virtualkey);
                    }
                }
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each child element of the controllers sections into the map as type to imp, but only
     * when the element's text is exactly "true"; any other text, including surrounding whitespace,
     * leaves that type out.
     */
    private static void parsersController(Map<String, String> map
            , String tag, String type ,String imp) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(CONFIG_FILE));
            NodeList nodelist = doc.getElementsByTagName(tag);
            int size = nodelist.getLength();

            for (int i = 0; i < size; i++) {
                Node node = nodelist.item(i);
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) {
                        Element element = (Element) child;
                        Log.i(LOG_TAG, element.getAttribute(type) + ", "
                                + element.getAttribute(imp) + ", " + child.getTextContent());
                        // getTextContent includes nested text, so only an element containing just
                        // "true" is enabled.
                        if ("true".equals(child.getTextContent())) {
                            map.put(element.getAttribute(type), element.getAttribute(imp));
                        }
                    }
                }
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
}
