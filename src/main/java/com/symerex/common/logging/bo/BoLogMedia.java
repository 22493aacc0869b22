/*
 * Writes media playback log records for three events: started, access and error. Each static
 * method builds a fresh record for its event and copies the caller's values through setValue. It
 * strips an access token from the URL with safeRemoveAccessToken and adds device state read at
 * call time: network type, Wi-Fi SSID and battery level. The access and error methods also add the
 * count of subscribed offers. Every method then hands the record's toString text to the inherited
 * Log method. They read the static context and profileHandler, which are not declared in this
 * file, so those must be usable before any of these methods is called.
 */
package com.symerex.common.logging.bo;

import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.logging.LogBoolean;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.utils.BaseBatteryListener;
import com.symerex.common.utils.PhoneUtils;

public class BoLogMedia extends BoLog {

    /**
     * Each constant pairs the text written as the event value with the severity level copied into
     * the record.
     */
    public static enum EVENT {
        MEDIA_STARTED("media_started", LEVEL.INFO),
        MEDIA_ACCESS("media_access", LEVEL.CORE),
        MEDIA_ERROR("media_error", LEVEL.ERROR);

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
     * Copies the event's level and text into the inherited level and event fields. The static Log
     * methods set every other field.
     */
    public BoLogMedia(EVENT event) {
        level = event.level.toString();
        this.event = event.text.toString();
    }

    /**
     * The record index comes from getLoggingIndex(context). The network type comes from the
     * isLocal flag. pls is wrapped directly in a new LogBoolean rather than going through
     * setValue.
     */
    public static void LogMediaStarted(  LogInteger i,
                                         LogInteger id,
                                         String     u,
                                         LogInteger pi,
                                         String     n,
                                         String     pn,
                                         String     t,
                                         LogInteger s, boolean pls, String pls_i, boolean isLocal ) {

        BoLogMedia mcv = new BoLogMedia(EVENT.MEDIA_STARTED );
        mcv.i = new LogInteger(getLoggingIndex(context));
        mcv.id = setValue( id );
        mcv.u = safeRemoveAccessToken( u );
        mcv.pi = setValue( pi );
        mcv.n = setValue( n );
        mcv.pn = setValue( pn );
        mcv.t = setValue( t );
        mcv.nt = setValue( getLoggingNetworkType(isLocal) );

        // The SSID is recorded only while Wi-Fi is connected; otherwise nn is an empty string.
        mcv.nn = PhoneUtils.isWifiConnected(context ) ? PhoneUtils.getSSID(context ) : "";
        final int level = BaseBatteryListener.getBatteryLevel();

        // A negative battery level gives a LogInteger from the no-argument constructor. For
        // example, -1 gives new LogInteger() and 57 gives new LogInteger(57).
        mcv.bl =  ( level >= 0 ) ? new LogInteger( level ) : new LogInteger( );
        mcv.s = setValue( s );
        // player and codec are the same fixed strings in all three media events.
        mcv.player = "MOBI";
        mcv.codec = "DEFAULT";
        mcv.pls = new LogBoolean( pls );
        mcv.pls_i = setValue( pls_i );

        Log( mcv.toString() );
    }

    /**
     * Unlike the started event, the index here is taken from the i argument.
     */
    public static void LogMediaAccess(   LogInteger i,
                                         LogInteger id,
                                         String     u,
                                         LogInteger pi,
                                         String     n,
                                         String     pn,
                                         String     t,
                                         String     nt,
                                         String     nte,
                                         LogInteger s,
                                         LogInteger d,
                                         LogInteger bd,
                                         LogInteger bc,
                                         String     start,
                                         String     finish,
                                         String     drm,
                                         LogBoolean pls,
                                         String     pls_pi,
                                         String     pls_pd,
                                         String     bcap,
                                         String     variants,
                                         LogInteger abr ) {

        BoLogMedia mcv = new BoLogMedia( EVENT.MEDIA_ACCESS );
        mcv.i = setValue( i );
        mcv.id = setValue( id );
        mcv.u = safeRemoveAccessToken( u );
        mcv.pi = setValue( pi );
        mcv.n = setValue( n );
        mcv.pn = setValue( pn );
        mcv.t = setValue( t );
        // isLocal is true only for a non-null drm equal to "LOCAL" in any letter case. For
        // example, "local" gives true, while null or "WIDEVINE" gives false. Both nte and nt are
        // computed from that flag with the same call, so they receive the same value.
        boolean isLocal = drm != null && drm.equalsIgnoreCase( "LOCAL" );
        mcv.nte = setValue( getLoggingNetworkType( isLocal ) );
        mcv.nt = setValue( getLoggingNetworkType( isLocal ) );
        mcv.nn = PhoneUtils.isWifiConnected(context ) ? PhoneUtils.getSSID(context ) : "";

        final int level = BaseBatteryListener.getBatteryLevel();

        mcv.bl =  ( level >= 0 ) ? new LogInteger( level ) : new LogInteger( );
        mcv.s = setValue( s );
        mcv.d = setValue( d );
        // ss, bdl, up and variants are written as empty strings in this event.
        mcv.ss = "";
        mcv.bd = setValue( bd );
        mcv.bc = setValue( bc );
        mcv.bdl = "";
        mcv.player = "MOBI";
        mcv.codec = "DEFAULT";
        mcv.start = setValue( start );
        mcv.finish = setValue( finish );
        mcv.up = "";
        mcv.drm = setValue( drm );
        // pk is the number of subscribed offers, fetched from DataServerCommunication at the
        // moment of logging. A null array counts as 0, so three offers give pk = 3.
        BoOffer[] list = DataServerCommunication.getInstance().getSubscribedOffers(context, profileHandler);
        mcv.pk = list!= null ? new LogInteger( list.length ) : new LogInteger( 0 );
        mcv.pls = setValue( pls );
        mcv.pls_pi = setValue( pls_pi );
        mcv.pls_pd = setValue( pls_pd );
        // A null bcap becomes "0" and a null abr becomes LogInteger(0), so both keys always carry
        // a value.
        mcv.bcap = setValue( bcap == null ? "0" : bcap );
        mcv.variants = "";
        mcv.abr = setValue( abr == null ? new LogInteger( 0 ) : abr );

        Log( mcv.toString() );
    }

