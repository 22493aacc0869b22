/*
 * Builds the rows for choosing a subscription for a show, starting with the guide bar navigation
 * items. When the server returns several offers, a notification heading and every offer follow.
 * With exactly one offer, that offer's prepared subscription detail rows follow instead. With no
 * offers, only the navigation rows are returned.
 */
package com.symerex.client.tv.backend.handlers;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ShopUtils;
import com.symerex.client.tv.ui.views.GuideNotification;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.backend.IOrderHandler;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.utils.Statics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GotoPackageDetailHandler implements IOrderHandler
{
    protected BoShowBase show;

    public GotoPackageDetailHandler(BoShowBase show)
    {
        this.show = show;
    }

    @Override
    public List<Serializable> processData( Map<String, List<Serializable>> input )
    {
        List<Serializable> listItems = new ArrayList();
        // Arrays.asList gives a fixed-size view, so its items are copied into the ArrayList rather
        // than added to.
        List<Serializable> menuItems = Arrays.asList(MainActivity.getInstance().getGuideBarNavigation(false, false, null));
        listItems.addAll(menuItems);

        // get offers for this show
        List<Serializable> offers = Arrays.asList(DataServerCommunication.getInstance().getOffersByShow(MainActivity.getInstance(), MainActivity.getInstance().getProfileHandler(), show));

        // Arrays.asList throws on a null array, so getOffersByShow must return an array, possibly
        // empty.
        if( offers.size() > 1 )
        {
            // add sub-menu notification
        	listItems.add(new GuideNotification(MainActivity.getInstance(), String.format(Statics.getText(MainActivity.getInstance(), R.raw.dictionary, "subscriptions_by_show"))));

            listItems.addAll(offers);
        }
        else if( offers.size() == 1 )
        {
            // The single offer is passed with true, and the returned array is wrapped and
            // appended.
            List<Serializable> packageDetails = Arrays.asList(
            		ShopUtils.prepareSubscriptionDetails(MainActivity.getInstance(), (BoOffer)offers.get(0), true));

            listItems.addAll(packageDetails);
        }
        return listItems;
    }
}
