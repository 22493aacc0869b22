/*
 * Builds log records for device, dongle and broadcast media events by pairing an event text and
 * severity level from the nested enum with a set of fields. The constructor copies the event's
 * text and level into fields inherited from BoLog. Each static factory then creates an instance
 * and gives starting values only to the fields that its event uses. Every other field stays null.
 * toString turns the record into text by appending one key-value pair per field after the base
 * class output.
 */
package com.symerex.common.logging.bo;

import com.symerex.common.logging.LogBoolean;
import com.symerex.common.logging.LogFloat;
import com.symerex.common.logging.LogInteger;

public class BoLogMCV extends BoLog {

    /**
     * Each constant pairs the text written as the event value with the severity level that the
     * constructor copies into the record. Some constants have no factory method and are reached
     * only through the public constructor.
     */
    public static enum EVENT {
        DEVICE_REGISTRATION("device_registration", LEVEL.INFO),
        MCV_REGISTRATION("mcv registration", LEVEL.INFO),
        DONGLE_CONNECTED("dongle_connected", LEVEL.INFO),
        DONGLE_DISCONNECTED("dongle_disconnected", LEVEL.INFO),
        BROADCAST_MEDIA_ACCESS("broadcast media access", LEVEL.CORE),
        BROADCAST_MEDIA_ERROR("broadcast_media_error", LEVEL.ERROR),
        CHANNEL_SCAN("channel_scan", LEVEL.CORE);

        private final String   text;
        private final LEVEL	   level;

        EVENT(String text, LEVEL level) {
            this.text = text;
            this.level = level;
        }

        /**
         * Returns the event text, not the constant name, so DONGLE_CONNECTED prints as
         * "dongle_connected".
         */
        public String toString() {
            return this.text;
        }
    }

    /**
     * Stores the level's string form and the event text in the inherited level and event fields.
     * No field of this class is set here, so all of them start as null.
     */
    public BoLogMCV(EVENT event) {
        level = event.level.toString();
        this.event = event.text.toString();
    }

    /**
     * Sets the inherited device and df fields to empty strings. It assigns null to p, did and pki,
     * the same value they already hold after construction.
     */
    public static BoLogMCV DeviceRegistration() {
        BoLogMCV mcv = new BoLogMCV(EVENT.DEVICE_REGISTRATION);
        mcv.device = "";
        mcv.df = "";
        mcv.p = null;
        mcv.did = null;
        mcv.pki = null;
        return mcv;
    }

    /**
     * yob gets a LogInteger from the no-argument constructor, and the other registration fields
     * start as empty strings.
     */
    public static BoLogMCV MCVRegistration() {
        BoLogMCV mcv = new BoLogMCV(EVENT.MCV_REGISTRATION);
        mcv.yob = new LogInteger();
        mcv.gender = "";
        mcv.zip = "";
        mcv.email = "";
        mcv.tt = "";
        mcv.tp = "";
        return mcv;
    }

    /**
     * The connected and disconnected factories set the same three fields to empty strings. They
     * differ only in the event they pass to the constructor.
     */
    public static BoLogMCV DongleConnected() {
        BoLogMCV mcv = new BoLogMCV(EVENT.DONGLE_CONNECTED);
        mcv.dgf = "";
        mcv.dgid = "";
        mcv.pki = "";
        return mcv;
    }

    public static BoLogMCV DongleDisconnected() {
        BoLogMCV mcv = new BoLogMCV(EVENT.DONGLE_DISCONNECTED);
        mcv.dgf = "";
        mcv.dgid = "";
        mcv.pki = "";
        return mcv;
    }

