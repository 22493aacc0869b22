/*
 * Stub IController that Controller.create returns for CONTROLLER_GENERIC. Each method only logs
 * its call and returns a fixed result: 0 from the int methods, false from setChannel, and null
 * from doAction and query. setControllerListener keeps the listener.
 */
package com.ralritix.tv.mediadevices.controller;

import android.database.Cursor;
import android.util.Log;

import com.ralritix.tv.mediadevices.ActionEvent;
import com.ralritix.tv.mediadevices.DeviceInfo;
import com.ralritix.tv.mediadevices.Reply;
import com.ralritix.tv.mediadevices.Request;

import java.util.ArrayList;

public class GenericController implements Controller.IController {
	
	private static final boolean DEBUG = true;
	private static final String LOG_TAG = "GenericController";
	
	private Controller.IControllerListener mListener = null;
	
	@Override
	public int initialize(String xmlConfig) {
		Log.i(LOG_TAG, "initialize: "+xmlConfig);
		return 0;
	}

	@Override
	public void setControllerListener(Controller.IControllerListener listener) {

		Log.i(LOG_TAG, "setControllerListener");
		mListener = listener;
	}
	
	@Override
	public Reply doAction(ActionEvent evt, Request req) {
		Log.i(LOG_TAG, "doAction: "+evt);
		return null;
	}

	@Override
	public boolean setChannel(int major, int minor){
		Log.i(LOG_TAG, "setChannel: "+major+" "+minor);
		return false;
	}
	
	@Override
	public int registerDevices(ArrayList<DeviceInfo> devices) {
		// devices must not be null, because size() is called on it to log the count.
		Log.i(LOG_TAG, "registerDevices: "+devices.size());
		return 0;
	}

	@Override
	public int destory() {
		Log.i(LOG_TAG, "destory");
		return 0;
	}

	@Override
	public Cursor query(String[] selections, String[] selectionArgs,
			String filter, String sortOrder) {
		
		Log.i(LOG_TAG, "query");
	      
		return null;
	}

}
