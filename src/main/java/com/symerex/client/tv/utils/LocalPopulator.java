/*
 * Base for populators that hand a result array to MainActivity's guide. Subclasses fill the
 * protected result field. setResults then passes it to putElementsIntoGuide with firstSelected,
 * but only while resultHandler.isActual() is true.
 */
package com.symerex.client.tv.utils;

import android.os.Handler;
import android.os.ResultReceiver;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.services.ResultHandler;
import com.symerex.common.utils.IPopulator;

import java.io.Serializable;

public abstract class LocalPopulator implements IPopulator
{
    protected MainActivity activity;

    protected int firstSelected;

    protected ResultHandler resultHandler;

    protected Serializable[] result = null;

    public LocalPopulator(MainActivity activity, int firstSelected)
    {
        this.activity = activity;
        this.firstSelected = firstSelected;
        // The no-Handler constructor creates a Handler bound to the constructing thread's looper.
        resultHandler = new ResultHandler(new Handler(), firstSelected);
    }
    
    public LocalPopulator(MainActivity activity, int firstSelected, Handler h)
    {
        this.activity = activity;
        this.firstSelected = firstSelected;
        resultHandler = new ResultHandler(h, firstSelected);
    }

    public void setResults()
    {
        if (resultHandler.isActual())
        {
            activity.putElementsIntoGuide(result, firstSelected);
        }
    }

    @Override
    public void setResultHandler(ResultReceiver rh)
    {
        // Replaces the handler that setResults consults. The receiver passed in must be a
        // ResultHandler, or the cast throws ClassCastException.
        resultHandler = (ResultHandler) rh;
    }
}
