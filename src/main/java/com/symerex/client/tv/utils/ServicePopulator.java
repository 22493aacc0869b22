/*
 * Starts a LoaderService run for one named order handler. populate optionally shows the spin
 * guide, then builds an intent holding a new ResultHandler as RESULT_RECEIVER, the handler name as
 * ORDER_HANDLER, and each params pair as an extra. It starts the service only if the activity is
 * not finishing. setResultHandler ignores its argument, so results always reach the ResultHandler
 * made here.
 */
package com.symerex.client.tv.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Pair;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.services.LoaderService;
import com.symerex.client.tv.services.ResultHandler;
import com.symerex.common.utils.IPopulator;

import java.io.Serializable;

/**
 * Service populator, starts the loader service and shows the spin guide if needed
 */
public class ServicePopulator implements IPopulator
{
  private String name;
  private Pair<String, Serializable>[] params;
  protected MainActivity context;
  protected boolean showSpin;
  
  public ServicePopulator(MainActivity context, String orderHandler, boolean showSpin, Pair<String, Serializable>... params)
  {
    this.context = context;
    this.name = orderHandler;
    this.params = params;
    this.showSpin = showSpin;
  }
  
  public void populate()
  {
	  if(showSpin)
		  context.showSpinGuide();
    
	  Intent spotIntent = new Intent(context, LoaderService.class);
	  
	  spotIntent.putExtra("RESULT_RECEIVER", new ResultHandler(new Handler(), 0));
	  spotIntent.putExtra("ORDER_HANDLER", this.name);
	  if (params != null)
	  {
		for (Pair<String, Serializable> pair: params)
		{
			// A later pair with the same key replaces an earlier one's extra.
			spotIntent.putExtra(pair.first, pair.second);
		}
	  }
	  if(!context.isFinishing())
		  context.startService(spotIntent);
  }

	@Override
	public void setResultHandler(ResultReceiver rh) {
		// Nothing to do
		
	}

public String getName()
{
  return name;
}

public void setName(String name)
{
  this.name = name;
}

public Pair<String, Serializable>[] getParams()
{
  return params;
}
public void setParams(Pair<String, Serializable>[] params)
{
  this.params = params;
}

}
