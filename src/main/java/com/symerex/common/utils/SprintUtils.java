/*
 * Builds an eight-character session identifier from app and device description strings plus the
 * current date and time, and keeps it refreshed in shared preferences through a chain of
 * background threads. sessionId gathers the Device values, joins them with the app and player
 * versions into a salt, and has hash append characters derived from a checksum of four salted
 * strings into one shared builder. It also offers a reflective property lookup, a directory delete
 * and an MD5 hex helper.
 */
package com.symerex.common.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.symerex.common.constants.AppStatics;
import com.symerex.common.resources.SharedPreferencesHandler;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of Sprint specific utils
 */
public class SprintUtils {

    /**
     * Output alphabet for hash; base takes 16 from its length. Index 0 is '1' and index 9 is '0',
     * so the characters are not ordinary hex digit values.
     */
    private static final String digits = "1234567890ABCDEF";
    private static final int base = digits.length();


    public static final int PARAM_NAI = 2;
    public static final int PARAM_XWAP = 14;
    public static final int PARAM_ESN = 30;

    //Current interval for session ID updater
    public static final long SESSION_ID_UPDATE_INTERVAL = 60 * 1000 * 60; 

    /**
     * Identical to the PhoneUtils lookup: any Throwable or a non-String result yields null.
     */
    public static String getSprintProperty(Context ctx, int val) {
        String ret = null;
        try {
            Class<?> systemProperties = Class.forName("com.evdaro.internal.SystemProperties");
            if (systemProperties != null) {
                Constructor<?> sysPropConstructor = systemProperties.getConstructor(Context.class);
                Object properties = sysPropConstructor.newInstance(ctx);

                Method getStringMethod = systemProperties.getMethod("getString", Integer.TYPE);
                Object esn = getStringMethod.invoke(properties, val);
                if (esn instanceof String) {
                    ret = (String) esn;
                }
            }

        } catch (Throwable th) {
            Log.d("error.get", "error", th);
        }
        return ret;
    }

    /**
     * Deletes only the direct children before deleting the directory itself. A child that is a
     * non-empty directory survives, so the final delete returns false. For a plain file only the
     * last step applies.
     */
    public static boolean deleteFile(String path) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
        return (dir.delete());
    }

    /**
     * Hashes the key's bytes in the platform default charset and prints each byte as two lowercase
     * hex nibbles, so a 16-byte digest gives 32 characters. It returns null only if MD5 is
     * unavailable.
     */
    public static String md5(final String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(key.getBytes());
            byte[] digest = md.digest();
            int len = digest.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                sb.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(digest[i] & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Emits n base-16 digits of the checksum, least significant first. Java's % keeps the sign, so
     * a negative remainder is shifted into 0..15. For v = -17 and n = 3: j = -1 → 15 'F' with v =
     * -1, then j = -1 → 'F' with v = 0, then j = 0 → '1'.
     */
    private static String hash(StringBuilder sid, String s, int n) {
        CRC32 crc32 = new CRC32();
        int v = crc32.crc32(s);
        for (int i = 0; i < n; i++) {
            int j = v % base;
            v = v / base;
            if (j < 0) j += base;
            sid.append(digits.charAt(j));
        }

        return sid.toString();
    }

    public enum Device {

        sysapi, vm, platform, hardware, firmware;

        /**
         * The context is not used. Any Throwable leaves the result as "".
         */
        public static String getValue(Context ctx, SprintUtils.Device props) {
            String result = "";
            try {
                switch (props) {
                    case sysapi:
                        result = "???";
                        break;
                    case vm:
                        result = "DalvikVM";
                        break;
                    case platform:
                        result = "android" + "/" +
                                android.os.Build.VERSION.INCREMENTAL + "/" +
                                android.os.Build.VERSION.RELEASE;
                        break;
                    case hardware:
                        result = android.os.Build.MODEL;
                        break;
                    case firmware:
                        result = android.os.Build.VERSION.RELEASE;
                        break;
                }
            } catch (Throwable th){

            }

            return result;
        }
    }

    public static String sessionId(Context ctx) {
        StringBuilder sid = new StringBuilder();
        String sysapi = Device.getValue(ctx, Device.sysapi);
        String vm = Device.getValue(ctx, Device.vm);
        String platform = Device.getValue(ctx, Device.platform);
        String hardware = Device.getValue(ctx, Device.hardware);
        String firmware = Device.getValue(ctx, Device.firmware);

        String plat = AppStatics.getAppVersion() +
                AppStatics.getPlayerVersion() +
                sysapi + vm + platform + hardware + firmware;
        Date now = new Date();
        String date = new SimpleDateFormat("MM/dd/yy").format(now);
        String time = new SimpleDateFormat("HH:mm:ssz").format(now);
        String msec = "";
        String salt = new StringBuilder(plat).append(date).append(time).append(msec).toString();

        // The four calls append 1 + 2 + 3 + 2 = 8 characters to sid. Because msec is empty, the
        // last input equals the salt alone. Times have second precision, so two calls within the
        // same second on one device produce the same id.
        hash(sid, salt + plat, 1);
        hash(sid, salt + date, 2);
        hash(sid, salt + time, 3);
        hash(sid, salt + msec, 2);

        return sid.toString();
    }

    /**
     * Each thread sleeps 60 × 1000 × 60 = 3,600,000 ms, stores a fresh id, then starts a successor
     * and ends, so each call begins one endless hourly chain. An interrupt only cuts the wait
     * short; the id is still written.
     */
    public static void startSessionIdUpdater(final Context context) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SprintUtils.SESSION_ID_UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String sessionID = SprintUtils.sessionId(context);
                if(sessionID != null){
                    SharedPreferencesHandler.setSessionID(context, sessionID);
                }
                SprintUtils.startSessionIdUpdater(context);
            }
        });
        t.start();
    }
}
