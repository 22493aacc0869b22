/*
 * Collects response times for each connection name and reports them as one info-level net_rts
 * record. LogResponseTime adds each sample to a NetStatistic held in a static map shared by all
 * callers, so counts, sums and squared sums grow from call to call. SendTimeStatistics walks that
 * map once, writing the connection names into rnt and one count;mean;root entry per name into rrd,
 * then passes the record to sendLogNow.
 */
package com.symerex.common.logging.bo;

import com.symerex.common.logging.NetStatistic;
import com.symerex.common.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BoNetworkStatisticsLogging extends BoLog {

	/**
	 * Nothing in this class removes entries, so each report covers every sample recorded since the
	 * class was loaded.
	 */
	private static Map<String,NetStatistic> values = new HashMap<String, NetStatistic>();
	
	protected String rnt;
	protected String rrd;
	protected String rnd;

	
    public BoNetworkStatisticsLogging() {
    	super();
    	level = LEVEL.INFO.toString();
    	event = "net_rts"; 
    }

    
    public static void LogResponseTime(long responseTime){
    	String cn = PhoneUtils.getConnectionName(context);
		NetStatistic stat;
		// The first sample for a connection name gets a new NetStatistic, and the put below is
		// what stores it; for a name already present, the put stores the same object again.
		if(values.containsKey(cn)){
			stat = values.get(cn);
		}else{
			stat = new NetStatistic();
		}
	
		stat.count++;
    	stat.sum+=responseTime;
    	stat.square+=responseTime*responseTime;
		values.put(cn, stat);
    }
    
    public static void SendTimeStatistics(){
    	BoNetworkStatisticsLogging boLog = new BoNetworkStatisticsLogging();
	    	String prefix = "";
			String prefix2 = "";
			// Names and entries are appended in the same pass, so the nth name in rnt belongs to
			// the nth entry in rrd.
			Iterator<Map.Entry<String, NetStatistic>> it = values.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, NetStatistic> pairs = (Map.Entry<String, NetStatistic>)it.next();
		        	prefix+= pairs.getKey() + ",";
				NetStatistic stat = (NetStatistic)pairs.getValue();
		        	if(stat!=null){
					// Square root of the summed squared deviations from the mean, kept in a
					// local value. Example: times 100 and 300 give count 2, sum 400,
					// square 100000. Then 100000 - 160000/2 = 20000, the root is about 141.4 and
					// the mean is 200.
					double root = Math.pow((stat.square-stat.sum*stat.sum/stat.count),0.5);
					prefix2+= stat.count + ";" + stat.sum/stat.count + ";"+ root + ",";
		        	}
			}
			// Trims the trailing comma, so "a,b," becomes "a,b"; with an empty map both strings
			// stay empty.
			if(prefix.length()>0 && prefix.endsWith(",")){
				prefix = prefix.substring(0, prefix.length()-1);
			}
			boLog.rnt = prefix;
			if(prefix2.length()>0 && prefix2.endsWith(",")){
				prefix2 = prefix2.substring(0, prefix2.length()-1);
			}
			boLog.rrd = prefix2;
			boLog.rnd = "";
		sendLogNow(boLog.toString());
    }
    @Override
	public String toString(){
		// The three pairs follow the base text in this order.
		String strRnt = createKeyValuePair("rnt", this.rnt, false);
		String strRrd = createKeyValuePair("rrd", this.rrd, false);
		String strRnd = createKeyValuePair("rnd", this.rnd);
		
		return String.format("%s%s", super.toString(), 
				strRnt+
				strRrd+
				strRnd);		
	}

	
	
    
}
