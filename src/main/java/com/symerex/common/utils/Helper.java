package com.symerex.common.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.symerex.common.backend.DataServerBase;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoAppCheck;
import com.symerex.common.locals.AlertMessage;
import com.symerex.common.responses.bo.BoConfiguration;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Helper {

    /**
    * Upgrade check configurations Static constants
    */
    public static final String ACTION_UPGRADE_CHECK = "com.evdaro.action.UPGRADE_CHECK";
    public static final String EXTRA_ALT_UPDATE_URL = "com.evdaro.ce.updater.EXTRA_ALT_URL";
    public static final String EXTRA_ALT_TITLE = "com.evdaro.ce.updater.EXTRA_ALT_TITLE";
    public static final String EXTRA_NO_PROMPT = "com.evdaro.ce.updater.EXTRA_NO_PROMPT";
    public static final String EXTRA_POST_UPDATE_ACTION = "com.evdaro.ce.updater.EXTRA_POST_UPDATE_ACTION";
    public static final String ACTION_UPDATE_COMPLETED = "com.symerex.client.sprinttv.UPDATE_COMPLETE";

    public static final String UPGRADE_ALLOW = "allow", UPGRADE_DENY = "deny",
    UPGRADE_OPTIONAL_UPGRADE = "optional_upgrade", UPGRADE_FORCE_UPGRADE = "forced_upgrade";

    // how to handle devices below this size
    public static final float DEVICE_WHITELIST_THRESHOLD = 6.0f;

    public static final String TAG = "Helper";

    public static void clearApplicationData(Context context) {
        File cache = context.getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "File /data/data/APP_PACKAGE/" + s
                            + " DELETED ");
                }
            }
        }
    }

    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * This method is used to determine whether device version can be used with MCD application
     *
     * @param app_Version - application version
     * @param cancelTask - if user cancel upgrade dialog, it should return to calling code
     * @return is device valid
     */
    public static boolean isDeviceValid(final Context context, final String app_Version, final BaseAsyncTask<Object, Object, Object> cancelTask) {
        boolean isValid = true;
        try {

            final BoAppCheck appCheck = DataServerCommunication.getInstance().checkUpgrade(
                    context, app_Version, DataServerBase.CARRIER.equals("sprint") ? Helper.UPGRADE_ALLOW
                            : Helper.UPGRADE_DENY);

            final boolean isForced = appCheck != null && Helper.UPGRADE_FORCE_UPGRADE.equalsIgnoreCase(appCheck.app_check);

            // check for forced/optional upgrade first
            if (appCheck != null && (isForced || Helper.UPGRADE_OPTIONAL_UPGRADE.equalsIgnoreCase(appCheck.app_check))) {

                if (PhoneUtils.isNetworkRoaming(context)) {
                    isValid = true;
                } else {
                    // show warning dialog
                    String key = isForced ? "forced_upgrade_android" : "optional_upgrade_android";

                    // replace with server set message (only if given)
                    Map<String, AlertMessage> alerts = Messages.getInstance().getAlertMessages();
                    if (alerts.containsKey(key) && !StrUtil.isNullOrEmpty(appCheck.message)) {
                        alerts.get(key).message = appCheck.message;
                        alerts.get(key).message_title = "";
                    }

                    Messages.getInstance().showAlert((Activity) context, key, false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int which) {

                                    if (isForced) {
                                        ((Activity) context).finish();
                                        System.exit(0);
                                    } else if (cancelTask != null) {
                                        cancelTask.fireOnExecute();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int which) {

                                    try {
                                        if (isCarrierSprint(context)) {
                                            // hand the upgrade over to the Sprint updater
                                            Intent upgradeIntent = new Intent(Helper.ACTION_UPGRADE_CHECK);
                                            upgradeIntent.setData(Uri.parse(appCheck.url));
                                            upgradeIntent.putExtra(Helper.EXTRA_ALT_TITLE,
                                                    "Performing update check for Sprint TV Application...");
                                            upgradeIntent.putExtra(Helper.EXTRA_NO_PROMPT, true);

                                            /*
                                             * What to do after the update
                                             * completes
                                             */
                                            Intent postUpdateAction = new Intent(Helper.ACTION_UPDATE_COMPLETED);
                                            postUpdateAction.addCategory(Intent.CATEGORY_DEFAULT);
                                            postUpdateAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            upgradeIntent.putExtra(Helper.EXTRA_POST_UPDATE_ACTION, postUpdateAction);

                                            ((Activity) context).startActivityForResult(upgradeIntent, 12122);
                                        } else if (isCarrierTMO(context)) {
                                            // direct launch from TMO URL
                                            setupInstallApkIntent((Activity) context, appCheck, "TMobile6.0.apk");
                                        } else if (isCarrierATT(context)) {
                                            // direct launch from ATT URL
                                            setupInstallApkIntent((Activity) context, appCheck, "ATT6.0.apk");
                                        }
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    isValid = false;
                }
            } else {

                // check whitelist if no upgrades are required
                isValid = !isBlackListed(context, appCheck == null ? null : appCheck.app_check);

                if (!isValid) {
                    // blacklisted device warning
                    Messages.getInstance().showAlert((Activity) context, "err_device_not_whitelisted", false,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int which) {
                                    ((Activity) context).finish();
                                    System.exit(0);
                                }
                            }, null);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            isValid = false;// fatal error.
        }
        return isValid;
    }

    /**
     * This method is used to initiate the Apk download before launching the install intent.
     *
     * @param activity - an instance of an Activity from the calling class
     * @param appCheck - appCheck object determine whether application should be updated
     * @param apkName - the name of the updated Build. Will be used to access it from local storage
     */
    public static void setupInstallApkIntent(final Activity activity, final BoAppCheck appCheck,
            final String apkName) {

        // custom APK install action
        final ProgressDialog pd = new ProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setMessage("Downloading ...");
        pd.show();

        /*
         * Create an anonymous instance of a Runnable implementing a run method
         */
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (appCheck.url.contains("market://")) {
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    in.setData(Uri.parse(appCheck.url));
                    activity.startActivity(in);
                    pd.dismiss();
                    activity.finish();
                } else {
                    Intent in = new Intent(android.content.Intent.ACTION_INSTALL_PACKAGE);

                    // launch the installer
                    if (downloadApk(appCheck.url, apkName) == true) {
                        pd.dismiss();
                        File apkFile = new File(Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
                        Uri uri = Uri.fromFile(apkFile);
                        in.setData(uri);
                        in.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
                        in.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

                        activity.startActivityForResult(in, 12122);
                    }
                    // failure handling
                    else {
                        Messages.getInstance().showAlert(activity, "forced_upgrade_failed", false,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int which) {
                                        activity.finish();
                                    }
                                },
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, final int which) {

                                        setupInstallApkIntent(activity, appCheck, apkName);
                                    }
                                });
                    }

                }
            }
        };

        // Create an instance of a Thread object (using the previously created Runnable)
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * This method will download an Apk file from a given remote URL. This APK will be saved onto local external storage
     *
     * @param apkURL - a representation for the remote APK URL
     * @param apkName - the name of the update to be saved locally
     * @return - boolean representation if the download was successful or not
     */
    public static boolean downloadApk(String apkURL, String apkName) {

        boolean downloadOK = true;
        File apkFile;
        // get URL to the APK file
        URL url;
        HttpURLConnection c = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            url = new URL(apkURL);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            // set the path where we want to save the file
            File path =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // create the directories
            path.mkdirs();
            apkFile = new File(path, apkName);

            // just in case a file exists
            if (apkFile.exists()) {
                apkFile.delete();
            }

            // file output stream to write the data
            fos = new FileOutputStream(apkFile);

            // connect to URL and copy data
            is = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            is.close();
        } catch (Exception e) {
            Log.d(TAG, "APK download failed", e);
            downloadOK = false;
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
            if (c != null) {
                c.disconnect();
            }
        }

        return downloadOK;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
    }

    /**
     * This method is used to determine whether device should be used for MCD application
     *
     * @param appCheck - app check result from the server
     * @return true is device is blacklisted
     */
    private static boolean isBlackListed(final Context ctx, final String appCheck) {
        BoConfiguration config = DataServerCommunication
                .getInstance().getConfiguration();
        if (config == null) {
            return true;
        } else {
            // whitelist unless below threshold and explicitly denied
            Boolean allowAllValue = config.allowAllBelow6Inch;
            boolean allowAll = allowAllValue == null ? false : allowAllValue.booleanValue();

            return !(isCarrierSprint(ctx))
                    && !(allowAll && getDeviceScreenSize(ctx) <= DEVICE_WHITELIST_THRESHOLD)
                    && (appCheck != null && !Helper.UPGRADE_ALLOW.equalsIgnoreCase(appCheck));
        }

    }

    /**
     * The method is used to determine the size of the diagonal of the running phone
     *
     * @param ctx - the activity context
     * @return - float representation of the diagonal value. (The screen size in inches)
     */
    private static float getDeviceScreenSize(final Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        // device size in inches
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHieght = dm.heightPixels / dm.ydpi;
        float diagonal = (float) Math.sqrt((screenWidth * screenWidth) + (screenHieght * screenHieght));

        return diagonal;
    }

    /**
     * The method is used to verify if the current Carrier is AT&T. The verification is done via Network_Operator_Name
     *
     * @param ctx - the activity context
     * @return - boolean representation if AT&T is the Carrier / Operator
     */
    public static boolean isCarrierATT(final Context ctx) {

        // get system default telephony manager
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        final String nn = tm.getNetworkOperatorName();

        // check for right carrier NAME first
        boolean isVerizon = "AT&T".equalsIgnoreCase(nn);

        if (!isVerizon) {

            // fall back to the SIM operator code
            final String soc = tm.getSimOperator();

            isVerizon = "310410".equals(soc);
        }

        return isVerizon;
    }

    /**
     * The method is used to verify if the current Carrier is T-Mobile. The verification is done via Network_Operator_Name
     *
     * @param ctx - the activity context
     * @return - boolean representation if T-Mobile is the Carrier / Operator
     */
    public static boolean isCarrierTMO(final Context ctx) {

        // get system default telephony manager
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        final String nn = tm.getNetworkOperatorName();

        // check for right carrier NAME first
        boolean isVerizon = "T-Mobile".equalsIgnoreCase(nn);

        if (!isVerizon) {

            // fall back to the SIM operator code
            final String soc = tm.getSimOperator();

            isVerizon = "310260".equals(soc);
        }

        return isVerizon;
    }

    /**
     * The method is used to verify if the current Carrier is Sprint. The verification is done via Network_Operator_Name
     *
     * @param ctx - the activity context
     * @return - boolean representation if Sprint is the Carrier / Operator
     */
    public static boolean isCarrierSprint(final Context ctx) {

        // get system default telephony manager
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        final String nn = tm.getNetworkOperatorName();

        // check for right carrier NAME
        boolean isVerizon = "Sprint".equalsIgnoreCase(nn);

        return isVerizon;
    }

}
