/*
 * Holds font family, color and language arrays; the class itself is not Serializable.
 */
package com.symerex.common.bo;

public class BoCloseCaption
{
   public BoCCFontFamily fontFamily[];
   public BoCCColors colors[];
   public BoCCLanguage language[];
}
