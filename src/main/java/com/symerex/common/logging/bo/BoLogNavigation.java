/*
 * Collects a user's navigation steps into one shared record and writes them later as a single
 * user_nav log line. Each step holds a time offset, a screen and an action. getInstance creates
 * the shared instance on first use and stores in nav_t the seconds elapsed since session start.
 * LogNavigation appends each step with its offset from nav_t. sendNavigationLogs serializes the
 * whole list with toString and passes the text to the one-argument LogNavigation, which is not
 * declared here.
 */
package com.symerex.common.logging.bo;

import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.logging.NavigationData;

import java.util.ArrayList;
import java.util.List;

public class BoLogNavigation extends BoLog {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static BoLogNavigation navigationLog = null;
    /**
     * Entries are appended in call order, and toString writes them in that same order.
     */
    public List<NavigationData> navigationData;
    /**
     * Seconds from session start to the moment the shared instance was created. Every nav_dt is
     * measured from this value.
     */
    public LogInteger nav_t;

    public static enum EVENT {
        USER_NAV("user_nav",LEVEL.INFO);

        private final String   text;
        private final LEVEL	   level;
        EVENT(String text, LEVEL level) {
            this.text = text;
            this.level = level;
        }
        public String toString() {
            return this.text;
        }
    }

    /**
     * Screens are written by constant name, for example "LiveGuide".
     */
    public static enum NAV_SCRN {
        Home,
        VodGuide,
        Favs,
        Search,
        LiveGuide,
        VodPlyr,
        LivePlyr,
        PopUp,
        Help,
        MovieGuide,
        RadioGuide,
        M2gGuide,
        Recents,
        MymediaGuide,
        Shop,
        M2gPlyr,
        RadioPlyr,
        MoviePlyr
    }

    public static enum NAV_ACTN {
        exit,
        clkBttn,
        clkMenu,
        clkGuide,
        clkTile,
        clkBack,
        swipe,
        timer,
        mEnd,
        mError
    }

    /**
     * Gives encode("clkTile 42") for action clkTile with id "42". With a null or empty id it gives
     * just encode of the action name, such as encode("clkBack").
     */
    public static class NavActn {

        private NAV_ACTN nav_actn;
        private String id;

        public NavActn(NAV_ACTN nav_actn, String id) {
            this.nav_actn = nav_actn;
            this.id = id;
        }

        public String toString() {
            return encode(nav_actn.toString() + ( id != null && ( id == null || !id.isEmpty() ) ? " " + id : "" ) );
        }
    }

    /**
     * Formats a screen the same way as NavActn, for example encode("Home") when the id is null or
     * empty.
     */
    public static class NavScrn {

        private NAV_SCRN nav_scrn;
        private String id;

        public NavScrn(NAV_SCRN nav_scrn, String id) {
            this.nav_scrn = nav_scrn;
            this.id = id;
        }

        public String toString() {
            return encode(nav_scrn.toString() + ( id != null && ( id == null || !id.isEmpty() ) ? " " + id : "" ));
        }
    }

    /**
     * Private: instances come only from getInstance.
     */
    private BoLogNavigation(EVENT event) {
        level = event.level.toString();
        this.event = event.text.toString();
    }


    /**
     * For example, with TimeStamp() at 5000 and sessionStartTimeSec at 4880, the first call stores
     * nav_t = 120. Later calls return the same object unchanged.
     */
    public static BoLogNavigation getInstance() {
        if ( navigationLog == null ) {
            navigationLog = new BoLogNavigation( EVENT.USER_NAV );
            navigationLog.nav_t = new LogInteger( TimeStamp() - sessionStartTimeSec );

            navigationLog.navigationData = new ArrayList<>();
        }
        return navigationLog;
    }

