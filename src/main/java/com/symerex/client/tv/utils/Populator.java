package com.symerex.client.tv.utils;

import java.io.Serializable;

/**
 *  Defines a populator for a tile view 
 */
public abstract class Populator
{
  /**
   * Template for the creating items for the tile view
   * @return the items for the tile view
   */
  abstract public Serializable[] populate();

}