    /**
     * Fills the same fields as the access event and adds the error fields c, fm, um and bitrate.
     * It also fixes p to "Android" and leaves bfill and timed empty. The index is an empty
     * LogInteger. Network type comes from the isLocal argument rather than from drm.
     */
    public static void LogMediaError(    LogInteger id,
                                         String     u,
                                         LogInteger pi,
                                         String     n,
                                         String     pn,
                                         String     t,
                                         String     nt,
                                         String     nte,
                                         LogInteger s,
                                         LogInteger d,
                                         LogInteger bd,
                                         LogInteger bc,
                                         String     start,
                                         String     finish,
                                         String     drm,
                                         LogBoolean pls,
                                         String     pls_pi,
                                         String     pls_pd,
                                         String     bcap,
                                         String     variants,
                                         LogInteger abr,
                                         String     c,
                                         String     fm,
                                         String     um,
                                         String     bitrate,
                                         boolean isLocal ) {

        BoLogMedia mcv = new BoLogMedia( EVENT.MEDIA_ERROR );
        mcv.p = "Android";
        mcv.c = setValue( c );
        mcv.fm = setValue( fm );
        mcv.um = setValue( um );
        mcv.bfill = "";
        mcv.bitrate = setValue( bitrate );
        mcv.timed = "";
        // The error record gets an index from the no-argument LogInteger constructor, not from
        // getLoggingIndex.
        mcv.i = new LogInteger();
        mcv.id = setValue( id );
        mcv.u = safeRemoveAccessToken( u );
        mcv.pi = setValue( pi );
        mcv.n = setValue( n );
        mcv.pn = setValue( pn );
        mcv.t = setValue( t );
        mcv.nte = setValue( getLoggingNetworkType(isLocal) );
        mcv.nt = setValue( getLoggingNetworkType(isLocal) );
        mcv.nn = PhoneUtils.isWifiConnected(context ) ? PhoneUtils.getSSID(context ) : "";

        final int level = BaseBatteryListener.getBatteryLevel();

        mcv.bl =  ( level >= 0 ) ? new LogInteger( level ) : new LogInteger( );
        mcv.s = setValue( s );
        mcv.d = setValue( d );
        mcv.ss = "";
        mcv.bd = setValue( bd );
        mcv.bc = setValue( bc );
        mcv.bdl = "";
        mcv.player = "MOBI";
        mcv.codec = "DEFAULT";
        mcv.start = setValue( start );
        mcv.finish = setValue( finish );
        mcv.up = "";
        mcv.drm = setValue( drm );
        // Same offer count as in the access event: the array length, or 0 when the array is null.
        BoOffer[] list = DataServerCommunication.getInstance().getSubscribedOffers(context, profileHandler);
        mcv.pk = list!= null ? new LogInteger( list.length ) : new LogInteger( 0 );
        mcv.pls = setValue( pls );
        mcv.pls_pi = setValue( pls_pi );
        mcv.pls_pd = setValue( pls_pd );
        mcv.bcap = setValue( bcap == null ? "0" : bcap );
        mcv.variants = "";
        mcv.abr = setValue( abr == null ? new LogInteger( 0 ) : abr );

        Log( mcv.toString() );
    }