    public static void LogNavigation(NavScrn nav_scrn, NavActn nav_actn) {
        // Steps missing a screen or an action are dropped silently.
        if ( nav_scrn == null || nav_actn == null ) return;

        final BoLogNavigation logNavigation = BoLogNavigation.getInstance();
        // nav_dt is the current session time in seconds minus nav_t. For example, 1000 now and nav_t 120
        // give "880".
        final String nav_dt = "" + (TimeStamp() - sessionStartTimeSec - logNavigation.nav_t.getValue());
        // The offset, the screen and the action are each passed through encode before being
        // stored.
        logNavigation.navigationData.add( new NavigationData( encode( nav_dt ) , encode(nav_scrn.toString()) , encode(nav_actn.toString() ) ) );
    }

    public static void sendNavigationLogs() {
        LogNavigation( getInstance().toString() );
    }

    /**
     * Writes the entries as three parallel comma-separated lists, joined by position. For entries
     * a and b it gives nav_dt=a1,b1&nav_scrn=a2,b2&nav_actn=a3,b3. An empty or null list gives the
     * three keys with no values.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append( createKeyValuePair( "nav_t", nav_t ) );

        StringBuilder nav_dt = new StringBuilder();
        StringBuilder nav_scrn = new StringBuilder();
        StringBuilder nav_actn = new StringBuilder();

        if ( navigationData != null ) {
            for ( NavigationData data : navigationData ) {
                nav_dt.append( data.nav_dt.toString() ).append( "," );
                nav_scrn.append( data.nav_scrn.toString().trim() ).append( "," );
                nav_actn.append( data.nav_actn.toString().trim() ).append( "," );
            }
        }

        String navdt = nav_dt.toString();
        // Removes only the single trailing comma added by the loop, so a value ending in a comma
        // of its own would lose it only if it is last.
        if ( navdt.length() > 0 && navdt.substring( navdt.length() - 1 ).equalsIgnoreCase( "," ) ) {
            navdt = navdt.substring( 0, navdt.length() - 1 );
        }
        String navscrn = nav_scrn.toString();
        if ( navscrn.length() > 0 && navscrn.substring( navscrn.length() - 1 ).equalsIgnoreCase( "," ) ) {
            navscrn = navscrn.substring( 0, navscrn.length() - 1 );
        }
        String navactn = nav_actn.toString();
        if ( navactn.length() > 0 && navactn.substring( navactn.length() - 1 ).equalsIgnoreCase( "," ) ) {
            navactn = navactn.substring( 0 , navactn.length() - 1 );
        }

        sb.append( "nav_dt=" ).append( navdt );
        sb.append( "&nav_scrn=" ).append( navscrn );
        sb.append( "&nav_actn=" ).append( navactn );

        return String.format("%s%s", super.toString(), sb.toString() );
    }

    /**
     * Maps a top-menu id to a screen. A null element, "id_settings" or any unmatched id gives
     * Home. "id_full_episodes" and "id_genres" both map to VodGuide, and "id_shop" and
     * "id_subscriptions" both map to Shop.
     */
    public static NAV_SCRN getSelectedScreen( BoTopMenuElement element ) {
        if ( element == null )
            return NAV_SCRN.Home;

        if ( "id_settings".equals( element.id ) ) {
            return NAV_SCRN.Home;
        } else if ( "id_shop".equals( element.id ) ) {
            return NAV_SCRN.Shop;
        } else if ( "id_my_shows".equals( element.id ) ) {
            return NAV_SCRN.MymediaGuide;
        } else if ( "id_live_tv".equals( element.id ) ) {
            return NAV_SCRN.LiveGuide;
        } else if ( "id_full_episodes".equals( element.id ) ) {
            return NAV_SCRN.VodGuide;
        } else if ( "id_genres".equals( element.id ) ) {
            return NAV_SCRN.VodGuide;
        } else if ( "id_subscriptions".equals( element.id ) ) {
            return NAV_SCRN.Shop;
        } else if ( "id_movies".equals(element.id) ) {
            return NAV_SCRN.MovieGuide;
        }

        return NAV_SCRN.Home;
    }

}
