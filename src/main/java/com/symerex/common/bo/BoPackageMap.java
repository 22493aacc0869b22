/*
 * Wraps one array of BoPackageElement entries, null until assigned.
 */
package com.symerex.common.bo;

public class BoPackageMap
{
   public BoPackageElement[] packages;
}
