/*
 * Keeps two file-backed log queues, general and navigation, and posts their entries to the logging
 * backend. log appends an entry to a queue; navigation entries are sent at once, while general
 * ones wait for sendGeneralLogs, which the background sender calls. Each queue is a whole list
 * serialized to one file: every change reads the entire list, changes it and rewrites the file.
 * The shared mutex keeps appends and sends from interleaving between that read and write. Entries
 * leave the file only when their post succeeds.
 */
package com.symerex.common.logging;

import android.content.Context;
import android.util.Log;

import com.symerex.common.backend.DataServerBase;
import com.symerex.common.utils.HttpUtil;
import com.symerex.common.utils.PhoneUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LoggingManager {
	private Context mContext;
	private static LoggingManager mInstance;
	public static String GENERAL_LOGGING_QUEUE = "general_logging_queue.bin";
	public static String NAVIGATION_LOGGING_QUEUE = "navigation_logging_queue.bin";
	private static Object mutex = new Object();

	public static final int MIN_QUEUE_SIZE = 1;

	static public enum QUEUE_TYPE {NAVIGATION, GENERAL };

	public static synchronized LoggingManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LoggingManager(context);
		}
		return mInstance;
	}

	private LoggingManager(Context context) {
		mContext = context;
		// The static names become absolute paths under the app's files directory. This only
		// happens correctly once, because getInstance creates a single instance.
		GENERAL_LOGGING_QUEUE = mContext.getFilesDir().getPath() + "/" + GENERAL_LOGGING_QUEUE;
		NAVIGATION_LOGGING_QUEUE = mContext.getFilesDir().getPath() + "/" + NAVIGATION_LOGGING_QUEUE;
		Log.i("path of the directory holding application files", context.getFilesDir().getPath());
	}

	/**
	 * Any other queue type, or a null one, is ignored.
	 */
	public void log(QUEUE_TYPE queueType, String details) {
		synchronized(mutex) {
			if (QUEUE_TYPE.GENERAL == queueType) {
				addToQueue(GENERAL_LOGGING_QUEUE, details);
			} else if (QUEUE_TYPE.NAVIGATION == queueType) {
				addToQueue(NAVIGATION_LOGGING_QUEUE, details);
				sendNavigationLogs();
			}
		}
	}
	
	public void sendGeneralLogs() {
		synchronized(mutex) {
			List<String> values = readQueue(GENERAL_LOGGING_QUEUE);
			// General logs are sent only once at least MIN_QUEUE_SIZE entries are queued. A
			// missing file reads as null and sends nothing.
			if (values != null && values.size() >= MIN_QUEUE_SIZE) {
				sendValues(GENERAL_LOGGING_QUEUE, values);
			}
		}
	}

	public void sendNavigationLogs() {
		synchronized(mutex) {
			List<String> values = readQueue(NAVIGATION_LOGGING_QUEUE);
			if (values != null) {
				sendValues(NAVIGATION_LOGGING_QUEUE, values);
			}
		}
	}
	
	/**
	 * Posts each entry separately. A 200 or 201 counts as success; a null result, any other code
	 * or an exception keeps the entry. The file is then rewritten with only the kept entries: from
	 * three entries where the second gets 500, just the second remains. Without a connection
	 * nothing is sent and the file is left untouched.
	 */
	private void sendValues(String logType, List<String> values) {
		if (values != null) {
			List<String> failedLogs = new ArrayList<String>();
			if ( ( !GENERAL_LOGGING_QUEUE.equals(logType) || (values.size() >= MIN_QUEUE_SIZE)) && PhoneUtils.hasInternetConnection(mContext)) {
				for (String logData : values) {
					URL url = null;
					try {
						url = new URL(DataServerBase.BACKEND_LOGGING);
					} catch (MalformedURLException e) {
						Log.e("send logs", e.toString());
					}
					try {
						Log.v("logging: log to send", logData);
						HttpUtil.Result result = HttpUtil.doRequest(mContext, url, logData, null, true);
						if (result == null) {
							failedLogs.add(logData);
							Log.e("post logs", "failed");
						} else if (result != null && result.code != 201 && result.code != 200) {
							failedLogs.add(logData);
							Log.e("post logs", "failed " + result.code);
						}
					} catch (Exception e) {
						failedLogs.add(logData);
						Log.e("post logs", e.toString());
					}
				}
				writeQueue(logType, failedLogs);
			}
		}
	}

	/**
	 * A missing file starts a new list, and so does an unreadable one, which gets overwritten. A
	 * null entry is dropped.
	 */
	private static void addToQueue(String file, String details) {
		if (details != null) {
			List<String> values = readQueue(file);
			if (values == null) {
				values = new ArrayList<String>();
			}
			values.add(details);
			writeQueue(file, values);
		}
	}
	
    /**
     * Overwrites the whole file with the serialized list. An empty list still writes a file, which
     * then reads back as an empty queue.
     */
    private static synchronized void writeQueue(String file, List<String> details) {
    	if (details != null) {
        	OutputStream outputStream = null;
        	try {
				outputStream = new BufferedOutputStream(new FileOutputStream(file));
			} catch (FileNotFoundException e) {
		       	Log.e("write queue", e.toString());
			}

        	ObjectOutputStream mObjectOutputStream = null;
        	try {
				mObjectOutputStream = new ObjectOutputStream(outputStream);
				mObjectOutputStream.writeObject(details);
			} catch (Exception e) {
				Log.e("write queue", e.toString());
			}
        	
        	if (outputStream != null) {
        		try {
					outputStream.close();
				} catch (IOException e) {
					Log.e("write queue", e.toString());
				}
        	}
    	}
    }
    
    /**
     * Returns null when the file does not exist or cannot be deserialized. Callers treat both
     * cases as an empty queue.
     */
    private static synchronized  List<String> readQueue(String file) {
    	File newFile = new File(file);
    	if (!newFile.exists()) {
    		return null;
    	}
    	InputStream inputStream = null;
    	try {
    		inputStream = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
	       	Log.e("read queue - create file", e.toString());
		}
    	
    	ObjectInputStream mObjectInputStream = null;
    	List<String> data = null;
    	try {
    		mObjectInputStream = new ObjectInputStream(inputStream);
    		data = (ArrayList<String>)mObjectInputStream.readObject();
		} catch (Exception e) {
	       	Log.e("read queue - read object", e.toString());
		}
    	
    	if (inputStream != null) {
    		try {
				inputStream.close();
			} catch (IOException e) {
		       	Log.e("read queue - close stream", e.toString());
			}
    	}
    	return data;
    }
}
