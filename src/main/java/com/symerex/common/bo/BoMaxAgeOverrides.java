/*
 * Holds one nullable Long, programs, which stays null until set.
 */
package com.symerex.common.bo;

public class BoMaxAgeOverrides {
   public Long programs;

   public BoMaxAgeOverrides() {
   }
}
