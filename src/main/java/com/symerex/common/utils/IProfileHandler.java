package com.symerex.common.utils;

import android.os.ResultReceiver;

import com.symerex.common.bo.BoAuthToken;

public interface IProfileHandler {
     /**
      * doAuthenticationProcess() - starts the authentication process.
      */
     public void doAuthenticationProcess() ;
     
     /**
      * setDelayFlag(): sets whether result delivery should be delayed.
      * @param flag
      */
     public void setDelayFlag(boolean flag);
     
     /**
      * shouldDelayResultReceiver(): tells whether result delivery should be delayed.
      */
     public boolean shouldDelayResultReceiver() ;
     
     /**
      * getToken() returns the authentication token.
      */
     public BoAuthToken getToken();
     
     /**
      * doAuthenticationProcess method starts the authentication process and reports
      * the result to the given ResultReceiver.
      * @param resultReceiver
      */
     public void doAuthenticationProcess(ResultReceiver resultReceiver) ;
          
     
     /**
      * isRealAuthenticationDone() - tells whether an authentication request was actually made.
      */
     public boolean isRealAuthenticationDone(); 
     
     /** to get the profile id
      */
     public String getProfileId();
     
     /**
      * This method is used to set the status of the Authentication service call.
      * @param flag
      */
     public void setAuthenticationFlag(final boolean flag) ;
     
     /**
      * This method is used to find if a user is currently authenticated
      */
     public boolean isUserAuthentificated() ;
     
     
}
