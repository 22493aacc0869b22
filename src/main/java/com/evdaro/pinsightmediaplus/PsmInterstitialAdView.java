/*
 * Shows an ad as a dialog with a close button, using the smaller screen dimension for both sides.
 * The dialog registers itself as the ad view's notification listener. An impression marks the
 * shared ad manager as expanded, which stops its refreshes and content updates. Closing through
 * the button or the back key clears that flag again.
 */
package com.evdaro.pinsightmediaplus;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

public class PsmInterstitialAdView extends Dialog implements IPsmNotificiation {
private Context dialogContext;
private PsmAdView adView;
RelativeLayout.LayoutParams layparams;

  /**
   * Creates a new ad view for the given ad space, wraps it in a dialog and displays it in one
   * step.
   */
  public static void showAd(Context context, String adSpaceName) {
    PsmAdView ad = new PsmAdView(context);
    ad.setAdSpaceId(adSpaceName);
    PsmInterstitialAdView inter = new PsmInterstitialAdView(context, ad);
    inter.showAd();
  }   
  
  public PsmInterstitialAdView(Context context, PsmAdView ad) {     
    super(context, android.R.style.Theme_Translucent_NoTitleBar);     
    this.dialogContext = context;
    this.adView = ad;
    // Registering the dialog as listener lets onImpression mark the manager as expanded once the
    // ad is shown.
    adView.setNotification(this);
    
    adView.getClass();
    adView.setPlacementType("inline");
  }

  /**
   * Builds a square window from the shorter screen side: a 1080 by 1920 display gives a 1080 by
   * 1080 dialog.
   */
  public void showAd() 
  {  
    Display display = getWindow().getWindowManager().getDefaultDisplay();  
    int width = display.getWidth();  
    int height = display.getHeight();  
    if (width > height)       
      showAd(height, height);      
    else       
      showAd(width, width);   
  }      
  
  public void showAd(int height, int width) 
  {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        params.height = height;
        getWindow().setAttributes(params);

        RelativeLayout.LayoutParams buttonParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Passing "false" selects the bundled close image rather than the transparent button.
        Button closeButton = P.getCloseButton("false",dialogContext);
        closeButton.setOnClickListener(closeHandler);
        RelativeLayout layout = new RelativeLayout(this.getContext());
        layout.setBackgroundColor(Color.TRANSPARENT);
        // The ad view is added before the button, so the button is drawn on top of the ad, aligned
        // to the right edge.
        layout.addView(adView);
        layout.addView(closeButton,buttonParameters);

        this.setContentView(layout);
        
        
        show();
  }
  
  private View.OnClickListener closeHandler = new View.OnClickListener() 
  {
    @Override
    public void onClick(View v) 
    {
      closeDialog();      
    }      
  };
  
  /**
   * Clearing the expanded flag after dismissing lets the manager resume timed refreshes and apply
   * new ad content.
   */
  private void closeDialog() 
  {
    dismiss();
    PsmAdManager.getInstance().setIsExpanded(false);
  }

  @Override
  public void onBackPressed()
  {
    // Routing back presses through closeDialog means they reset the expanded flag just as the
    // close button does.
    closeDialog();
  }

  @Override
  public boolean onClick(IPsmAd ad, String url) {return false;}

  @Override
  public void onError(IPsmAd ad, String errorMsg) {}

  @Override
  public void onImpression(IPsmAd ad) {
      PsmAdManager.getInstance().setIsExpanded(true);}

  @Override
  public void onRequest(IPsmAd ad) {
  }
  
}
