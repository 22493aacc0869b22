/*
 * Passes the tag list and the order handler straight to the step loader and returns its result
 * unchanged.
 */
package com.symerex.common.backend;

import java.io.Serializable;
import java.util.List;

public class DataLoader
{
   public static List<Serializable> loadData(List<String> tagList, IOrderHandler orderHandler, IStepLoader stepLoader)
   {
      return stepLoader.loadSteps(tagList, orderHandler);
   }
}