    /**
     * Appends one pair per field after the base class text; the order of these calls is the order
     * of keys in the output. Some keys pass false as a third argument, which selects the other
     * createKeyValuePair overload.
     */
    public String toString() {

        String s = createKeyValuePair( "j", j );
        String s1 = createKeyValuePair( "id", id );
        String s2 = createKeyValuePair( "u", u );
        String s3 = createKeyValuePair( "pi", pi );
        String s4 = createKeyValuePair( "n", n );
        String s5 = createKeyValuePair( "pn", pn );
        String s6 = createKeyValuePair( "t", t );
        String s7 = createKeyValuePair( "nt", nt );
        String s8 = createKeyValuePair( "nn", nn );
        // this.s is needed because the local variable named s shadows the field.
        String s9 = createKeyValuePair( "s", this.s );
        String s10 = createKeyValuePair( "player", player );
        String s11 = createKeyValuePair( "codec", codec );
        String s12 = createKeyValuePair( "pls", pls );
        String s13 = createKeyValuePair( "pls_i", pls_i, false );
        String s14 = createKeyValuePair( "i", i );
        String s15 = createKeyValuePair( "nte", nte );
        String s16 = createKeyValuePair( "bl", bl );
        String s17 = createKeyValuePair( "d", d );
        String s18 = createKeyValuePair( "ss", ss );
        String s19 = createKeyValuePair( "bd", bd );
        String s20 = createKeyValuePair( "bc", bc );
        String s21 = createKeyValuePair( "bdl", bdl, false );
        String s22 = createKeyValuePair( "start", start );
        String s23 = createKeyValuePair( "finish", finish );
        String s24 = createKeyValuePair( "up", up );
        String s25 = createKeyValuePair( "drm", drm );
        String s26 = createKeyValuePair( "pk", pk );
        String s27 = createKeyValuePair( "pls_pj", pls_pj );
        String s28 = createKeyValuePair( "pls_pd", pls_pd, false );
        String s29 = createKeyValuePair( "bcap", bcap );
        String s30 = createKeyValuePair( "variants", variants, false );
        String s31 = createKeyValuePair( "abr", abr );
        String s32 = createKeyValuePair( "p", p );
        String s33 = createKeyValuePair( "c", c );
        String s34 = createKeyValuePair( "fm", fm );
        String s35 = createKeyValuePair( "um", um );
        String s36 = createKeyValuePair( "pls_pi", pls_pi, false );
        String s37 = createKeyValuePair( "bfill", bfill );
        String s38 = createKeyValuePair( "bitrate", bitrate );
        String s39 = createKeyValuePair( "timed", timed );

        return String.format("%s%s", super.toString(), s + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9 + s10 + s11 + s12 + s13 + s14 + s15 + s16 + s17 + s18 + s19 + s20 + s21 + s22 + s23 + s24 + s25 + s26 + s27 + s28 + s29 + s30 + s31 + s32 + s33 + s34 + s35 + s36 + s37 + s38 + s39 );
    }

    //Used only in MEDIA_ERROR event
    protected String timed;
    /**
     * Along with timed, c, fm and um, these are assigned only by LogMediaError. In records from
     * the other two events they stay null.
     */
    protected String bfill;
    protected String bitrate;
    protected String c;
    protected String fm;
    protected String um;

    //Common for all media events
    protected String codec;
    protected String player;

    protected String t;
    protected String ss;
    protected String bdl;
    protected LogInteger s;
    protected LogInteger d;

    /**
     * Holds the battery level read when the record was built, or an empty LogInteger when that
     * level was negative.
     */
    protected LogInteger bl; // like battery level
    protected LogInteger bc;
    protected LogInteger bd;
    protected LogInteger id;
    /**
     * i is the record index. How it is filled depends on the event: getLoggingIndex for started,
     * the caller's value for access, and an empty LogInteger for error.
     */
    protected LogInteger i;
    protected LogInteger j;
    protected LogInteger pi;
    protected LogInteger pk;

    /**
     * start and finish are kept as the caller's strings, passed through setValue.
     */
    protected String start;
    protected String finish;
    protected String drm;
    protected LogBoolean pls;

    protected LogInteger abr;
    protected String bcap;
    protected String variants;
    /**
     * Both are filled from the same getLoggingNetworkType call in the access and error events; the
     * started event sets only nt.
     */
    protected String nt;
    protected String nte;
    protected String nn;
    protected String n;
    protected String u;
    protected String pn;
    protected String up;
    protected String p;

    /**
     * pls_i is set only by the started event, while pls_pi and pls_pd are set by the access and
     * error events.
     */
    protected String pls_i;
    protected String pls_pi;
    protected String pls_pd;
    protected String pls_pj;

}
