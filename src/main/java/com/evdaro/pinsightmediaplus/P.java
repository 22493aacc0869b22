/*
 * Central store for the SDK's string settings, used as one process-wide table that is filled on
 * first read or by an explicit load. The bundled psm.properties file is read first and a second
 * named file is layered over it, so its keys replace the defaults. get() loads the table lazily,
 * while set() only edits an already loaded table. getCloseButton builds the close control that ad
 * dialogs place over their content.
 */
package com.evdaro.pinsightmediaplus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class P
{
  private static Properties _properties = null;
  private static String _defaultFileName = "psm.properties";
  
  /**
   * A missing key comes back as an empty string, never null, so callers can call equals or length
   * on the result directly.
   */
  public static synchronized String get(String property) {
    if (_properties == null)
      loadSdkProps("");

    String item = _properties.getProperty(property);
    if (item == null) { item = ""; }
    return item;
  }
  
  /**
   * Before any load this call is silently ignored, so an override made this early is lost.
   */
  public static void set(String name, String value){
    if (_properties == null)
      return;
    else
      _properties.setProperty(name, value);
  }
  
  /**
   * Every call replaces the whole table, dropping any values set earlier through set().
   */
  public static synchronized void loadSdkProps(String fileName) {
    _properties = new Properties();
    try {
       InputStream input;
       input = Thread.currentThread().getContextClassLoader().getResourceAsStream(_defaultFileName);
       if (input == null) {
         System.out.println("Default properties file: "+_defaultFileName+" not found.");
       } else {
         try { _properties.load(input); } finally { input.close(); }
         // The second file is read only when the default file exists; its entries overwrite
         // matching keys loaded from the default.
         input = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
         if (input == null) {
           System.out.println("Please add "+fileName+ " to the class path");
         } else {
           try { _properties.load(input); } finally { input.close(); }
           System.out.println("The properties are now loaded from default and: "+fileName);
           System.out.println("properties: " + _properties);
         }
       }
    } 
    catch (IOException e) {
      System.err.println("Failed to open property file: fileName");
      e.printStackTrace();
    }
  }
  /**
   * Only the exact string "true" selects the transparent button; any other non-null value gets the
   * bundled image at 50 by 50.
   */
  public static Button getCloseButton(String useCustom, Context context){
         Button closeButton = new Button(context);
         if(!useCustom.equals("true")){
             InputStream imageStream = context.getClassLoader().getResourceAsStream("pinsightmedia/mraid_close_default.png");
             Drawable buttonImage;
             try {
                 buttonImage = Drawable.createFromStream(imageStream,"");
             } finally {
                 if (imageStream != null) {
                     try { imageStream.close(); } catch (IOException e) { e.printStackTrace(); }
                 }
             }
             closeButton.setWidth(50);
             closeButton.setHeight(50);
             closeButton.setBackgroundDrawable(buttonImage);
         }else{
             closeButton.setBackgroundColor(Color.TRANSPARENT);
         }
 
         return closeButton;
 }
 }
