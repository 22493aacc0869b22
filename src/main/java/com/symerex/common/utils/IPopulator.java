package com.symerex.common.utils;

import android.os.ResultReceiver;

public interface IPopulator {
     /**
      * populate() - populates the data model.
      */
     public void populate();
     
     /**
      * This method is used to set the ResultReceiver instance
      * @param resultReceiver
      */
     public void setResultHandler(ResultReceiver resultReceiver);
}
