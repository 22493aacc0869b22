/*
 * Step loader that ignores the current step list and returns whatever the order handler produces
 * when called with null data.
 */
package com.symerex.client.tv.backend.loaders;

import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.backend.IStepLoader;

import java.io.Serializable;
import java.util.List;

public class DefaultLoader implements IStepLoader
{
    @Override
    public List<Serializable> loadSteps(List<String> currentSteps, IOrderHandler handler)
    {
        return handler.processData(null);
    }
}
