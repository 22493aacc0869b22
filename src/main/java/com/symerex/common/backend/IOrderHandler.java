package com.symerex.common.backend;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Turns data gathered per step into the final list of results.
 */
public interface IOrderHandler
{
   // process data that is stored in steps and return final object
   List<Serializable> processData(Map<String, List<Serializable>> stepData);
}
