package com.ralritix.tv.mediadevices.controller;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ralritix.tv.mediadevices.ActionEvent;
import com.ralritix.tv.mediadevices.DeviceInfo;
import com.ralritix.tv.mediadevices.Reply;
import com.ralritix.tv.mediadevices.Request;
import com.ralritix.tv.mediadevices.Settings;
import com.ralritix.tv.mediadevices.StateBundle;

import java.util.ArrayList;
import java.util.Map;

public class Controller {

	private static final boolean DEBUG = true;
	private static final String LOG_TAG = "Controller";

    /**
     * Controller classes named in Settings are loaded through the class loader of this class, so
     * they must be visible to it.
     */
    private static ClassLoader mClassLoader = Controller.class.getClassLoader();
	
	private Controller() {
		/*cannot be instantiated*/
	}
	
	public enum ControllerType {
		CONTROLLER_GENERIC,
		CONTROLLER_ATV,
		CONTROLLER_IRB,
	}
	
	public interface IControllerListener {
		void onStateChanged(StateBundle state);
	}
	
	public interface IController {
		
		void setControllerListener(IControllerListener listener);
		int initialize(String xmlConfig);
		Reply doAction(ActionEvent evt, Request req);
		boolean setChannel(int major, int minor);
		int registerDevices(ArrayList<DeviceInfo> devices);
		int destory();
		Cursor query(String[] selections, String[] selectionArgs,
				String filter, String sortOrder);

	}


	/**
	 * Returns null when Settings maps no class name, or an empty one, to this type. A load or
	 * instantiation failure is rethrown as a RuntimeException.
	 */
	private static IController createController(ControllerType type) {
		
		IController controller = null;
		
		Map<String, String> controllerMap = Settings.getSupportedControllerTypes();
		// The lookup key is the enum constant name, e.g. "CONTROLLER_ATV".
		String ctrlClsName = controllerMap.get(type.toString());
		if ((ctrlClsName != null) && !ctrlClsName.isEmpty()) {
			try {
				if (DEBUG) Log.d(LOG_TAG, "load " + ctrlClsName);
			      
				Class<?> clazz = mClassLoader.loadClass(ctrlClsName);
				// The class needs an accessible no-argument constructor. A class that does not
				// implement IController fails this cast with a ClassCastException, which is not
				// caught here.
				controller = (IController) clazz.newInstance();				
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(ctrlClsName + " could not be loaded", e);
			} catch (InstantiationException e) {
				throw new RuntimeException(ctrlClsName + " could not be instantiated", e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(ctrlClsName + " could not be instantiated", e);
			}
		}
		
		return controller;
		
	}
	
	/**
	 * Factory method. Other controller types are loaded by the class
	 * name configured in Settings.
	 * @param context
	 * @param controllerType
	 * @return the controller, or null if none is configured for the type
	 */
	public static IController create(Context context, ControllerType controllerType){
		IController controller = null;

		switch(controllerType){

		// CONTROLLER_GENERIC is built directly and is never looked up in Settings.
		case CONTROLLER_GENERIC:
			controller = new GenericController();
			break;

		default: //load controller class configured in Settings
			controller = createController(controllerType);
			break;
		}
		
		return controller;
	}

}
