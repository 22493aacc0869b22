/*
 * Shows an About screen whose labels come from the R.raw.dictionary text table. The values come
 * from app resources, SprintUtils device data, stored preferences and the launching intent's
 * profileID extra. A background thread reads the mobile country code and the last known location,
 * then posts them to the UI thread, since only that thread may touch views. Five taps on a hidden
 * view within five seconds open a password dialog. The right password starts EasterEggActivity,
 * and if that activity returns RESULT_OK, this one passes RESULT_OK back to its own caller and
 * closes.
 */
package com.symerex.client.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.symerex.client.tv.ui.views.ButtonCustom;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.LocationManagerExt;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.SprintUtils;
import com.symerex.common.utils.Statics;

import java.util.Date;

public class AboutActivity extends Activity {

    /**
     * Taps on the easter egg view since the last reset; the value runs from 0 to 5.
     */
    private int counter = 0;
    /**
     * Time of the first tap in the current run of five, in milliseconds.
     */
    long now = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        findViewById(R.id.main_button_search).setVisibility(View.GONE);
        // About header
        TextView aboutTitle = (TextView) findViewById(R.id.aboutTitle);
        // Labels are looked up by key in the dictionary and passed through String.format with no
        // arguments, so dictionary entries must not contain a bare % character.
        aboutTitle.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_title")));

        // Product name
        TextView aboutProduct = (TextView) findViewById(R.id.aboutProduct);
        aboutProduct.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_product")));

        // Product name value
        TextView aboutProductValue = (TextView) findViewById(R.id.aboutProductValue);
        aboutProductValue.setText(getResources().getString(R.string.app_name));

        // App version
        TextView aboutAppVersion = (TextView) findViewById(R.id.aboutAppVersion);
        aboutAppVersion.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_app_version")));

        // App version value
        TextView aboutAppVersionValue = (TextView) findViewById(R.id.aboutAppVersionValue);
        aboutAppVersionValue.setText(getResources().getString(R.string.app_version));

        // Player
        TextView aboutPlayer = (TextView) findViewById(R.id.aboutPlayer);
        aboutPlayer.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_player")));

        // Player value
        TextView aboutPlayerValue = (TextView) findViewById(R.id.aboutPlayerValue);
        aboutPlayerValue.setText(getResources().getString(R.string.player_version));

        // Sys API
        TextView aboutSysAPI = (TextView) findViewById(R.id.aboutSysAPI);
        aboutSysAPI.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_sys_api")));

        // Sys API value
        TextView aboutSysAPIValue = (TextView) findViewById(R.id.aboutSysAPIValue);
        // Device values come from SprintUtils rather than the dictionary and are shown exactly as
        // returned.
        aboutSysAPIValue.setText(SprintUtils.Device.getValue(this, SprintUtils.Device.sysapi));

        // Platform
        TextView aboutPlatform = (TextView) findViewById(R.id.aboutPlatform);
        aboutPlatform.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_platform")));

        // Platform value
        TextView aboutPlatformValue = (TextView) findViewById(R.id.aboutPlatformValue);
        aboutPlatformValue.setText(SprintUtils.Device.getValue(this, SprintUtils.Device.platform));

        // Hardware
        TextView aboutHardware = (TextView) findViewById(R.id.aboutHardware);
        aboutHardware.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_hardware")));

        // Hardware value
        TextView aboutHardwareValue = (TextView) findViewById(R.id.aboutHardwareValue);
        aboutHardwareValue.setText(SprintUtils.Device.getValue(this, SprintUtils.Device.hardware));

        // Firmware
        TextView aboutFirmware = (TextView) findViewById(R.id.aboutFirmware);
        aboutFirmware.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_firmware")));

        // Firmware value
        TextView aboutFirmwareValue = (TextView) findViewById(R.id.aboutFirmwareValue);
        aboutFirmwareValue.setText(SprintUtils.Device.getValue(this, SprintUtils.Device.firmware));

        // Easter egg
        TextView easteregg = (TextView) findViewById(R.id.easteregg);

        // The first tap stamps the start time, and the fifth tap opens the dialog if it comes less
        // than 5000 ms later. For example, taps at 0, 1, 2, 3 and 4.5 s give 4500 ms and show the
        // dialog. If the fifth tap comes at 6 s, the count only resets, and the next tap starts a
        // new timing window.
        easteregg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                counter ++;

