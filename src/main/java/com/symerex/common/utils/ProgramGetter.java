package com.symerex.common.utils;

import android.util.Log;

import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.responses.bo.BoProgramResponse;

/**
 * Gets programs
 */
public class ProgramGetter extends Thread {
    String id;
    long startTime;
    int length;

    BoProgram [] result;
    public BoProgram [] getResult() { return result; }

    public ProgramGetter (String id, long startTime, int length) {
	this.id = id;
	this.startTime = startTime;
	this.length = length;
    }
	
    @Override
    public void run() {

	/** Builds the program listing URL from the id, the start time and the length
	 */
	String url = String.format(DataServerCommunication.BACKEND_PROGRAM_LISTING, id, startTime, length);

	/** Fetches the listing and deserializes it into a program response;
	 * an empty array is the result on any failure.
	 */
	try {
		DataServerCommunication data = DataServerCommunication.getInstance();
		BoProgramResponse response = data.deSerializeJson(BoProgramResponse.class, (HttpUtil.URL(url)));
		if (response != null && response.programs != null) result = response.programs;
		else result = new BoProgram[0];
	} catch (Exception e) {
	    result = new BoProgram[0];
	    Log.e("getPrograms", StrUtil.safeStr(e.getMessage()), e);
	}
    }
}