    /**
     * Numeric and flag fields get fresh LogInteger and LogBoolean objects and n gets an empty
     * string. The signal fields, from pl to csq, and drm are set to null explicitly.
     */
    public static BoLogMCV BroadcastMediaAccess() {
        BoLogMCV mcv = new BoLogMCV(EVENT.BROADCAST_MEDIA_ACCESS);
        mcv.mhid = new LogInteger();
        mcv.n = "";
        mcv.s = new LogInteger();
        mcv.d = new LogInteger();
        mcv.bl = new LogInteger();
        mcv.dbl = new LogInteger();
        mcv.cq = new LogBoolean();
        mcv.hp = new LogBoolean();
        mcv.drm = null;
        mcv.pk = new LogInteger();
        mcv.pl = null;
        mcv.rl = null;
        mcv.rfc = null;
        mcv.ss = null;
        mcv.snr = null;
        mcv.ber = null;
        mcv.csq = null;
        return mcv;
    }

    /**
     * The order of these calls fixes the order of keys in the output. Each pair is appended after
     * super.toString() with no separator added here.
     */
    @Override
    public String toString() {

        String s = createKeyValuePair( "pki", pki );
        String s1 = createKeyValuePair( "yob", yob );
        String s2 = createKeyValuePair( "gender", gender );
        String s3 = createKeyValuePair( "zip", zip );
        String s4 = createKeyValuePair( "email", email );
        String s5 = createKeyValuePair( "tt", tt );
        String s6 = createKeyValuePair( "tp", tp );
        String s7 = createKeyValuePair( "dgf", dgf );
        String s8 = createKeyValuePair( "dgid", dgid );
        String s9 = createKeyValuePair( "mhid", mhid );
        String s10 = createKeyValuePair( "n", n );
        // this.s is needed because the local variable named s shadows the field.
        String s11 = createKeyValuePair( "s", this.s );
        String s12 = createKeyValuePair( "d", d );
        String s13 = createKeyValuePair( "bl", bl );
        String s14 = createKeyValuePair( "dbl", dbl );
        String s15 = createKeyValuePair( "cq", cq );
        String s16 = createKeyValuePair( "hp", hp );
        String s17 = createKeyValuePair( "drm", drm );
        String s18 = createKeyValuePair( "pk", pk );
        String s19 = createKeyValuePair( "pl", pl );
        String s20 = createKeyValuePair( "rl", rl );
        String s21 = createKeyValuePair( "rfc", rfc );
        String s22 = createKeyValuePair( "ss", ss );
        String s23 = createKeyValuePair( "snr", snr );
        String s24 = createKeyValuePair( "ber", ber );
        String s25 = createKeyValuePair( "csq", csq );
        String s26 = createKeyValuePair( "c", c );
        String s27 = createKeyValuePair( "fm", fm );
        String s28 = createKeyValuePair( "um", um );
        String s29 = createKeyValuePair( "finish", finish );
        String s30 = createKeyValuePair( "lat", lat );
        String s31 = createKeyValuePair( "long", lng );

        return String.format("%s%s", super.toString(), s + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9 + s10 + s11 + s12 + s13 + s14 + s15 + s16 + s17 + s18 + s19 + s20 + s21 + s22 + s23 + s24 + s25 + s26 + s27 + s28 + s29 + s30 + s31 );
    }

    /**
     * The constructor sets none of these. Fields that no factory touches stay null until other
     * code assigns them.
     */
    protected String pki;
    protected LogInteger yob;
    protected String gender;
    protected String zip;
    protected String email;
    protected String tt;
    protected String tp;
    protected String dgf;
    protected String dgid;
    protected LogInteger mhid;
    protected String n;
    protected LogInteger s;
    protected LogInteger d;
    protected LogInteger bl;
    protected LogInteger dbl;
    protected LogBoolean cq;
    protected LogBoolean hp;
    protected String drm;
    protected LogInteger pk;
    protected String pl;
    protected String rl;
    protected String rfc;
    protected String ss;
    protected String snr;
    protected String ber;
    protected String csq;
    protected String c;
    protected String fm;
    protected String um;
    protected String finish;
    protected LogFloat lat;
    protected LogFloat lng;
}
