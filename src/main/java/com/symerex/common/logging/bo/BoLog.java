/*
 * Builds log records as key=value& query strings and sends them to the logging backend. init and
 * initProfileHandler fill static state (context, versions, profile handler) that the constructor
 * then reads. The constructor also takes and advances a persisted logging index and stamps a time
 * corrected by serverTimeDifference when one is known. toString joins the createKeyValuePair
 * output for each field, and subclasses append their own pairs after it. Log queues the finished
 * string on a background task through LoggingManager, while sendLogNow posts it at once and
 * re-queues through Log on failure. Static helpers derive network type, carrier, show or chapter
 * values and media type for subclass fields.
 */
package com.symerex.common.logging.bo;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.symerex.common.backend.DataServerBase;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.constants.AppStatics;
import com.symerex.common.logging.LogBoolean;
import com.symerex.common.logging.LogFloat;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.logging.LogLong;
import com.symerex.common.logging.LoggingManager;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.HttpUtil;
import com.symerex.common.utils.IProfileHandler;
import com.symerex.common.utils.PhoneUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Base log record, serialized as a key-value query string.
 */
public class BoLog {

    /**
     * Severity written into the level field; subclasses store the constant's name, so CORE is
     * logged as level=CORE.
     */
    public static enum LEVEL {
        CORE, INFO, ERROR;
    }

    /**
     * Each field is serialized by toString under its own name; a null String field is left out of
     * the output entirely, and a blank one is logged as NA.
     */
    protected String level;
    protected String event;
    protected String logv;
    protected String device;
    protected String df;
    protected String av;
    protected String pv;
    protected String cid;
    protected String pid;
    protected String uid;
    protected String sid;
    protected String did;
    protected String p;
    /**
     * Per-record sequence number taken from getLoggingIndex in the constructor.
     */
    protected LogLong logi;
    /**
     * Record time in whole seconds, server-corrected when serverTimeDifference is set.
     */
    protected LogLong time;
    protected LogBoolean clk_sync;

    /**
     * Returns the stored index and persists index + 1, so consecutive records get 5, 6, 7 and so
     * on; the read and the write are separate calls, not one atomic step.
     */
    public static Integer getLoggingIndex(Context context) {
        Integer logging_index = SharedPreferencesHandler.getLoggingIndex(context);
        setLoggingIndex(context, logging_index + 1);
        return logging_index;
    }

    /**
     * Labels read by mapNetworkType through the LEVEL_CDMA_* indices below.
     */
    private static final String[] CDMA_TYPES = {"CDMA/1XRTT", "CDMA/EVDO", "CDMA/DORA", "CDMA/DORB", "CDMA/DORA", "CDMA/LTE"};
    private static final int LEVEL_CDMA_1xRTT = 0;
    private static final int LEVEL_CDMA_EVDO = 1;
    private static final int LEVEL_CDMA_EVDOrA = 2;
    private static final int LEVEL_CDMA_EVDOrB = 3;
    private static final int LEVEL_CDMA_EHRPD = 4;
    private static final int LEVEL_CDMA_LTE = 5;

    /**
     * Labels read by mapNetworkType through the LEVEL_GSM_* indices below; several indices share
     * the same HSPA label.
     */
    private static final String[] GSM_TYPES = {"GSM/GPRS", "GSM/EDGE", "GSM/UMTS", "GSM/HSPA", "GSM/HSPA", "GSM/HSPA", "GSM/LTE", "GSM/HSPAP"};
    private static final int LEVEL_GSM_GPRS = 0;
    private static final int LEVEL_GSM_EDGE = 1;
    private static final int LEVEL_GSM_UMTS = 2;
    private static final int LEVEL_GSM_HSDPA = 3;
    private static final int LEVEL_GSM_HSUPA = 4;
    private static final int LEVEL_GSM_HSPA = 5;
    private static final int LEVEL_GSM_LTE = 6;
    private static final int LEVEL_GSM_HSPAP = 7;