                if (counter == 1) {
                    now = System.currentTimeMillis();
                }

                if (counter == 5) {
                    if (System.currentTimeMillis() - now < 5000) {
                        // Before 5 sec.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.easter_egg_user_pass, null);
                        AlertDialog alertDialog = createUserPassDialog(layout);
                        alertDialog.show();

                        counter = 0;
                    }
                }

                // This branch is reached when the five taps were too slow. Resetting stops counter
                // from passing 5, where neither check would ever fire again.
                if (counter == 5) {
                    // Restart counter.
                    counter = 0;
                }
            }
        });

        // User ID
        TextView aboutUserID = (TextView) findViewById(R.id.aboutUserID);
        aboutUserID.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_user_id")));

        // User ID value
        TextView aboutUserIDValue = (TextView) findViewById(R.id.aboutUserIDValue);
        aboutUserIDValue.setText(SharedPreferencesHandler.getUID(this));

        // Session ID
        TextView aboutSessionID = (TextView) findViewById(R.id.aboutSessionID);
        aboutSessionID.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_session_id")));

        // Session ID value
        TextView aboutSessionIDValue = (TextView) findViewById(R.id.aboutSessionIDValue);
        aboutSessionIDValue.setText(SharedPreferencesHandler.getSessionID(this));

        // profile ID
        String profileID = getIntent().getExtras().getString("profileID");
        TextView aboutProfileID = (TextView) findViewById(R.id.aboutProfileID);
        aboutProfileID.setText(Statics.getText(this, R.raw.dictionary, "about_profile_id"));

        // profile ID value
        TextView aboutProfileIDValue = (TextView) findViewById(R.id.aboutProfileIDValue);
        // A missing profileID extra shows NA. The launching intent must still carry an extras
        // bundle, because getExtras() is dereferenced before this check.
        aboutProfileIDValue.setText((profileID == null) ? "NA" : profileID);

        // MCC
        TextView aboutMcc = (TextView) findViewById(R.id.aboutMcc);
        // Only the MCC and location labels are set here. Their values are filled in by the thread
        // below, and the location value views are made visible only once a location is known.
        aboutMcc.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_mcc")));

        // Longitude
        TextView aboutLongitude = (TextView) findViewById(R.id.aboutLongitude);
        aboutLongitude.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_location_longitude")));

        // Latitude
        TextView aboutLatitude = (TextView) findViewById(R.id.aboutLatitude);
        aboutLatitude.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_location_latitude")));

        // Accuracy
        TextView aboutAccuracy = (TextView) findViewById(R.id.aboutAccuracy);
        aboutAccuracy.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_location_accuracy")));

        // Accuracy time
        TextView aboutAccuracyTime = (TextView) findViewById(R.id.aboutAccuracyTime);
        aboutAccuracyTime.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_location_time")));

        // The TelephonyManager and location lookups run off the UI thread, and the results come
        // back through runOnUiThread. Any exception is printed and otherwise ignored, which leaves
        // the value fields unset.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try{
                    TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // getNetworkOperator returns the MCC followed by the MNC, so the first three
                    // characters are the MCC; for example, 12345 shows 123. A null string or one
                    // shorter than three characters leaves the field empty.
                    final String networkOperator = tel.getNetworkOperator();
                    // MCC value

                    if (networkOperator != null && networkOperator.length() > 2) {
                        AboutActivity.this.runOnUiThread(new Runnable()

                            {
                                @Override
                                public void run() {

                                    TextView aboutMccValue = (TextView) findViewById(R.id.aboutMccValue);
                                    aboutMccValue.setText(networkOperator.substring(0,3));
                                }
                            });
                    }

                    // MainActivity's instance serves as the context for the location helper. A
                    // null helper or no last known location leaves the location fields as they
                    // were.
                    LocationManagerExt locMng = LocationManagerExt.getInstance(MainActivity.getInstance());
                    if(locMng != null){
                        final Location loc = locMng.getLastKnownLocation();

                        if (loc != null) {
                            final String latitude = String.valueOf(PhoneUtils.safeGetLatitude(loc));
                            final String longitude = String.valueOf(PhoneUtils.safeGetLongitude(loc));
                            final String accuracy = String.valueOf(loc.getAccuracy());
                            final String time = String.valueOf(loc.getTime());
                            if (latitude != null && longitude != null && accuracy != null && time != null) {

                                AboutActivity.this.runOnUiThread(new Runnable()

                                {
                                    @Override
                                    public void run() {

                                        // Longitude value
                                        TextView aboutLongitudeValue = (TextView) findViewById(R.id.aboutLongitudeValue);
                                        aboutLongitudeValue.setVisibility(View.VISIBLE);
                                        aboutLongitudeValue.setText(String.format(longitude));

                                        // Latitude value
                                        TextView aboutLatitudeValue = (TextView) findViewById(R.id.aboutLatitudeValue);
                                        aboutLatitudeValue.setVisibility(View.VISIBLE);
                                        aboutLatitudeValue.setText(String.format(latitude));

                                        // Accuracy value
                                        TextView aboutAccuracyValue = (TextView) findViewById(R.id.aboutAccuracyValue);
                                        aboutAccuracyValue.setVisibility(View.VISIBLE);
                                        aboutAccuracyValue.setText(String.format(accuracy));

                                        TextView aboutAccuracyTimeValue = (TextView) findViewById(R.id.aboutAccuracyTimeValue);
                                        aboutAccuracyTimeValue.setVisibility(View.VISIBLE);
                                        // Formats the fix time as month, day, year and 12-hour
                                        // clock time, then appends the uppercased AM/PM marker
                                        // from a separate format call.
                                        aboutAccuracyTimeValue.setText(String.format(android.text.format.DateFormat.format("MMM dd, yyyy hh:mm:ss", new Date(loc.getTime())).toString() + android.text.format.DateFormat.format(" a", new Date(loc.getTime())).toString().toUpperCase()));
                                    }
                                });


                            }
                        }
                    }

                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();

        // Build time
        TextView aboutBuildTime = (TextView) findViewById(R.id.aboutBuildTime);
        aboutBuildTime.setText(String.format(Statics.getText(this, R.raw.dictionary, "about_build_time")));

        // Build time value
        TextView aboutBuildTimeValue = (TextView) findViewById(R.id.aboutBuildTimeValue);
        aboutBuildTimeValue.setText(PhoneUtils.getAppBuildTime(getApplicationContext()));

        ButtonCustom back = (ButtonCustom) findViewById(R.id.button_back);
        back.setText(Statics.getText(this, R.raw.dictionary, "button_back"));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routes the on-screen back button through onBackPressed, so both ways of going
                // back close the screen the same way.
                onBackPressed();
            }
        });
        findViewById(R.id.main_button_search).setVisibility(View.GONE);
    }

    /**
     * Builds the dialog from the inflated layout. The positive button gets an empty listener at
     * build time and is replaced in onShow, because AlertDialog dismisses itself after its own
     * button listeners run. The replacement listener keeps the dialog open on a wrong password and
     * shows a toast instead.
     */
    private AlertDialog createUserPassDialog(View layout) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layout);

        final EditText password = (EditText) layout.findViewById(R.id.password);

        String enter = String.format(Statics.getText(this, R.raw.dictionary,
                "easteregg_str_enter"));
        String cancel = String.format(Statics.getText(this, R.raw.dictionary,
                "easteregg_str_cancel"));
        final String wrong_pass = String.format(Statics.getText(this, R.raw.dictionary,
                "easteregg_str_wrong_pass"));
        final String password_text = String.format(Statics.getText(this, R.raw.dictionary,
                "easteregg_str_password"));

        builder.setPositiveButton(enter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        // Back presses and outside taps cannot close the dialog; only Cancel or a correct password
        // do.
        dialog.setCancelable(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                //Override button press
                final Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The typed text must match the dictionary's easteregg_str_password entry
                        // exactly, including case.
                        if (password.getText().toString().contentEquals(password_text)) {
                            Intent i = new Intent(AboutActivity.this, EasterEggActivity.class);

                            // Request code 12346 ties this launch to the check in
                            // onActivityResult.
                            AboutActivity.this.startActivityForResult(i, 12346);

                            dialog.dismiss();
                        } else {
                            Toast toast = Toast.makeText(AboutActivity.this, wrong_pass, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from EasterEggActivity closes this screen, and the intent that started
        // this activity is returned to its caller.
        if (requestCode == 12346 && resultCode == Activity.RESULT_OK) {

            Intent i = getIntent();
            setResult(RESULT_OK, i);

            finish();
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
