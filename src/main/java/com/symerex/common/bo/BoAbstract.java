/*
 * Empty Serializable base; subclasses inherit Serializable and Object's identity equals unless
 * they override it.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoAbstract implements Serializable
{
    public BoAbstract()
    {
    }

}