    /**
     * Set by initProfileHandler; while it is null, pid is logged as NA and safeRemoveAccessToken
     * leaves strings unchanged.
     */
    public static IProfileHandler profileHandler = null;
    /**
     * Set by init; the constructor and every static helper that touches the system read it, so
     * init must run first.
     */
    public static Context context;

    /**
     * Filled by getSubscriberId during init.
     */
    protected static String serialid = null;
    /**
     * Millisecond offset subtracted from the local wall clock; null means no sync, so time uses
     * the local clock and clk_sync is false.
     */
    public static Long serverTimeDifference = null;


    /**
     * Seconds from the monotonic clock.
     */
    public static int TimeStamp() {
        // nanoTime has an arbitrary origin, so only differences between these values mean
        // anything; the int cast truncates, so 12.9 s becomes 12.
        double timestamp = System.nanoTime() / 1000000000.0;

        return (int) timestamp;
    }

    public BoLog() {
        // Fixed format label sent with every record.
        logv = "logging-4.0";
        // setValue turns null into "", so these fields log as NA instead of being left out.
        device = setValue(Build.MODEL);
        df = setValue(Build.VERSION.RELEASE);
        av = setValue(appVersion);
        pv = setValue(playerVersion);
        cid = "NA";
        pid = (profileHandler != null) ? profileHandler.getProfileId() : "NA";
        // uid gets a "QA-" prefix when the logging backend URL points at the staging host.
        boolean isQA = (DataServerBase.BACKEND_LOGGING.contains("staging-logs.example")) ? true : false;
        uid = (isQA == true ? "QA-" : "") + SharedPreferencesHandler.getUID(context);
        // A failure to read the session ID falls back to NA instead of aborting the record.
        try {
            sid = SharedPreferencesHandler.getSessionID(context);
        } catch (Exception e) {
            sid = "NA";
        }
        // The index is used up for every record that is constructed, even if that record is never
        // sent.
        logi = new LogLong((long) getLoggingIndex(context).intValue());

        // For example, a local time of 1,000,500 ms with an offset of 500 ms gives time = 1000 s.
        if (serverTimeDifference != null) {
            time = new LogLong((new Date().getTime() - serverTimeDifference) / 1000);

        } else {
            time = new LogLong(System.currentTimeMillis() / 1000);

        }

        Log.d("TIME:", ""+time.getValue());
        // True only when the server offset was applied to time.
        clk_sync = new LogBoolean(serverTimeDifference != null);
    }

    /**
     * Set by init; null before that, which the constructor turns into "" and so logs as NA.
     */
    protected static String appVersion = null;
    protected static String playerVersion = null;
    /**
     * Monotonic seconds from TimeStamp at init, usable only for differences against later
     * TimeStamp values.
     */
    public static int sessionStartTimeSec = 0;

    /**
     * Must be called before any BoLog is constructed. It stores the context, caches the version
     * strings, records the session start and reads the SIM prefix into serialid.
     */
    static public void init(Context _context) {
        context = _context;
        appVersion = AppStatics.getAppVersion();
        playerVersion = AppStatics.getPlayerVersion();
        sessionStartTimeSec = TimeStamp();

        getSubscriberId();
    }

    public static void initProfileHandler(IProfileHandler handler) {
        profileHandler = handler;
    }

    /**
     * Encodes the value by default; only level and event are passed unencoded.
     */
    protected String createKeyValuePair(String key, String value) {
        return createKeyValuePair(key, value, true);
    }

    /**
     * A null key or value yields "", so the pair disappears; a whitespace-only value gives
     * key=NA&; otherwise the value is trimmed and URL-encoded when code is true, e.g. ("device", "
     * Pixel 7 ") becomes "device=Pixel%207&".
     */
    protected String createKeyValuePair(String key, String value, boolean code) {
        String key_value_pair = "";

        if (key == null || value == null) {
            key_value_pair = "";
        } else if (value.trim().equals("")) {
            key_value_pair = String.format("%s=%s&", key, "NA");
        } else
            key_value_pair = String.format("%s=%s&", key, code == false ? value.trim() : encode(value.trim()));
        return key_value_pair;
    }

