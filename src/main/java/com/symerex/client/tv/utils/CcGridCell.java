/*
 * Plain holder for one grid item's ID, title and type strings, set by the constructor.
 */
package com.symerex.client.tv.utils;

public class CcGridCell
{
    public String itemID;

    public String itemTitle;

    public String itemType;

    public CcGridCell(String itmID, String itmTitle, String itmType)
    {
        itemID = itmID;
        itemTitle = itmTitle;
        itemType = itmType;
    }
}
