package com.symerex.common.backend;

import java.io.Serializable;
import java.util.List;

/**
 * Produces the step data that an IOrderHandler later turns into results.
 */
public interface IStepLoader
{
   // loads step for each of the passed tag and processes completed steps using order handler
   // returns completed steps
   List<Serializable> loadSteps(List<String> tagList, IOrderHandler orderHandler);
}