    /**
     * The typed overloads below follow the same rules: a null wrapper is dropped, a wrapper
     * without a value logs NA, and anything else is written as the encoded toString of the value.
     */
    protected String createKeyValuePair(String key, LogLong value) {
        String key_value_pair = "";

        if (key == null || value == null) {
            key_value_pair = "";
        } else if (!value.hasValue()) {
            key_value_pair = String.format("%s=%s&", key, "NA");
        } else
            key_value_pair = String.format("%s=%s&", key, encode(value.getValue().toString()));
        return key_value_pair;
    }

    protected String createKeyValuePair(String key, LogFloat value) {
        String key_value_pair = "";

        if (key == null || value == null) {
            key_value_pair = "";
        } else if (!value.hasValue()) {
            key_value_pair = String.format("%s=%s&", key, "NA");
        } else
            key_value_pair = String.format("%s=%s&", key, encode(value.getValue().toString()));
        return key_value_pair;
    }

    protected String createKeyValuePair(String key, LogInteger value) {
        String key_value_pair = "";

        if (key == null || value == null) {
            key_value_pair = "";
        } else if (!value.hasValue()) {
            key_value_pair = String.format("%s=%s&", key, "NA");
        } else
            key_value_pair = String.format("%s=%s&", key, encode(value.getValue().toString()));
        return key_value_pair;
    }

    /**
     * Booleans are written through %b without encoding, giving key=true& or key=false&.
     */
    protected String createKeyValuePair(String key, LogBoolean value) {
        String key_value_pair = "";

        if (key == null || value == null) {
            key_value_pair = "";
        } else if (!value.hasValue()) {
            key_value_pair = String.format("%s=%s&", key, "NA");
        } else
            key_value_pair = String.format("%s=%b&", key, value.getValue());
        return key_value_pair;
    }

    private static String getOriginatorIP() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        if (InetAddressUtils.isIPv4Address(addr.getHostAddress())) {
                            return addr.getHostAddress().toString();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return "127.0.0.1";
    }

    @Override
    public String toString() {
        // Pairs are written in a fixed order and each one ends in "&"; the trailing "&" is
        // stripped later by Log or sendLogNow, not here.
        String key_value_pairs = "";
        key_value_pairs += createKeyValuePair("level", level, false);
        key_value_pairs += createKeyValuePair("event", event, false);
        key_value_pairs += createKeyValuePair("logv", logv);
        key_value_pairs += createKeyValuePair("device", device);
        key_value_pairs += createKeyValuePair("df", df);

        key_value_pairs += createKeyValuePair("av", av);
        key_value_pairs += createKeyValuePair("pv", pv);
        key_value_pairs += createKeyValuePair("cid", cid);
        key_value_pairs += createKeyValuePair("pid", pid);
        key_value_pairs += createKeyValuePair("uid", uid);
        key_value_pairs += createKeyValuePair("sid", sid);

        key_value_pairs += createKeyValuePair("logi", logi);
        key_value_pairs += createKeyValuePair("time", time);
        key_value_pairs += createKeyValuePair("clk_sync", clk_sync);

        // The IP is looked up each time the record is serialized, not when it is constructed.
        key_value_pairs += createKeyValuePair("sip", getOriginatorIP());
        return key_value_pairs;
    }

