/*
 * Shows a debug screen with the profile and push IDs, where the user picks a backend environment
 * and a location from lists read out of raw JSON resources. onCreate fills the two spinners and
 * preselects the current choices. The clear cache button wipes app data but keeps the subscriber
 * ID, stores both choices in the MyPreferences file and finishes with RESULT_OK. getEnvironments
 * is static and takes any Activity, so it needs no instance of this screen.
 */
package com.symerex.client.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.symerex.client.tv.business.locals.BoEnvironment;
import com.symerex.client.tv.ui.views.ButtonCustom;
import com.symerex.client.tv.utils.ProfileHandler;
import com.symerex.common.locals.bo.BoLocation;
import com.symerex.common.resources.SharedPreferencesHandler;
import com.symerex.common.utils.Helper;
import com.symerex.common.utils.LocationManagerExt;
import com.symerex.common.utils.Statics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EasterEggActivity extends Activity{

	/**
	 * Keys into the preferences file named by PREFERENCES_FILENAME; savePreferences and the
	 * environment lookup in onCreate both use that file.
	 */
	public static String PREFERENCES_KEY_SERVER1 = "SERVER1";
	public static String PREFERENCES_KEY_SERVER2 = "SERVER2";
	public static String PREFERENCES_KEY_LOG_SERVER = "SERVER3";
	public static String PREFERENCES_KEY_LOCATION = "LOCATION";
	public static String PREFERENCES_FILENAME = "MyPreferences";
	public static String PREFERENCES_KEY_ENVIRONMENT = "ENVIRONMENT";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easteregg_activity);
		
		ButtonCustom back = (ButtonCustom) findViewById(R.id.button_back);
		back.setText(Statics.getText(this, R.raw.dictionary, "button_back"));
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		TextView profileId = (TextView) findViewById(R.id.easteregg_activity_profile_id);
		profileId.setText("Profile ID: " + MainActivity.getInstance().getProfileId());
		TextView pushId = (TextView) findViewById(R.id.easteregg_activity_push_id);
		String pushID = SharedPreferencesHandler.getPushNotificationID(this);
		pushId.setText("Push ID: " + pushID);
		
		View main_button_search =  findViewById(R.id.main_button_search);
        main_button_search.setVisibility(View.GONE);
        
        // Spinner with environments
        final Spinner environmentSp = (Spinner) findViewById(R.id.easteregg_activity_spinner_environments);
		ArrayAdapter<CharSequence> adapterEnvironment = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapterEnvironment.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final BoEnvironment[] environments = getEnvironments(this);
		for (BoEnvironment environment : environments) {
			adapterEnvironment.add(environment.name);
		}
		environmentSp.setAdapter(adapterEnvironment);
		
		// A stored choice wins. With none, the default is "QA_MSISDN" when useOutsideUS is true,
		// else "Production"; the manager flag then overrides either one.
		String environmentName = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE).getString(PREFERENCES_KEY_ENVIRONMENT , ProfileHandler.useOutsideUS(this) ? "QA_MSISDN" : "Production");
		if (ProfileHandler.managerFlag(this)) {
			// Managers always use production
			environmentName = "Production";
		}
		
		// Selects the first environment whose name matches; with no match the spinner keeps its
		// initial selection.
		for (int i=0; i<environments.length; i++){
			if (environments[i].name.equals(environmentName)){
				environmentSp.setSelection(i);
				break;
			}
		}
		
		// Spinner with Locations
		BoLocation[] locations = new BoLocation[1];
		// This single entry is the fallback list. If reading or parsing the JSON throws, it is
		// kept; otherwise the parsed array replaces it entirely.
		locations[0] = new BoLocation();
		locations[0].key = "Default (Real Location)";
		BufferedReader br = null;
		try{
			Gson gs = new Gson();
			InputStream is = getResources().openRawResource(R.raw.easteregg_locations);
			br = new BufferedReader(new InputStreamReader(is));
			locations = gs.fromJson(br, BoLocation[].class);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			Helper.closeQuietly(br);
		}
		ArrayAdapter<CharSequence> adapterLocation = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		for (BoLocation loc : locations) {
			adapterLocation.add(loc.key);
		}
		final Spinner spLocation = (Spinner) findViewById(R.id.easteregg_activity_spinner_location);
		spLocation.setAdapter(adapterLocation);

		// Preselects the entry whose key equals the current
		// LocationManagerExt.EASTER_EGG_LOCATION.
		for (int i=0; i<locations.length; i++){
			if (locations[i].key.equals(LocationManagerExt.EASTER_EGG_LOCATION)){
				spLocation.setSelection(i);
				break;
			}
		}
		
		// Button to clear cache 
		Button clearCache = (Button)findViewById(R.id.easteregg_activity_clearCacheButton);
		clearCache.setOnClickListener(new View.OnClickListener() {	  
		  @Override
		  public void onClick(View arg0) {	
			  // The subscriber ID is read before clearApplicationData and written back after it,
			  // so it survives the wipe.
			  String subIdCached = SharedPreferencesHandler.getSubsciberId(MainActivity.getInstance());
			  Helper.clearApplicationData(EasterEggActivity.this);
			  SharedPreferencesHandler.setSubsciberId(MainActivity.getInstance(), subIdCached);
			  // Both choices are saved only after the wipe, so clearing the data cannot erase
			  // them.
			  EasterEggActivity.this.savePreferences(PREFERENCES_KEY_ENVIRONMENT, environments[environmentSp.getSelectedItemPosition()].name);
			  EasterEggActivity.this.savePreferences(PREFERENCES_KEY_LOCATION, spLocation.getSelectedItem().toString());
			  Intent i = getIntent();
			  // -1 is Activity.RESULT_OK, and the starting intent goes back as the result data.
			  setResult(-1, i);
			  finish();
		  }
		});
	}
	
	/**
	 * Writes one string into the same file onCreate reads. apply updates memory at once and writes
	 * to disk in the background.
	 */
	private void savePreferences(String key, String value){
		
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	/**
	 * Parses the raw environment JSON into an array. It returns null if opening or parsing throws,
	 * and the reader is closed in every case.
	 */
	public static BoEnvironment[] getEnvironments(Activity activity){
		BoEnvironment[] environments = null;
		BufferedReader br = null;
		try{
			Gson gs = new Gson();
			InputStream is = activity.getResources().openRawResource(R.raw.environment);
			br = new BufferedReader(new InputStreamReader(is));
			environments = gs.fromJson(br, BoEnvironment[].class);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		finally {
			Helper.closeQuietly(br);
		}
		return environments;
	}
}
