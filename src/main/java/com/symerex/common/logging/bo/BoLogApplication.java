/*
 * Builds application lifecycle log records for open, ready, close, error, login, foreground or
 * background and auth-result events, and hands their serialized text to the inherited logging
 * calls. Each static Log method creates an instance for one EVENT constant, fills only the fields
 * that event needs, then serializes it with toString. toString appends every field as a key-value
 * pair after the base class's own output, so fields left unset are still passed to
 * createKeyValuePair as null. Error and auth-result records may run a blocking HTTP request for
 * the external address and read the telephony device ID when READ_PHONE_STATE is granted.
 */
package com.symerex.common.logging.bo;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.symerex.common.logging.LogBoolean;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.utils.BaseBatteryListener;
import com.symerex.common.utils.HttpUtil;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.SprintUtils;
import com.symerex.common.utils.StrUtil;

import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BoLogApplication extends BoLog {

    /**
     * Each constant pairs the event name written to the log with its level, and the constructor
     * copies both into the record. APP_AUTH_RESULT is written as "debug", and toString checks for
     * that exact text to add the auth-result keys.
     */
    public enum EVENT {
        APP_OPENED("app_opened", LEVEL.CORE),
        APP_READY("app_ready", LEVEL.INFO),
        APP_CLOSED("app_closed", LEVEL.INFO),
        APP_ERROR("app_error", LEVEL.ERROR),
        APP_LOGIN("app_login", LEVEL.CORE),
        APP_FOREGROUND("app_foregrounded", LEVEL.CORE),
        APP_BACKGROUND("app_backgrounded", LEVEL.INFO),
        APP_AUTH_RESULT("debug",LEVEL.INFO);


        public final String text;
        public final LEVEL level;

        EVENT(String text, LEVEL level) {
            this.text = text;
            this.level = level;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    protected String a;
    protected LogInteger s;
    protected String opr;
    protected String lo;
    protected String dl;
    protected String how;
    protected String atype;
    protected String pdl;
    protected LogInteger bl;
    protected String wt;
    protected String refer;
    protected String carrier;
    protected LogInteger d;
    protected String finish;
    protected String c;
    protected String m;
    protected LogBoolean visible;
    protected LogBoolean ok;
    protected LogInteger rc;
    protected String mdn;
    protected String imei;
    protected String xip;
    protected String appid;
    protected String nt;


    /**
     * Takes level and event text from the enum constant. The telephony device ID is read only
     * after the permission check passes, because TelephonyManager.getDeviceId throws a
     * SecurityException without READ_PHONE_STATE; otherwise appid stays null.
     */
    public BoLogApplication(EVENT event) {
        this.level = event.level.toString();
        this.event = event.text.toString();

        if (PhoneUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE, 0)) {
            TelephonyManager telmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            appid = StrUtil.safeStr(telmgr.getDeviceId());
        }
    }

    /**
     * Log that the application was opened.
     */
    public static void LogApplicationOpened(String deepLink, String how, String atype, String prevDeepLink, String wt) {
        BoLogApplication result = new BoLogApplication(EVENT.APP_OPENED);

        result.opr = BoLogApplication.getLoggingNetworkOperator();
        // Key "a" is the operator string with "TV-6.0" appended, so an operator value of "X"
        // yields "XTV-6.0".
        result.a = result.opr + "TV-6.0";
        result.p = "Android";
        // s is an empty LogInteger from the no-argument constructor here; LogApplicationReady is
        // the method that fills it with elapsed session time.
        result.s = new LogInteger();
        result.lo = Locale.getDefault().toString();

        result.dl = BoLogApplication.setValue(deepLink);
        result.how = BoLogApplication.setValue(how);
        result.atype = BoLogApplication.setValue(atype);
        result.pdl = BoLogApplication.setValue(prevDeepLink);

        // A negative battery reading is not logged as a number: for example, -1 gives an empty
        // LogInteger, while 57 gives LogInteger(57).
        int batteryLevel = BaseBatteryListener.getBatteryLevel();
        if (batteryLevel >= 0) {
            result.bl = new LogInteger(batteryLevel);
        } else {
            result.bl = new LogInteger();
        }

        result.wt = BoLogApplication.setValue(wt);
        result.refer = "";
        // did holds whatever SprintUtils.md5 returns for the secure ANDROID_ID setting, not the
        // setting itself.
        result.did = BoLogApplication.setValue(SprintUtils.md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        result.carrier = BoLogApplication.setValue(getCarrier());

        BoLogApplication.Log(result.toString());

    }

    /**
     * Application is ready
     */
    public static void LogApplicationReady() {
        BoLogApplication result = new BoLogApplication(EVENT.APP_READY);

        result.a = getLoggingNetworkOperator() + "TV-6.0";
        result.p = "Android";
        // Elapsed time is TimeStamp() minus the session start value, so a start of 4880 and a
        // current stamp of 5000 log 120.
        result.s = BoLog.setValue(new LogInteger(BoLog.TimeStamp() - sessionStartTimeSec));
        result.lo = BoLog.setValue(Locale.getDefault().toString());

        BoLogApplication.Log(result.toString());
    }

    /**
     * Application closing
     *
     * @param finish The finish status for the log.
     */
    public static void LogApplicationClosed(String finish) {
        BoLogApplication result = new BoLogApplication(EVENT.APP_CLOSED);
        // Same subtraction as in LogApplicationReady, written under key "d" instead of "s".
        result.d = BoLog.setValue(new LogInteger(BoLog.TimeStamp() - BoLog.sessionStartTimeSec));
        result.finish = BoLog.setValue(finish);
        // Closing sends through sendLogNow, whereas the other events in this class go through Log.
        BoLog.sendLogNow(result.toString());
    }

    /**
     * Log we have an application error.
     *
     * @param visible Whether the error was visible.
     * @param code    The error code
     * @param message The associated message.
     */
    public static void LogApplicationError(LogBoolean visible, String code, String message) {
        BoLogApplication result = new BoLogApplication(EVENT.APP_ERROR);
        result.p = "Android";
        result.opr = getLoggingNetworkOperator();
        result.c = setValue(code);
        result.m = setValue(message);
        result.visible = setValue(visible);
        // message must be non-null because contains is called on it directly. Only messages with
        // this marker collect the address, device ID and network type. toString repeats the same
        // test to decide whether to write those keys.
        if (message.contains("AuthFailed.RetryCount=code")) {
            result.mdn = setValue(HttpUtil.mdn);
            result.xip = setValue(getExternalIP());
            if (PhoneUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE, 0)) {
                TelephonyManager telmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                result.imei = setValue(StrUtil.safeStr(telmgr.getDeviceId()));
            }
            result.nt = setValue(getLoggingNetworkType(false));
        }
        BoLog.Log(result.toString());
    }

    /**
     * Get the external IP by an HTTP request to icanhazip.com.
     *
     * @return External IP, or 127.0.0.1 if it could not be read.
     */
    private static String getExternalIP() {
        // Returned unchanged whenever the request fails or the body is not read.
        String ipAddress = "127.0.0.1";
        HttpClient httpclient = null;
        // The request runs synchronously on the caller's thread. Any exception, including
        // Android's refusal of network calls on the main thread, is logged and leaves the default.
        try {
            httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet("http://icanhazip.com");
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                long len = entity.getContentLength();
                // The body is read only when the server reports a length below 1024. An unknown
                // length of -1, such as a chunked reply, keeps the default even if the request
                // succeeded.
                if (len != -1 && len < 1024) {
                    ipAddress = EntityUtils.toString(entity);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("getExternalIP", StrUtil.safeStr(e.getMessage()), e);
        } finally {
            // Shutting down the connection manager in finally releases the client's connections on
            // both the success and the failure path.
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return ipAddress;
    }

    /**
     * Log the results of a application auth request.
     *
     * @param authSuccessFlag True on success
     * @param retryCount      The retry count.
     */
    public static void LogApplicationAuthResult(LogBoolean authSuccessFlag, LogInteger retryCount) {
        BoLogApplication result = new BoLogApplication(EVENT.APP_AUTH_RESULT);
        result.ok = BoLog.setValue(authSuccessFlag);
        result.mdn = BoLog.setValue(HttpUtil.mdn);
        // authSuccessFlag must be non-null. Only a failed auth pays for the external-address
        // request; a success records the literal "NA".
        if (!authSuccessFlag.getValue()) {
            result.xip = BoLog.setValue(getExternalIP());
        } else {
            result.xip = "NA";
        }

        if (PhoneUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE, 0)) {
            TelephonyManager telmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result.imei = BoLog.setValue(StrUtil.safeStr(telmgr.getDeviceId()));
        }

        result.nt = setValue(BoLog.getLoggingNetworkType(false));
        result.rc = setValue(retryCount);
        BoLog.Log(result.toString());
    }

    /**
     * Log that the application logged in.
     */
    public static void LogApplicationLogin(String deepLink, String how, String atype, String prevDeepLink, String wt) {
        BoLogApplication result = new BoLogApplication(EVENT.APP_LOGIN);

        result.opr = BoLogApplication.getLoggingNetworkOperator();
        result.a = result.opr + "TV-6.0";
        result.p = "Android";
        result.s = new LogInteger();
        result.lo = BoLog.setValue(Locale.getDefault().toString());

        result.dl = BoLog.setValue(deepLink);
        result.how = BoLog.setValue(how);
        result.atype = BoLog.setValue(atype);
        result.pdl = BoLog.setValue(prevDeepLink);

        // Unlike LogApplicationOpened, the battery level is not read here; bl is always the empty
        // LogInteger.
        result.bl = new LogInteger();

        result.wt = BoLog.setValue(wt);
        result.refer = "";
        result.did = BoLog.setValue(SprintUtils.md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        result.carrier = BoLog.setValue(BoLogApplication.getCarrier());

        BoLogApplication.Log(result.toString());

    }

    /**
     * Log that the application foregrounded.
     *
     * @param isForegrounded True if the application is entering the foreground, False for background.
     */
    public static void LogApplicationForegrounded(Boolean isForegrounded, String deepLink, String how, String atype, String prevDeepLink, String wt) {
        // isForegrounded is unboxed both here and in the test below, so a null argument throws
        // NullPointerException. The background event sets no extra fields and logs only what the
        // constructor and base class supply.
        BoLogApplication result = new BoLogApplication(isForegrounded ? EVENT.APP_FOREGROUND : EVENT.APP_BACKGROUND);

        if (isForegrounded) {
            result.opr = BoLogApplication.getLoggingNetworkOperator();
            result.a = result.opr + "TV-6.0";
            result.p = "Android";
            result.s = new LogInteger();
            result.lo = BoLog.setValue(Locale.getDefault().toString());

            result.dl = BoLog.setValue(deepLink);
            result.how = BoLog.setValue(how);
            result.atype = BoLog.setValue(atype);
            result.pdl = BoLog.setValue(prevDeepLink);

            result.bl = new LogInteger();

            result.wt = BoLog.setValue(wt);
            result.refer = "";
            result.did = BoLog.setValue(SprintUtils.md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
            result.carrier = BoLog.setValue(BoLogApplication.getCarrier());
        }

        BoLogApplication.Log(result.toString());

    }

    /**
     * Create the string in the Application Log format.
     *
     * @return String containing the logging formatted data.
     */
    @Override
    public String toString() {

        // Keys are written in this fixed order whatever the event is. Only "carrier" uses the
        // three-argument createKeyValuePair with false.
        StringBuilder result = new StringBuilder();

        result.append(createKeyValuePair("a", a));
        result.append(createKeyValuePair("s", s));
        result.append(createKeyValuePair("opr", opr));
        result.append(createKeyValuePair("lo", lo));
        result.append(createKeyValuePair("dl", dl));
        result.append(createKeyValuePair("how", how));
        result.append(createKeyValuePair("atype", atype));
        result.append(createKeyValuePair("pdl", pdl));
        result.append(createKeyValuePair("bl", bl));
        result.append(createKeyValuePair("wt", wt));
        result.append(createKeyValuePair("refer", refer));
        result.append(createKeyValuePair("carrier", carrier, false));
        result.append(createKeyValuePair("d", d));
        result.append(createKeyValuePair("finish", finish));
        result.append(createKeyValuePair("c", c));
        result.append(createKeyValuePair("m", m));
        result.append(createKeyValuePair("p", p));
        result.append(createKeyValuePair("visible", visible));
        result.append(createKeyValuePair("did", did));
        // Auth-failure error records get xip, nt and serialid; the "debug" auth-result record also
        // gets ok and rc. For app_error, m must be non-null here.
        if (event.equals("app_error") && m.contains("AuthFailed.RetryCount=code")) {
            result.append(createKeyValuePair("xip", xip));
            result.append(createKeyValuePair("nt", nt));
            result.append(createKeyValuePair("serialid", serialid));
        } else if (event.equals("debug")) {
            result.append(createKeyValuePair("ok", ok));
            result.append(createKeyValuePair("xip", xip));
            result.append(createKeyValuePair("nt", nt));
            result.append(createKeyValuePair("rc", rc));
            result.append(createKeyValuePair("serialid", serialid));
        }
        // The base class output comes first, followed by this class's pairs.
        return String.format("%s%s", super.toString(), result.toString());
    }
}
