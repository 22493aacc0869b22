/*
 * Builds vending log records and logs each one as a single line of text through the inherited Log
 * call. The constructor takes the level and event text from an EVENT constant. The two static
 * helpers copy their arguments into the record's fields, turning null enum arguments into empty
 * text before setValue, and then log toString(). toString appends a fixed run of key/value pairs
 * after the base class text, so the field order there sets the layout of each logged line.
 */
package com.symerex.common.logging.bo;

import com.symerex.common.logging.LogInteger;

public class BoLogVending extends BoLog {

	/**
	 * Each constant pairs the text written as the event name with the LEVEL whose string the
	 * constructor copies into the record.
	 */
	public enum EVENT{
		VEND_UPDATED ("vend_updated", LEVEL.CORE),
		VEND_ERROR("vend_error",LEVEL.ERROR),
		VEND_SHARE("vend_share", LEVEL.INFO);
		
		private final String text;
		private final LEVEL level;
		
		private EVENT(String event, LEVEL level) {
			this.text = event;
			this.level = level;
		}
		
		/**
		 * Returns the text rather than the constant name, so VEND_ERROR prints as vend_error.
		 */
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * The default enum toString is used when logging, so a task is written under its constant
	 * name, for example BUY.
	 */
	public enum VUT{
		SUBSCRIBE,
		UNSUBSCRIBE,
		BUY,
		RENT
	}
	
	/**
	 * These are also logged under their constant names, so pkgTRIAL is written exactly as
	 * pkgTRIAL.
	 */
	public enum VPT{
		pkgFREE,
		pkgTRIAL,
		pkgBASE,
		pkgPREMIUM
	}
	
	protected String status;
 	protected String vsid;
    protected String vpid;
    protected String vpvid;
    protected String refer;
    protected String udid;
    protected LogInteger vd;
    protected String code_generated_time;
    protected String receipt_expire_time;
    protected String vpd;
    protected String vut;
    protected String vst;
    protected String vpt;
    protected String c;
    protected String fm;
    protected String um;

	
    /**
     * Sets the inherited level and event from the constant; the remaining fields stay unset until
     * a static helper fills them.
     */
    public BoLogVending(EVENT event) {
    	super();
    	level = event.level.toString();
    	this.event = event.text.toString();
    }
    
    /**
     * Fills an update record: refer is always empty and vd is a fresh LogInteger, and each other
     * argument passes through setValue before it is stored.
     */
    public static void LogInAppVendingEvents(VUT vendingUserTask, String vendingStatus, String vendingSubscripitonID, String vendingProductID,
			String vendingPurchaseID, VPT vendingProductType, String vendingProductDescription){
    		BoLogVending boLog = new BoLogVending(EVENT.VEND_UPDATED);
		    	// Checking for null first avoids calling toString on a missing task; a null task
		    	// becomes an empty string.
		    	boLog.vut = setValue(vendingUserTask==null?"" : vendingUserTask.toString());
		    	boLog.vst = setValue(vendingStatus);
		    	boLog.refer = "";
		    	boLog.vsid = setValue(vendingSubscripitonID);
		    	boLog.vpid = setValue(vendingProductID);
		    	boLog.vpvid = setValue(vendingPurchaseID);
		    	boLog.vpt = setValue(vendingProductType==null ? "" : vendingProductType.toString());
		    	boLog.vpd = setValue(vendingProductDescription);
		    	boLog.vd = new LogInteger();
		    Log(boLog.toString());
	}
    	
	/**
	 * Fills the same fields as LogInAppVendingEvents, adds c, fm and um from the first three
	 * arguments, and logs under the error event.
	 */
	public static void LogInAppVendingErrors(String vendingError, String errorFullMessage, String errorUserMessage,
			VUT vendingUserTask, String vendingStatus, String vendingSubscripitonID, String vendingProductID,
			String vendingPurchaseID, VPT vendingProductType, String vendingProductDescription){
		BoLogVending boLog = new BoLogVending(EVENT.VEND_ERROR);
		    	boLog.c = setValue(vendingError);
		    	boLog.fm = setValue(errorFullMessage);
		    	boLog.um = setValue(errorUserMessage);
		    	boLog.vut = setValue(vendingUserTask==null?"" : vendingUserTask.toString());
		    	boLog.vst = setValue(vendingStatus);
		    	boLog.refer = "";
		    	boLog.vsid = setValue(vendingSubscripitonID);
		    	boLog.vpid = setValue(vendingProductID);
		    	boLog.vpvid = setValue(vendingPurchaseID);
		    	boLog.vpt = setValue(vendingProductType==null ? "" : vendingProductType.toString());
		    	boLog.vpd = setValue(vendingProductDescription);
		    	boLog.vd = new LogInteger();
		    Log(boLog.toString());
	}
		
    /**
     * The base text comes first, then the sixteen pairs in this fixed order; a pair is built for
     * every field, including fields that neither helper sets.
     */
    @Override
	public String toString(){
		String strVut = createKeyValuePair("vut", this.vut);
		String strVst = createKeyValuePair("vst", this.vst);
		String strRefer = createKeyValuePair("refer", this.refer);
		String strVsid = createKeyValuePair("vsid", this.vsid);
		String strVpid = createKeyValuePair("vpid", this.vpid);
		String strVpvid = createKeyValuePair("vpvid", this.vpvid);
		String strVpt = createKeyValuePair("vpt", this.vpt);
		String strVpd = createKeyValuePair("vpd", this.vpd);
		String strVd = createKeyValuePair("vd", this.vd);
		String strStatus = createKeyValuePair("status", this.status);
		String strUdid = createKeyValuePair("udid", this.udid);
		String strCode_generated_time = createKeyValuePair("code_generated_time", this.code_generated_time);
		String strReceipt_expire_time = createKeyValuePair("receipt_expire_time", this.receipt_expire_time);
		String strC = createKeyValuePair("c", this.c);
		String strFm = createKeyValuePair("fm", this.fm);
		String strUm = createKeyValuePair("um", this.um);
		
		return String.format("%s%s", super.toString(), 
				strVut+
				strVst+
				strRefer+
				strVsid+
				strVpid+
				strVpvid+
				strVpt +
				strVpd +
				strVd +
				strStatus +
				strUdid +
				strCode_generated_time +
				strReceipt_expire_time +
				strC +
				strFm +
				strUm);		
	}

	
	
}