    protected static String encode(String string) {
        String encoded_string = "";

        if (string != null)
            try {
                // URLEncoder writes spaces as '+', so those are replaced with %20; a literal '+'
                // is already encoded as %2B and is not affected. Null input or an encoding failure
                // returns "".
                encoded_string = URLEncoder.encode(string, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return encoded_string;
    }

    /**
     * Runs on an AsyncTask background thread, strips one trailing "&" and queues the string on the
     * GENERAL queue.
     */
    protected static void Log(final String details) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... string) {

                if (string[0].substring(string[0].length() - 1).equalsIgnoreCase("&"))
                    string[0] = string[0].substring(0, string[0].length() - 1);

                LoggingManager.getInstance(context).log(LoggingManager.QUEUE_TYPE.GENERAL, string[0]);
                return null;
            }
        }.execute(details);
    }

    /**
     * Runs synchronously on the caller's thread and, unlike Log, does not strip a trailing "&".
     */
    protected static void LogNavigation(String details) {
        LoggingManager.getInstance(context).log(LoggingManager.QUEUE_TYPE.NAVIGATION, details);
    }

    public static void setLoggingIndex(Context context, Integer newIndex) {
        SharedPreferencesHandler.setLoggingIndex(context, newIndex);
    }

    /**
     * Falls back to NA when the telephony service is unavailable.
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager != null) ? telephonyManager.getNetworkOperatorName() : "NA";
    }


    /**
     * Posts the record at once instead of queuing it. A null result or any status other than 200
     * or 201 re-queues the same string through Log, while an exception is only written to logcat
     * and the record is not re-queued.
     */
    protected static void sendLogNow(String stringToPost) {
        if (stringToPost != null) {
            if (stringToPost.substring(stringToPost.length() - 1).equalsIgnoreCase("&"))
                stringToPost = stringToPost.substring(0, stringToPost.length() - 1);

            URL url = null;
            try {
                url = new URL(DataServerBase.BACKEND_LOGGING);
            } catch (MalformedURLException e1) {
                Log.e("send logs", e1.toString());
            }
            try {
                Log.v("logging: log to send", stringToPost);
                HttpUtil.Result result = HttpUtil.doRequest(context, url, stringToPost, null, true);
                if (result == null) {
                    Log(stringToPost);
                    Log.e("post logs", "failed");
                } else if (result != null && result.code != 201 && result.code != 200) {
                    Log(stringToPost);
                    Log.e("post logs", "failed" + result.code);
                }
            } catch (Exception e) {
                Log.e("post logs", e.toString());
            }
        }
    }

    /**
     * The subtype is checked only for "mobile" type names, so ("MOBILE", NETWORK_TYPE_HSUPA) gives
     * "GSM/HSPA" and NETWORK_TYPE_LTE gives the CDMA table's "CDMA/LTE". Unlisted subtypes and
     * other type names give "unknown".
     */
    private static String mapNetworkType(String typeName, int subType) {
        String retval = "unknown";
        if ("mobile".equalsIgnoreCase(typeName)) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    retval = GSM_TYPES[LEVEL_GSM_GPRS];
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    retval = GSM_TYPES[LEVEL_GSM_EDGE];
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    retval = GSM_TYPES[LEVEL_GSM_UMTS];
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    retval = GSM_TYPES[LEVEL_GSM_HSPA];
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    retval = GSM_TYPES[LEVEL_GSM_HSPAP];
                    break;
                /*
                * CDMA networks
                */
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    retval = CDMA_TYPES[LEVEL_CDMA_1xRTT];
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    retval = CDMA_TYPES[LEVEL_CDMA_EVDO];
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    retval = CDMA_TYPES[LEVEL_CDMA_EVDOrA];
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    retval = CDMA_TYPES[LEVEL_CDMA_EVDOrB];
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    retval = CDMA_TYPES[LEVEL_CDMA_EHRPD];
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    retval = CDMA_TYPES[LEVEL_CDMA_LTE];
                    break;
                default:
                    retval = "unknown";
                    break;
            }
        } else if ("wifi".equalsIgnoreCase(typeName)) {
            retval = "WIFI";
        } else if ("wimax".equalsIgnoreCase(typeName)) {
            retval = "WIMAX";
        }
        return retval;
    }

    /**
     * isLocal returns DOWNLOAD without querying connectivity. Otherwise Wi-Fi, then WiMAX, then
     * mobile are checked, and the first connected one wins; with nothing connected the result
     * stays "unknown".
     */
    public static String getLoggingNetworkType(boolean isLocal) {
        String retval = "unknown";
        if (isLocal) {    // downloaded content
            retval = "DOWNLOAD";
        } else {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (net != null && net.isConnected()) {
                retval = "WIFI";
            } else if ((net = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)) != null && net.isConnected()) {
                retval = "WIMAX";
            } else if ((net = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) != null && net.isConnected()) {
                retval = mapNetworkType(net.getTypeName(), net.getSubtype());
            }
        }
        return retval;
    }

    /**
     * Stores the first four characters of the SIM serial number in serialid, or "NOSM" if unavailable.
     */
    private static void getSubscriberId() {
        // Stays NOSM when the READ_PHONE_STATE permission is missing, there is no telephony
        // service or no SIM serial is returned.
        serialid = "NOSM";
        if (PhoneUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE, 0)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String simSerial = telephonyManager.getSimSerialNumber();
                if (simSerial != null) {
                    serialid = simSerial.substring(0, 4);
                }
            }
        }
    }

    /**
     * Builds "type;operator;true". On Wi-Fi, the SSID is used as the operator. Otherwise the type
     * is reduced to cdma or gsm from the connection name (NA when that is null), and the operator
     * comes from getLoggingNetworkOperator, e.g. "gsm;NA;true". Any exception yields "".
     */
    protected static String getCarrier() {
        String carrier = "";
        try {
            String connType;
            String operatorName;
            boolean wifi = PhoneUtils.isWifiConnected(context);
            if (wifi) {
                connType = "wifi";
                operatorName = PhoneUtils.getSSID(context);
            } else {
                operatorName = getLoggingNetworkOperator();

                connType = PhoneUtils.getConnectionName(context);
                if (connType != null)
                    connType = (connType.toLowerCase().contains("cdma")) ? "cdma" : "gsm";
                else
                    connType = "NA";
            }
            carrier = String.format("%s;%s;%s", connType, encode(operatorName), "true");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carrier;
    }

    /**
     * The trimmed, lower-cased operator name is matched by substring against a fixed set of
     * carriers, returning a short label for the first match and NA for anything else.
     */
    protected static String getLoggingNetworkOperator() {
        String op = getNetworkOperator(context);
        if (op != null) {
            op = op.trim().toLowerCase();

            if (op.contains("at&t"))
                return "ATT";
            else if (op.contains("verizon"))
                return "verizon";
            else if (op.contains("t-mobile"))
                return "TMobile";
            else if (op.contains("sprint"))
                return "Sprint";
            else if (op.contains("orange"))
                return "Orange";
        }

        return "NA";
    }

    /**
     * For a chapterized VOD show, the item is the chapter at chapterIndex and the show is its
     * parent. playlistIDs lists every child's media_id, and playedDurations lists durations up to
     * chapterIndex. For a plain VOD show, the parent is its series. For other shows, only the name
     * and id are set. A non-numeric id leaves that LogInteger null, and any other exception is
     * printed and the values filled so far are returned.
     */
    public static BoShowValues getShowLoggingValues(BoShowBase show, int chapterIndex) {
        BoShowValues values = new BoShowValues();
        String chapterID = null;
        String chapterName = null;
        LogInteger id = null;
        LogInteger pi = null;
        String n = null;
        String pn = null;
        String playlistIDs = null;
        String playedDurations = null;

        try {
            if (show instanceof BoVODShow) {
                BoVODShow chapterize = (BoVODShow) show;

                if (chapterize.chapterized != null && chapterize.chapterized) {
                    if (chapterize.childrenObjects != null &&
                            chapterIndex >= 0 && chapterIndex < chapterize.childrenObjects.length) {
                        chapterID = chapterize.childrenObjects[chapterIndex].id;
                        chapterName = chapterize.childrenObjects[chapterIndex].name;
                        playlistIDs = "";
                        playedDurations = "";
                    }

                    // Traced with three children and chapterIndex 1: playlistIDs becomes
                    // "m0,m1,m2" (a null media_id leaves an empty slot between commas) and
                    // playedDurations becomes "d0,d1" with no trailing comma.
                    for (int i = 0; i < chapterize.childrenObjects.length; i++) {
                        if (chapterize.childrenObjects[i].media_id != null) {
                            playlistIDs += chapterize.childrenObjects[i].media_id;
                        }
                        if (i + 1 < chapterize.childrenObjects.length) {
                            playlistIDs += ",";
                        }

                        if (i <= chapterIndex) {
                            playedDurations += chapterize.childrenObjects[i].duration;
                        }
                        if (i + 1 <= chapterIndex) {
                            playedDurations += ",";
                        }
                    }
                }
            }

            if (show instanceof BoVODShow) {
                BoVODShow other = (BoVODShow) show;
                if (other.chapterized != null && other.chapterized) {
                    // the chapter is logged as the item, the show as its parent
                    n = chapterName;
                    pn = show.name;

                    try {
                        pi = new LogInteger(Integer.valueOf(other.id));
                    } catch (Exception ignore) {
                    }
                    try {
                        id = new LogInteger(Integer.valueOf(chapterID));
                    } catch (Exception ignore) {
                    }
                } else {
                    n = show.name;
                    //check if the show has a parent
                    if (other.series_id != null) {
                        DataServerCommunication dsc = DataServerCommunication.getInstance();
                        // Asks DataServerCommunication for the series record on the caller's
                        // thread to get the parent name; an empty or null answer leaves pn null.
                        BoVODShow[] shows = dsc.getVODShows(context, profileHandler, new String[]{other.series_id});
                        if (shows != null && shows.length > 0) {
                            pn = shows[0].name;
                        } else {
                            pn = null;
                        }

                        try {
                            pi = new LogInteger(Integer.valueOf(other.series_id));
                        } catch (Exception ignore) {
                        }
                    }
                    try {
                        id = new LogInteger(Integer.valueOf(other.id));
                    } catch (Exception ignore) {
                    }
                }
            } else {
                n = show.name;

                try {
                    id = new LogInteger(Integer.valueOf(show.id));
                } catch (Exception ignore) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        values.id = id;
        values.pi = pi;
        values.n = n;
        values.pn = pn;
        values.playlistIDs = playlistIDs;
        values.playedDurations = playedDurations;
        return values;
    }

    /**
     * program and channel map to LIVE, cliplinear maps to LINEAR, and every other type maps to
     * VOD; a null show or type returns null.
     */
    public static String getMediaTypeForLogging(BoShowBase show) {
        String mediaType = null;
        if (show != null && show.type != null) {
            if ("program".equalsIgnoreCase(show.type) || "channel".equalsIgnoreCase(show.type)) {
                mediaType = "LIVE";
            } else if ("cliplinear".equalsIgnoreCase(show.type)) {
                mediaType = "LINEAR";
            } else {
                mediaType = "VOD";
            }
        }
        return mediaType;
    }

    // If the incoming field has a value, just return it - if not, return an empty value (logged as NA)
    protected static String setValue(String string) {
        if (string == null)
            return "";
        return string;
    }

    // If the incoming field has a value, just return it - if not, return an empty value (logged as NA)
    protected static LogInteger setValue(LogInteger integer) {
        if (integer == null)
            return new LogInteger();
        return integer;
    }

    /**
     * An unset wrapper logs as NA instead of being left out, as with the other setValue overloads.
     */
    protected static LogBoolean setValue(LogBoolean logBoolean) {
        if (logBoolean == null)
            return new LogBoolean();
        return logBoolean;
    }

    protected static LogLong setValue(LogLong logLong) {
        if (logLong == null)
            return new LogLong();
        return logLong;
    }

    protected static LogFloat setValue(LogFloat logFloat) {
        if (logFloat == null)
            return new LogFloat();
        return logFloat;
    }


    /**
     * Replaces every occurrence of the current access token with REMOVED; null input returns "",
     * and without a profile handler or token the string is returned unchanged.
     */
    public static String safeRemoveAccessToken(String str) {
        String retval = str;
        if (retval == null) {
            retval = "";
        } else {
            if (profileHandler != null && profileHandler.getToken() != null && profileHandler.getToken().access_token != null)
                retval = retval.replace(profileHandler.getToken().access_token, "REMOVED");
        }
        return retval;
    }
}
